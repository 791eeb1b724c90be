/*
 * Plays one stream through VAHelper on the channel McvMainActivity holds: either a stored record
 * file or a camera's live video. onViewCreated starts a PLAY thread that opens the stream and
 * steps it until it ends or fails, reporting its state to mStatus on the main looper.
 * onDestroyView clears mThread, interrupts the thread and joins it. mThread is the stop signal:
 * the loop runs only while it still equals the running thread.
 */
package com.veltavio.fastcheck.mcv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.channel.MC;
import com.melraro.client.StoredFileInfo;
import com.melraro.common.DisplayFilter;
import com.melraro.va.StreamParam;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;
import com.veltavio.fastcheck.R;

/**
 * Plays one stream on the platform McvMainActivity logged in to: a record file (newInstance with
 * a StoredFileInfo) or a camera's live video (newInstance with a puid). The stream runs while the
 * view exists; its state shows at the bottom.
 */
public class PlayFragment extends Fragment {

    private static final String ARG_FILE = "sfi";
    private static final String ARG_PUID = "puid";
    private static final String ARG_IDX = "idx";

    private TSRenderView mRender;
    private TextView mStatus;
    /**
     * volatile so the PLAY thread sees the null written on the main thread and leaves its loop.
     */
    private volatile Thread mThread;

    /**
     * The arguments survive recreation; a file in ARG_FILE makes onViewCreated play that record
     * instead of live video.
     */
    public static PlayFragment newInstance(StoredFileInfo sfi) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, sfi);
        PlayFragment f = new PlayFragment();
        f.setArguments(args);
        return f;
    }

    public static PlayFragment newInstance(String puid) {
        return newInstance(puid, 0);
    }

    public static PlayFragment newInstance(String puid, int idx) {
        Bundle args = new Bundle();
        args.putString(ARG_PUID, puid);
        args.putInt(ARG_IDX, idx);
        PlayFragment f = new PlayFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mcv_play, container, false);
        mRender = (TSRenderView) v.findViewById(R.id.play_render);
        mStatus = (TextView) v.findViewById(R.id.play_status);
        // A clickable root consumes touches, so they do not fall through to views behind the
        // fragment.
        v.setClickable(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MC mc = McvMainActivity.mMC;
        // Without a login nothing starts and mThread stays null, so onDestroyView has nothing to
        // stop.
        if (mc == null) {
            mStatus.setText("未登录");
            return;
        }
        final Bundle args = getArguments();
        final StoredFileInfo sfi = (StoredFileInfo) args.getSerializable(ARG_FILE);
        mStatus.setText(sfi != null ? sfi.mName : "正在连接...");
        final StreamParam sp = new StreamParam();
        sp.setInteger("video-delay", 10000);
        // The context is taken here on the main thread so the worker does not need the activity
        // later.
        final android.content.Context ctx = getActivity().getApplicationContext();
        Thread t = new Thread("PLAY") {
            @Override
            public void run() {
                VAHelper.VABundle bundle = sfi != null
                        ? VAHelper.start(ctx, mRender, sfi, mc, sp)
                        : VAHelper.start(ctx, mRender, args.getString(ARG_PUID), "IV", args.getInt(ARG_IDX), mc, sp);
                int result = 0;
                boolean playing = false;
                try {
                    while (mThread == this) {
                        result = VAHelper.nextStep(bundle);
                        // A result of 4001 makes the loop wait 3 ms and step again, 0 continues,
                        // and any other value ends the loop with that result.
                        if (result == 4001) {
                            Thread.sleep(3);
                            continue;
                        }
                        if (result != 0) {
                            break;
                        }
                        // "播放中" is posted once, the first time the state reaches render begin.
                        if (!playing && VAHelper.getState(bundle) == VAHelper.STEP_KEY_REND_BEGIN) {
                            playing = true;
                            status("播放中");
                        }
                    }
                    // When onDestroyView has cleared mThread, no status is posted, because the
                    // view is going away; 4003 shows the end text and any other result a
                    // translated failure.
                    if (mThread == this) {
                        status(result == 4003 ? "播放结束" : "播放失败：" + DisplayFilter.translate(result));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    status("播放失败：" + e.getMessage());
                } finally {
                    // The stream is stopped on every exit: normal end, failure or interrupt.
                    try {
                        VAHelper.stop(bundle);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mThread = t;
        t.start();
    }

    /** From the PLAY thread: through the main looper, not tv.post (lost if the view is being attached). */
    private void status(final String text) {
        // The field is copied first and the text is posted to the main looper, because this runs
        // on the PLAY thread.
        final TextView tv = mStatus;
        if (tv != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tv.setText(text);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // mThread is cleared before the interrupt, so the loop check fails and the sleep is woken.
        // join then holds the main thread until VAHelper.stop has run.
        Thread t = mThread;
        mThread = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }
}
