/*
 * Shows every stored Item in a list and lets the user pick one row to open for editing, or open
 * the editor empty to add a new one. load fetches all Items through FnDatabase and binds them to
 * ItemAdapter, whose rows call onDictSelected when tapped. onDictSelected keeps the highlighted
 * row view and its Item in fields shared with the Edit button, which reads currItem. onResume
 * clears the chosen Item and reloads, so the list reflects changes made in ActItemEdit.
 */
package com.veltavio.fastcheck.technicalsupport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.database.Item;
import com.veltavio.fastcheck.technicalsupport.func.FnDatabase;

import java.util.ArrayList;

/**
 * preV and currV hold the highlighted row view; currItem holds the Item behind it, or null when
 * nothing is selected.
 */
public class FragmentItem extends BaseFragment {
    private LinearLayout layoutScreen;
    Button btnAdd;
    Button btnEdit;
    Button btnBack;
    private View view;
    private View preV;
    private View currV;
    private Item currItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.act_item, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        layoutScreen = (LinearLayout) view.findViewById(R.id.layoutScreen);
        btnAdd = (Button) view.findViewById(R.id.btnAdd);
        btnEdit = (Button) view.findViewById(R.id.btnEdit);
        btnBack = (Button) view.findViewById(R.id.btnBack);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getActivity(), ActItemEdit.class);
                // Passes an empty id under the same key the Edit button uses for the chosen Item's
                // id.
                i.putExtra("THE_ITEM_ID", "");
                startActivity(i);
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Without a selected row the Edit button does nothing.
                if (currItem != null) {
                    Intent i = new Intent(getActivity(), ActItemEdit.class);
                    i.putExtra("THE_ITEM_ID", currItem.getId());
                    startActivity(i);
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().finish();
            }
        });

        // load is also called from onResume, so on first display the list is bound twice.
        load();
    }

    /**
     * 选择字典行处理
     *
     * @param v
     * @param item
     */
    private void onDictSelected(View v, Item item) {
        // Toggles row selection: tapping an unselected row highlights it in teal with white text,
        // tapping the highlighted row again clears it back to white with black text, and tapping a
        // different row moves the highlight. For example, tap A, then B: A is reset, and B becomes
        // preV and currItem.
        int black = getResources().getColor(R.color.color_black);
        int white = getResources().getColor(R.color.color_white);
        int main = getResources().getColor(R.color.material_deep_teal_200);

        if (preV == null) {
            currV = v;
            preV = v;
            v.setBackgroundColor(main);
            changeRowTextColor(v, white);
            currItem = item;
        } else if (preV == v) {
            currV = null;
            preV = null;
            v.setBackgroundColor(white);
            changeRowTextColor(v, black);
            currItem = null;
        } else {
            // The previous row is recoloured only if it still sits under the same parent as the
            // tapped row; a row from an earlier adapter that is no longer attached is left alone.
            if (preV.getParent() == v.getParent()) {
                preV.setBackgroundColor(white);
                changeRowTextColor(preV, black);
            }
            preV = v;
            currV = v;
            v.setBackgroundColor(main);
            changeRowTextColor(v, white);
            currItem = item;
        }
    }

    /**
     * Expects v to be a row inflated from list_item_item, since both text views are looked up by
     * id without a null check.
     */
    private void changeRowTextColor(View v, int color) {
        ((TextView) v.findViewById(R.id.item_item_index)).setTextColor(color);
        ((TextView) v.findViewById(R.id.item_item_name)).setTextColor(color);
    }

    private void load() {
        Object temp = new FnDatabase().getAll(getActivity(), Item.class);
        // A null result from getAll becomes an empty list, so the adapter reports zero rows
        // instead of failing.
        ArrayList<Item> objs = temp == null ? new ArrayList<Item>() : (ArrayList<Item>) temp;
        System.out.println("Item数量：" + objs.size());

        ItemAdapter adapter = new ItemAdapter(getActivity(), objs);
        ListView lv = (ListView) view.findViewById(R.id.lv_item);
        lv.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the chosen Item so Edit stays inert until a row is tapped again in the freshly
        // loaded list.
        currItem = null;
        load();
    }

    // 适配器
    class ItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Item> items;

        public ItemAdapter(Context context, ArrayList<Item> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Item; the click handler in getView uses the
            // Item captured there instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A new row is inflated on each call, and the recycled view passed in as v is not
            // used.
            View view = inflater.inflate(R.layout.list_item_item, null);
            final Item obj = items.get(position);
            TextView tvIndex = (TextView) view.findViewById(R.id.item_item_index);
            // Numbering is one-based: position 0 shows "1.".
            tvIndex.setText((position + 1) + ".");
            TextView tvName = (TextView) view.findViewById(R.id.item_item_name);
            tvName.setText(obj.getName());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDictSelected(v, obj);
                }
            });
            return view;
        }
    }
}
