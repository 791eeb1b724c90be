/*
 * Renders each work order as a card with a masked sample code, origin, collection and receipt
 * details, and a collapsible list of test results. When a result is positive, the card also shows
 * a collapsible list of destruction videos. setTestItem computes the shared badFlag field, and
 * setDelItem then reads it to decide whether the destruction section appears and whether the card
 * turns red. Taps on test or destruction rows are sent as Messages to the two Handlers given to
 * the constructor. Because holders are recycled, each section resets its rows and visibility on
 * every bind.
 */
package com.veltavio.fastcheck.cy;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;

import java.util.List;

/**
 * 工单记录Adapter
 *
 */
public class WorkOrderAdapter extends RecycleBaseAdapter {


	private Context context;
	/**
	 * Result state of the card being bound, reset to 0 at the start of each bind. It is set to 1
	 * by a governing positive result, which turns the card red and shows the destruction section,
	 * and to 2 by a governing negative result.
	 */
	private int badFlag = 0;
	/**
	 * When false, setTestItem hides the test section on every card, whatever its logs.
	 */
	boolean testNull = true;

	/**
	 * Receives taps on test rows; when it is null, those taps are ignored.
	 */
	private Handler mhandler;
	/**
	 * Receives taps on destruction rows; when it is null, those taps are ignored.
	 */
	private Handler dhandler;


	public WorkOrderAdapter(Context context, Handler handler, Handler delHandler) {
		super();
		this.context = context;
		this.mhandler = handler;
		this.dhandler = delHandler;
	}


	@Override
	public View onCreateItemView(ViewGroup parent, int viewType) {
		return getLayoutInflater(parent.getContext()).inflate(R.layout.list_cell_col_log, null);
	}

	@Override
	protected RecycleBaseAdapter.ViewHolder onCreateItemViewHolder(View view, int viewType) {
		return new ViewHolder(viewType, view);
	}

	@Override
	protected void onBindItemViewHolder(RecycleBaseAdapter.ViewHolder holder, int position) {
		badFlag = 0;
		ViewHolder vh = (ViewHolder) holder;
		if (_data.size() == 0) {
			return;
		}
		final WorkOrder workOrder = ((WorkOrder) _data.get(position));
		if (workOrder == null) {
			return;
		}

		// setDelItem must run after setTestItem, because it reads the badFlag that setTestItem
		// computes.
		setSampleItem(vh, workOrder);

		// Collection and receipt details are filled only when the logged-in user's
		// getHanddestroyed() is 0; otherwise the collection block is hidden.
		if(AppContext.getLoginUser().getHanddestroyed()==0) {
			// 采样、收样记录
			setCollectionItem(vh, workOrder);
			setReceiveItem(vh, workOrder);
		}else {
			vh.collectionItems.setVisibility(View.GONE);
		}
		// 检测记录
		setTestItem(vh, workOrder,position);
		// 跟据是否是阳性结果，设置销毁视频
		setDelItem(vh, workOrder,position);
	}

	private void setSampleItem(ViewHolder vh, WorkOrder workOrder) {
		String code = workOrder.getCyhCode();
		String strCode = "("+code+")";
		// Codes longer than seven characters keep only their first and last three, so "ABCDEFGHIJ"
		// shows as "(ABC***HIJ)"; shorter codes are shown whole.
		if (code.length() > 7) {
			strCode = "("+code.substring(0, 3) + "***" +code.substring(code.length()-3,code.length()) + ")";
		}
		vh.sampleName.setText(workOrder.getSampleThree()+strCode);
		vh.sampleOrigin.setText(workOrder.getSampleOriginName() +"(No."+workOrder.getStallNoId()+")");
	}

