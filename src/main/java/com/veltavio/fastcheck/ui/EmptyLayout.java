/*
 * Shows a centred progress bar and message for one of four states set by setErrorType: error,
 * loading, no data or hidden. The view starts in the loading state. It consumes clicks itself and
 * forwards them to the listener given to setOnLayoutClickListener only in the error and no-data
 * states, so taps while loading do nothing.
 */
package com.veltavio.fastcheck.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltavio.fastcheck.R;

/**
 * 空页面：1 网络错误，2 加载中，3 无数据，4 隐藏；错误和无数据时点击可重新加载
 */
public class EmptyLayout extends LinearLayout {

    public static final int NETWORK_ERROR = 1;
    public static final int NETWORK_LOADING = 2;
    public static final int NODATA = 3;
    public static final int HIDE_LAYOUT = 4;

    private final ProgressBar progress;
    private final TextView messageTv;
    private int errorState = NETWORK_LOADING;
    private OnClickListener layoutClickListener;

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Being clickable, the layout takes touches that would otherwise reach the views beneath
        // it.
        setClickable(true);
        progress = new ProgressBar(context);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        messageTv = new TextView(context);
        messageTv.setId(R.id.empty_message);
        messageTv.setGravity(Gravity.CENTER);
        messageTv.setTextColor(0xFF666666);
        // The padding is in raw pixels, not dp.
        messageTv.setPadding(0, 24, 0, 0);
        addView(messageTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((errorState == NETWORK_ERROR || errorState == NODATA) && layoutClickListener != null) {
                    layoutClickListener.onClick(v);
                }
            }
        });
        setErrorType(NETWORK_LOADING);
    }

    public void setOnLayoutClickListener(OnClickListener listener) {
        layoutClickListener = listener;
    }

    public void setErrorType(int type) {
        errorState = type;
        // Any state other than hide keeps the layout visible, and the progress bar shows only
        // while loading. An unknown type shows neither bar nor text.
        setVisibility(type == HIDE_LAYOUT ? GONE : VISIBLE);
        progress.setVisibility(type == NETWORK_LOADING ? VISIBLE : GONE);
        switch (type) {
            case NETWORK_ERROR:
                messageTv.setText(R.string.empty_network_error);
                break;
            case NETWORK_LOADING:
                messageTv.setText(R.string.loading);
                break;
            case NODATA:
                messageTv.setText(R.string.empty_no_data);
                break;
            default:
                messageTv.setText("");
                break;
        }
    }

    public int getErrorState() {
        return errorState;
    }

    /**
     * Replaces the text without changing the state; the next setErrorType overwrites it.
     */
    public void setErrorMessage(String message) {
        messageTv.setText(message);
    }

    public String getMessage() {
        return messageTv.getText().toString();
    }
}
