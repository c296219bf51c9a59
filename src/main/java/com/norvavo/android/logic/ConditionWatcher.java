package com.norvavo.android.logic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.norvavo.android.common.Tree;
import com.norvavo.android.conditions.BluetoothNetworkingCondition;
import com.norvavo.android.conditions.LocationCondition;
import com.norvavo.android.conditions.NetworkingCondition;
import com.norvavo.android.conditions.PowerCondition;
import com.norvavo.android.conditions.ScreenCondition;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.model.ConditionFilters;
import com.norvavo.android.util.Files;

import java.io.File;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

/**
 * A class that watches for state changes in the device's overall
 * hardware, software and environment configuration, and reports
 * changes as soon as they occur.
 */
public
class ConditionWatcher {
  /**
   * Used as the log tag for every message from this class.
   */
  public static final String TAG = ConditionWatcher.class.getSimpleName();

  /**
   * How often to report signal level fluctuations, in seconds.
   */
  public static final int SIGNAL_LEVEL_REPORT_INTERVAL = 30;

  /**
   * The minimum amount of time to wait between subsequent updates, in seconds.
   */
  public static final int LOCATION_MIN_UPDATE_TIME = 300;

  private final AbstractClient client;

  private Context applicationContext;

  /**
   * Last known merged state of all reported conditions; null until the first change arrives.
   */
  private Tree current = null;

  /**
   * Set of filters hooked.
   */
  private EnumSet<ConditionFilters.Filter> hooks;

  /**
   * Reads the client's context, so the client must already be injected when this runs.
   */
  public
  ConditionWatcher(AbstractClient client) {
    if (client == null) {
      throw new IllegalArgumentException("Client must not be null");
    }
    this.client = client;
    this.applicationContext = client.getContext().getApplicationContext();
    this.hooks = EnumSet.noneOf(ConditionFilters.Filter.class);
  }

  public
  boolean isHooked(ConditionFilters.Filter f) {
    return hooks.contains(f);
  }

  /**
   * Enables watching for state changes matching a filter's values.
   *
   * @param filter The filter to activate.
   */
  public
  void hook(ConditionFilters.Filter filter) {
    // Calling hook twice for one filter registers its receivers or listeners again; the set still
    // holds the filter once.
    if (filter == null) {
      throw new IllegalArgumentException("Filter cannot be null");
    }

    switch (filter) {
      case SCREEN:
        initializeScreenWatchers();
        break;

      case POWER:
        initializePowerWatchers();
        break;

      case LOCATION:
        initializeLocationWatchers();
        break;

      case NETWORK:
        initializeNetworkWatchers();
        break;

      case TELEPHONY:
        initializeTelephonyWatchers();
        break;

      case SYSTEM:
        initializeSystemWatchers();
        break;
    }

    hooks.add(filter);
  }

