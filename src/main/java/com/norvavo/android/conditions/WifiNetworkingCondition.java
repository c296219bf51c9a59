/*
 * Collects Wi-Fi facts into a Tree and, in parallel, into a JSONObject with matching keys. The MAC
 * address is always recorded, and IP, netmask, gateway, medium details and a security summary are
 * added only while Wi-Fi is connected. The injected WifiManager and ConnectivityManager are set
 * before the constructor runs the fetch chain. The security summary comes from matching the
 * current SSID against the configured networks and turning their allowed algorithm, protocol and
 * key-management bits into text. asTree exposes only the tree, and the JSON objects stay in
 * package-visible fields.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.norvavo.android.common.Tree;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.util.Strings;

import com.google.inject.Inject;
import com.google.inject.internal.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WifiNetworkingCondition extends Condition {

	private static final String TAG = WifiNetworkingCondition.class.getSimpleName();

	@Nullable @Inject private WifiManager wifiManager;
	@Nullable @Inject private ConnectivityManager connectivityManager;

	/**
	 * Top-level JSON mirror of the tree, replaced by a fresh object in the constructor.
	 */
	JSONObject jsonObject = new JSONObject();
	/**
	 * Nested object for the medium keys, attached to jsonObject under "medium" when medium or
	 * security data is written.
	 */
	JSONObject mediumJson = new JSONObject();

	// -------------------------------------------------------------------------

	/** Filtered tree to be consumed by the service */
	private Tree resultTree;

	// =========================================================================
	// Public methods

	public WifiNetworkingCondition(Context context) {
		super(context);

		// Must precede fetchWifiConditionInfo, which dereferences both injected managers.
		AppInjector.injectMembers(this);

		resultTree = new Tree();
		jsonObject = new JSONObject();
		fetchWifiConditionInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	// =========================================================================
	// private methods

	private void fetchWifiConditionInfo() {

		// Connection info is read before the connectivity check, so the MAC address can be
		// recorded even when disconnected.
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		fetchMacAddress(wifiInfo);

		NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// DHCP, medium and security details are collected only while Wi-Fi is connected (a device
		// without Wi-Fi has no network info); the MAC address is collected in every case.
		if(ni != null && ni.isConnected())
			fetchConnectedNetworkInfo(wifiInfo);
	}

	private void fetchMacAddress(WifiInfo wifiInfo) {
		resultTree.setValue("mac", wifiInfo.getMacAddress());
		JsonUtils.safePut(jsonObject, "mac", wifiInfo.getMacAddress());
	}

	private void fetchConnectedNetworkInfo(WifiInfo wifiInfo) {
		// fetchWifiMediumInfo returns the SSID that fetchWifiConfiguration matches on, and
		// security is added only when a configured network matches.
		fetchDhcpInfo();
		String ssid = fetchWifiMediumInfo(wifiInfo);
		WifiConfiguration wc = fetchWifiConfiguration(ssid);
		if(wc != null)
			fetchWifiSecurityInfo(wc);
	}

	@SuppressWarnings("deprecation")
	private void fetchDhcpInfo() {
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		resultTree.setValue("ip", Formatter.formatIpAddress(dhcpInfo.ipAddress));
		resultTree.setValue("netmask", Formatter.formatIpAddress(dhcpInfo.netmask));
		resultTree.setValue("gateway", Formatter.formatIpAddress(dhcpInfo.gateway));
		JsonUtils.safePut(jsonObject, "ip", Formatter.formatIpAddress(dhcpInfo.ipAddress));
		JsonUtils.safePut(jsonObject, "netmask", Formatter.formatIpAddress(dhcpInfo.netmask));
		JsonUtils.safePut(jsonObject, "gateway", Formatter.formatIpAddress(dhcpInfo.gateway));
	}

	@SuppressWarnings("deprecation")
	private String fetchWifiMediumInfo(WifiInfo wifiInfo) {
		String ssid = wifiInfo.getSSID();
		// The link speed is in Mbps, so a speed of 54 becomes "54Mbps".
		String dataRateWithUnits = Integer.toString(wifiInfo.getLinkSpeed()) + "Mbps";
		resultTree.setValue("medium/ssid", ssid);
		resultTree.setValue("medium/bssid", wifiInfo.getBSSID());
		resultTree.setValue("medium/hidden", wifiInfo.getHiddenSSID());
		resultTree.setValue("medium/signal-level", wifiInfo.getRssi());
		resultTree.setValue("medium/data-rate", dataRateWithUnits);
		// mediumJson is attached before it is filled, which works because jsonObject holds a
		// reference to the same object and so sees the later puts.
		JsonUtils.safePut(jsonObject, "medium", mediumJson);
		JsonUtils.safePut(mediumJson, "ssid", ssid);
		JsonUtils.safePut(mediumJson, "bssid", wifiInfo.getBSSID());
		JsonUtils.safePut(mediumJson, "hidden", wifiInfo.getHiddenSSID());
		JsonUtils.safePut(mediumJson, "signal-level", wifiInfo.getRssi());
		JsonUtils.safePut(mediumJson, "data-rate", dataRateWithUnits);
		return ssid;
	}

	private WifiConfiguration fetchWifiConfiguration(String ssid) {
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		// Returns the first configuration whose SSID equals the current one either bare or wrapped
		// in quotes; no match returns null, and security is then skipped.
		for(WifiConfiguration wc : configuredNetworks) {
			if(wc.SSID.equals(ssid) // SSID stored without quotes
					|| wc.SSID.equals("\"" + ssid + "\"")) // SSID stored with quotes
				return wc;
		}
		return null;
	}

	private void fetchWifiSecurityInfo(WifiConfiguration wc) {
		String algos[] = fetchAuthAlgorithms(wc);
		String protos[] = fetchProtocols(wc);
		String keyMans[] = fetchKeyManagements(wc);
		String security = formatWifiSecurityInfo(algos, protos, keyMans);
		// An empty summary leaves out medium/security; putting mediumJson again just replaces the
		// "medium" entry with the same object.
		if(!Strings.isEmptyString(security)) {
			JsonUtils.safePut(jsonObject, "medium", mediumJson);
			resultTree.setValue("medium/security", security);
			JsonUtils.safePut(mediumJson, "security", security);
		}
	}

	private String[] fetchAuthAlgorithms(WifiConfiguration wc) {

		List<String> algorithms = new ArrayList<String>();

		// Each BitSet flag is tested independently, so several algorithms can be listed, always in
		// the fixed order OPEN, SHARED, LEAP.
		if(wc.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN))
			algorithms.add("OPEN");
		if(wc.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED))
			algorithms.add("SHARED");
		if(wc.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.LEAP))
			algorithms.add("LEAP");
		return algorithms.toArray(new String[algorithms.size()]);
	}

	private String[] fetchProtocols(WifiConfiguration wc) {

		List<String> protocols = new ArrayList<String>();

		if(wc.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
			protocols.add("WPA");
		// The RSN protocol bit is reported as "WPA2".
		if(wc.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
			protocols.add("WPA2");

		return protocols.toArray(new String[protocols.size()]);
	}

	private String[] fetchKeyManagements(WifiConfiguration wc) {

		List<String> keyMgts = new ArrayList<String>();

		if(wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
			keyMgts.add("WPA-EAP");
		if(wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
			keyMgts.add("WPA-PSK");
		if(wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			keyMgts.add("IEEE 802.1X");
		}
		if(wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
			// The NONE key-management bit is reported as "no key man.".
			keyMgts.add("no key man.");
		}

		return keyMgts.toArray(new String[keyMgts.size()]);
	}

	// e.g. "OPEN/SHARED WPA/WPA2 (WPA-EAP or IEEE 802.1X)"
	private String formatWifiSecurityInfo(String algos[], String protos[],
			String keyMans[]) {
		// Algorithms and protocols are always added, each joined with "/", while key managements
		// are added only when there is at least one, joined by " or " in parentheses; e.g. OPEN,
		// WPA2 and WPA-PSK give "OPEN WPA2 (WPA-PSK)".
		List<String> securityDesc = new ArrayList<String>();
		securityDesc.add(Strings.join(algos, "/"));
		securityDesc.add(Strings.join(protos, "/"));
		if(keyMans.length > 0)
			securityDesc.add("(" + Strings.join(keyMans, " or ") + ")");
		return Strings.join(securityDesc, " ");
	}
}
