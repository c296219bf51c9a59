/*
 * Counts app launches and detects version changes, keeping both values in the
 * "ApplauseBuildCondition" shared preferences. Each construction increments and saves the launch
 * count and stores the current Version number as prevVersion. The JSON and tree forms report the
 * count, whether this is the first launch, and the earlier version if it differed.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavo.android.common.Tree;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.model.Version;

import com.google.inject.Inject;

import org.json.JSONObject;

public class BuildCondition extends Condition 
{
	int launch_count = 0;
	boolean installation = false;
	/**
	 * -1 means no version change was seen. Any other value is the version number stored before
	 * this construction.
	 */
	int changed_from = -1;
    JSONObject jsonObject = new JSONObject();
    
	@Inject
	public BuildCondition(final Context context) 
	{
		super(context);
		final SharedPreferences sharedPreferences = context.getSharedPreferences("ApplauseBuildCondition", Context.MODE_PRIVATE);

		launch_count = sharedPreferences.getInt("launchCount", 0);
		
		// Compare the stored version with the injected one and fill changed_from
		// if a change occurred
		final int currentVersion = AppInjector.getInstance(Version.class).getNumber();
		// Defaulting to the current version means the first run after install reports no change.
		int prevVersion = sharedPreferences.getInt("prevVersion", currentVersion);
		if (prevVersion != currentVersion) {
			changed_from = prevVersion;
		}
		
		// For example, a stored count of 4 becomes 5 and is saved. On a fresh install 0 becomes 1,
		// which makes "installation" true.
		++launch_count;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("launchCount", launch_count);
		editor.putInt("prevVersion", currentVersion);
		// commit writes synchronously, so the new count and version are saved before buildJson
		// runs.
		editor.commit();
		
		buildJson();
	}

	private void buildJson() {
		JsonUtils.safePut(jsonObject, "launch_count", launch_count);
		JsonUtils.safePut(jsonObject, "installation", (launch_count == 1));
		if (changed_from != -1) {
			JsonUtils.safePut(jsonObject, "changed_from", changed_from);
		}
	}

	@Override
	public Tree asTree() {
	    // Rebuilt from the fields on every call, with the same keys that buildJson writes.
	    Tree tree = new Tree();
		tree.setValue("launch_count", launch_count);
		tree.setValue("installation", (launch_count == 1));
		if (changed_from != -1) {
			tree.setValue("changed_from", changed_from);
		}
		
		return tree;
	}

}