	private void setCollectionItem(ViewHolder vh, WorkOrder workOrder) {

		if (workOrder.getFlag() ==1) {
			vh.uploadFlag.setVisibility(View.VISIBLE);
		} else {
			vh.uploadFlag.setVisibility(View.GONE);
		}
		// With no collection date, the collection block is hidden and delUpload is shown. Both
		// branches set both views because the holder may be reused.
		if(TextUtils.isEmpty(workOrder.getCollectionLog().getCollectDate())){
			vh.collectionItems.setVisibility(View.GONE);
			vh.delUpload.setVisibility(View.VISIBLE);

		}else{
			vh.collectionItems.setVisibility(View.VISIBLE);
			vh.collectionDate.setText(""+workOrder.getCollectionLog().getCollectDate());
			vh.collectionOperator.setText("采样员："+workOrder.getCollectionLog().getOperator());
			vh.delUpload.setVisibility(View.GONE);
		}

	}
	/**
	 * 设置收样信息
	 *
	 * @param vh
	 * @param workOrder
	 */
	private void setReceiveItem(ViewHolder vh, WorkOrder workOrder) {
		// The receipt block shows only for a receive log with a result of 0 or more; a result of
		// exactly 0 also shows receiveFlag.
		if (workOrder.getReceiveLog() !=null
				&& workOrder.getReceiveLog().getResult() >-1) {
			vh.receive.setVisibility(View.VISIBLE);
			vh.receviceDate.setText(workOrder.getReceiveLog().getCreatedate());
			vh.receviceOperator.setText("收样员：" + workOrder.getReceiveLog().getOperator());
			if (workOrder.getReceiveLog().getResult() == 0) {
				vh.receiveFlag.setVisibility(View.VISIBLE);
			} else {
				vh.receiveFlag.setVisibility(View.GONE);
			}
		} else {
			vh.receive.setVisibility(View.GONE);
		}

	}

	/**
	 * 设置是否显示各检测项
	 *
	 * @param testNull
	 */

	public void setTestNull(boolean testNull) {
		this.testNull = testNull;
	}
	/**
	 * 设置各检测项
	 *
	 * @param vh
	 * @param workOrder
	 * @param position
	 */


