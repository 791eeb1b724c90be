/*
 * Untitled Dialog built from one layout; its title, list and cancel button are set up after
 * construction through setTitle, setItems and setNegativeButton.
 */
package com.veltavio.fastcheck.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavio.fastcheck.R;

import java.util.List;

/**
 * 通用选择对话框：标题、选项列表（显示各项的 toString）和一个取消按钮
 */
public class CommonDialog extends Dialog {

    private final TextView titleTv;
    private final ListView listView;
    private final Button negativeBtn;

    public CommonDialog(Context context) {
        super(context);
        // Has to run before setContentView, because Android throws if a window feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        titleTv = (TextView) findViewById(R.id.dialog_title);
        listView = (ListView) findViewById(R.id.dialog_list);
        negativeBtn = (Button) findViewById(R.id.dialog_negative);
    }

    public void setTitle(String title) {
        titleTv.setText(title);
        // Visibility is switched on here, so a dialog that is never given a title keeps the
        // visibility declared in the layout.
        titleTv.setVisibility(View.VISIBLE);
    }

    public void setItems(List<?> items, AdapterView.OnItemClickListener listener) {
        // ArrayAdapter displays each item's toString, and the unchecked cast only satisfies the
        // generic type. Clicking an item does not dismiss the dialog, so the listener has to do
        // that itself.
        listView.setAdapter(new ArrayAdapter<Object>(getContext(), android.R.layout.simple_list_item_1,
                (List<Object>) items));
        listView.setOnItemClickListener(listener);
    }

    public void setNegativeButton(String text, final DialogInterface.OnClickListener listener) {
        negativeBtn.setText(text);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed, and the dialog is dismissed either way.
                if (listener != null) {
                    listener.onClick(CommonDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
    }
}
