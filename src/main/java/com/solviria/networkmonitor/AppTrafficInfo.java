/*
 * Holds one app's icon, label and received, sent and total traffic in megabytes.
 */
package com.solviria.networkmonitor;

import android.graphics.drawable.Drawable;

/**
 * 一个应用在所选时间段内的流量，按总流量从多到少排序
 */
public class AppTrafficInfo implements Comparable<AppTrafficInfo> {

	public Drawable icon;
	public String label;
	public double rxMb;
	public double txMb;
	public double totalMb;

	@Override
	public int compareTo(AppTrafficInfo other) {
		// Comparing other to this reverses the usual order, so a larger totalMb sorts first.
		return Double.compare(other.totalMb, totalMb);
	}
}
