/*
 * Holds logging settings (whether to log on an emulator and a minimum log level) plus the set of
 * condition filters that are switched on. fromJSONObject reads "log_emulator", "logging_level" and
 * "condition_filter"; toJson writes the same keys in the same shapes, so one can be read back by
 * the other. getDefault is used when the whole configuration object is absent.
 */
package com.norvavo.android.protocol.model;

import com.norvavo.android.util.Protocol;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionFilters {

	/**
	 * Each constant names its key inside the "condition_filter" object; NETWORK maps to
	 * "networking", not "network".
	 */
	public enum Filter {
		SCREEN("screen"),
		POWER("power"),
		LOCATION("location"),
		NETWORK("networking"),
		TELEPHONY("telephony"),
		SYSTEM("system"),
		CUSTOM("custom");

		private String jsonKey;

		public String getKey() {
			return jsonKey;
		}

		Filter(String key) {
			this.jsonKey = key;
		}
	}
    public static final String TAG = ConditionFilters.class.getSimpleName();
	private static final boolean DEFAULT_LOG_EMULATOR = true;

	boolean logEmulator;
	Protocol.MC.LogLevel logLevel;
	Set<Filter> conditionFilter;

	public Protocol.MC.LogLevel getMinLogLevel() {
		return logLevel;
	}
	public Set<Filter> getConditionFilter() {
		return conditionFilter;
	}

	public static ConditionFilters fromJSONObject(JSONObject jsonConf) {
		if (jsonConf == null) return getDefault();
		// A missing "log_emulator" falls back to true.
		boolean logEmulator = jsonConf.optBoolean("log_emulator", DEFAULT_LOG_EMULATOR);
		Protocol.MC.LogLevel logLevel = Protocol.MC.LogLevel.fromString(jsonConf.optString("logging_level", null));
		// An absent "condition_filter" gives an empty set here, not the three defaults from
		// getDefault.
		Set<Filter> condition_filter = parseFilters(jsonConf.optJSONObject("condition_filter"));
		return new ConditionFilters(logEmulator, logLevel, condition_filter);
	}

	public ConditionFilters(boolean logEmulator, Protocol.MC.LogLevel logLevel, Set<Filter> conditionFilter) {
		this.logEmulator = logEmulator;
		this.logLevel = logLevel;
		this.conditionFilter = conditionFilter;
	}

	/**
	 * Walks the enum in declaration order and keeps each filter whose key is true, so the
	 * LinkedHashSet keeps that order; keys not in the enum are ignored. For example,
	 * {"power":true,"screen":true,"system":false} gives [SCREEN, POWER]. A null object gives an
	 * empty set.
	 */
	static Set<Filter> parseFilters(JSONObject jsonObject) {
		Set<Filter> filterSet = new LinkedHashSet<ConditionFilters.Filter>();
		if (jsonObject != null) {
			for (Filter filter : Filter.values()) {
				boolean validFilter = jsonObject.optBoolean(filter.getKey(), false);
				if (validFilter) {
					filterSet.add(filter);
				}
			}
		}
		return filterSet;
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("log_emulator", logEmulator);
			jsonObject.put("logging_level", logLevel.level);
			JSONObject conditions = new JSONObject();
			// Only enabled filters are written, each as true; parseFilters treats absent keys as
			// false, so the set survives a round trip.
			for (Filter filter : conditionFilter) {
				conditions.put(filter.getKey(), true);
			}
			jsonObject.put("condition_filter", conditions);
		} catch (JSONException e) {
		}
		return jsonObject;
	}

	/**
	 * Used when no configuration is sent: emulator logging on, INFO level, and the SCREEN,
	 * LOCATION and NETWORK filters.
	 */
	public static ConditionFilters getDefault() {
		Set<Filter> filterSet = new LinkedHashSet<Filter>();
		filterSet.add(Filter.SCREEN);
		filterSet.add(Filter.LOCATION);
		filterSet.add(Filter.NETWORK);
		return new ConditionFilters(DEFAULT_LOG_EMULATOR, Protocol.MC.LogLevel.INFO, filterSet);
	}

	/**
	 * Parses the incoming level and passes when its ordinal is less than or equal to the
	 * reference's. The declaration order of LogLevel therefore decides which levels count as "at
	 * least": a level declared before ref, or ref itself, returns true.
	 */
	public static boolean isLevelAtLeast(String level, Protocol.MC.LogLevel ref){
        Protocol.MC.LogLevel incoming = Protocol.MC.LogLevel.fromString(level);
        return(incoming.ordinal() <= ref.ordinal());
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ConditionFilters)) return false;

		ConditionFilters that = (ConditionFilters) o;

		if (logEmulator != that.logEmulator) return false;
		// Compares the two fields in a null-safe way, so two instances that both lack a filter set
		// or a level still count as equal.
		if (conditionFilter != null ? !conditionFilter.equals(that.conditionFilter) : that.conditionFilter != null)
			return false;
		if (logLevel != null ? !logLevel.equals(that.logLevel) : that.logLevel != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = (logEmulator ? 1 : 0);
		result = 31 * result + (logLevel != null ? logLevel.hashCode() : 0);
		result = 31 * result + (conditionFilter != null ? conditionFilter.hashCode() : 0);
		return result;
	}
}
