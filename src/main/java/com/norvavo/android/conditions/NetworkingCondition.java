/*
 * Describes the device's network interfaces and the currently active one, as a Tree and a parallel
 * JSON object filled in the constructor. Wifi and Bluetooth entries go under "interfaces". In QA
 * mode each entry holds that sub-condition's own tree and JSON; otherwise it is just true. The
 * Bluetooth entry appears only when BluetoothNetworkingCondition.getSafely returns an instance.
 * The active interface is the lowercased type name of the active network.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.JsonUtils;

import com.google.inject.Inject;

import java.util.Locale;

import org.json.JSONObject;

public class NetworkingCondition extends Condition
{
    private static final String TAG = NetworkingCondition.class.getSimpleName();

    @Inject
    Configuration configuration;

    JSONObject jsonObject = new JSONObject();
    JSONObject interfacesJson = new JSONObject();
    
    private Tree resultTree = new Tree();

    private ConnectivityManager connectivityManager;

    public NetworkingCondition(Context context)
    {
        super(context);
        jsonObject = new JSONObject();
        // configuration must be injected before fetchNetworkingConditionInfo branches on its mode.
        AppInjector.injectMembers(this);
        connectivityManager = AppInjector.getInstance(ConnectivityManager.class);
        
        fetchNetworkingConditionInfo();
    }

    @Override
    public Tree asTree()
    {
        return resultTree;
    }

    private void fetchNetworkingConditionInfo()
    {
        fetchWifiInterfaceInfo();
        fetchBluetoothInterfaceInfo();
        fetchActiveInterface();
    }

    private void fetchWifiInterfaceInfo()
    {
        try
        {
        	// "interfaces" is put before the wifi lookup, so it is present even when that lookup
        	// throws a SecurityException.
        	JsonUtils.safePut(jsonObject, "interfaces", interfacesJson);
            if(configuration.mode == Applause.Mode.QA)
            {
                // WifiNetworkingCondition is built here only in QA mode. A SecurityException
                // during this block is logged with its stack trace, and the wifi entry is left
                // out.
                final WifiNetworkingCondition wnc = new WifiNetworkingCondition(getContext());
                resultTree.attachTree("interfaces/wifi", wnc.asTree());
                JsonUtils.safePut(interfacesJson, "wifi", wnc.jsonObject);
            }
            else
            {
                resultTree.setValue("interfaces/wifi", true);
            	JsonUtils.safePut(interfacesJson, "wifi", true);
            }
        }
        catch(final SecurityException e)
        {
            LibLog.w(TAG, "Permission denied for reading network state (ACCESS_NETWORK_STATE or ACCESS_WIFI_STATE)", e);
        }
    }

    private void fetchBluetoothInterfaceInfo()
    {
        final BluetoothNetworkingCondition bnc = BluetoothNetworkingCondition.getSafely(getContext());
        if (bnc != null) {
			// This stores the same interfacesJson object again, so a wifi entry already written is
			// kept.
			JsonUtils.safePut(jsonObject, "interfaces", interfacesJson);
			if (configuration.mode == Applause.Mode.QA) {
				resultTree.attachTree("interfaces/bluetooth", bnc.asTree());
				JsonUtils.safePut(interfacesJson, "bluetooth", bnc.jsonObject);
			} else {
				// Outside QA mode, only the fact that a Bluetooth condition could be built is
				// reported, not its details.
				resultTree.setValue("interfaces/bluetooth", true);
				JsonUtils.safePut(interfacesJson, "bluetooth", true);
			}
        }
    }

    private void fetchActiveInterface()
    {
        String activeInterface;

        try
        {
            final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo == null) {
                activeInterface = null;
            } else if (TextUtils.isEmpty(netInfo.getTypeName())) {
                activeInterface = null;
            } else {
                // Locale.US keeps lowercasing the same whatever the device locale is; for example,
                // "WIFI" becomes "wifi".
                activeInterface = netInfo.getTypeName().toLowerCase(Locale.US);
            }
        }
        catch(final SecurityException e)
        {
            LibLog.w(TAG, "Permission denied for getting active network interface (ACCESS_NETWORK_STATE)");
            activeInterface = null;
        }

        // With no active network, an empty type name or a permission failure, the
        // "active-interface" key is left out.
        if (activeInterface != null){
            resultTree.setValue("active-interface", activeInterface);
            JsonUtils.safePut(jsonObject, "active-interface", activeInterface);
        }
    }
}
