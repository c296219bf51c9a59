/*
 * Builds a Tree of cellular facts once, in the constructor. Roaming, network type and SIM country
 * are recorded in every mode. QA mode adds the carrier, device id, phone type and SIM state. For a
 * ready SIM with READ_PHONE_STATE granted, it also adds the serial and operator. Injection runs
 * before the fetch chain, since several steps check the injected configuration mode. The protected
 * fields and fetch methods let a subclass change what is gathered, and asTree returns the
 * constructor-built tree.
 */
package com.norvavo.android.conditions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.inject.AppInjector;

import com.google.inject.Inject;

public class TelephonyCondition extends Condition {

	@Inject Configuration configuration;

	/**
	 * Filtered tree to be consumed by the service
	 */
	protected Tree resultTree;

	/**
	 * Telephony information gatherer
	 */
	protected TelephonyManager telephonyManager;

	public TelephonyCondition(Context context) {
		super(context);

		// Must run first, because every fetch step reads configuration.mode.
		AppInjector.injectMembers(this);

		resultTree = new Tree();
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Called from the constructor, so a subclass override runs before that subclass's own
		// field initializers have executed.
		fetchTelephonyInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	// -------------------------------------------------------------------------
	// Helper methods

	/**
	 * Reads information about system-connected telephony through Android (usually GSM or CDMA).
	 */
	protected void fetchTelephonyInfo() {
		fetchGeneralInfo();
		if(configuration.mode == Applause.Mode.QA) {
			// The phone type is recorded only in QA mode, whereas the network type below is
			// recorded in every mode.
			fetchMedium();
		}
		fetchNetworkType();
		fetchSimCardInfo();
	}

	protected void fetchGeneralInfo() {
		if(configuration.mode == Applause.Mode.QA) {
			// Carrier name and device id are QA-only, while roaming is recorded in every mode.
			resultTree.setValue("carrier", telephonyManager.getNetworkOperatorName());

			String deviceId = DeviceUtils.getDeviceId(getContext());
			resultTree.setValue("device-id", deviceId);
		}
		resultTree.setValue("roaming", telephonyManager.isNetworkRoaming());
	}

	private void fetchMedium() {
		String medium;
		int phoneType = telephonyManager.getPhoneType();
		switch(phoneType) {
		case TelephonyManager.PHONE_TYPE_GSM:
			medium = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			medium = "CDMA";
			break;
		default:
			// Codes other than GSM and CDMA keep their raw value, e.g. 0 gives "unidentified (0)".
			medium = "unidentified (" + phoneType + ")";
		}
		resultTree.setValue("medium", medium);
	}

	private void fetchNetworkType() {
		String networkType;
		int networkTypeCode = telephonyManager.getNetworkType();
		// Only the listed codes get names; newer ones fall to the default, e.g. LTE gives
		// "unidentified (13)".
		switch(networkTypeCode) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			networkType = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkType = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkType = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkType = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkType = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkType = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkType = "EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkType = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkType = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkType = "HSUPA";
			break;
		default:
			networkType = "unidentified (" + networkTypeCode + ")";
		}
		resultTree.setValue("network-type", networkType);
	}

	private void fetchSimCardInfo() {
		if(configuration.mode == Applause.Mode.QA) {
			// fetchSimCardState writes sim/state itself and returns the raw code, so the state is
			// recorded for any SIM while identifiers are read only when the SIM is ready.
			int simCardState = fetchSimCardState();
			if(simCardState == TelephonyManager.SIM_STATE_READY) {
				fetchReadySimCardInfo();
			}
		}
		// The country is written in every mode, whatever the SIM state.
		resultTree.setValue("sim/country", telephonyManager.getSimCountryIso());
	}

	private int fetchSimCardState() {
		String state;
		int simState = telephonyManager.getSimState();
		switch(simState) {
		case TelephonyManager.SIM_STATE_READY:
			state = "ready";
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			state = "unknown";
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
			state = "absent";
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			state = "locked (PUK required)";
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			state = "locked (PIN required)";
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			state = "locked (network PIN required)";
			break;
		default:
			state = "unidentified (" + simState + ")";
		}
		resultTree.setValue("sim/state", state);
		return simState;
	}

	private void fetchReadySimCardInfo() {
		PackageManager pm = getContext().getPackageManager();
		// Checks READ_PHONE_STATE for this package at run time, and without it the serial and
		// provider keys are omitted instead of calling the methods that need it.
		boolean permissionGranted = pm.checkPermission(Manifest.permission.READ_PHONE_STATE,
				getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
		if(permissionGranted) {
			String deviceid = telephonyManager.getSimSerialNumber();
			// The provider combines the operator name with its numeric operator code, e.g. "name
			// (310260)".
			String provider = telephonyManager.getSimOperatorName() + " ("
					+ telephonyManager.getSimOperator() + ")";
			resultTree.setValue("sim/id", deviceid);
			resultTree.setValue("sim/provider", provider);
		}
	}
}
