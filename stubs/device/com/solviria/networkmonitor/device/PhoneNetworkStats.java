// Stand-in for the phone's network-stats service (a device, not rebuilt; see README). Robolectric has no
// shadow for NetworkStatsManager, so this is published as the binder service behind it and the real
// NetworkStatsManager runs against it. It holds traffic records that a test or the start adds and answers
// each query by summing the records of the asked network (and uid) within the asked range.
package com.solviria.networkmonitor.device;

import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class PhoneNetworkStats implements InvocationHandler {

	private static class Record {
		int matchRule;
		int uid;
		long time;
		long rxBytes;
		long txBytes;
	}

	private final List<Record> records = new ArrayList<Record>();

	/** Publishes a phone with no traffic yet; call before the first getSystemService(NETWORK_STATS_SERVICE). */
	public static PhoneNetworkStats install() {
		PhoneNetworkStats phone = new PhoneNetworkStats();
		ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
				phone.proxy(INetworkStatsService.class));
		return phone;
	}

	/** matchRule: NetworkTemplate.MATCH_MOBILE or NetworkTemplate.MATCH_WIFI. */
	public void addTraffic(int matchRule, int uid, long time, long rxBytes, long txBytes) {
		Record record = new Record();
		record.matchRule = matchRule;
		record.uid = uid;
		record.time = time;
		record.rxBytes = rxBytes;
		record.txBytes = txBytes;
		records.add(record);
	}

	private <T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		switch (method.getName()) {
			case "openSessionForUsageStats":
				return proxy(INetworkStatsSession.class);
			case "getDeviceSummaryForNetwork": {
				long rx = 0;
				long tx = 0;
				for (Record record : matching((NetworkTemplate) args[0], null, (Long) args[1], (Long) args[2])) {
					rx += record.rxBytes;
					tx += record.txBytes;
				}
				// Packet and operation counts are always 0 here, while the real service reports
				// them.
				return new NetworkStats(0, 1).insertEntry(NetworkStats.IFACE_ALL, NetworkStats.UID_ALL,
						NetworkStats.SET_ALL, NetworkStats.TAG_NONE, rx, 0, tx, 0, 0);
			}
			case "getHistoryIntervalForUid": {
				NetworkStatsHistory history = new NetworkStatsHistory(60 * 60 * 1000L);
				for (Record record : matching((NetworkTemplate) args[0], (Integer) args[1], (Long) args[5], (Long) args[6])) {
					history.recordData(record.time, record.time + 1, record.rxBytes, record.txBytes);
				}
				return history;
			}
			default:
				// Every other service call returns null here, where the real network-stats service
				// answers it, so only the three calls above give data.
				return null;
		}
	}

	private List<Record> matching(NetworkTemplate template, Integer uid, long start, long end) {
		List<Record> result = new ArrayList<Record>();
		for (Record record : records) {
			if (record.matchRule == template.getMatchRule() && (uid == null || uid == record.uid)
					&& record.time >= start && record.time <= end) {
				result.add(record);
			}
		}
		return result;
	}
}
