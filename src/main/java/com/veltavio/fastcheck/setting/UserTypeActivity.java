/*
 * Shows whether a market entry of the kind named in the "pop" title extra has been added, and lets
 * the user add one. The top-right icon opens AddMarkInfoActivity with the same title. The MarkInfo
 * that comes back goes to setContext, which switches between the empty prompt and the added entry.
 */
package com.veltavio.fastcheck.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.bean.MarkInfo;

public class UserTypeActivity extends BaseActivity {
    private TextView tv_empty;
    private TextView tv_total;
    private ImageView title_right_iv;
    private TextView countTv;
    private LinearLayout ll_hasF;
    private String title;
    private int type = 0;//0：无，1：农贸市场，2批发市场
    /**
     * Starts null and is only set from a successful add result, so every new instance of this
     * screen opens in the empty state.
     */
    private MarkInfo markInfo;
    private static final int ADD=10001;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        initViews();
    }

    private void initViews() {
        // The extra must be present, because contains is called on it directly. A title with the
        // farmers'-market text gives type 1, and any other title gives 2.
        title = getIntent().getStringExtra("pop");
        if (title.contains("农贸市场")) {
            type = 1;
        } else {
            type = 2;
        }
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_total = (TextView) findViewById(R.id.tv_total);
        title_right_iv = (ImageView) findViewById(R.id.title_right_iv);
        title_right_iv.setVisibility(View.VISIBLE);
        title_right_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code ADD lets onActivityResult pick out the reply from this add screen.
                startActivityForResult(new Intent().putExtra("pop", title).setClass(UserTypeActivity.this, AddMarkInfoActivity.class),ADD);
            }
        });
        countTv = (TextView) findViewById(R.id.countTv);
        ll_hasF = (LinearLayout) findViewById(R.id.ll_hasF);
        ll_hasF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(title);
        setContext(markInfo);
    }

    /**
     * An entry is shown only when its detectkind matches the title's market kind: 1 for
     * farmers'-market titles and 2 otherwise. For example, a wholesale title with detectkind 1
     * falls back to the empty prompt, the same as a null entry.
     */
    private void setContext(MarkInfo markInfo) {
        if (markInfo == null) {
            ll_hasF.setVisibility(View.GONE);
            tv_empty.setVisibility(View.VISIBLE);
            tv_empty.setText("请点击右上角新增" + title);
        } else if (title.contains("农贸市场")) {//农贸市场部分
            if (markInfo.getDetectkind()==1) {//农贸市场
                tv_empty.setVisibility(View.GONE);
                ll_hasF.setVisibility(View.VISIBLE);
                tv_total.setText("已添加"+title+":");
                countTv.setText(markInfo.getMkname());
            } else {
                ll_hasF.setVisibility(View.GONE);
                tv_empty.setVisibility(View.VISIBLE);
                tv_empty.setText("请点击右上角新增" + title);
            }
        } else {//批发市场部分
            if (markInfo.getDetectkind()==2) {//批发市场
                tv_empty.setVisibility(View.GONE);
                ll_hasF.setVisibility(View.VISIBLE);
                tv_total.setText("已添加"+title+":");
                countTv.setText(markInfo.getMkname());
            } else {
                ll_hasF.setVisibility(View.GONE);
                tv_empty.setVisibility(View.VISIBLE);
                tv_empty.setText("请点击右上角新增" + title);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_type;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or any other request code leaves the screen unchanged. On success the
        // MarkInfo is read from the "pop" extra and the screen is redrawn.
        if (resultCode==RESULT_OK&&requestCode==ADD){
            markInfo = (MarkInfo) data.getSerializableExtra("pop");
            setContext(markInfo);
        }
    }
}
