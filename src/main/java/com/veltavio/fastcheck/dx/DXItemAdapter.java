/*
 * Renders work orders as rows showing each row's selection rank and a label with a partly masked
 * sample code. Taps go to a registered listener along with a running selection count. The adapter
 * only counts and never changes a row's clickedID, so the listener must update the orders and
 * refresh the list.
 */
package com.veltavio.fastcheck.dx;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.db.WorkOrder;

/**
 * 单选多选适配器
 * 
 */
public class DXItemAdapter extends BaseListAdapter {

	public DXItemAdapter(Context context) {
		super(context);
	}
	
	/**
	 * Running count of selected rows, raised or lowered by one on each tap depending on whether
	 * the tapped row already had a rank.
	 */
	int point = 0;
	setOnItemClickLister clickLister;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		 // A recycled view without a holder tag is inflated afresh rather than cast.
		 if (convertView == null||convertView.getTag()==null) {
		  convertView = mInflater.inflate(R.layout.item_dx_adapter, null);
		  holder = new ViewHolder(convertView);
		  
		  convertView.setTag(holder);
		 }else {
			 holder = (ViewHolder) convertView.getTag();
		 }
		 
		 final WorkOrder order = (WorkOrder) list.get(position);
		 if(order.getClickedID()>0){
			 holder.type.setText(String.valueOf(order.getClickedID()));
		 }else{
			 holder.type.setText("");
		 }
		 String code = order.getCyhCode();
		 String c = "(" + code + ")";
		 // Codes longer than six characters keep only their first and last three characters, e.g.
		 // ABCDEFGH becomes (ABC***FGH); shorter codes appear whole.
		 if(code.length()>6){
			 c = "(" + code.substring(0,3)+"***"+code.substring(code.length()-3, code.length()) + ")";
		 }
		
		 holder.name.setText("");
		 holder.name.append(order.getSampleThree());
		 holder.name.append("(" + c + ")");
	     holder.name.append("    " + order.getAddressName());
	                                                         
		final int i = position;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(order.getClickedID()>0){
					point--;
				}else{
					point++;
				}
				
				// setClickLister must be called before any tap, since the listener is used here
				// without a null check.
				clickLister.getItemChange(i,point);
			}
		});


		return convertView;
	}

	class ViewHolder {
		TextView type;
		TextView name;

		public ViewHolder(View convertView) {
			 type = (TextView) convertView.findViewById(R.id.tv_type);
			 name = (TextView) convertView.findViewById(R.id.tv_name);
		}
		 
	}
	
	 public void setClickLister(setOnItemClickLister clickLister){
		  this.clickLister=clickLister;
	    }

	public interface setOnItemClickLister{
		   
		  public void getItemChange(int i,int num);
	    }
	
}
