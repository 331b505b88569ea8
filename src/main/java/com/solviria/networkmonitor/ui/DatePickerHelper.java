/*
 * Adds nothing to DatePickerDialog: it passes the context, the listener and a zero-based month and
 * day straight to the platform dialog.
 */
package com.solviria.networkmonitor.ui;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 日期选择对话框，打开在给定的年月日上，确认后把日期交给监听器
 */
public class DatePickerHelper extends DatePickerDialog {

	public DatePickerHelper(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
		super(context, listener, year, month, dayOfMonth);
	}
}