  private
  void initializeScreenWatchers() {
    applicationContext.registerReceiver(screenBroadcastReceiver,
        new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
  }

  private
  void initializePowerWatchers() {
    applicationContext.registerReceiver(powerAndCustomBroadcastReceiver,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // Power connect and disconnect broadcasts are registered only on DONUT or later.
    if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.DONUT)) {
      applicationContext.registerReceiver(powerAndCustomBroadcastReceiver,
          new IntentFilter(Intent.ACTION_POWER_CONNECTED));
      applicationContext.registerReceiver(powerAndCustomBroadcastReceiver,
          new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
    }
  }

  private
  void initializeLocationWatchers() {
    LocationManager locMgr;
    // Loops only to retry after preparing a Looper; every other outcome returns after one pass.
    while (true) {
      try {
        locMgr = (LocationManager) this.applicationContext.getSystemService(Context.LOCATION_SERVICE);
        // 300 seconds becomes 300000 ms as the minimum update interval, with no minimum distance.
        // Updates arrive on the main looper, which runs whichever thread hooks them.
        try {
          locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_MIN_UPDATE_TIME * 1000L, 0.f, locationListener, Looper.getMainLooper());
        } catch (IllegalArgumentException e) {
          // A missing network provider still leaves GPS to be requested below.
        }
        locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_UPDATE_TIME * 1000L, 0.f, locationListener, Looper.getMainLooper());
      } catch (IllegalArgumentException e) {
        // This exception can happen when a location provider is missing on some phones.  Ignore it.
      } catch (SecurityException e) {
        LibLog.w(TAG, "Permission denied for requesting location updates (ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION)");
      } catch (RuntimeException e) {
        // Any other failure of the provider call prepares a Looper on this thread and tries again.
        Looper.prepare();
        LibLog.v(TAG, "Had to prepare Looper to request location updates");
        continue;
      }
      return;
    }
  }

  private
  void initializeNetworkWatchers() {
    applicationContext.registerReceiver(networkBroadcastReceiver,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    applicationContext.registerReceiver(networkBroadcastReceiver,
        new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));

    // Bluetooth state and bond broadcasts are registered only on ECLAIR or later.
    if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
      applicationContext.registerReceiver(networkBroadcastReceiver,
          new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      applicationContext.registerReceiver(networkBroadcastReceiver,
          new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

  }

  private
  void initializeTelephonyWatchers() {
    TelephonyManager teleMgr = (TelephonyManager)
        applicationContext.getSystemService(Context.TELEPHONY_SERVICE);

    // Service state needs no guard; the two listens below can each fail on permission without
    // stopping the other.
    teleMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

    try {
      teleMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
    } catch (SecurityException e) {
      LibLog.w(TAG, "Permission denied for requesting singnal strength updates (READ_PHONE_STATE)");
    }

    try {
      teleMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
    } catch (SecurityException e) {
      LibLog.w(TAG, "Permission denied for requesting cell location updates (ACCESS_COARSE_LOCATION)");
    }
  }

  private
  void initializeSystemWatchers() {
    applicationContext.registerReceiver(systemBroadcastReceiver,
        new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
    applicationContext.registerReceiver(systemBroadcastReceiver,
        new IntentFilter(Intent.ACTION_DEVICE_STORAGE_OK));
    applicationContext.registerReceiver(systemBroadcastReceiver,
        new IntentFilter(Intent.ACTION_MEDIA_MOUNTED));
    applicationContext.registerReceiver(systemBroadcastReceiver,
        new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL));
    applicationContext.registerReceiver(systemBroadcastReceiver,
        new IntentFilter(Intent.ACTION_MEDIA_REMOVED));

    // Locale broadcasts are registered only on ECLAIR_MR1 or later.
    if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR_MR1)) {
      applicationContext.registerReceiver(systemBroadcastReceiver,
          new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }
  }

  /**
   * Merges a set of partial changes into the current known state.
   *
   * @param changes A set of changes as a Tree.
   * @param type    The type of change it is so the client can filter.
   */
  private
  void reportChange(Tree changes, ConditionFilters.Filter type) {
    // Notify if the changes have what the client needs
    if (changes != null) {
      // If the Current Tree is null, then we can set it and report the change.
      Tree diff;
      // The first report is kept as the state and sent whole, without comparing.
      if (current == null) {
        current = changes;
        diff = changes;
      } else {
        // Get the flat representations of the Current Change List and the new change list
        Map<String, Object> currChangeFlat = current.toFlat();
        Map<String, Object> changeFlat = changes.toFlat();

        diff = new Tree();

        // Go through each item in the new change list and append it to the current tree.
        for (Map.Entry<String, Object> e : changeFlat.entrySet()) {
          // A key counts as changed when new, when its value differs, or when null becomes
          // non-null; non-null becoming null is stored but not reported.
          boolean newChange = false;
          // If not already present, we tell the API that its a new change
          if (!currChangeFlat.containsKey(e.getKey())) {
            newChange = true;
          } else {
            // see if we need to compare the changes.
            Object currVal = currChangeFlat.get(e.getKey());
            if (currVal != null) {
              // If the current value is different, then its a change.
              if (!currVal.equals(e.getValue())) {
                newChange = true;
              }
            } else {
              // If the current value is null, but the change is not, then its a change.
              if (e.getValue() != null) {
                newChange = true;
              }
            }
          }

          // If newChange is true, lets report and add that into a diff list
          if (newChange) {
            // Example: current has power/level 50 and changes has power/level 50 and power/plugged
            // true; only power/plugged goes into diff.
            diff.setValue(e.getKey(), e.getValue());
          }

          // put that new change into our "Current" state.
          current.setValue(e.getKey(), e.getValue());
        }
      }

      // dispatch the raw change event
      if (diff.getItems().size() > 0) {
        client.reportConditionChange(diff, type);
      }
    }
  }

  /**
   * Disables watching for state changes matching a filter's values.
   *
   * @param filter The filter to deactivate.
   */
  public
  void unhook(ConditionFilters.Filter filter) {
    // Unhooking an unknown filter only logs a warning; the set is left alone.
    if (!isHooked(filter)) {
      LibLog.w(TAG, "Attempted to unhook condition filter " + filter.toString() + " when it wasn't hooked");
      return;
    }

    switch (filter) {
      case SCREEN:
        finalizeScreenWatchers();
        break;

      case POWER:
        finalizePowerWatchers();
        break;

      case LOCATION:
        finalizeLocationWatchers();
        break;

      case NETWORK:
        finalizeNetworkWatchers();
        break;

      case TELEPHONY:
        finalizeTelephonyWatchers();
        break;

      case SYSTEM:
        finalizeSystemWatchers();
        break;
    }

    hooks.remove(filter);
  }

  private
  void finalizeScreenWatchers() {
    com.norvavo.android.util.System.unregisterReceiverSafely(applicationContext, screenBroadcastReceiver);
  }

  private
  void finalizePowerWatchers() {
    com.norvavo.android.util.System.unregisterReceiverSafely(applicationContext, powerAndCustomBroadcastReceiver);
  }

  private
  void finalizeLocationWatchers() {
    LocationManager locMgr = (LocationManager) this.applicationContext.getSystemService(Context.LOCATION_SERVICE);
    locMgr.removeUpdates(locationListener);
  }

  private
  void finalizeNetworkWatchers() {
    com.norvavo.android.util.System.unregisterReceiverSafely(applicationContext, networkBroadcastReceiver);
  }

  private
  void finalizeTelephonyWatchers() {
    TelephonyManager teleMgr = (TelephonyManager) this.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
    teleMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
  }

  private
  void finalizeSystemWatchers() {
    com.norvavo.android.util.System.unregisterReceiverSafely(applicationContext, systemBroadcastReceiver);
    // Stops the memory observer, which is stopped here even though hooking SYSTEM does not start
    // it.
    memoryObserver.stopWatching();
  }

  /**
   * Disables all watchers. Use when exiting client.
   */
  public
  void unhookAll() {
    LibLog.v(TAG, "Unhooking all condition watcher subsystems");
    // unhook removes from hooks while this loops over the enum values, not over the set, so no
    // concurrent modification occurs.
    for (ConditionFilters.Filter f : ConditionFilters.Filter.values()) {
      if (isHooked(f)) {
        unhook(f);
      }
    }
    LibLog.d(TAG, "Unhooked all condition watcher subsystems");
  }

  /**
   * Receives a broadcast when device-specific screen-related events
   * occur.
   * <p/>
   * <p>Listen for changes with {@link Intent#ACTION_CONFIGURATION_CHANGED}</p>
   */
  private final BroadcastReceiver screenBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public
    void onReceive(Context context, Intent intent) {
      String act = intent.getAction();
      Tree change = null;

      // Called when the device orientation changes
      if (act.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
        change = new Tree();
        ScreenCondition screenCondition = new ScreenCondition(context);
        change.setValue("screen/orientation", screenCondition.getScreenOrientation());
        change.setValue("screen/rotation", screenCondition.getScreenRotation());
      }

      reportChange(change, ConditionFilters.Filter.SCREEN);
    }
  };

  /**
   * Receives a broadcast when device-specific power-related events
   * occur.
   * <p/>
   * <p>Listen for updates with {@link Intent#ACTION_BATTERY_CHANGED},
   * {@link Intent#ACTION_POWER_CONNECTED}, {@link Intent#ACTION_POWER_DISCONNECTED}</p>
   */
  private final BroadcastReceiver powerAndCustomBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public
    void onReceive(Context context, Intent intent) {
      String act = intent.getAction();

      // Called when the Power changes.
      if (act.equals(Intent.ACTION_BATTERY_CHANGED)) {
        // only bother reporting if it's relevant to this filter
        if (isHooked(ConditionFilters.Filter.POWER)) {
          Tree change = new Tree();
          PowerCondition powerCondition = new PowerCondition(context, intent);
          change.attachTree("power", powerCondition.asTree());
          reportChange(change, ConditionFilters.Filter.POWER);
        }
      }
    }
  };

  /**
   * Receives a broadcast when device-specific networking settings
   * are changed.
   * <p/>
   * <p>Listen for updates with {@link ConnectivityManager#CONNECTIVITY_ACTION},
   * {@link WifiManager#RSSI_CHANGED_ACTION}, {@link BluetoothAdapter#ACTION_STATE_CHANGED}
   * and {@link BluetoothDevice#ACTION_BOND_STATE_CHANGED}</p>
   */
  private final BroadcastReceiver networkBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public
    void onReceive(final Context context, Intent intent) {
      String act = intent.getAction();
      Tree change = null;

      // called when the network state changes to/from connected/disconnected
      if (act.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        change = new Tree();
        // With no connectivity only the active interface is reported, as the string none.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
          LibLog.d(TAG, "Detected no connectivity.");
          change.setValue("networking/active-interface", "none");
        } else {
          Tree networkState = new NetworkingCondition(context).asTree();
          // An empty networking tree is left out so it does not overwrite stored values.
          if (networkState.getItems().size() > 0) {
            change.attachTree("networking", networkState);
          }

          // Notify the client off the main thread once a connection is established
          NetworkInfo network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
          // onNetworkConnection runs on a new thread so the receiver returns quickly; this assumes
          // the broadcast carries EXTRA_NETWORK_INFO.
          if (network.isConnected()) {
            Thread handleNetworkConnectionThread = new Thread() {
              @Override
              public
              void run() {
                client.onNetworkConnection();
              }
            };
            handleNetworkConnectionThread.start();
          }
        }
      }
      // called when the Wi-Fi signal strength changes
      else if (act.equals(WifiManager.RSSI_CHANGED_ACTION)) {
        // An RSSI change yields an empty tree, so nothing is reported for it.
        change = new Tree();
      }

      else if (act.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        change = new Tree();
        change.attachTree("networking/interfaces/bluetooth",
                          BluetoothNetworkingCondition.getSafely(applicationContext).asTree());
      }

      else if (act.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
        change = new Tree();
        // Only a transition to bonded is described; other bond states give an empty change.
        int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        if (newBondState == BluetoothDevice.BOND_BONDED) {
          BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (dev != null) {
            Tree treeDev = BluetoothNetworkingCondition.describeBluetoothDevice(dev);
            if (treeDev != null) {
              // Replaces the paired-devices value with a one-element array holding just the new
              // device.
              change.setValue("networking/interfaces/bluetooth/medium/paired-devices", new Tree[]{ treeDev });
            }
          }
        }
      }
      reportChange(change, ConditionFilters.Filter.NETWORK);
    }
  };

  /**
   * Receives a broadcast on system-specific events, like a change to the
   * locale or storage capacity.
   * <p/>
   * <p>Listen for updates with {@link Intent#ACTION_LOCALE_CHANGED},
   * {@link Intent#ACTION_DEVICE_STORAGE_LOW}, {@link Intent#ACTION_DEVICE_STORAGE_OK},
   * {@link Intent#ACTION_MEDIA_MOUNTED}, {@link Intent#ACTION_MEDIA_BAD_REMOVAL},
   * {@link Intent#ACTION_MEDIA_REMOVED}</p>
   */
  private BroadcastReceiver systemBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public
    void onReceive(Context context, Intent intent) {
      String act = intent.getAction();
      Tree change = null;

      // called when the locale changes
      if (act.equals(Intent.ACTION_LOCALE_CHANGED)) {
        change = new Tree();
        change.setValue("system/locale", Locale.getDefault().getDisplayName());
      }

      reportChange(change, ConditionFilters.Filter.SYSTEM);
    }
  };

  /**
   * Watches /proc/meminfo for modifications and reports the total and
   * free memory.
   */
  private final FileObserver memoryObserver = new FileObserver("/proc/meminfo", FileObserver.MODIFY) {
    @Override
    public
    void onEvent(int event, String path) {
      // Values are stored as read from the file, with no unit conversion.
      Tree change = new Tree();
      // get the memory info
      Map<String, String> memInfo = Files.readMap(new File("/proc/meminfo"));
      change.setValue("system/memory/total", memInfo.get("MemTotal"));
      change.setValue("system/memory/free", memInfo.get("MemFree"));
      reportChange(change, ConditionFilters.Filter.SYSTEM);
    }
  };

  /**
   * Listens for location events dispatched by the location service.
   * <p/>
   * <em>Permissions (not per-method):</em>
   * <ul>
   * <li>{@link Manifest.permission#ACCESS_COARSE_LOCATION}</li>
   * <li>{@link Manifest.permission#ACCESS_FINE_LOCATION}</li>
   * </ul>
   */
  private final LocationListener locationListener = new LocationListener() {
    @Override
    public
    void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public
    void onProviderEnabled(String provider) {
    }

    @Override
    public
    void onProviderDisabled(String provider) {
    }

    @Override
    public
    void onLocationChanged(Location location) {
      Tree change = new Tree();
      LocationCondition locationCondition = new LocationCondition(applicationContext, location);
      change.attachTree("location", locationCondition.asTree());
      reportChange(change, ConditionFilters.Filter.LOCATION);
    }
  };

  /**
   *  Listen to changes sent by the telephony radio.
   *  <p/>
   *  <em>Permissions (not per-method):</em>
   *  <ul>
   *    <li>{@link Manifest.permission#ACCESS_COARSE_LOCATION}</li>
   *    <li>{@link Manifest.permission#READ_PHONE_STATE}</li>
   *  </ul>
   */
  private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
    // Starts at creation time, so the first signal report can come no sooner than the interval
    // after construction.
    private long lastReportTime = System.currentTimeMillis();

    @Override
    public
    void onServiceStateChanged(ServiceState serviceState) {
      Tree change = new Tree();
      change.setValue("telephony/carrier", serviceState.getOperatorAlphaLong());
      change.setValue("telephony/roaming", serviceState.getRoaming());
      reportChange(change, ConditionFilters.Filter.TELEPHONY);
    }

    @Override
    public
    void onCellLocationChanged(CellLocation location) {
      Tree change = new Tree();
      LocationCondition locationCondition = new LocationCondition(applicationContext, location);
      change.attachTree("location", locationCondition.asTree());
      reportChange(change, ConditionFilters.Filter.LOCATION);
    }

    /**
     * Reports the signal level at most once every
     * {@link #SIGNAL_LEVEL_REPORT_INTERVAL} seconds.
     *
     * @param asu the signal strength
     */
    @Override
    public
    void onSignalStrengthChanged(final int asu) {
      long currTime = System.currentTimeMillis();
      // 30 seconds becomes 30000 ms; updates inside the window are dropped, not queued.
      if (currTime - lastReportTime >= SIGNAL_LEVEL_REPORT_INTERVAL * 1000) {
        Tree change = new Tree();
        change.setValue("telephony/signal-level", asu);
        reportChange(change, ConditionFilters.Filter.TELEPHONY);
        lastReportTime = currTime;
      }
    }
  };
}
