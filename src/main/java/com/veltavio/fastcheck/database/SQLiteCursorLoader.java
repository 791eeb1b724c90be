/*
 * Loads a Cursor on a worker thread through the subclass's loadCursor, caches the last delivered
 * one in mCursor and owns its lifecycle: each new delivery closes the cursor before it, a cursor
 * that arrives after a cancel is closed, and a reset closes the cached one.
 */
package com.veltavio.fastcheck.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A Loader that runs a subclass's query off the main thread and hands the cursor to the
 * LoaderManager, closing the cursor it replaces.
 */
public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
    /**
     * Last delivered cursor; it is redelivered on restart and closed when it is replaced or on
     * reset.
     */
    private Cursor mCursor;

    public SQLiteCursorLoader(Context context) {
        super(context);
    }

    protected abstract Cursor loadCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = loadCursor();
        if (cursor != null) {
            // 在后台线程中先读出行数，让数据填入窗口
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor data) {
        Cursor oldCursor = mCursor;
        mCursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The identity check keeps onStartLoading's redelivery of the same cursor from closing it;
        // closing only after delivery lets the receiver switch to the new cursor before the old
        // one goes away.
        if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
