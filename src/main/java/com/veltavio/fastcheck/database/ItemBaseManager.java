/*
 * Gives the app one shared entry point to T_ItemBase: a lazily created singleton that holds the
 * application context and one ItemBaseDatabaseHelper and forwards each call to it. The single-row
 * lookup turns the helper's cursor into an ItemBase and closes it. The list queries return the
 * cursor as is, so their callers must close it.
 */
package com.veltavio.fastcheck.database;

import android.content.Context;

public class ItemBaseManager {

    private Context mAppContext;
    private static ItemBaseManager sItemBaseManager;
    private ItemBaseDatabaseHelper mHelper;

    /**
     * Constructor
     * @param appContext Context of application, it will depend application itself.
     */
    private ItemBaseManager(Context appContext) {
        mAppContext = appContext;
        mHelper = new ItemBaseDatabaseHelper(mAppContext);
    }

    /**
     * The first call creates the instance, and later calls return it whatever context they pass.
     */
    public static ItemBaseManager get(Context c) {
        if (sItemBaseManager == null) {
            // Because it is a singleton object, so we use application cotext, here.
            sItemBaseManager = new ItemBaseManager(c.getApplicationContext());
        }
        return sItemBaseManager;
    }

    public ItemBase queryItemBase(long id) {
        ItemBase itemBase = null;
        ItemBaseDatabaseHelper.ItemBaseCursor cursor = mHelper.queryItemBase(id);
        // On an empty result moveToFirst fails and isAfterLast is true, so an unknown id gives
        // null.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            itemBase = cursor.getItemBase();
        }
        cursor.close();
        return itemBase;
    }

    public ItemBaseDatabaseHelper.ItemBaseCursor queryItemBases() {
        // The returned cursor is not positioned, so call moveToFirst before getItemBase.
        return mHelper.queryItemBases();
    }

    public ItemBaseDatabaseHelper.ItemBaseCursor queryItemBasesByBValid(String bValid) {
        return mHelper.queryItemBasesByBValid(bValid);
    }

    public long insertItemBase(ItemBase itemBase) {
        return mHelper.insertItemBase(itemBase);
    }

    public void updateItemBase(ItemBase itemBase) {
        mHelper.updateItemBase(itemBase);
    }

    public void deleteItemBase(long id) {
        mHelper.deleteItemBase(id);
    }

    public void emptyTable() {
        mHelper.emptyTable();
    }
}
