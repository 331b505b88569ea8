/*
 * Runs MainActivity under Robolectric against traffic records held by PhoneNetworkStats and checks
 * the shown totals, the type and period spinners, the usage-access and phone-state flows, the
 * per-app list, exit by double back press and ad loading. setUp grants usage access and
 * READ_PHONE_STATE before each test, so tests that need them missing revoke them before launch.
 * Traffic is added before launching because the activity reads stats while it starts. launch and
 * select run the main looper so that posted work is done before anything is asserted.
 */
package com.solviria.networkmonitor.flowstatistics;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jami.tool.networkmonitor.R;
import com.solviria.networkmonitor.AppTrafficInfo;
import com.solviria.networkmonitor.device.PhoneNetworkStats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Bytes per megabyte; the expected texts show bytes divided by this, so 5 * MB appears as
	 * 5.0MB.
	 */
	private static final long MB = 1024 * 1024;
	private static final long HOUR = 60 * 60 * 1000;
	private static final long DAY = 24 * HOUR;
	/**
	 * Match rules passed to addTraffic, which file a record under mobile or Wi-Fi traffic.
	 */
	private static final int MOBILE = NetworkTemplate.MATCH_MOBILE;
	private static final int WIFI = NetworkTemplate.MATCH_WIFI;

	private Application application;
	private PhoneNetworkStats phone;
	/**
	 * Taken once when each test instance is created; record times are set relative to it, so a
	 * record at now - HOUR falls inside the default period.
	 */
	private long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		// Each test gets a new, empty PhoneNetworkStats to add records to.
		phone = PhoneNetworkStats.install();
		setUsageAccess(AppOpsManager.MODE_ALLOWED);
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	private void setUsageAccess(int mode) {
		AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
		// Changes the usage-stats op for this app's own uid and package; the tests treat
		// MODE_ALLOWED as granted access and MODE_IGNORED as none.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), application.getPackageName(), mode);
	}

	private ActivityController<MainActivity> launch() {
		// setup runs create, start, postCreate, resume and visible; the idle afterwards runs work
		// those steps posted, such as ad load callbacks.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	private static void idle() {
		// Robolectric's main looper runs posted tasks only when told, so this runs every task that
		// is due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void select(MainActivity activity, int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		// Selection callbacks can arrive in a later pass of the looper, so it is idled before any
		// result is read.
		idle();
	}

	private static String day(long time) {
		// Uses the default time zone, in the same yyyy-MM-dd form as the date texts the activity
		// shows.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/**
	 * Counts AdsStandIn log lines that start with kind; the ad classes log one such line for each
	 * loadAd call, so this counts load requests.
	 */
	private int adLoads(String kind) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsStandIn")) {
			if (item.msg.startsWith(kind)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void startShowsMainScreen() {
		// 5 MB down and 2 MB up on mobile an hour ago give the Down 5.0MB, Up 2.0MB and Total
		// 7.0MB texts below.
		phone.addTraffic(MOBILE, 10001, now - HOUR, 5 * MB, 2 * MB);
		MainActivity activity = launch().get();

		assertEquals("Down: 5.0MB", text(activity, R.id.tv_down_total));
		assertEquals("Up: 2.0MB", text(activity, R.id.tv_up_total));
		assertEquals("Total: 7.0MB", text(activity, R.id.tv_all_total));
		// Both spinners show on start, while the custom date rows stay hidden until the custom
		// period is picked.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner2).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.date_select).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.date_select1).getVisibility());
		ListView list = activity.findViewById(R.id.apps_data_listview);
		assertNotNull(list.getAdapter());
		// A height above zero shows that the list was laid out with room, not only attached.
		assertTrue(list.getHeight() > 0);
		assertNotNull(activity.findViewById(R.id.adView));
	}

	@Test
	public void withoutUsageAccessAsksOnceOpensSettingsAndRechecksOnResume() {
		setUsageAccess(AppOpsManager.MODE_IGNORED);
		phone.addTraffic(WIFI, 10001, now - HOUR, 3 * MB, 0);
		ActivityController<MainActivity> controller = launch();
		// The extra pause and resume checks that the dialog is not shown a second time, as the
		// count of one below requires.
		controller.pause().resume();

		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
				shadowOf(controller.get()).getNextStartedActivity().getAction());

		// Once access is granted, another resume loads the Wi-Fi record, 3.0MB down, without a
		// second dialog.
		setUsageAccess(AppOpsManager.MODE_ALLOWED);
		controller.pause().resume();
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Down: 3.0MB", text(controller.get(), R.id.tv_down_total));
	}

	@Test
	public void withoutPhoneStateRequestsItThenLoadsOnceGranted() {
		// Denied before launch, the permission is requested with request code 1, and the list is
		// left without an adapter.
		shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		phone.addTraffic(MOBILE, 10001, now - HOUR, 5 * MB, 0);
		MainActivity activity = launch().get();

		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(null, ((ListView) activity.findViewById(R.id.apps_data_listview)).getAdapter());

		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Robolectric records the request but never answers it, so the test grants the permission
		// on the application and then delivers the result itself.
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("Down: 5.0MB", text(activity, R.id.tv_down_total));
		assertNotNull(((ListView) activity.findViewById(R.id.apps_data_listview)).getAdapter());
	}

	@Test
	public void refusedSubscriberLookupLoadsNothingAndResumeRetries() {
		TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		// The app holds the permission, but the telephony shadow now throws SecurityException on
		// calls that need phone state, so nothing is loaded.
		shadowOf(telephony).setReadPhoneStatePermission(false);
		phone.addTraffic(MOBILE, 10001, now - HOUR, 5 * MB, 0);
		ActivityController<MainActivity> controller = launch();
		assertEquals(null, ((ListView) controller.get().findViewById(R.id.apps_data_listview)).getAdapter());

		shadowOf(telephony).setReadPhoneStatePermission(true);
		// Restoring it and resuming loads the data without a relaunch, which shows that onResume
		// tries again.
		controller.pause().resume();
		assertEquals("Down: 5.0MB", text(controller.get(), R.id.tv_down_total));
	}

	@Test
	public void trafficTypeShowsItsOwnTotals() {
		// Mobile 5 down and 1 up plus Wi-Fi 10 down and 2 up: the first type sums both for 15 down
		// and 18 total, position 1 shows Wi-Fi only (10 and 12), and position 2 shows mobile only
		// (5 down, 1 up).
		phone.addTraffic(MOBILE, 10001, now - HOUR, 5 * MB, MB);
		phone.addTraffic(WIFI, 10002, now - HOUR, 10 * MB, 2 * MB);
		MainActivity activity = launch().get();

		assertEquals("Down: 15.0MB", text(activity, R.id.tv_down_total));
		assertEquals("Total: 18.0MB", text(activity, R.id.tv_all_total));
		select(activity, R.id.spinner1, 1);
		assertEquals("Down: 10.0MB", text(activity, R.id.tv_down_total));
		assertEquals("Total: 12.0MB", text(activity, R.id.tv_all_total));
		select(activity, R.id.spinner1, 2);
		assertEquals("Down: 5.0MB", text(activity, R.id.tv_down_total));
		assertEquals("Up: 1.0MB", text(activity, R.id.tv_up_total));
	}

	@Test
	public void periodSetsTheRange() {
		// Records 1 hour, 3 days and 20 days old: the default period keeps only the 1 MB one,
		// position 1 adds the 3-day record for 3 MB, and position 2 adds the 20-day record for 7
		// MB.
		phone.addTraffic(MOBILE, 10001, now - HOUR, MB, 0);
		phone.addTraffic(MOBILE, 10001, now - 3 * DAY, 2 * MB, 0);
		phone.addTraffic(MOBILE, 10001, now - 20 * DAY, 4 * MB, 0);
		MainActivity activity = launch().get();

		assertEquals("Down: 1.0MB", text(activity, R.id.tv_down_total));
		select(activity, R.id.spinner2, 1);
		assertEquals("Down: 3.0MB", text(activity, R.id.tv_down_total));
		select(activity, R.id.spinner2, 2);
		assertEquals("Down: 7.0MB", text(activity, R.id.tv_down_total));
		// Position 3 is the custom range; it shows both date rows, with start and end set to
		// today.
		select(activity, R.id.spinner2, 3);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.date_select).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.date_select1).getVisibility());
		assertEquals(day(now), text(activity, R.id.date_start));
		assertEquals(day(now), text(activity, R.id.date_over));
	}

	@Test
	public void pickedStartDateSetsTheCustomRange() {
		long threeDaysAgo = now - 3 * DAY;
		// Mobile 1 MB now and Wi-Fi 2 MB three days ago; the default type sums both networks, so a
		// start three days back gives 3.0MB.
		phone.addTraffic(MOBILE, 10001, now, MB, 0);
		phone.addTraffic(WIFI, 10001, threeDaysAgo, 2 * MB, 0);
		MainActivity activity = launch().get();
		select(activity, R.id.spinner2, 3);

		activity.findViewById(R.id.date_start).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(threeDaysAgo);
		// The month comes from Calendar, so it is already zero-based, as updateDate expects.
		dialog.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(day(threeDaysAgo), text(activity, R.id.date_start));
		assertEquals("Down: 3.0MB", text(activity, R.id.tv_down_total));
	}

	@Test
	public void appListShowsInstalledUserAppsMostTrafficFirst() {
		// The uids tie each package to its traffic; the FLAG_SYSTEM package must be left out even
		// though its 50 MB would put it on top.
		install("com.example.small", 10001, 0);
		install("com.example.big", 10002, 0);
		install("com.example.system", 10003, ApplicationInfo.FLAG_SYSTEM);
		phone.addTraffic(MOBILE, 10001, now - HOUR, 2 * MB, MB);
		// Totals are small 3 MB on mobile and big 12 MB on Wi-Fi, so big comes first under the
		// descending sort.
		phone.addTraffic(WIFI, 10002, now - HOUR, 8 * MB, 4 * MB);
		phone.addTraffic(MOBILE, 10003, now - HOUR, 50 * MB, 0);
		MainActivity activity = launch().get();

		ListView list = activity.findViewById(R.id.apps_data_listview);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(((AppTrafficInfo) list.getAdapter().getItem(i)).label);
		}
		assertFalse(labels.contains("com.example.system"));
		assertEquals("com.example.big", labels.get(0));
		assertEquals("com.example.small", labels.get(1));
		// Builds a new row for position 0, with no recycled view, to read the texts the adapter
		// writes.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Down: 8.0MB", ((TextView) row.findViewById(R.id.app_down)).getText().toString());
		assertEquals("Up: 4.0MB", ((TextView) row.findViewById(R.id.app_up)).getText().toString());
		assertEquals("Total: 12.0MB", ((TextView) row.findViewById(R.id.app_total)).getText().toString());
		// Delta 0 demands exactly 3.0, the 2 MB down plus 1 MB up of the small package.
		assertEquals(3.0, ((AppTrafficInfo) list.getAdapter().getItem(1)).totalMb, 0);
		// Robolectric's CloseGuard shadow records objects dropped without close; none may come
		// from NetworkStats, so every stats object the activity opens must be closed.
		for (Throwable unclosed : ShadowCloseGuard.getErrors()) {
			assertFalse(Arrays.toString(unclosed.getStackTrace()).contains("NetworkStats"));
		}
	}

	/**
	 * The package name also serves as the expected label in the assertions above.
	 */
	private void install(String packageName, int uid, int flags) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.uid = uid;
		packageInfo.applicationInfo.flags = flags;
		shadowOf(application.getPackageManager()).installPackage(packageInfo);
	}

	@Test
	public void secondBackPressWithinTwoSecondsFinishes() {
		MainActivity activity = launch().get();
		// The first press shows the app_prees toast and keeps the activity; a second press sent
		// right after it finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.app_prees), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adsLoadRetryAndShowOnSecondResume() {
		ActivityController<MainActivity> controller = launch();
		// Exact counts at the end of launch: one banner load and seven interstitial loads, each
		// ending in no fill.
		assertEquals(1, adLoads("AdView"));
		assertEquals(7, adLoads("InterstitialAd"));

		controller.pause().resume();
		// Advancing the looper by 300 ms runs delayed work after the second resume; the
		// interstitial count must reach 14.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(14, adLoads("InterstitialAd"));
		controller.pause().stop().destroy();
	}
}
