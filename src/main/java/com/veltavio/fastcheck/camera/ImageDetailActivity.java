/*
 * Full-screen, zoomable view of one Photo passed in the "photo" extra, with layout and title
 * supplied through BaseActivity's hooks.
 */
package com.veltavio.fastcheck.camera;

import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.db.Photo;

import uk.co.senab.photoview.PhotoView;

/**
 * 查看大图（本地文件或网络图片），可缩放
 */
public class ImageDetailActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_detail;
    }

    @Override
    protected int getTitleId() {
        return R.string.image_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Photo photo = (Photo) getIntent().getSerializableExtra("photo");
        PhotoView photoView = (PhotoView) findViewById(R.id.photo_view);
        String path = photo.getFilePath();
        ImageLoader.getInstance().displayImage(path.startsWith("http") ? path : "file://" + path, photoView);
    }
}
