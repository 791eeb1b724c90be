/*
 * A lazily created singleton over ItemHelper that returns Items as plain objects instead of
 * cursors. Each read copies the rows out of its cursor and closes it before returning, and writes
 * go straight to the helper.
 */
package com.veltavio.fastcheck.database;

import android.content.Context;

import java.util.ArrayList;

public class ItemManager {
    private Context context;
    private static ItemManager manager;
    private ItemHelper helper;

    private ItemManager(Context appContext) {
        context = appContext;
        helper = new ItemHelper(context);
    }

    public static ItemManager get(Context c) {
        if (manager == null) {
            manager = new ItemManager(c.getApplicationContext());
        }
        return manager;
    }

    public ArrayList<Item> getAll() {
        ArrayList<Item> objs = new ArrayList<>();
        // Rows are added in the cursor's order. An empty table gives an empty list, not null.
        ItemHelper.ItemCursor cursor = helper.queryAll();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            objs.add(cursor.getItem());
            cursor.moveToNext();
        }
        cursor.close();
        return objs;
    }

    public Item get(long id) {
        Item item = null;
        ItemHelper.ItemCursor cursor = helper.query(id);
        cursor.moveToFirst();
        // Gives null when no row has this id.
        if (!cursor.isAfterLast()) {
            item = cursor.getItem();
        }
        cursor.close();
        return item;
    }

    public long insert(Item item) {
        return helper.insert(item);
    }

    public void update(Item item) {
        helper.update(item);
    }

    public void delete(Item item) {
        // Only the item's id is used; its other fields don't affect which row is deleted.
        helper.delete(item.getId());
    }

}
