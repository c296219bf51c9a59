/*
 * Builds a Tree describing the device and operating system once, at construction. Model, device id
 * and OS version are always recorded. CPU, memory, storage, a SHA-256 hash of the APK manifest,
 * environment variables, system properties and locale are added only when the injected
 * configuration is in QA mode. The constructor injects members before fetching, because the mode
 * checks read the injected configuration. asTree returns that constructor-built tree, and its
 * values are never refreshed.
 */
package com.norvavo.android.conditions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.util.Files;

import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class SystemCondition extends Condition {

	private static final String TAG = SystemCondition.class.getSimpleName();

	private Tree resultTree;

	@Inject Configuration configuration;

	public SystemCondition(Context context) {
		super(context);

		// Injection has to come before fetchSystemConditionInfo, which dereferences configuration
		// to read the mode.
		AppInjector.injectMembers(this);

		resultTree = new Tree();
		fetchSystemConditionInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	// -------------------------------------------------------------------------
	// Helper methods

	private void fetchSystemConditionInfo() {
		fetchDeviceData();
		fetchOperatingSystemInfo();
		// Detailed CPU, memory, storage and environment data are gathered only in QA mode; other
		// modes get device and OS version data only.
		if(configuration.mode == Applause.Mode.QA) {
			fetchCpuString();
			fetchMemoryState();
			fetchStorageState();
			fetchEnvironment();
		}
	}

	private void fetchEnvironment() {

		ApplicationInfo appInfo = getContext().getApplicationInfo();

		// 1. Read applause APK manifest
		byte[] manifest = "a".getBytes();
		// Opens the installed APK at sourceDir as a jar and copies META-INF/MANIFEST.MF fully into
		// memory in 16 KB chunks; an IOException keeps the default bytes, so a hash is still
		// produced.
		try (JarFile applauseJar = new JarFile(appInfo.sourceDir)) {
			final ZipEntry mfEntry = applauseJar.getEntry("META-INF/MANIFEST.MF");
			final InputStream mfInputStream = applauseJar.getInputStream(mfEntry);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];

			while(true) {
				int numRead = mfInputStream.read(buf, 0, buf.length);
				// read returns -1 at end of stream, which ends the copy; any other count is
				// appended as is.
				if(numRead == -1)
					break;

				out.write(buf, 0, numRead);
			}
			out.flush();
			manifest = out.toByteArray();
		} catch(IOException ioe) {
			// keep the default manifest bytes
		}

		// 2. Construct the app UUID
		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance("SHA-256");
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		digester.reset();
		// The environment id is the SHA-256 of the manifest bytes, so the same manifest always
		// yields the same id.
		final byte[] digest = digester.digest(manifest);
		// Renders the 32-byte digest as 64 uppercase hex digits; the width in "%064X" restores
		// leading zeros that BigInteger drops, so a digest starting with byte 0x0A still yields 64
		// digits beginning "0A".
		String environmentUuid = String.format("%0" + (digest.length * 2) + "X", new BigInteger(1, digest));
		resultTree.setValue("environment/uuid", environmentUuid);
	}

	private void fetchDeviceData() {
		resultTree.setValue("device/model", Build.MODEL);
		String deviceId = DeviceUtils.getDeviceId(getContext());
		resultTree.setValue("device/id", deviceId);
	}

	private void fetchCpuString() {

		// Files.readMap turns /proc/cpuinfo into key/value pairs; Hardware, Features and BogoMIPS
		// are appended after Processor, separated by "; ", only when present, e.g. "ARMv7 rev 2;
		// sun8i; swp half; 38.40 bogoMIPS".
		Map<String, String> cpu = Files.readMap(new File("/proc/cpuinfo"));

		StringBuilder sb = new StringBuilder();
		sb.append(cpu.get("Processor"));
		if(cpu.containsKey("Hardware"))
			sb.append("; " + cpu.get("Hardware"));
		if(cpu.containsKey("Features"))
			sb.append("; " + cpu.get("Features"));
		if(cpu.containsKey("BogoMIPS"))
			sb.append("; " + cpu.get("BogoMIPS") + " bogoMIPS");
		resultTree.setValue("cpu", sb.toString());
	}

	private void fetchMemoryState() {

		ActivityManager activityManager =
				(ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// MemoryInfo supplies available memory, the low-memory flag and its threshold, while total
		// and free come from /proc/meminfo as the raw strings readMap returns.
		activityManager.getMemoryInfo(mi);

		Map<String, String> mem = Files.readMap(new File("/proc/meminfo"));

		resultTree.setValue("memory/total", mem.get("MemTotal"));
		resultTree.setValue("memory/free", mem.get("MemFree"));
		resultTree.setValue("memory/available", mi.availMem);
		resultTree.setValue("memory/is-low", mi.lowMemory);
		resultTree.setValue("memory/low-threshold", mi.threshold);
		resultTree.setValue("memory/class", activityManager.getMemoryClass());

		// isLowRamDevice() is looked up by reflection; any failure is ignored
		try {
			// On platforms without this method the lookup throws and is-low-ram-device is simply
			// left out of the tree.
			Method isLowRamDeviceMethod = ActivityManager.class.getMethod("isLowRamDevice",
					(Class[]) null);
			Boolean isLowRamDeviceResult =
					(Boolean) isLowRamDeviceMethod.invoke(activityManager, (Object[]) null);
			resultTree.setValue("is-low-ram-device", isLowRamDeviceResult.booleanValue());
		} catch(Throwable e) {
		}
	}

	private void fetchStorageState() {
		// Internal storage is always probed at /data, and external storage only when it is
		// mounted, using its absolute path.
		fetchStorageState("internal", "/data");
		boolean externalStorageAvailable =
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(externalStorageAvailable) {
			String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			fetchStorageState("external", dir);
		}
	}

	private void fetchStorageState(String medium, String directory) {
		long capacityInBytes, freeBytes;
		try {
			StatFs sfs = new StatFs(directory);
			// Casting each factor to long before multiplying keeps large volumes from overflowing
			// int, e.g. 4,000,000 blocks of 4096 bytes give 16,384,000,000 bytes.
			capacityInBytes = (long)sfs.getBlockCount() * (long)sfs.getBlockSize();
			// getAvailableBlocks counts blocks usable by applications, so free can be lower than
			// the raw free space.
			freeBytes = (long)sfs.getAvailableBlocks() * (long)sfs.getBlockSize();

			resultTree.setValue("storage/" + medium + "/capacity", capacityInBytes);
			resultTree.setValue("storage/" + medium + "/free", freeBytes);
		} catch(Exception e) {
			LibLog.e(TAG, "statfs failed - unable to get storage information");
		}
	}

	private void fetchOperatingSystemInfo() {
		fetchOperatingSystemVersion();
		if(configuration.mode == Applause.Mode.QA) {
			fetchEnvironmentVariables();
			fetchSystemProperties();
			fetchLocale();
		}
	}

	private void fetchOperatingSystemVersion() {
		resultTree.setValue("os/name", "Android");
		// Build.VERSION.SDK is the API level as a string, and os/info combines the release name
		// and the incremental build, e.g. "4.4.2 (1234567)".
		resultTree.setValue("os/version", Build.VERSION.SDK);
		resultTree.setValue("os/info", Build.VERSION.RELEASE + " ("
				+ Build.VERSION.INCREMENTAL + ")");
	}

	private void fetchEnvironmentVariables() {
		final Map<String, String> env = System.getenv();
		// Each variable name becomes a path segment under environment/variables, unchanged.
		for(Map.Entry<String, String> e : env.entrySet())
			resultTree.setValue("environment/variables/" + e.getKey(), e.getValue());
	}

	private void fetchSystemProperties() {
		final Properties properties = System.getProperties();
		if(properties != null) {
			// propertyNames includes names from default properties, and each value is read back
			// through getProperty.
			Enumeration<?> names = properties.propertyNames();
			while(names.hasMoreElements()) {
				String name = names.nextElement().toString();
				String value = properties.getProperty(name);
				resultTree.setValue("environment/properties/" + name, value);
			}
		}
	}

	private void fetchLocale() {
		// getDisplayName is localised into the default locale itself, e.g. "English (United
		// States)".
		String localeName = Locale.getDefault().getDisplayName();
		resultTree.setValue("locale", localeName);
	}
}
