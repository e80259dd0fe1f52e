/*
 * Loads one configuration map from a plist and serves typed lookups from it, with a built-in
 * default for each value. A copy in the download folder takes priority over the copy bundled in
 * the assets. The result is cached in the static sRootConfig when the class is first used.
 * RootConfig() tries again whenever that field is null. Both loaders read through
 * DDMActivity.sInstance, and any exception in a loader yields null. If that instance is not ready
 * yet, the map stays null and is loaded on a later access.
 */
package com.fennenia.framework;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

public class ConfigHelper {

	//root object for quicker access to the online url
	static Map<String, PListObject> sRootConfig;
	
	final static String kConfigFileName = "DuckConfigAndroid.plist";

	static {
		// Runs once, on first use of the class, so config is ready before any getter is called.
		loadPlist();
	}
	
	/**
	 * Try to load config from a downloaded plist file. Fall back to the default one in Asset folder.
	 */
	public static void loadPlist() {
		// The downloaded copy wins; the asset copy is read only when the download is missing or
		// fails to parse.
		Map<String, PListObject> config = loadDownloadedPlist();
		if( config == null ){
			config = loadDefaultPlist();
		}
		sRootConfig = config;
	}	
	
	public static Map<String, PListObject> RootConfig() {
		if( sRootConfig == null){
			loadPlist();
		}
		return sRootConfig;
	}
	
	/**
	 * Returns null for a null or non-string object, since instanceof is false for null; a missing
	 * key and a wrongly typed key look the same.
	 */
	public static String getStringValue(PListObject obj) {
		String str = null;
		try {
			if( obj instanceof com.longevitysoft.android.xml.plist.domain.String ) {
				str = ((com.longevitysoft.android.xml.plist.domain.String)obj).getValue();
			}
		} catch (Exception e) {
		}
		return str;	
	}
	
	/**
	 * A result of -1 means missing or not an integer; the getters below treat any value of zero or
	 * less as absent.
	 */
	public static int getIntValue(PListObject obj) {
		int value = -1;
		try {
			if( obj instanceof com.longevitysoft.android.xml.plist.domain.Integer ) {
				value = ((com.longevitysoft.android.xml.plist.domain.Integer)obj).getValue();
			}
		} catch (Exception e) {
		}
		return value;	
	}
	
	public static String getConfigUrl(){
		Map<String, PListObject> root = RootConfig();
		String val = root == null ? null : getStringValue(root.get("configUrl"));
		if(val == null){
			val = "http://config.example/apps_data";
		}
		return val;
	}
	
	public static int getUpdateFrequencyInHours(){
		Map<String, PListObject> root = RootConfig();
		// With no "updateFrequencyInHours" key, getIntValue(null) returns -1, which fails the
		// check below and becomes 24.
		int val = root == null ? 0 : getIntValue(root.get("updateFrequencyInHours"));
		if(val <= 0){
			val = 24;
		}
		return val;
	}
	
	public static String getAnalyticsUrl(){
		Map<String, PListObject> root = RootConfig();
		String val = root == null ? null : getStringValue(root.get("analyticsUrl"));
		if(val == null){
			val = "https://analytics.example/latest/";
		}
		return val;
	}
	
	public static int getAnalyticsRefresh(){
		Map<String, PListObject> root = RootConfig();
		int val = root == null ? 0 : getIntValue(root.get("analyticsRefresh"));
		if(val <= 0){
			val = 1;
		}
		return val;
	}
	
	/**
	 * Load the plist config that came with default asset folder
	 */
	static Map<String, PListObject> loadDefaultPlist() {
		try {

			PListXMLParser parser = new PListXMLParser();
			parser.setHandler(new PListXMLHandler());

			// Any exception ends up in the catch and returns null, including a missing asset or a
			// null activity instance.
			InputStream stream = DDMActivity.sInstance.getAssets().open("plist/"+kConfigFileName);
			parser.parse(stream);		
			stream.close();
			
			// The root element must be a dict; any other root type throws ClassCastException,
			// which the catch turns into null.
			Dict data = (Dict) ((PListXMLHandler) parser.getHandler()).getPlist().getRootElement();		
			return data.getConfigMap();				
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Load the plist config from the download folder, if it exists there
	 */
	static Map<String, PListObject> loadDownloadedPlist() {
		try {
			final String fullPath = DDMActivity.sInstance.GetDownloadFolder()+ File.separator + kConfigFileName;
			File file = new File(fullPath);
			// If there is no downloaded file, this returns null without logging, so the caller
			// falls back quietly.
			if( file.exists() ){
				PListXMLParser parser = new PListXMLParser();
				parser.setHandler(new PListXMLHandler());
	
				FileInputStream stream = new FileInputStream(fullPath);
				// The finally block closes the stream even when parsing throws; the exception then
				// reaches the outer catch.
				try {
					parser.parse(stream);		
				} finally {
					stream.close();
				}
				
				Dict data = (Dict) ((PListXMLHandler) parser.getHandler()).getPlist().getRootElement();		
				return data.getConfigMap();	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
