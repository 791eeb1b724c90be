/*
 * Shows the valid ItemBase records from the local database in a plain list, and pops up a dialog
 * with a record's code and reserve text when a row is tapped. onCreate starts loader 0, and its
 * ItemBaseListCursorLoader runs the query in the background. onLoadFinished wraps each new cursor
 * in a fresh ItemBaseCursorAdapter, and onLoaderReset drops the adapter. onActivityResult restarts
 * the same loader, so the list queries again after a returning screen.
 */
package com.veltavio.fastcheck.guobiao;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavio.fastcheck.database.ItemBase;
import com.veltavio.fastcheck.database.ItemBaseDatabaseHelper;
import com.veltavio.fastcheck.database.ItemBaseManager;
import com.veltavio.fastcheck.database.SQLiteCursorLoader;

public class GuoBiaoListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final int REQUEST_NEW_RUN = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.i(getActivity().getPackageName(), "----->国标查询");
        // Loader id 0 must match the id restarted in onActivityResult; a different id would start
        // a second loader instead of reloading this one.
        getLoaderManager().initLoader(0, null, this);     // 装载数据
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NEW_RUN) {
            // Restarting drops the old cursor and runs loadCursor again, so records changed by the
            // returning screen appear. Only the request code is checked, not the result code.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // For a CursorAdapter the id is the row's _id column, so this looks the record up again by
        // its database key instead of reading it from the list row.
        ItemBase selectedItemBase = ItemBaseManager.get(getActivity()).queryItemBase(id);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(selectedItemBase.getCode()).setMessage(selectedItemBase.getReserve()).setPositiveButton("确定",null);
        dialog.create();
        dialog.show();
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        System.out.println("准备载入：onCreateLoader...");
        return new ItemBaseListCursorLoader(getActivity());
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        System.out.println("载入完成：onLoadFinished...");
        System.out.println("完成载入之后cursor中的数量: "+cursor.getCount());
        // The cast needs loadCursor to return an ItemBaseCursor; any other Cursor type fails here
        // with a ClassCastException.
        ItemBaseCursorAdapter adapter = new ItemBaseCursorAdapter(getActivity(), (ItemBaseDatabaseHelper.ItemBaseCursor)cursor);
        setListAdapter(adapter);
        System.out.println("设置listAdapter完成");
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // 当设置了新数据或者在增加了新游标后，使原来的数据无效
    setListAdapter(null);
    }

    private static class ItemBaseCursorAdapter extends CursorAdapter {
        private ItemBaseDatabaseHelper.ItemBaseCursor mItemBaseCursor;
        public ItemBaseCursorAdapter(Context context, ItemBaseDatabaseHelper.ItemBaseCursor cursor) {
            super(context, cursor, 0);
            // Holds the typed view of the same cursor given to the superclass, so getItemBase
            // reads whichever row the adapter has moved that cursor to.
            mItemBaseCursor = cursor;
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // 用layout的xml文件装配一个view
            System.out.println("newView()...");
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // 利用汇总信息装配一个view
            ItemBase itemBase = mItemBaseCursor.getItemBase();
            // CursorAdapter moves the shared cursor to the row's position before calling bindView,
            // which is why mItemBaseCursor yields this row's item and not a fixed one.
            TextView itemView = (TextView)view;
            itemView.setBackgroundColor(Color.WHITE);
            // The cursor position is zero-based, so the row at position 2 shows "3 " followed by
            // that record's code.
            itemView.setText((cursor.getPosition()+1)+" "+itemBase.getCode());
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            System.out.println("位置："+position);
            // Only logs the position; the base getView still reuses views and calls newView or
            // bindView.
            return super.getView(position, view, viewGroup);
        }
    }

    // 继承于SQLiteCursorLoader的cursor装载器
    private static class ItemBaseListCursorLoader extends SQLiteCursorLoader {
        public ItemBaseListCursorLoader(Context context) {
            super(context);
        }
        @Override
        protected Cursor loadCursor() {
                // 查询有效的项目数据
            return ItemBaseManager.get(getContext()).queryItemBasesByBValid("TRUE");
        }
    }
}
