/*
 * Drives WorkOrderAdapter under Robolectric: each test builds WorkOrder beans from TestLog results
 * and DestroyLog videos, adds them to a new adapter, creates one view holder and binds positions
 * into it, then reads colours, texts and visibilities off the bound item view. The helpers log,
 * order and bind only assemble data. bind gives every card its own adapter and holder. The
 * recycling test instead binds two orders into one holder in turn, so it can see whether anything
 * from the first order is left behind.
 */
package com.veltavio.fastcheck.cy;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The work-order card's rules: a positive result marks the card red and shows the destroy videos. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderAdapterTest {

    /**
     * The application context serves both as the adapter's context and as the source of the colour
     * resources that the assertions compare against.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static TestLog log(String item, String result) {
        TestLog l = new TestLog();
        l.setTestItemName(item);
        l.setTestResult(result);
        return l;
    }

    /**
     * Every call builds a new adapter holding a single order, so cards from separate calls never
     * share a holder. The two nulls fill the adapter's other constructor arguments.
     */
    private View bind(TestLog[] logs, DestroyLog... videos) {
        WorkOrder wo = new WorkOrder();
        wo.setCyhCode("CYH000103");
        wo.setSampleThree("宽叶韭菜");
        wo.setTestLogs(new ArrayList<>(Arrays.asList(logs)));
        wo.setDestroyLogs(new ArrayList<>(Arrays.asList(videos)));
        WorkOrderAdapter adapter = new WorkOrderAdapter(context, null, null);
        adapter.addData(Collections.singletonList(wo));
        // The FrameLayout only serves as the parent for inflating the card. View type 0 is passed
        // because every card here is bound the same way.
        RecycleBaseAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static WorkOrder order(TestLog... logs) {
        WorkOrder wo = new WorkOrder();
        wo.setCyhCode("CYH000103");
        wo.setSampleThree("宽叶韭菜");
        wo.setTestLogs(new ArrayList<>(Arrays.asList(logs)));
        return wo;
    }

    /**
     * Resolves a colour resource to its ARGB int so it can be compared directly with
     * ColorDrawable.getColor and TextView.getCurrentTextColor.
     */
    private int color(int res) {
        return context.getResources().getColor(res);
    }

    @Test
    public void aPositiveResultMarksTheCardAndKeepsItsProgressRed() {
        View card = bind(new TestLog[]{log("有机磷农药", "阳性")});
        assertEquals(color(R.color.red), ((ColorDrawable) card.findViewById(R.id.rl_top).getBackground()).getColor());
        // substring(4) drops the four characters of the sample name, leaving only the masked code:
        // CYH000103 shows as (CYH***103).
        assertEquals("(CYH***103)", ((TextView) card.findViewById(R.id.sampleName)).getText().toString().substring(4));
        assertEquals(View.VISIBLE, card.findViewById(R.id.del).getVisibility());
        // With no DestroyLog the label ends in 暂无. With one video, bound below, the label stops
        // right after the colon.
        assertEquals("销毁视频：暂无", ((TextView) card.findViewById(R.id.delProcess)).getText().toString());

        DestroyLog video = new DestroyLog();
        video.setCreateDate("2026-12-02 10:00:00");
        card = bind(new TestLog[]{log("有机磷农药", "阳性")}, video);
        TextView progress = (TextView) card.findViewById(R.id.testProcess);
        // One log carrying a result out of one log in total gives 1/1, and the count keeps the red
        // colour of the positive card.
        assertEquals("检测进度：1/1", progress.getText().toString());
        assertEquals(color(R.color.red), progress.getCurrentTextColor());
        assertEquals("销毁视频：", ((TextView) card.findViewById(R.id.delProcess)).getText().toString());
    }

    @Test
    public void aNegativeResultBeforeAPositiveOfTheSameItemLeavesTheCardPlain() {
        // Two of the three logs carry a result and the third is null, hence 2/3. The first result
        // for 有机磷农药 is negative, and the card keeps the title colour and hides del even though a
        // later log of that item is positive.
        View card = bind(new TestLog[]{log("有机磷农药", "阴性"), log("有机磷农药", "阳性"), log("瘦肉精", null)});
        assertEquals(color(R.color.title), ((ColorDrawable) card.findViewById(R.id.rl_top).getBackground()).getColor());
        assertEquals("检测进度：2/3", ((TextView) card.findViewById(R.id.testProcess)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.del).getVisibility());
    }

    @Test
    public void aRecycledCardDoesNotKeepTheLastOrdersDestroyVideos() {
        DestroyLog video = new DestroyLog();
        video.setCreateDate("2026-12-02 10:00:00");
        WorkOrder withVideo = order(log("有机磷农药", "阳性"));
        withVideo.setDestroyLogs(new ArrayList<>(Arrays.asList(video)));
        WorkOrder noVideo = order(log("有机磷农药", "阳性"));
        WorkOrderAdapter adapter = new WorkOrderAdapter(context, null, null);
        adapter.addData(Arrays.asList(withVideo, noVideo));
        RecycleBaseAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        // Rebinding the same holder to position 1 mirrors a RecyclerView reusing a card for an
        // order without videos.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("销毁视频：暂无", ((TextView) holder.itemView.findViewById(R.id.delProcess)).getText().toString());
        // Resetting the label alone is not enough: the delItems container must also be emptied of
        // the previous order's video rows.
        assertEquals(0, ((ViewGroup) holder.itemView.findViewById(R.id.delItems)).getChildCount());
    }
}
