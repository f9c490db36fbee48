/*
 * Holds the app's live settings in static fields shared across the process, and provides the
 * screen that edits them. onPause copies the screen's values into the statics, while saveTo and
 * loadFrom copy them to and from the default SharedPreferences. In memory, timeout is in
 * milliseconds and cache size in bytes; in stored preferences they are seconds and megabytes.
 * Static helpers measure, trim and clear a cache directory against maxCacheSize.
 */
package com.quanotec.dailycomix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener{
	private static final int ONEK = 1024;
	private static final int SECONDS = 1000;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes.
	 */
	public static final int DEFAULT_MAX_CACHE = 10*ONEK*ONEK;
	/**
	 * 30 * 1000 = 30000 milliseconds.
	 */
	public static final int DEFAULT_TIMEOUT = 30*SECONDS;
	public static final int DEFAULT_PAGESIZE = 100;
	/**
	 * One hour expressed in seconds, 3600.
	 */
	public static final long DEFAULT_NOTIFY_FREQ = TimeUnit.HOURS.toSeconds(1);
	public static final String VERSION = "2.0.3";
	
	/**
	 * Other classes read these through the static getters, for example getTimeout when loading
	 * icons, so a change takes effect on the next read.
	 */
	private static long maxCacheSize = DEFAULT_MAX_CACHE;
	private static int timeout = DEFAULT_TIMEOUT;
	private static boolean enableCache = true;
	private static boolean enableRemember = true;
	private static boolean enableZoom = false;
	private static int pageSize = DEFAULT_PAGESIZE;
	
	public static long getMaxCacheSize() {
		return maxCacheSize;
	}
	public static void setMaxCacheSize(long maxCacheSize) {
		Preferences.maxCacheSize = maxCacheSize;
	}
	public static int getTimeout() {
		return timeout;
	}
	public static void setTimeout(int timeout) {
		Preferences.timeout = timeout;
	}
	public static boolean getEnableCache() {
		return enableCache;
	}
	public static void setEnableCache(boolean enableCache) {
		Preferences.enableCache = enableCache;
	}
	public static boolean getEnableRemember() {
		return enableRemember;
	}
	public static void setEnableRemember(boolean enableRemember) {
		Preferences.enableRemember = enableRemember;
	}
	public static boolean getEnableZoom() {
		return enableZoom;
	}
	public static void setEnableZoom(boolean enableZoom) {
		Preferences.enableZoom = enableZoom;
	}
	public static int getPageSize() {
		return pageSize;
	}
	public static void setPageSize(int pageSize) {
		Preferences.pageSize = pageSize;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The "clearCachePref" key must exist in R.xml.preferences, or findPreference returns null
        // and this line throws.
        Preference button = findPreference("clearCachePref");
        button.setOnPreferenceClickListener(this);
	}
	
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		clearCache(getCacheDir());
		Toast.makeText(Preferences.this, "Cache cleared", Toast.LENGTH_SHORT).show();
		
		// Returning true marks the click as handled.
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		EditTextPreference timeoutPref = (EditTextPreference) findPreference("timeout");
		CheckBoxPreference enableCachePref = (CheckBoxPreference) findPreference("enableCache");
		EditTextPreference maxCacheSizePref = (EditTextPreference) findPreference("maxCacheSize");
		CheckBoxPreference enableRememberPref = (CheckBoxPreference) findPreference("enableRemember");
		CheckBoxPreference enableZoomPref = (CheckBoxPreference) findPreference("enableZoom");
		ListPreference pageSizePref = (ListPreference) findPreference("pageSize");
		
		try{
			// Converts seconds to milliseconds, so "15" becomes 15000. A non-numeric entry is
			// reported through a toast and the previous value stays.
			Preferences.setTimeout(Integer.parseInt(timeoutPref.getText())*SECONDS);
		}catch(NumberFormatException e){
			Logger.getLogger().logException(
					new ReportableException("\"" + timeoutPref.getText() + "\" is not a valid number for field Timeout. Using old value: " + timeout),
					this);
		}
		
		try{
			// Converts megabytes to bytes, so "25" becomes 26214400.
			Preferences.setMaxCacheSize(Long.parseLong(maxCacheSizePref.getText())*ONEK*ONEK);
		}catch(NumberFormatException e){
			Logger.getLogger().logException(
					new ReportableException("\"" + maxCacheSizePref.getText() + "\" is not a valid number for field Cache Size. Using old value: " + maxCacheSize),
					this);
		}
		
		try{
			Preferences.setPageSize(Integer.parseInt(pageSizePref.getValue()));
		}catch(NumberFormatException e){
			// An unparsable page size silently falls back to 100.
			Preferences.setPageSize(DEFAULT_PAGESIZE);
		}
		
		Preferences.setEnableCache(enableCachePref.isChecked());
		Preferences.setEnableRemember(enableRememberPref.isChecked());
		Preferences.setEnableZoom(enableZoomPref.isChecked());
	}
	
	/**
	 * @param dir
	 * @return the size of all files in the given directory
	 */
	public static long getCacheSize(File dir){
		// Counts only the files directly in dir, not in its subdirectories; a null listing, such
		// as for a missing directory, gives 0.
		File[] files = dir.listFiles();
		long ret = 0;
		if(files != null){
			for(int i=0, len=files.length; i<len; i++){
				ret = ret + files[i].length();
			}
		}
		return ret;
	}
	
	/**
	 * trims the cache directory by removing the oldest files first
	 * @param dir
	 */
	public static void trimCache(File dir){
		// Deletes the oldest files until the total is at most maxCacheSize. For example, with a
		// limit of 10 MB, a 12 MB total and an oldest file of 3 MB, one deletion leaves 9 MB and
		// the loop stops.
		long size = getCacheSize(dir);
		
		File[] files = dir.listFiles();
		ArrayList<File> olderList = new ArrayList<File>();
		if(files != null){
			for(int i=0, len=files.length; i<len; i++){
				olderList.add(files[i]);
			}
		}
		try{
			// Sorts the list oldest first by last-modified time.
			Collections.sort(olderList, new Comparator<File>(){
				@Override
				public int compare(File file1, File file2) {
					return Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified()));
				}
			});
		}catch(IllegalArgumentException e){
			//modification times may change while sorting
		}
		
		//get rid of the oldest documents until we are below the max cache size
		while(size > maxCacheSize && !olderList.isEmpty()){
			// Stops once size is at or below maxCacheSize, or when no file is left to delete.
			size = size - olderList.get(0).length();
			olderList.get(0).delete();
			olderList.remove(0);
		}
	}
	
	/**
	 * clears the cache directory of contents
	 * @param dir
	 */
	public static void clearCache(File dir){
		// Only direct entries are deleted, and File.delete does not remove a directory that still
		// has contents.
		File[] files = dir.listFiles();
		if(files != null){
			for(int i=0, len=files.length; i<len; i++){
				files[i].delete();
			}
		}
	}
	
	/**
	 * Writes five keys back in stored units: 10485760 bytes becomes "10" and 30000 ms becomes
	 * "30". Integer division truncates, so 1500 ms is saved as "1".
	 */
	public static void saveTo(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		try{
			editor.putString("maxCacheSize", String.valueOf(Preferences.getMaxCacheSize()/ONEK/ONEK));
			editor.putString("timeout", String.valueOf(Preferences.getTimeout()/SECONDS));
			editor.putBoolean("enableCache", Preferences.getEnableCache());
			editor.putBoolean("enableRemember", Preferences.getEnableRemember());
			editor.putBoolean("enableZoom", Preferences.getEnableZoom());
		}catch(Throwable t){
			Logger.getLogger().logException(t, context);
		}
		
		// Runs even if a put threw, so any values put before the failure are still saved.
		editor.commit();
	}
	
	/**
	 * Each group has its own try block, so a failure in one still lets the next groups load. A
	 * non-numeric stored value is reported and replaced by the matching default constant.
	 */
	public static void loadFrom(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		try{
			String value = prefs.getString("maxCacheSize", "10");
			try{
				Preferences.setMaxCacheSize(Long.parseLong(value) * ONEK * ONEK);
			}catch(NumberFormatException e){
				Logger.getLogger().logException(
						new ReportableException("\"" + value + "\" is not a valid number, defaulting to 10"),
						context);
				Preferences.setMaxCacheSize(DEFAULT_MAX_CACHE);
			}
		}catch(Throwable t){
			Logger.getLogger().logException(t, context);
		}
		
		try{
			String value = prefs.getString("timeout", "30");
			try{
				Preferences.setTimeout(Integer.parseInt(value) * SECONDS);
			}catch(NumberFormatException e){
				Logger.getLogger().logException(
						new ReportableException("\"" + value + "\" is not a valid number, defaulting to 30"),
						context);
				Preferences.setTimeout(DEFAULT_TIMEOUT);
			}
			
		}catch(Throwable t){
			Logger.getLogger().logException(t, context);
		}
		
		try{
			Preferences.setEnableRemember(prefs.getBoolean("enableRemember", true));
			Preferences.setEnableCache(prefs.getBoolean("enableCache", true));
			Preferences.setEnableZoom(prefs.getBoolean("enableZoom", false));
			// The page size is parsed last, so if it is invalid the three flags are already
			// applied, the error is logged and the previous page size stays.
			Preferences.setPageSize(Integer.parseInt(prefs.getString("pageSize", "100")));
		}catch(Throwable t){
			Logger.getLogger().logException(t, context);
		}
	}
}
