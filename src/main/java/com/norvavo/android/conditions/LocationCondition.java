/*
 * Reports the device's cell tower identity and last known position as a Tree and a parallel JSON
 * object. The one-argument constructor fetches both after injection; the other constructors take a
 * ready Location or CellLocation and fetch nothing. Formatting waits until asTree. The
 * Configuration mode decides the detail: QA mode records the cell identity and full-precision
 * coordinates with altitude and accuracy. Other modes omit the cell and round the coordinates to
 * three decimals. Permission failures while fetching are logged and treated as no location.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.model.ConditionFilters;

import com.google.inject.Inject;

import java.util.List;

import org.json.JSONObject;

public class LocationCondition extends Condition
{
    private static final String TAG = LocationCondition.class.getSimpleName();

    @Inject
    Configuration configuration;

    @Inject
    LocationManager locationManager;
    
    @Inject
    TelephonyManager telephonyManager;

    Tree resultTree = new Tree();
    
    JSONObject jsonObject = new JSONObject();

    /**
     * Either field may stay null; formatLocations skips a null one.
     */
    Location gpsLocation;
    CellLocation cellLocation;

    public LocationCondition(Context context)
    {
        super(context);
        // Injection must come before fetchLocations, which uses telephonyManager, locationManager
        // and configuration.
        AppInjector.injectMembers(this);

        fetchLocations();
    }

    public LocationCondition(Context context, Location location)
    {
        super(context);
        // The location is stored before injection, which fills only the injected fields.
        gpsLocation = location;
        AppInjector.injectMembers(this);
    }

    public LocationCondition(Context context, CellLocation cellLocation)
    {
        super(context);
        this.cellLocation = cellLocation;
        AppInjector.injectMembers(this);
    }

    private void formatLocations() {
        if (cellLocation != null) {
            formatCellLocation(cellLocation);
        }

        if (gpsLocation != null) {
            formatGeoLocation(gpsLocation);
        }
    }

    void formatCellLocation(final CellLocation loc) {
        String cellLoc = null;
        
        if (loc instanceof GsmCellLocation) {
            final GsmCellLocation gsmCell = (GsmCellLocation) loc;
            // GSM cells are written as "cid:lac"; for example, cid 1234 and lac 56 give "1234:56".
            cellLoc = gsmCell.getCid()+":"+gsmCell.getLac();
        }
        if(DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR))
        {
            // CDMA cells are written as "baseStation:network:system"; below API level ECLAIR this
            // check is skipped.
            if(loc instanceof CdmaCellLocation) {
            	final CdmaCellLocation cdmaCell = (CdmaCellLocation) loc;        	
            	cellLoc = cdmaCell.getBaseStationId()+":"+cdmaCell.getNetworkId()+":"+cdmaCell.getSystemId();
            }
        }
        
        // The cell identity is recorded only in QA mode; otherwise no cell entry is written at
        // all.
        if (cellLoc != null && configuration.mode == Applause.Mode.QA)
        {
            resultTree.setValue("cell", cellLoc);
            JsonUtils.safePut(jsonObject, "cell", cellLoc);
        }    
    }

    void formatGeoLocation(final Location loc) {
        JSONObject geoJson = new JSONObject();
        // The "geo" object is attached in both modes and filled afterwards.
        JsonUtils.safePut(jsonObject, "geo", geoJson);
        if(configuration.mode == Applause.Mode.QA)
        {
            resultTree.setValue("geo/latitude", loc.getLatitude());
            resultTree.setValue("geo/longitude", loc.getLongitude());
            JsonUtils.safePut(geoJson, "latitude", loc.getLatitude());
            JsonUtils.safePut(geoJson, "longitude", loc.getLongitude());

            if(loc.hasAltitude()) {
                resultTree.setValue("geo/altitude", loc.getAltitude());
                JsonUtils.safePut(geoJson, "altitude", loc.getAltitude());
            }
            
            if(loc.hasAccuracy()) {
                JSONObject accuracyJson = new JSONObject();
                final float accuracy = loc.getAccuracy();
                resultTree.setValue("geo/accuracy/horizontal", accuracy);
                // The single accuracy value from Location is recorded as both horizontal and
                // vertical accuracy.
                resultTree.setValue("geo/accuracy/vertical", accuracy);
                JsonUtils.safePut(accuracyJson, "horizontal", accuracy);
                JsonUtils.safePut(accuracyJson, "vertical", accuracy);
                JsonUtils.safePut(geoJson, "accuracy", accuracyJson);
            }
        } else {
            // Rounds to three decimals. For example, 52.520008 times 1000 is 52520.008, which
            // rounds to 52520 and gives 52.52.
            final double latitude = Math.round(loc.getLatitude() * 1000) / 1000.0;
            resultTree.setValue("geo/latitude", latitude);
            final double longitude = Math.round(loc.getLongitude() * 1000) / 1000.0;
            resultTree.setValue("geo/longitude", longitude);

            JsonUtils.safePut(geoJson, "latitude", latitude);
            JsonUtils.safePut(geoJson, "longitude", longitude);
        }
    }

    @Override
    public Tree asTree()
    {
        // Formatting runs on every call and writes into the same tree and JSON object.
        formatLocations();
        return resultTree;
    }

    private void fetchLocations()
    {
        cellLocation = fetchCellLocation();
        gpsLocation = fetchGeoLocation();
    }

    CellLocation fetchCellLocation() {
        CellLocation cellLocation;

        try {
            cellLocation = telephonyManager.getCellLocation();
        } catch (final SecurityException e) {
            LibLog.w(TAG, "Permission denied for fetching last know cell location (ACCESS_COARSE_LOCATION)");
            cellLocation = null;
        }

        return cellLocation;
    }

    Location fetchGeoLocation() {
        Location location;

        try {
            final List<String> providers = locationManager.getProviders(true);
            /**
             * Loop over the providers backwards and stop at the first known location
             */
            location = null;
            // Providers are checked from the end of the list, so the last enabled provider with a
            // known fix wins. If no provider has one, location stays null.
            for (int i = providers.size() - 1; i >= 0; i--) {
                location = locationManager.getLastKnownLocation(providers.get(i));
                if (location != null) {
                    break;
                }
            }
            
            //outside QA mode, stop watching location once one has been found
            if(configuration.mode != Applause.Mode.QA && location != null) {
                // Outside QA mode one found location is enough, so the client's condition watcher
                // stops the LOCATION filter. With no client, nothing is unhooked.
                final AbstractClient client = Applause.getClient();
                if(client!=null) {
                    client.getConditionWatcher().unhook(ConditionFilters.Filter.LOCATION);
                }
            }
        } catch (final SecurityException e) {
            LibLog.w(TAG, "Permission denied for fetching last known GPS location (ACCESS_FINE_LOCATION)");
            location = null;
        }

        return location;
    }
}
