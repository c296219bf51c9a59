/*
 * Reports charging state and battery level from an ACTION_BATTERY_CHANGED broadcast, as a Tree and
 * a JSON object. The two-argument constructor parses a supplied intent immediately. The
 * one-argument constructor waits until asTree, which fetches the sticky broadcast by registering a
 * null receiver. Parsing happens only from API level ECLAIR upward.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.norvavo.android.common.Tree;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

public class PowerCondition extends Condition
{
    /**
     * Becomes non-null once an intent is supplied or fetched. After that, asTree returns the
     * existing tree without reading the battery again.
     */
    private Intent batteryIntent = null;
    private Tree resultTree = new Tree();
    
    JSONObject jsonObject = new JSONObject();
    JSONObject batteryJson = new JSONObject();

    public PowerCondition(final Context context)
    {
        super(context);
        resultTree = new Tree();
    }

    public PowerCondition(final Context context, final Intent batteryIntent)
    {
        // Runs the base constructor first, which rejects a null context.
        this(context);

        if(batteryIntent == null)
        {
            throw new IllegalArgumentException("Intent must not be null.");
        }

        if(!batteryIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
        {
            throw new IllegalArgumentException("Invalid intent action (should be "
                + Intent.ACTION_BATTERY_CHANGED + ")");
        }

        this.batteryIntent = batteryIntent;
        parseBatteryIntent();
    }

    @Override
    public Tree asTree()
    {
        if(batteryIntent == null)
        {
        	final Context context = getContext();
            // With a null receiver, this call returns the current sticky battery broadcast without
            // registering anything. A null result leaves the tree empty, and the next call tries
            // again.
            batteryIntent = context.registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if(batteryIntent != null)
            {
                parseBatteryIntent();
            }
        }

        return resultTree;
    }

    private void parseBatteryIntent()
    {
        if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR))
        {
            final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            final String state;
            // -1 is the default when the intent has no plugged extra, and it gives a null state.
            final int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            switch (chargePlug) {
                case -1:
                    state = null;
                    break;
                case 0:
                    state = "battery";
                    break;
                default:
                    // Any plugged source counts as charging while the level is below the scale.
                    // For example, level 80 of scale 100 gives "charging" and level 100 gives
                    // "charged". With no positive scale the state is always "charged".
                    if (scale > 0 && level < scale) {
                        state = "charging";
                    } else {
                        state = "charged";
                    }
                    break;
            }
            resultTree.setValue("state", state);
            JsonUtils.safePut(jsonObject, "state", state);
            
            // A missing EXTRA_PRESENT counts as present, so the level is reported unless the
            // intent says there is no battery.
            if(batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)) {
                final float batteryLevel;
                if (scale > 0) {
                    // Converts the level to a percentage; for example, level 45 with scale 50
                    // gives 90.0. Without a positive scale, the raw level is used.
                    batteryLevel = (float) level / scale * 100.0f;
                } else {
                    batteryLevel = level;
                }
                resultTree.setValue("battery/level", batteryLevel);
                JsonUtils.safePut(jsonObject, "battery", batteryJson);
                JsonUtils.safePut(batteryJson, "level", batteryLevel);
            }
        }
    }
}