	private void setTestItem(final ViewHolder vh, final WorkOrder workOrder, final int position) {

		List<TestLog> testLogs = workOrder.getTestLogs();
		// Rows are rebuilt only when logs exist and testNull is true; otherwise the section is
		// cleared and the header colors are reset.
		if((null!=testLogs)&&testNull){

			// Removes the rows added by an earlier bind of this recycled holder.
			vh.testItems.removeAllViews();
			// Counts the logs that have a result, for the progress text.
			int count = 0;
			for (int i = 0; i < workOrder.getTestLogs().size(); i++) {
				View view = LayoutInflater.from(context).inflate(R.layout.list_cell_test_log, null);
				TextView itemName = (TextView) view.findViewById(R.id.itemName);
				TextView itemResult = (TextView) view.findViewById(R.id.itemResult);
				TextView itemIcon = (TextView) view.findViewById(R.id.itemIcon);
				TextView date = (TextView) view.findViewById(R.id.date);
				TextView operator = (TextView) view.findViewById(R.id.operator);
				TestLog testlog = workOrder.getTestLogs().get(i);
				itemName.setText(testlog.getTestItemName());

				if (testlog.getCreateDate()==null||"".equals(testlog.getCreateDate())){
					date.setVisibility(View.GONE);
				}
				if (testlog.getOperator()==null||"".equals(testlog.getOperator())){
					operator.setVisibility(View.GONE);
				}
				date.setText(testlog.getCreateDate());
				// A log counts as tested when its result text or its result value is non-empty.
				// The two are joined with a space, and a null value shows as empty.
				if (((testlog.getTestResult() != null && !"".equals(testlog.getTestResult()))
						|| (testlog.getTestResultValue() != null && !"".equals(testlog.getTestResultValue())))) {
					operator.setText("检测员："+testlog.getOperator());
					operator.setVisibility(View.VISIBLE);
					itemResult.setText(testlog.getTestResult() +" " + (testlog.getTestResultValue() == null ? "" : testlog.getTestResultValue()));
					if ("阳性".equals(testlog.getTestResult())) {
						itemIcon.setTextColor(context.getResources().getColor(R.color.red));
						itemResult.setTextColor(context.getResources().getColor(R.color.red));
						itemName.setTextColor(context.getResources().getColor(R.color.red));
						// A positive result sets 1 when it is the first log or its item name
						// differs from the previous log's. A positive right after a negative of
						// the same item sets 2. So [A negative, A positive] ends at 2, while [A
						// positive, B negative] stays at 1.
						if (i == 0||!testlog.getTestItemName().equals(workOrder.getTestLogs().get(i-1).getTestItemName())){
							badFlag = 1;
						}else if ("阴性".equals(workOrder.getTestLogs().get(i-1).getTestResult())
								&& testlog.getTestItemName().equals(workOrder.getTestLogs().get(i-1).getTestItemName())){
							badFlag = 2;
						}
					} else {
						// A negative result sets 2 unless an earlier log already set 1.
						if("阴性".equals(workOrder.getTestLogs().get(i).getTestResult())){
							if (i == 0||badFlag != 1) {
								badFlag = 2;
							}
							itemIcon.setTextColor(context.getResources().getColor(R.color.main_green));
							itemResult.setTextColor(context.getResources().getColor(R.color.main_green));
							itemName.setTextColor(context.getResources().getColor(R.color.main_green));
						}else {
							itemIcon.setTextColor(context.getResources().getColor(R.color.possible_result_points));
							itemResult.setTextColor(context.getResources().getColor(R.color.possible_result_points));
							itemName.setTextColor(context.getResources().getColor(R.color.possible_result_points));
						}
					}
					count++;
				} else {
					// Untested logs get a gray icon, no operator, and are not counted.
					itemResult.setText("未检测");
					operator.setVisibility(View.GONE);
					itemIcon.setTextColor(context.getResources().getColor(R.color.main_gray));
				}

				final int pos = i;
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The log index goes in arg1 and the card position in what, so the handler
						// can find both the work order and its log.
						Message msg = Message.obtain();
						msg.arg1 = pos;
						msg.what = position;
						if (mhandler != null) {
							mhandler.sendMessage(msg);
						}

					}
				});
				vh.testItems.addView(view);

			}
			if (workOrder.getTestLogs().size() > 0) {
				vh.test.setVisibility(View.VISIBLE);
			} else {
				vh.test.setVisibility(View.GONE);
			}
			// The progress text is tested logs over total logs, so 2 results among 3 logs gives
			// 2/3.
			vh.testProcess.setText("检测进度："+count+"/"+workOrder.getTestLogs().size());

			// Only badFlag 1 turns the progress text and the top bar red.
			if (badFlag == 1) {
				vh.testProcess.setTextColor(context.getResources().getColor(R.color.red));
				vh.top.setBackgroundColor(context.getResources().getColor(R.color.red));

			}else {
				vh.testProcess.setTextColor(context.getResources().getColor(R.color.main_gray));
				vh.top.setBackgroundColor(context.getResources().getColor(R.color.title));
			}

		}else{
			vh.testItems.removeAllViews();
			vh.test.setVisibility(View.GONE);
			vh.testProcess.setTextColor(context.getResources().getColor(R.color.main_gray));
			vh.top.setBackgroundColor(context.getResources().getColor(R.color.title));
		}
		final View finalTestItems = vh.testItems;
		final ImageView finalMore = vh.more;
		// Tapping the header toggles the rows and swaps the arrow icon.
		vh.test.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (finalTestItems.getVisibility() == View.GONE) {
					finalTestItems.setVisibility(View.VISIBLE);
					finalMore.setImageResource(R.drawable.more_unfold);
				} else {
					finalTestItems.setVisibility(View.GONE);
					finalMore.setImageResource(R.drawable.more);
				}

			}
		});
	}

	/**
	 * 设置各销毁项
	 *
	 * @param vh
	 * @param workOrder
	 * @param position
	 */
	private void setDelItem(final ViewHolder vh, final WorkOrder workOrder, final int position) {
		// The destruction section appears only for cards that setTestItem marked with 1.
		if(badFlag==1) {

			// With no destruction logs, the section is still shown, as a non-clickable placeholder
			// without the arrow.
			if (workOrder.getDestroyLogs() == null || workOrder.getDestroyLogs().size() ==0) {
				vh.del.setVisibility(View.VISIBLE);
				vh.del.setClickable(false);
				vh.delItems.removeAllViews();
				vh.delProcess.setText("销毁视频：暂无");
				vh.delMore.setVisibility(View.GONE);
			} else {
				vh.delItems.removeAllViews();
				if (workOrder.getDestroyLogs().size() > 0) {
					vh.del.setVisibility(View.VISIBLE);
				} else {
					vh.del.setVisibility(View.GONE);
				}
				for (int i = 0; i < workOrder.getDestroyLogs().size(); i++) {
					View view = LayoutInflater.from(context).inflate(R.layout.list_cell_del_log, null);
					TextView itemIcon = (TextView) view.findViewById(R.id.itemIcon);
					TextView itemTime = (TextView) view.findViewById(R.id.itemTime);
					TextView itemLocal = (TextView) view.findViewById(R.id.itemLocal);
					itemLocal.setVisibility(View.GONE);
					TextView itemName = (TextView) view.findViewById(R.id.itemUser);
					DestroyLog destroyLog = workOrder.getDestroyLogs().get(i);
					itemTime.setText(destroyLog.getCreateDate());
					// The itemLocal marker appears only for logs whose getHaveUpload() is 1.
					if (destroyLog.getHaveUpload() == 1) {
						itemLocal.setVisibility(View.VISIBLE);
					} else {
						itemLocal.setVisibility(View.GONE);
					}

					itemName.setText("销毁员：" + destroyLog.getOperator());
					final int pos = i;
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Uses the same message layout as test rows, but is sent to the
							// destruction handler.
							Message msg = Message.obtain();
							msg.arg1 = pos;
							msg.what = position;
							if (dhandler != null) {
								dhandler.sendMessage(msg);
							}

						}
					});
					vh.delItems.addView(view);
				}
				vh.delProcess.setText("销毁视频：");
				vh.delProcess.setTextColor(context.getResources().getColor(R.color.main_gray));

				final View finalDelItems = vh.delItems;
				final ImageView finalDelMore = vh.delMore;
				vh.del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (finalDelItems.getVisibility() == View.GONE) {
							finalDelItems.setVisibility(View.VISIBLE);
							finalDelMore.setImageResource(R.drawable.more_unfold);
						} else {
							finalDelItems.setVisibility(View.GONE);
							finalDelMore.setImageResource(R.drawable.more);
						}
					}
				});
			}
		}else{
			// Clears rows left by a previous bind, so they cannot show on a card that is not
			// marked.
			vh.delItems.removeAllViews();
			vh.del.setVisibility(View.GONE);
		}

	}


	/**
	 * Looks up each view of a work order card once per holder, for reuse across binds.
	 */
	static class ViewHolder extends RecycleBaseAdapter.ViewHolder {

		// 顶部信息
		RelativeLayout top;
		TextView sampleName;
		TextView sampleOrigin;
		TextView uploadFlag;

		// 采集信息
		RelativeLayout collectionItems;
		TextView collectionDate;
		TextView collectionOperator;

		// 收样信息
		TextView receviceDate;
		TextView receviceOperator;

		View receive;
		TextView receiveFlag;
		// 测试信息
		View test;
		TextView testMemo;
		TextView testProcess;
		LinearLayout testItems;
		ImageView more;

		// 销毁信息
		View del;
		TextView delMemo;
		TextView delProcess;
		TextView delUpload;

		ImageView delMore;
		LinearLayout delItems;

		public ViewHolder(int viewType, View view) {
			super(viewType, view);
			top = (RelativeLayout)view.findViewById(R.id.rl_top);
			sampleName = (TextView) view.findViewById(R.id.sampleName);
			sampleOrigin = (TextView) view.findViewById(R.id.sampleOrigin);
			uploadFlag = (TextView) view.findViewById(R.id.uploadFlag);

			collectionItems = (RelativeLayout)view.findViewById(R.id.layout_collection);
			collectionDate = (TextView) view.findViewById(R.id.collectionDate);
			collectionOperator = (TextView) view.findViewById(R.id.collectionOperator);

			receviceDate = (TextView) view.findViewById(R.id.receviceDate);
			receviceOperator = (TextView) view.findViewById(R.id.receviceOperator);
			receive = view.findViewById(R.id.receive);
			receiveFlag = (TextView)view.findViewById(R.id.receiveFlag);
			test = view.findViewById(R.id.test);
			testMemo = (TextView) view.findViewById(R.id.testMemo);
			testProcess = (TextView) view.findViewById(R.id.testProcess);
			testItems = (LinearLayout) view.findViewById(R.id.testItems);
			more = (ImageView)view.findViewById(R.id.more);


			del = view.findViewById(R.id.del);
			delMemo = (TextView) view.findViewById(R.id.delMemo);
			delProcess = (TextView) view.findViewById(R.id.delProcess);
			delUpload = (TextView) view.findViewById(R.id.delUpload);
			delUpload.setVisibility(View.GONE);//此处先不提示
			delMore = (ImageView)view.findViewById(R.id.delmore);
			delItems = (LinearLayout) view.findViewById(R.id.delItems);
		}
	}

}
