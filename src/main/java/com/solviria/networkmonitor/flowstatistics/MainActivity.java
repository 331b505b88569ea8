/*
 * Shows device-wide download, upload and combined traffic plus a per-app traffic list for a chosen
 * network type and time window. The two spinners and the date picker write the shared fields
 * trafficMode, startTime and endTime, then call refreshTotals; only when it returns true does
 * loadAppTraffic rebuild the list from the same fields. On API 23 and later the figures come from
 * NetworkStatsManager, which needs usage access and READ_PHONE_STATE, so a failed check sends
 * control through a settings dialog or a runtime permission request and loading resumes from
 * onResume or onRequestPermissionsResult. Older devices read TrafficStats counters instead, which
 * take no time window. Banner and interstitial ads are loaded alongside, and an interstitial is
 * scheduled on some resumes.
 */
package com.solviria.networkmonitor.flowstatistics;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.DatePickerDialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jami.tool.networkmonitor.R;
import com.solviria.networkmonitor.ui.AppTrafficAdapter;
import com.solviria.networkmonitor.ui.DatePickerHelper;
import com.solviria.networkmonitor.AppTrafficInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

	private TextView downTotalView;
	private TextView upTotalView;
	private TextView allTotalView;
	private TextView startDateView;
	private TextView endDateView;
	private ListView appsListView;

	/**
	 * Item position is passed straight to updateTrafficTotals; the positions 0, 1 and 2 are not
	 * the same numbers as trafficMode.
	 */
	private Spinner trafficTypeSpinner = null;
	/**
	 * Period spinner, hidden in onCreate below API 23 because the fallback counters have no time
	 * range.
	 */
	private Spinner periodSpinner = null;

	// 流量类型：0 移动数据，1 WiFi，6 移动数据和WiFi合计
	private int trafficMode = ConnectivityManager.TYPE_MOBILE;
	/**
	 * Query window in epoch milliseconds used by every NetworkStatsManager query; zero until
	 * applyPeriod or the date picker sets it.
	 */
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Set once the app list has been built; onResume uses it to avoid rebuilding the list on every
	 * return to the activity.
	 */
	private boolean appsLoaded = false;
	/**
	 * Captured when the activity is created, so the date picker always opens on that date rather
	 * than on the date shown in the text view.
	 */
	private Calendar calendar = Calendar.getInstance();
	private View dateSelectPanel = null;
	private View dateSelectPanelSecond = null;
	/**
	 * Guards against stacking several usage-access dialogs when onResume runs repeatedly; cleared
	 * only by the dialog's buttons.
	 */
	private boolean permissionDialogShown = false;
	/**
	 * Stays null until usage access is granted; refreshTotals and onResume treat null as
	 * "permission flow not finished yet".
	 */
	NetworkStatsManager networkStatsManager = null;
	private AdView bannerAd = null;
	private InterstitialAd interstitialAd = null;
	/**
	 * Counts resumes so that onResume can schedule an interstitial on only every third one.
	 */
	private int resumeCount = 0;
	/**
	 * Limits interstitial reload attempts after failures; reset each time showInterstitialIfReady
	 * runs.
	 */
	private int adRetryCount = 0;
	/**
	 * Time of the last back press that showed the exit toast; zero means none yet.
	 */
	private long lastBackPressTime = 0;

	/**
	 * 时间选择器的按钮，重写了OnDateSetListener点击确认按钮之后的处理逻辑
	 */
	private void showDatePicker(final TextView dateView) {
		// The dialog is seeded from the calendar field, and the listener rewrites only the tapped
		// view before rereading both views.
		DatePickerHelper datePickerHelper = new DatePickerHelper(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based, so January arrives as 0; after incrementing
				// and padding, month 3 and day 7 become "03" and "07", matching the yyyy-MM-dd
				// format parsed below.
				monthOfYear++;
				String m = "" + monthOfYear;
				String d = "" + dayOfMonth;
				if (monthOfYear < 10) {
					m = "0" + m;
				}
				if (dayOfMonth < 10) {
					d = "0" + d;
				}
				dateView.setText(year + "-" + m + "-" + d);
				// Both bounds are rebuilt from the two views so that the window covers whole days:
				// the start date from midnight and the end date through 23:59:59.
				startTime = parseTimestamp(startDateView.getText().toString() + " 00:00:00");
				endTime = parseTimestamp(endDateView.getText().toString() + " 23:59:59");
				// The app list is rebuilt only if the totals query succeeded; a false result means
				// a permission step is pending or the query threw.
				if (refreshTotals()) {
					loadAppTraffic();
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerHelper.show();
	}

	/**
	 * 切换周期，主要改变的是startTime和endTime
	 */
	private void applyPeriod(int position) {
		// Both date panels are hidden first so they remain visible only for the custom-range
		// choice, position 3.
		dateSelectPanel.setVisibility(View.GONE);
		dateSelectPanelSecond.setVisibility(View.GONE);
		if (position == 0) {
			// Rolling windows ending now: position 0 spans the last 24 hours, position 1 the last
			// 7 days.
			startTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
			endTime = System.currentTimeMillis();
			if (refreshTotals()) {
				loadAppTraffic();
			}
		} else if (position == 1) {
			startTime = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000;
			endTime = System.currentTimeMillis();
			if (refreshTotals()) {
				loadAppTraffic();
			}
		} else if (position == 2) {
			// The L suffix is needed here: 30 × 86,400,000 is 2,592,000,000 ms, which would
			// overflow int arithmetic, whereas the 7-day product of 604,800,000 still fits.
			startTime = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
			endTime = System.currentTimeMillis();
			if (refreshTotals()) {
				loadAppTraffic();
			}
		} else if (position == 3) {
			// Custom range starts as today only, from local midnight up to the current moment,
			// until the user picks other dates.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			dateSelectPanel.setVisibility(View.VISIBLE);
			dateSelectPanelSecond.setVisibility(View.VISIBLE);
			endDateView.setText(dateFormat.format(new Date()));
			startDateView.setText(dateFormat.format(new Date()));
			startTime = parseTimestamp(startDateView.getText().toString() + " 00:00:00");
			endTime = System.currentTimeMillis();
			if (refreshTotals()) {
				loadAppTraffic();
			}
		}
	}

	/**
	 * 切换流量类型并刷新流量信息
	 */
	private void updateTrafficTotals(int position) {
		// Counters since boot; they fill the labels immediately, and refreshTotals then overwrites
		// those labels with window-based figures on success.
		double mobileRx = TrafficStats.getMobileRxBytes();
		double mobileTx = TrafficStats.getMobileTxBytes();
		double totalRx = TrafficStats.getTotalRxBytes();
		double totalTx = TrafficStats.getTotalTxBytes();

		// Spinner positions map to modes as 2 → mobile, 1 → WiFi, 0 → mobile plus WiFi (mode 6).
		if (position == 2) {
			trafficMode = ConnectivityManager.TYPE_MOBILE;
			double mobileRxMb = mobileRx / 1024f / 1024f;
			double mobileTxMb = mobileTx / 1024f / 1024f;
			downTotalView.setText(getString(R.string.g_down_total) + String.format("%.1f", mobileRxMb) + "MB");
			upTotalView.setText(getString(R.string.g_up_total) + String.format("%.1f", mobileTxMb) + "MB");
			allTotalView.setText(
					getString(R.string.g_total) + String.format("%.1f", mobileTxMb + mobileRxMb) + "MB");

		} else if (position == 1) {
			trafficMode = ConnectivityManager.TYPE_WIFI;
			// WiFi is taken as total minus mobile, so any other interface traffic is counted as
			// WiFi too.
			double wifiRxMb = (totalRx - mobileRx) / 1024f / 1024f;
			double wifiTxMb = (totalTx - mobileTx) / 1024f / 1024f;
			downTotalView.setText(getString(R.string.g_down_total) + String.format("%.1f", wifiRxMb) + "MB");
			upTotalView.setText(getString(R.string.g_up_total) + String.format("%.1f", wifiTxMb) + "MB");
			allTotalView.setText(
					getString(R.string.g_total) + String.format("%.2f", wifiRxMb + wifiTxMb) + "MB");
		} else if (position == 0) {
			// Mode 6 is handled by the query methods as the sum of separate mobile and WiFi
			// queries.
			trafficMode = 6;
			double allRxMb = totalRx / 1024f / 1024f;
			double allTxMb = totalTx / 1024f / 1024f;
			downTotalView.setText(getString(R.string.g_down_total) + String.format("%.1f", allRxMb) + "MB");
			upTotalView.setText(getString(R.string.g_up_total) + String.format("%.1f", allTxMb) + "MB");
			allTotalView.setText(
					getString(R.string.g_total) + String.format("%.1f", allTxMb + allRxMb) + "MB");
		}

		// Recomputes the labels for the current window in the new mode and, if that succeeds, the
		// per-app list.
		if (refreshTotals()) {
			loadAppTraffic();
		}

	}

	/**
	 * 获取下行流量
	 */
	private Long queryUidRxBytes(int uid) {
		// Received bytes for one uid over startTime to endTime in the current trafficMode; errors
		// yield 0 rather than propagating.
		long dataAndWifi = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Without the manager no query is possible, so the app is reported as zero traffic.
			if (networkStatsManager == null)
				return 0L;
			try {
				// getSubscriberId requires READ_PHONE_STATE; loadAppTraffic checks that permission
				// before calling here, and a SecurityException would fall into the catch below.
				String subscriberId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
				if (trafficMode == 6) {
					NetworkStats networkStatsData = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime, uid);
					NetworkStats.Bucket bucketData = new NetworkStats.Bucket();
					// The do-while reads a bucket before checking hasNextBucket, so the first
					// bucket is consumed even when it is the only one; each bucket's received
					// bytes are added to the running sum.
					do {
						networkStatsData.getNextBucket(bucketData);
						Log.i("abc", "Start Time Stamp: " + bucketData.getStartTimeStamp());
						Log.i("abc", "End Time Stamp: " + bucketData.getEndTimeStamp());
						dataAndWifi += bucketData.getRxBytes();
					} while (networkStatsData.hasNextBucket());
					networkStatsData.close();

					// Second query for combined mode; its buckets are added on top of the mobile
					// sum in the same accumulator.
					NetworkStats networkStatsWifi = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, subscriberId, startTime, endTime, uid);
					NetworkStats.Bucket bucketWifi = new NetworkStats.Bucket();
					do {
						networkStatsWifi.getNextBucket(bucketWifi);
						Log.i("abc", "Start Time Stamp: " + bucketWifi.getStartTimeStamp());
						Log.i("abc", "End Time Stamp: " + bucketWifi.getEndTimeStamp());
						dataAndWifi += bucketWifi.getRxBytes();
					} while (networkStatsWifi.hasNextBucket());
					networkStatsWifi.close();
				} else {
					NetworkStats networkStats = networkStatsManager.queryDetailsForUid(trafficMode, subscriberId, startTime, endTime, uid);
					NetworkStats.Bucket bucket = new NetworkStats.Bucket();
					do {
						networkStats.getNextBucket(bucket);
						Log.i("abc", "Start Time Stamp: " + bucket.getStartTimeStamp());
						Log.i("abc", "End Time Stamp: " + bucket.getEndTimeStamp());
						dataAndWifi += bucket.getRxBytes();
					} while (networkStats.hasNextBucket());
					networkStats.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure discards partial sums, so an app is shown with zero rather than a
				// half-counted value.
				dataAndWifi = 0;
			}
		} else {
			// Below API 23 the counter is cumulative since boot and ignores the selected window
			// and trafficMode; negative values are clamped to zero by the caller.
			dataAndWifi = TrafficStats.getUidRxBytes(uid);
		}
		return dataAndWifi;
	}

	/**
	 * 获取上行流量
	 */
	private Long queryUidTxBytes(int uid) {
		// Same flow as queryUidRxBytes, summing transmitted bytes instead of received ones.
		long dataAndWifi = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (networkStatsManager == null)
				return 0L;
			try {
				String subscriberId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
				if (trafficMode == 6) {
					NetworkStats networkStatsData = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime, uid);
					NetworkStats.Bucket bucketData = new NetworkStats.Bucket();
					do {
						networkStatsData.getNextBucket(bucketData);
						Log.i("abc", "Start Time Stamp: " + bucketData.getStartTimeStamp());
						Log.i("abc", "End Time Stamp: " + bucketData.getEndTimeStamp());
						dataAndWifi += bucketData.getTxBytes();
					} while (networkStatsData.hasNextBucket());
					networkStatsData.close();

					NetworkStats networkStatsWifi = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, subscriberId, startTime, endTime, uid);
					NetworkStats.Bucket bucketWifi = new NetworkStats.Bucket();
					do {
						networkStatsWifi.getNextBucket(bucketWifi);
						Log.i("abc", "Start Time Stamp: " + bucketWifi.getStartTimeStamp());
						Log.i("abc", "End Time Stamp: " + bucketWifi.getEndTimeStamp());
						dataAndWifi += bucketWifi.getTxBytes();
					} while (networkStatsWifi.hasNextBucket());
					networkStatsWifi.close();
				} else {
					NetworkStats networkStats = networkStatsManager.queryDetailsForUid(trafficMode, subscriberId, startTime, endTime, uid);
					NetworkStats.Bucket bucket = new NetworkStats.Bucket();
					do {
						networkStats.getNextBucket(bucket);
						Log.i("abc", "Start Time Stamp: " + bucket.getStartTimeStamp());
						Log.i("abc", "End Time Stamp: " + bucket.getEndTimeStamp());
						dataAndWifi += bucket.getTxBytes();
					} while (networkStats.hasNextBucket());
					networkStats.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				dataAndWifi = 0;
			}
		} else {
			dataAndWifi = TrafficStats.getUidTxBytes(uid);
		}
		return dataAndWifi;
	}

	// 只有在该时间点两天之后才展示广告
	public static boolean isAdEnabled() {
		long releaseTime = 1571130921000L;
		// The offset is 2 × 24 × 3600 × 1000 = 172,800,000 ms, which still fits in int arithmetic
		// before being added to the long.
		return System.currentTimeMillis() > releaseTime + 2 * 24 * 3600 * 1000;
	}

	/**
	 * 负责初始化页面UI
	 */
	private void initViews() {
		downTotalView = findViewById(R.id.tv_down_total);
		upTotalView = findViewById(R.id.tv_up_total);
		allTotalView = findViewById(R.id.tv_all_total);
		trafficTypeSpinner = findViewById(R.id.spinner1);
		periodSpinner = findViewById(R.id.spinner2);
		appsListView = findViewById(R.id.apps_data_listview);
		dateSelectPanel = findViewById(R.id.date_select);
		dateSelectPanelSecond = findViewById(R.id.date_select1);
		// Both date views start on today's date so the custom range has valid text to parse before
		// any pick.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		endDateView = findViewById(R.id.date_over);
		endDateView.setText(dateFormat.format(new Date()));
		startDateView = findViewById(R.id.date_start);
		startDateView.setText(dateFormat.format(new Date()));

		bannerAd = findViewById(R.id.adView);
		// The SDK is initialised before any ad request below is made.
		MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
		// Both the banner and the interstitial preload are gated by the same date check; the
		// interstitial is preloaded without being shown.
		if (isAdEnabled()) {
			loadBannerAd();
		}
		if (isAdEnabled()) {
			loadInterstitial(false);
		}
	}

	/**
	 * Selecting an item, including any initial selection the spinner reports, triggers a full
	 * recompute of totals and list.
	 */
	private void setupSpinnerListeners() {
		trafficTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateTrafficTotals(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				applyPeriod(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * 根据流量类型获取下载的流量信息
	 */
	private long getSelectedRxBytes() {
		// Fallback for API levels below 23: since-boot counters chosen by trafficMode.
		long mobileRx = TrafficStats.getMobileRxBytes();
		long totalRx = TrafficStats.getTotalRxBytes();
		if (trafficMode == ConnectivityManager.TYPE_WIFI) {
			return totalRx - mobileRx;
		} else if (trafficMode == ConnectivityManager.TYPE_MOBILE) {
			return mobileRx;
		} else if (trafficMode == 6) {
			return totalRx;
		}

		// Unknown mode yields -1, which refreshTotals clamps to zero.
		return -1;
	}

	/**
	 * 根据流量类型获取上传的流量信息
	 */
	private long getSelectedTxBytes() {
		// Mirror of getSelectedRxBytes for transmitted bytes, with the same -1 result for an
		// unknown mode.
		long mobileTx = TrafficStats.getMobileTxBytes();
		long totalTx = TrafficStats.getTotalTxBytes();
		if (trafficMode == ConnectivityManager.TYPE_WIFI) {
			return totalTx - mobileTx;
		} else if (trafficMode == ConnectivityManager.TYPE_MOBILE) {
			return mobileTx;
		} else if (trafficMode == 6) {
			return totalTx;
		}

		return -1;
	}

	/**
	 * 刷新显示当前选中类型的流量信息
	 */
	private boolean refreshTotals() {
		// Returns true only when the labels were updated; callers use this to decide whether to
		// rebuild the app list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// A missing manager restarts the permission flow, which calls back into this method
			// once access exists.
			if (networkStatsManager == null) {
				checkPermissionAndLoad();
				return false;
			}
			// This check also fires a runtime permission request when it fails, so the refresh
			// resumes in onRequestPermissionsResult.
			if (!checkPhoneStatePermission()) {
				return false;
			}
			try {
				double allRxBytes = 0;
				double allTxBytes = 0;
				String subscriberId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
				// Combined mode sums two device summaries; other modes pass trafficMode directly
				// as the network type.
				if (trafficMode == 6) {
					NetworkStats.Bucket bucketMobile = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime);
					allRxBytes += bucketMobile.getRxBytes();
					allTxBytes += bucketMobile.getTxBytes();
					NetworkStats.Bucket bucketWifi = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, subscriberId, startTime, endTime);
					allRxBytes += bucketWifi.getRxBytes();
					allTxBytes += bucketWifi.getTxBytes();
				} else {
					NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(trafficMode, subscriberId, startTime, endTime);
					allRxBytes = bucket.getRxBytes();
					allTxBytes = bucket.getTxBytes();
				}
				// Bytes divided by 1024 twice give MB; for example 5,242,880 received bytes become
				// 5.0 and display as "5.0MB".
				double allRxMb = allRxBytes / 1024f / 1024f;
				double allTxMb = allTxBytes / 1024f / 1024f;
				downTotalView.setText(getString(R.string.g_down_total) + String.format("%.1f", allRxMb) + "MB");
				upTotalView.setText(getString(R.string.g_up_total) + String.format("%.1f", allTxMb) + "MB");
				allTotalView.setText(getString(R.string.g_total) + String.format("%.1f", allTxMb + allRxMb) + "MB");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// Counters are converted to double so the negative result of an unknown mode can be
			// clamped before division.
			double allRxBytes = getSelectedRxBytes();
			double allTxBytes = getSelectedTxBytes();
			if (allRxBytes < 0) {
				allRxBytes = 0;
			}
			if (allTxBytes < 0) {
				allTxBytes = 0;
			}
			double allRxMb = allRxBytes / 1024f / 1024f;
			double allTxMb = allTxBytes / 1024f / 1024f;
			downTotalView.setText(getString(R.string.g_down_total) + String.format("%.1f", allRxMb) + "MB");
			upTotalView.setText(getString(R.string.g_up_total) + String.format("%.1f", allTxMb) + "MB");
			allTotalView.setText(getString(R.string.g_total) + String.format("%.1f", allTxMb + allRxMb) + "MB");
		}
		return true;

	}

	private void loadAppTraffic() {
		// Without READ_PHONE_STATE the per-uid queries cannot run, so the list is left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPhoneStatePermission()) {
			return;
		}
		PackageManager packageManager = getPackageManager();
		// Flag 0 requests basic package info only, which is enough to read applicationInfo flags,
		// uid and label.
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);

		List<AppTrafficInfo> dataList = new ArrayList<AppTrafficInfo>();
		for (PackageInfo packageInfo : packageInfos) {
			// 过滤掉系统应用
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				// Apps flagged as system or as updated system apps are skipped, so only
				// user-installed packages appear.
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
					int uid = packageInfo.applicationInfo.uid;
					// Each app costs two queries here, or four in combined mode, so the list build
					// grows with the number of installed apps.
					double allRxBytes = queryUidRxBytes(uid);
					if (allRxBytes < 0) {
						allRxBytes = 0;
					}
					double allRxMb = allRxBytes / 1024f / 1024f;
					double allTxBytes = queryUidTxBytes(uid);
					if (allTxBytes < 0) {
						allTxBytes = 0;
					}
					double allTxMb = allTxBytes / 1024f / 1024f;

					double allTotalMb = allRxMb + allTxMb;
					AppTrafficInfo appTrafficInfo = new AppTrafficInfo();
					Log.i("TAG", "" + packageInfo.applicationInfo.loadIcon(packageManager));
					appTrafficInfo.icon = packageInfo.applicationInfo.loadIcon(packageManager);
					appTrafficInfo.label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
					// Rounding goes through a string with Locale.US so the decimal separator is a
					// dot that Double.valueOf can parse; 3.14159 MB becomes 3.1.
					appTrafficInfo.rxMb = Double.valueOf(String.format(Locale.US, "%.1f", allRxMb));
					appTrafficInfo.txMb = Double.valueOf(String.format(Locale.US, "%.1f", allTxMb));
					appTrafficInfo.totalMb = Double.valueOf(String.format(Locale.US, "%.1f", allTotalMb));
					dataList.add(appTrafficInfo);
				}
			}
		}
		// Order comes from AppTrafficInfo's own comparison.
		Collections.sort(dataList);
		AppTrafficAdapter adapter = new AppTrafficAdapter(this, dataList);
		appsListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Never reset here, so onResume skips rebuilding after the first successful load.
		appsLoaded = true;
	}

	private boolean hasUsageStatsPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		// Only MODE_ALLOWED counts as granted; other modes such as MODE_DEFAULT are treated as
		// missing access.
		AppOpsManager appOps = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
				this.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	/**
	 * Opens the system usage-access screen; on return, onResume rechecks because the manager is
	 * still null.
	 */
	private void openUsageAccessSettings() {
		startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
	}

	/**
	 * 将日期时间字符转为时间戳
	 */
	public long parseTimestamp(String timeStr) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Falls back to the current time if parsing fails, so a bad string yields "now" instead of
		// throwing.
		Date time = new Date();
		try {
			time = simpleDateFormat.parse(timeStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time.getTime();

	}

	public void checkPermissionAndLoad() {
		// Below API 23 nothing happens here; onCreate loads those devices directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (hasUsageStatsPermission()) {
				// The service is fetched only once access is granted, which is what moves the
				// activity out of the permission flow.
				if (networkStatsManager == null) {
					networkStatsManager = (NetworkStatsManager) getSystemService(Context.NETWORK_STATS_SERVICE);
				}
				if (refreshTotals()) {
					loadAppTraffic();
				}
			} else {
				// The dialog is non-cancelable and deduplicated by permissionDialogShown.
				showPermissionDialog();
			}
		}
	}

	public void scheduleInterstitial(int delayMillis) {
		// A Handler created here posts to the calling thread's looper, which is the main thread
		// when called from onResume.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showInterstitialIfReady();
			}
		}, delayMillis);
	}

	public void loadInterstitial(final boolean showWhenLoaded) {
		// A new ad is created only when none exists or the old one is idle, so repeat calls during
		// a load do not start another.
		if (interstitialAd == null
				|| (!interstitialAd.isLoading() && !interstitialAd.isLoaded())) {
			interstitialAd = new InterstitialAd(getApplicationContext());
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			final AdRequest adRequest = new AdRequest.Builder()
					.build();
			interstitialAd.loadAd(adRequest);
			AdListener adListener = new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
				}

				@Override
				public void onAdFailedToLoad(int i) {
					super.onAdFailedToLoad(i);
					// Failure retries while the counter is 0 to 5, which allows six reloads before
					// giving up until showInterstitialIfReady resets it.
					if (adRetryCount <= 5) {
						adRetryCount++;
						loadInterstitial(showWhenLoaded);
					}
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// The flag is captured at creation, so a load started for auto-show still
					// shows after the retries.
					if (showWhenLoaded) {
						interstitialAd.show();
					}
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}
			};
			interstitialAd.setAdListener(adListener);
		}
	}

	/**
	 * Returns whether READ_PHONE_STATE is held; when it is not, it also requests it with request
	 * code 1.
	 */
	public boolean checkPhoneStatePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(),
					Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED) {
				Log.v("juno", "Permission is granted");
				return true;
			} else {

				Log.v("juno", "Permission is revoked");
				// The result arrives asynchronously in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
				return false;
			}
		} else { //permission is automatically granted on sdk<23 upon installation
			Log.v("juno", "Permission is granted");
			return true;
		}
	}

	public void showPermissionDialog() {
		// Skips creating a second dialog while one is already on screen.
		if (!permissionDialogShown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.permissiontip));
			// Not cancelable, so the flag can only be cleared through one of the two buttons.
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.permissiontipcontent));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					// Clears the flag before leaving so the dialog can appear again if access is
					// still missing on return.
					permissionDialogShown = false;
					openUsageAccessSettings();
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					permissionDialogShown = false;
				}
			});
			builder.show();
			permissionDialogShown = true;
		}
	}

	/**
	 * The listener only forwards to the base callbacks; the banner needs no extra handling on any
	 * event.
	 */
	public void loadBannerAd() {
		final AdRequest request = new AdRequest.Builder()
				.build();
		AdListener adListener = new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
		};
		bannerAd.setAdListener(adListener);
		bannerAd.loadAd(request);
	}

	public void showInterstitialIfReady() {
		// Each show attempt grants a fresh retry budget to the reloads it triggers.
		adRetryCount = 0;
		if (isAdEnabled()) {
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.show();
				// A shown interstitial is discarded and a new one preloaded without auto-show,
				// ready for the next scheduled attempt.
				interstitialAd = null;
				loadInterstitial(false);
			} else {
				loadInterstitial(true);
			}
		}
	}

	/**
	 * Layout click handlers; each opens the picker bound to its own date view.
	 */
	public void onClickEndTime(View view) {
		showDatePicker(endDateView);
	}

	public void onClickStartTime(View view) {
		showDatePicker(startDateView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
		setupSpinnerListeners();
		// On API 23 and later, loading waits for onResume and the permission flow; older devices
		// load the totals and list immediately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			periodSpinner.setVisibility(View.VISIBLE);
		} else {
			periodSpinner.setVisibility(View.GONE);
			if (refreshTotals()) {
				loadAppTraffic();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the banner along with the activity.
		if (bannerAd != null) {
			bannerAd.destroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The first press stores its time and shows a toast; a second press within 2000 ms
			// closes the activity.
			if (lastBackPressTime > 0 && (System.currentTimeMillis() - lastBackPressTime) < 2000) {
				finish();
			} else {
				lastBackPressTime = System.currentTimeMillis();
				Toast.makeText(this, getResources().getString(R.string.app_prees), Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the banner while the activity is not in the foreground; onResume resumes it.
		if (bannerAd != null) {
			bannerAd.pause();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// requestCode is not checked; the shown code issues only one request, code 1. A grant
		// reruns the refresh and list build.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (refreshTotals()) {
				loadAppTraffic();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Until the manager exists, every resume on API 23 and later reenters the permission flow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && networkStatsManager == null) {
			checkPermissionAndLoad();
		} else {
			// Later resumes keep the existing list rather than rerunning the per-app queries.
			if (!appsLoaded) {
				if (refreshTotals()) {
					loadAppTraffic();
				}
			}
		}
		if (bannerAd != null) {
			bannerAd.resume();
		}
		// The check runs before the increment, so resume counts 1, 4, 7… (the second, fifth,
		// eighth resumes) schedule an interstitial after 300 ms.
		if (resumeCount % 3 == 1) {
			scheduleInterstitial(300);
		}
		resumeCount++;
	}
}
