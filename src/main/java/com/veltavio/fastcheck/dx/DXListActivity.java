/*
 * Lets the user pick work orders, in order, up to a limit passed in by the caller, and returns the
 * picks sorted by pick order. onCreate first binds the list and buttons, then fires a network
 * request. Its callback fills orderList, drops orders already on the board passed in as orders,
 * preselects rows and refreshes the adapter. Each order's clickedID holds its 1-based pick rank,
 * and any value of zero or less means unpicked. point counts the picks, so ranks stay within
 * 1..point. The OK button hands the ranked picks back with RESULT_OK; the title icon cancels.
 */
package com.veltavio.fastcheck.dx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.jc.ClothBoards;
import com.veltavio.fastcheck.ui.EmptyLayout;
import com.veltavio.fastcheck.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 单选、多选页面
 * 
 */
public class DXListActivity extends BaseActivity implements View.OnClickListener {
	private List<WorkOrder> orderList = new ArrayList<WorkOrder>();
	private BaseListAdapter adapter;
	private EmptyLayout emptyLayout;
	private ListView listView;
	private Button allClickBtn;
	/**
	 * Board items received from the caller; any fetched order with a matching code is left out of
	 * the list.
	 */
	private List<ClothBoards> orders;
	private TextView tvNum;
	//全选
	boolean isAllClick = false;
	/**
	 * Number of picked rows, which is also the highest rank in use.
	 */
	int point = 0;
	int num = 0;
	int id = 0;
	/**
	 * Pick limit read from the Checked extra; no further row can be picked once point reaches it.
	 */
	int isChecked = 0;

	@Override
	protected int getTitleId() {
		return R.string.get_sample_origin_title;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_dx_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// The adapter created in initView must exist before fullViews hands it orderList, which
		// the network callback fills later.
		getIntentParams();
		fullViews();
	}

