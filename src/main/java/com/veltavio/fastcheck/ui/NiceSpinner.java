/*
 * Shows the text of the selected item and, when tapped while enabled with items, opens a modal
 * list under itself. Items are copied in by attachDataSource, which selects the first one or
 * nothing. Only a pick from the list reaches the listener; setSelectedIndex and attachDataSource
 * change the text silently.
 */
package com.veltavio.fastcheck.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉选择框：显示所选项，点击后弹出列表，用户选中时回调监听
 */
public class NiceSpinner extends TextView {

    private final List<Object> items = new ArrayList<>();
    /**
     * -1 means nothing is selected and shows empty text.
     */
    private int selectedIndex = -1;
    private AdapterView.OnItemSelectedListener listener;
    private ListPopupWindow popup;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled() && !items.isEmpty()) {
                    showDropDown();
                }
            }
        });
    }

    public void attachDataSource(List<?> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        setSelectedIndex(items.isEmpty() ? -1 : 0);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // The index is stored even when out of range, and then the text is empty. Items show
        // through String.valueOf, so a null item reads "null".
        setText(index >= 0 && index < items.size() ? String.valueOf(items.get(index)) : "");
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void showDropDown() {
        // A new popup is built on every tap from the current items.
        popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection and dismissal happen before the listener runs, so it sees the new
                // index and text; parent is the popup's list, not this view.
                setSelectedIndex(position);
                popup.dismiss();
                if (listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }
        });
        popup.show();
    }
}
