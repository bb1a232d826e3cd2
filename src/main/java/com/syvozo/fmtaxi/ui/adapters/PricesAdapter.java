/*
 * Shows one row per tariff from a JSON array: a heading built from the tariff name, its deposit
 * and currency, the price per kilometre and per minute, and the kilometres and minutes the deposit
 * covers. Rows reuse a ViewHolder kept in the view's tag. The kilometre figure goes to a
 * MeterLayout rather than to a text view.
 */
package com.syvozo.fmtaxi.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.views.MeterLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class PricesAdapter extends BaseAdapter {

	
	private Context context;
	private JSONArray array;
	private double kmForDeposit;
	private double minForDeposit;
	
	public PricesAdapter(Context context, JSONArray array,double kmForDeposit, double minForDeposit){
		this.context=context;
		this.array = array;
		this.kmForDeposit=kmForDeposit;
		this.minForDeposit=minForDeposit;
	}
	

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		return array.opt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so the id of a tariff changes whenever the array changes.
		return position;
	}
	private final class ViewHolder{
		public TextView name;
		public TextView pricePerKm;
		public TextView pricePerMin;
		public MeterLayout kmForDeposit;
		public TextView minForDeposit;		
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.price_item, null);
			holder=new ViewHolder();
			holder.name=(TextView)convertView.findViewById(R.id.name);
			holder.pricePerKm=(TextView)convertView.findViewById(R.id.price_per_km);
			holder.pricePerMin=(TextView)convertView.findViewById(R.id.price_per_min);
			holder.kmForDeposit=(MeterLayout)convertView.findViewById(R.id.km_for_deposit);
			holder.minForDeposit=(TextView)convertView.findViewById(R.id.min_for_deposit);
			convertView.setTag(holder);			
			
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		JSONObject json=array.optJSONObject(position);		
		String cur=json.optString("cur");
		String firstPrice=context.getString(R.string.price_starting, json.optString("name"),json.optInt("deposit"),cur);
		holder.name.setText(firstPrice);
		
		// zero values fall back to 1 to avoid division by zero
		int kmForPrice=json.optInt("kmForDeposit")==0?1:json.optInt("kmForDeposit");
		int minForPrice=json.optInt("minForDeposit")==0?1:json.optInt("minForDeposit");		
		
		// Per-unit prices use integer division of the deposit by the covered amount and drop any
		// remainder: a deposit of 50 over 4 km shows 12, and a deposit smaller than the amount
		// shows 0.
		holder.pricePerKm.setText(String.format("%d %s %s ",json.optInt("deposit")/kmForPrice,cur,context.getString(R.string.price_for)));
		holder.pricePerMin.setText(String.format("%d %s %s ", json.optInt("deposit")/minForPrice,cur,context.getString(R.string.price_for)));
		
		holder.kmForDeposit.updateValue(kmForPrice);
		// Unlike the kilometres, the minutes are plain text, with a leading space followed by the
		// minute unit.
		holder.minForDeposit.setText(" "+minForPrice+" "+context.getString(R.string.price_min));
		
		return convertView;
	}

}