	private void initView() {
		emptyLayout = (EmptyLayout) this.findViewById(R.id.error_layout);
		listView = (ListView) this.findViewById(R.id.mlistview);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		allClickBtn = (Button) this.findViewById(R.id.btn_all_click);
		tvNum = (TextView) this.findViewById(R.id.tv_num);
		onAllClicked();
		allClickBtn.setOnClickListener(this);

		if (adapter == null) {
			adapter = new BaseListAdapter(this) {
				TextView type;
				TextView name;
				TextView sampleOriginName;

				@Override
				public View getView(final int position, View convertView,ViewGroup parent) {
					// A fresh row is inflated for each position, so convertView is never reused.
					View view = mInflater.inflate(R.layout.item_dx_adapter,null);
					type = (TextView) view.findViewById(R.id.tv_type);
					name = (TextView) view.findViewById(R.id.tv_name);
					sampleOriginName = (TextView) view.findViewById(R.id.tv_origin);
					sampleOriginName.setVisibility(View.GONE);
					
					final WorkOrder order = orderList.get(position);
					if(order.getClickedID()>0){
						 type.setText(String.valueOf(order.getClickedID()));
					 }else{
						 type.setText("");
					 }
					 String code = order.getCyhCode();
					 name.setText("");
					 name.append(order.getSampleThree());
					 name.append("(" + code + ")");
					 sampleOriginName.append(order.getSampleOriginName());
					return view;
				}
			};
		}
		// ListView指定适配器
		listView.setAdapter(adapter);

		// ListView的item点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Tapping a ranked row unpicks it; tapping an unranked row is refused with a toast
				// once point has reached the limit.
				if (orderList.get(position).getClickedID() > 0) {
					point--;
				} else {
					if (point == isChecked) {
						AppContext.showToastShort("选择样本数已达上限");
						return;
					}
					point++;
				}

				// Unpicking closes the gap by lowering every higher rank by one, e.g. with A=1,
				// B=2, C=3, unpicking B leaves A=1, C=2 and point 2.
				if (orderList.get(position).getClickedID() > 0) {
					for (WorkOrder o : orderList) {
						if (o.getClickedID() > orderList.get(position)
								.getClickedID()) {
							int i = o.getClickedID() - 1;
							o.setClickedID(i);
						}
					}
					orderList.get(position).setClickedID(-1);
				}else {
					orderList.get(position).setClickedID(point);
				}

				// The toggle label shows the deselect-all text only when every row is picked.
				if (point == orderList.size()) {
					isAllClick = true;
				} else {
					isAllClick = false;
				}
				onAllClicked();
				tvNum.setText("可选:"+isChecked+"，已选："+String.valueOf(point)+"个");
				// 更新UI
				adapter.notifyDataSetChanged();

			}
		});

	}

	/**
	 * 调用 全选
	 */
	private void onAllClick(){
		for (int i = 0; i < orderList.size(); i++) {
                point++;
                orderList.get(i).setClickedID(point);
		}
		if(point == orderList.size()){
			 isAllClick = true;
		 }
		onAllClicked();
		tvNum.setText("可选:"+id+"，已选："+String.valueOf(point)+"个");
	}
	
	//预选可选数量以内的样本
	private void onStartClick(){
		// Preselects rows in list order until the limit is reached, e.g. five rows with a limit of
		// 3 rank rows 0 to 2 as 1, 2, 3.
		for (int i = 0; i < orderList.size(); i++) {
			if(point < isChecked){
				point++;
				orderList.get(i).setClickedID(point);
			}
		}
		if(point == isChecked){
			 isAllClick = true;
		}
		onAllClicked();
		tvNum.setText("可选:"+isChecked+"，已选："+String.valueOf(point)+"个");
	}
	
	private void onClickadapter() {
	}

	/**
	 * 进入页面后,获取传递过来的数据
	 */
	private void getIntentParams() {
		orders = (ArrayList<ClothBoards>) getIntent().getSerializableExtra("orders");
		AppContext.showToastShort("查询样本中，请等待...");
		NetUtil.getWorkOrdersFor5100(workOrdersFor5100);
		
	}

	private void fullViews() {
		if (orderList == null) {
			orderList = new ArrayList<WorkOrder>();
		}
		adapter.setList(orderList);
	}

	/**
	 * 请求服务器获取工单的回调
	 */
    protected BaseAsyncHttpResponseHandler workOrdersFor5100 = new BaseAsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(String content) {
			
			// An empty body or the literal [ ] is treated as a failed lookup.
			if(content!=null && !"".equals(content) && !"[ ]".equals(content)){
				List<WorkOrder> orders1 = JSONObject.parseArray(content,WorkOrder.class);
				if(orders1.size()>0){
					//去除已在清布中的工单
						orderList.addAll(orders1);
						for (WorkOrder workOrder : orders1) {
							for(int i=0;i<orders.size();i++){
								if(workOrder.getCode().equals(orders.get(i).getCode())){
									orderList.remove(workOrder);
									break;
								}
							}
						}
					num = DXListActivity.this.getIntent().getIntExtra("num", 0);
					isChecked = DXListActivity.this.getIntent().getIntExtra("Checked", 0);
				// id is the list size when there are fewer than 95 orders, otherwise 95 minus num,
				// e.g. 100 orders with num 20 give 75.
				if(orderList.size()<95){
					id = orderList.size();
				}else{
					id = 95-num;
				}
					// Preselection runs only after isChecked has been read, since it stops at that
					// limit.
					onStartClick();
					
					adapter.notifyDataSetChanged();
				}else{
					AppContext.showToastShort("没有更多样品数据，请采样");
				}

			}else{
				AppContext.showToastShort("获取样本信息失败");
			}
		}
		
		@Override
		public void onFailure(String content) {
			AppContext.showToast(R.string.server_err);
		}
		
	};

	/**
	 * 更新全选按钮文字
	 */
	private void onAllClicked() {
		allClickBtn.setText(isAllClick ? "全不选" : "全选");
	}

	@Override
	public void onClick(View v) {
		int flag = 0;
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_all_click:
			isAllClick = !isAllClick;
			onAllClicked();
			// Selecting all keeps existing ranks and gives the next ranks to unpicked rows in list
			// order until the limit is reached; deselecting clears every rank.
			for (int i = 0; i < orderList.size(); i++) {
				if(orderList.get(i).getClickedID() > 0){
					if (!isAllClick) {
						point--;
						orderList.get(i).setClickedID(-1);
					}
				}else{
					if (isAllClick){
						if(point < isChecked){
							point++;
							orderList.get(i).setClickedID(point);
						}
					}
				}
			}
			// point 已在循环中计为实际选中数
			if (!isAllClick) {
				point = flag;
			}
			tvNum.setText("可选:"+isChecked+"，已选："+String.valueOf(point)+"个");
			adapter.notifyDataSetChanged();
			break;
		case R.id.title_right_iv:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_ok:
			int n = 1;
			//按选中顺序整理所选工单
			List<WorkOrder> newList = new ArrayList<WorkOrder>();
			// Rescans the list, appending the row whose rank equals n and then moving to the next
			// rank, so picks come back in pick order, e.g. C=1, A=2 yields [C, A].
			while(n<point+1){
				for(WorkOrder o:orderList){
					if(o.getClickedID()==n){
						n++;
						newList.add(o);
					}
				}
			}
			// With nothing picked, the screen stays open and asks the user to choose a sample.
			if (newList.size() > 0) {
				intent.putExtra("orders", (ArrayList<WorkOrder>) newList);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				AppContext.showToastShort("请选择检测样本");
			}
			break;
		}
	}
}
