/*
 * Gathers facts about the device's Bluetooth adapter in two parallel forms: a Tree returned by
 * asTree, and a JSON object whose "medium" entry is mediumJson. All collection happens once, in
 * the constructor. After member injection, fetchBluetoothInfo reads the adapter name. Only when
 * the adapter is enabled does it add the MAC address, state, scan mode and bonded devices. Callers
 * go through getSafely, which turns a SecurityException into a null result, while get retries
 * construction after preparing a Looper for other runtime failures. The static describe methods
 * turn one bonded device into a Tree entry or a JSON entry.
 */
package com.norvavo.android.conditions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.norvavo.android.common.Tree;
import com.norvavo.android.device.BluetoothDeviceClassMapper;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.JsonUtils;

import com.google.inject.Inject;
import com.google.inject.internal.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothNetworkingCondition extends Condition
{
    private static final String TAG = BluetoothNetworkingCondition.class.getSimpleName();

    /**
     * The adapter may be injected as null. In that case fetchBluetoothInfo records nothing and the
     * tree and medium object stay empty.
     */
    @Inject
    @Nullable
    BluetoothAdapter bluetoothAdapter;
    private Tree resultTree = new Tree();
    JSONObject jsonObject = new JSONObject();
    /**
     * Filled by fetchDeviceName, fetchAvailability and fetchPairedDevices. The constructor puts
     * this same object under "medium" in jsonObject before any fetch fills it.
     */
    JSONObject mediumJson = new JSONObject();

    public BluetoothNetworkingCondition(final Context context)
    {
        super(context);
        // Injection must run before fetchBluetoothInfo, which reads bluetoothAdapter.
        AppInjector.injectMembers(this);
        resultTree = new Tree();
        JsonUtils.safePut(jsonObject, "medium", mediumJson);

        // Below API level ECLAIR no Bluetooth data is read at all, so asTree returns an empty
        // tree.
        if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR))
        {
            fetchBluetoothInfo();
        }
    }

    /**
     * Returns null when the device reports no BluetoothClass, so callers must check the result.
     * Otherwise the tree holds name, mac, and the major and minor class from
     * BluetoothDeviceClassMapper. A null device throws IllegalArgumentException.
     */
    public static Tree describeBluetoothDevice(final BluetoothDevice dev)
    {
        if(dev == null)
        {
            throw new IllegalArgumentException("Device can not be null.");
        }

        final BluetoothClass bluetoothClass = dev.getBluetoothClass();
        final Tree res;
        if (bluetoothClass == null) {
            res = null;
        } else {
            res = new Tree();
            res.setValue("name", dev.getName());
            res.setValue("mac", dev.getAddress());

            final BluetoothDeviceClassMapper bdcm = new BluetoothDeviceClassMapper(bluetoothClass);
            res.setValue("class/major", bdcm.getMajorClass());
            res.setValue("class/minor", bdcm.getMinorClass());
        }
        return res;
    }

    /**
     * Writes the same fields as describeBluetoothDevice, nested as name, mac and a "class" object
     * with major and minor. When the device has no BluetoothClass it returns an empty JSONObject
     * rather than null.
     */
    public static JSONObject describeBluetoothDeviceJson(final BluetoothDevice dev)
    {
        if(dev == null)
        {
            throw new IllegalArgumentException("Device can not be null.");
        }

        final BluetoothClass bluetoothClass = dev.getBluetoothClass();
        final JSONObject obj;
        if (bluetoothClass == null) {
            obj = new JSONObject();
        } else {
            obj = new JSONObject();
            JsonUtils.safePut(obj, "name", dev.getName());
            JsonUtils.safePut(obj, "mac", dev.getAddress());

            final BluetoothDeviceClassMapper bdcm = new BluetoothDeviceClassMapper(bluetoothClass);
            JSONObject classJson = new JSONObject();
            JsonUtils.safePut(obj, "class", classJson);
            JsonUtils.safePut(classJson, "major", bdcm.getMajorClass());
            JsonUtils.safePut(classJson, "minor", bdcm.getMinorClass());
        }

        return obj;
    }

    /**
     * Build this condition, but don't throw SecurityExceptions
     * @return a Bluetooth networking condition
     */
    public static BluetoothNetworkingCondition getSafely(final Context context) {
        BluetoothNetworkingCondition condition;

        try {
            condition = get(context);
        } catch (final SecurityException e) {
            // A SecurityException rethrown by get ends here. NetworkingCondition treats the
            // resulting null as no Bluetooth information.
            LibLog.w(TAG, "Permission denied for getting Bluetooth info (BLUETOOTH)");
            condition = null;
        }

        return condition;
    }

    /**
     * Builds this condition, preparing a Looper and retrying once if
     * construction fails with a RuntimeException other than a SecurityException.
     */
    private static BluetoothNetworkingCondition get(final Context context)
    {
        BluetoothNetworkingCondition condition;

        try {
            condition = new BluetoothNetworkingCondition(context);
        } catch (final SecurityException e) {
            // SecurityException is itself a RuntimeException, so it has to be caught first and
            // rethrown. Otherwise the generic branch below would retry it.
            throw e;
        } catch (final RuntimeException e) {
            // Looper.prepare throws if this thread already has a Looper. A failure of the second
            // construction propagates to the caller unhandled.
            Looper.prepare();
            condition = new BluetoothNetworkingCondition(context);
        }

        return condition;
    }

    @Override
    public Tree asTree()
    {
        // Returns the tree built during construction; the adapter is not queried again.
        return resultTree;
    }

    private void fetchBluetoothInfo()
    {
        if(bluetoothAdapter != null)
        {
            // The name is read even while the adapter is off; every other detail requires
            // isEnabled.
            fetchDeviceName();

            if(bluetoothAdapter.isEnabled())
            {
                fetchMoreInfo();
            }
        }
    }

    private void fetchDeviceName()
    {
        try
        {
            // The adapter name is fetched twice, once for each form. A NullPointerException from
            // the first read skips both entries, and one from the second read keeps only the tree
            // entry.
            resultTree.setValue("medium/device-name", bluetoothAdapter.getName());
            JsonUtils.safePut(mediumJson, "device-name", bluetoothAdapter.getName());
        }
        catch(NullPointerException npe)
        {
            // the adapter name may not be readable; leave it out
        }
    }

    private void fetchMoreInfo()
    {
        fetchMacAddress();
        fetchAdapterState();
        fetchAvailability();
        fetchPairedDevices();
    }

    private void fetchMacAddress()
    {
        // The MAC address and adapter state go at the top level of both the tree and jsonObject,
        // not under "medium".
        resultTree.setValue("mac", bluetoothAdapter.getAddress());
        JsonUtils.safePut(jsonObject, "mac", bluetoothAdapter.getAddress());
    }

    private void fetchAdapterState()
    {
        final String state;
        // Maps the adapter state code to text. For example, STATE_TURNING_ON gives "turning on",
        // and any code other than the four listed gives "unknown".
        switch (bluetoothAdapter.getState())
        {
            case BluetoothAdapter.STATE_OFF:
                state = "off";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                state = "turning on";
                break;
            case BluetoothAdapter.STATE_ON:
                state = "on";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                state = "turning off";
                break;
            default:
                state = "unknown";
                break;
        }
        resultTree.setValue("state", state);
        JsonUtils.safePut(jsonObject, "state", state);
    }

    private void fetchAvailability()
    {
        final String availability;
        switch (bluetoothAdapter.getScanMode())
        {
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                availability = "connectable";
                break;
            // The combined connectable-and-discoverable mode is reported simply as "discoverable".
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                availability = "discoverable";
                break;
            case BluetoothAdapter.SCAN_MODE_NONE:
                availability = "none";
                break;
            default:
                availability = "unknown";
                break;
        }
        resultTree.setValue("medium/availability", availability);
        JsonUtils.safePut(mediumJson, "availability", availability);
    }

    private void fetchPairedDevices()
    {
        final List<Tree> devices = new ArrayList<Tree>();
        final JSONArray devicesJson = new JSONArray();
        // A bonded device with no BluetoothClass is left out of the tree list. It still adds an
        // empty object to the JSON array, because describeBluetoothDeviceJson does not return
        // null.
        for(final BluetoothDevice dev : bluetoothAdapter.getBondedDevices())
        {
            final Tree deviceTree = describeBluetoothDevice(dev);

            if (deviceTree != null) {
                devices.add(deviceTree);
            }

            final JSONObject deviceJson = describeBluetoothDeviceJson(dev);
            if (deviceJson != null) {
                devicesJson.put(deviceJson);
            }
        }

        // The key is written only when at least one device was described, so having no bonded
        // devices means no key rather than an empty list.
        if(devices.size() > 0)
        {
            resultTree.setValue("medium/paired-devices", devices);
        }

        if(devicesJson.length() > 0)
        {
            JsonUtils.safePut(mediumJson, "paired-devices", devicesJson);
        }
    }
}
