/*
 * Feeds a ListView from a list of AppTrafficInfo that the caller owns: getView inflates
 * item_app_traffic only for rows with no recycled view and writes the icon, label and three
 * traffic figures into it. The list is kept, not copied, so its order, such as a sort by total, is
 * the row order.
 */
package com.solviria.networkmonitor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jami.tool.networkmonitor.R;
import com.solviria.networkmonitor.AppTrafficInfo;

import java.util.List;

/**
 * 应用流量列表的适配器：图标、名称、下行、上行和总流量
 */
public class AppTrafficAdapter extends BaseAdapter {

	private Context context;
	private List<AppTrafficInfo> dataList;

	public AppTrafficAdapter(Context context, List<AppTrafficInfo> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id follows the position if the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the layout, so only a new row is inflated; attachToRoot false
		// leaves adding it to the ListView.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_app_traffic, parent, false);
		}
		AppTrafficInfo info = dataList.get(position);
		((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(info.icon);
		((TextView) convertView.findViewById(R.id.app_label)).setText(info.label);
		((TextView) convertView.findViewById(R.id.app_down))
				.setText(context.getString(R.string.g_down_total) + info.rxMb + "MB");
		((TextView) convertView.findViewById(R.id.app_up))
				.setText(context.getString(R.string.g_up_total) + info.txMb + "MB");
		((TextView) convertView.findViewById(R.id.app_total))
				.setText(context.getString(R.string.g_total) + info.totalMb + "MB");
		return convertView;
	}
}
