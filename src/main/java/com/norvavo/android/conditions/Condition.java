/*
 * Base class for the condition snapshots; it holds the Context that each one needs.
 * getFullCondition builds several conditions and attaches their trees under fixed names. Location,
 * networking, telephony and system are always included. Screen, power and build are added only
 * when the injected Configuration is in QA mode. Each subclass collects its own data, either in
 * its constructor or in asTree.
 */
package com.norvavo.android.conditions;

import android.content.Context;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.AppInjector;

import java.util.HashMap;
import java.util.Map;

public abstract class Condition {
    
    private Context context;

    /**
     * @return the {@link android.content.Context} taken from the
     * constructor of this instance
     */
    public Context getContext() {
        return context;
    }
    
    public Condition(final Context context)
    {
        // Every subclass passes its context here, so a null context fails at construction.
        if(context == null)
        {
            throw new IllegalArgumentException("Context must not be null");
        }

        this.context = context;
    }

    public static Tree getFullCondition(final Context context)
    {
        if(context == null)
        {
            throw new IllegalArgumentException("Context must not be null.");
        }

        final Configuration configuration = AppInjector.getInstance(Configuration.class);
        
        // HashMap keeps no order, so the trees are attached in no particular sequence.
        final Map<String, Condition> conditions = new HashMap<String, Condition>();

        //condition values collected in every mode
        conditions.put("location", new LocationCondition(context));
        conditions.put("networking", new NetworkingCondition(context));
        conditions.put("telephony", new TelephonyCondition(context));
        conditions.put("system", new SystemCondition(context));
        
        //only append these condition values when in QA mode
        if(configuration.mode == Applause.Mode.QA)
        {
            conditions.put("screen", new ScreenCondition(context));
            conditions.put("power", new PowerCondition(context));
            // BuildCondition comes from the injector, which runs its injected constructor and so
            // increments the stored launch count.
            conditions.put("build", AppInjector.getInstance(BuildCondition.class));
        }

        final Tree res = new Tree();
        for(final Map.Entry<String, Condition> e : conditions.entrySet())
        {
            // Each subclass's asTree runs here. For LocationCondition and PowerCondition, this
            // call is where their data is formatted or read.
            res.attachTree(e.getKey(), e.getValue().asTree());
        }

        return res;
    }

    /**
     * The condition instance specific tree representation.
     */
    public abstract Tree asTree();
}
