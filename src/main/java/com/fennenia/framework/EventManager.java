/*
 * Collects named events in memory during one session, turns them into a tab-separated text report
 * in EndSession, and either posts it to the analytics URL or appends it to a local file. When the
 * network comes back, PostSessionTask posts the saved file and deletes it, sharing the instance
 * lock with SaveSession. Time spent between onPause and onResume is totalled in paused and taken
 * out of timed events. The context must be a DDMActivity, since the device and app ids are read
 * from it by casting.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class EventManager {
	/**
	 * Saved reports live in this file under the app's private files directory, and SaveSession,
	 * LoadSessions and ClearHistorySessions each build the same path.
	 */
	static final String LocalEventFileName =  "events.txt";

	/**
	 * Wall-clock times in milliseconds; paused totals finished pauses, and startPaused is nonzero
	 * only while a pause is open.
	 */
	long start;
	long paused;
	long startPaused;
	long end;
	/**
	 * Set once saved reports were posted or none were found; until then each connect starts
	 * another upload thread.
	 */
	boolean postedHistorySessions = false;
	
	/**
	 * Points to the most recently constructed instance.
	 */
	public static EventManager s_instance;
	
	public EventManager( Context context ){
		this.context = context;
		s_instance = this;
	}
	Context context;
    /**
     * Every LogEvent call adds one entry under its name, so a list's length is how many times that
     * event was logged.
     */
    Map<String, List<DDMEvent> > events = new HashMap<String, List<DDMEvent> >();
	/**
	 * Only the start time is reset; logged events, paused time and end keep their values.
	 */
	public void StartSession(){
		start = System.currentTimeMillis();
	}
	
	/**
	 * Runs at most once per instance, because end stays set after the first call. The report is
	 * built in memory, then posted on the calling thread, falling back to the file when offline or
	 * when the post fails.
	 */
	public void EndSession(){
		if ( end > 0 ){
			return;
		}
		end = System.currentTimeMillis();
		
		// A session ended while paused first folds the open pause into paused, so timed events
		// closed below leave it out: an event started at 10 s, paused at 20 s and still open at 30
		// s ends 10 s long.
		if ( startPaused != 0 ){
			onResume();
		}
		
		StringBuilder sb = new StringBuilder();
		String deviceId = ((DDMActivity)context).GetDeviceID();
		// Counts wall-clock time from start to end, pauses included, truncated to whole seconds.
		int secs = (int)( ( end - start )/1000 );
		String app_id = ((DDMActivity)context).GetAppId();
		app_id += "-a";
		// The session line holds the literal 1, the app id with "-a", the device id, the length in
		// seconds, and the start in seconds with 6 decimals.
		sb.append( String.format(Locale.US, "Session\t%d\t%s\t%s\t%d\t%f\n", 1, 
				app_id, deviceId, secs, start/1000.0 ) );
		
		// App and Device lines are written only when the stored fingerprint differs, which
		// includes the first session.
		if ( isDeviceDataChanged() ){
			sb.append( String.format(Locale.US, "App\t%s\t%s\n", app_id, getVersionName() ) );
			sb.append( String.format(Locale.US, "Device\t%s\t%s\t%s\t%s\n", deviceId, 
			getDeviceType(), getOSVersion(), getLocal() ) );
		}
		
		// Events still open are closed here, so they run up to the session end; untimed entries
		// add 0 to duration.
		for( String name: events.keySet() ){
			List<DDMEvent> list = events.get( name );
			long duration = 0;
			int count = 0;
			for ( DDMEvent e: list ){
				if ( !e.Ended() ) {
					e.EndEvent();
				}
				count++;
				duration += e.DurationInMilliSeconds();
			}
			// Only names whose entries add no time leave the third field empty, so two untimed
			// logs give the name, 2 and an empty field; a timed total under 1000 ms prints 0.
			if ( duration > 0 ){
				sb.append( String.format(Locale.US,  "%s\t%d\t%d\n", name, count, (int)( duration/1000 ) ) );
			} else {
				sb.append( String.format(Locale.US,  "%s\t%d\t\n", name, count ) );				
			}

		}
		if ( NetworkManager.isConnect( context ) ){
			if ( !PostSession( sb.toString() ) ){
				SaveSession( sb.toString() );
			}
		} else {
			SaveSession( sb.toString() );
		}
	}
	
	public void LogEvent( String eventName ){
		LogEvent( eventName, false );
	}
	public void StartTimedEvent( String eventName ){
		LogEvent( eventName, true );
	}
	
	/**
	 * Closes the oldest still-open event of that name; untimed entries count as ended and are
	 * skipped, and an error is logged when none is open.
	 */
	public void EndTimedEvent( String eventName ){
		List<DDMEvent> list = events.get( eventName );
		if ( list != null ){
			for ( DDMEvent e : list ){
				if ( e.name.equals( eventName ) && !e.Ended() ){
					e.EndEvent();
					return;
				}
			}
		}
		Log.e("EventManager", eventName + " not started" );
	}
	
	/**
	 * Each connect before history is posted starts a new thread; the threads run one after another
	 * on the instance lock, and once one succeeds the next finds nothing and only sets the flag.
	 */
	public void OnNetworkStatusChanged( boolean connected, String type ){
		if ( connected && !postedHistorySessions ){
			new PostSessionTask().start();
		}
	}
	
	
	/**
	 * A second onPause before onResume restarts the pause from now.
	 */
	public void onPause(){
		startPaused = System.currentTimeMillis();
	}
	
	/**
	 * Does nothing unless a pause is open, so repeated calls add it only once.
	 */
	public void onResume(){
		if ( startPaused > 0 ){
			paused += ( System.currentTimeMillis() - startPaused );
			startPaused = 0;
		}
	}
	
	/**
	 * Timed entries get a start time; untimed ones keep start 0 and count as already ended.
	 */
	void LogEvent( String name, boolean timed ){
		List<DDMEvent> list = events.get( name );
		if ( list == null ){
			list = new ArrayList<DDMEvent>();
			events.put( name, list );
		}
		list.add( new DDMEvent( name, timed ) );		
	}
	
	/**
	 * Returns true only for an HTTP 200 reply; another status, or building or sending throwing,
	 * returns false.
	 */
	boolean PostSession( String events ) {
        Log.d("EventManager, post", events);
        // The whole report travels as one UTF-8 form field named events, and the call blocks the
        // calling thread until a reply or failure.
        HttpPost post = new HttpPost( GetEventUrl() );
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("events", events));
		try {
			post.setEntity( new UrlEncodedFormEntity( param, "UTF-8") );
	       	DefaultHttpClient client = new DefaultHttpClient();
	    	// Only the connection timeout is set, to 1500 ms.
	    	client.getParams().setIntParameter( HttpConnectionParams.CONNECTION_TIMEOUT, 
	    			1500 );
	        HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) { 
				//post successed
			} else  { 
				// post failed
				Log.e( "EventManager", "Failed to post to server on code:"+statusCode );
				return false;
			} 
		}
		catch(Exception e){
			// post failed
			Log.e("EventManager", e.toString() );
			return false;
		}
		return true;
	}
	

	 /**
	  * Appends, so sessions saved offline collect in one file until ClearHistorySessions deletes
	  * it. Write failures are only logged. Waits while saved sessions are being posted.
	  */
	 synchronized void SaveSession( String events ) {
		String filePath = context.getFilesDir().getPath()+File.separator+LocalEventFileName;
		try {
		 	File saveFile = new File(filePath);
	
			if(!saveFile.exists()) {
				saveFile.createNewFile();
			}			
			try (RandomAccessFile ra = new RandomAccessFile( saveFile, "rw")) {
				ra.seek(ra.length()); // seek to end of file
				// Bytes use the platform default charset, the same one LoadSessions decodes with.
				ra.write(events.getBytes() );
			}
		} catch(Exception e) {
			// On failure the report text goes to the log.
			Log.e( "EventManager, FTW", events );
		}
    }
	 
	 /**
	  * Returns the whole file as one string, null when it is absent or reading throws, and an
	  * empty string for an empty file; PostSessionTask calls it while holding the instance lock.
	  */
	 String LoadSessions() {
		String filePath = context.getFilesDir().getPath()+File.separator+LocalEventFileName;
		try {
		 	File saveFile = new File(filePath);	
			if(!saveFile.exists()) {
				return null;
			}			
			FileInputStream in = new FileInputStream( saveFile );
	        // The buffer is sized to the file length and filled by a single read.
	        byte[] buffer = new byte[(int)saveFile.length()];
	        in.read(buffer);
	        in.close();
	        return new String(buffer );
       } catch (Exception e) {
			Log.e( "EventManager, FTR", filePath );
       } 
       return null;
    }
	
	 /**
	  * Deleting the file drops every saved report, so PostSessionTask calls it only after a
	  * successful post.
	  */
	 void ClearHistorySessions()
     {
		String filePath = context.getFilesDir().getPath()+File.separator+LocalEventFileName;
		try {
		 	File saveFile = new File(filePath);	
			if(!saveFile.exists()) {
				return;
			}			
			if ( !saveFile.delete() ){
				Log.e( "EventManager", "can not delete session file" );
			}
       } catch (Exception e) {
			Log.e( "EventManager, TCHS", filePath );
       } 
     }

	 /**
	  * Compares the current fingerprint with the one stored in preferences and stores the new one
	  * when they differ, so each change is reported once.
	  */
	 boolean isDeviceDataChanged(){
		 PreferenceState state = new PreferenceState( context );
		 String old = state.getEventAnalysticData();
		 String n =  getDeviceData();
	     boolean changed = !old.equals( n );
	     if ( changed )
	    	 state.saveEventAnalysticData( n );
	     return changed;
	 }
	 
	 /**
	  * Joins without separators the device id, type, OS version, country, app version, refresh
	  * setting and event URL; a change to any of them, the URL included, counts as changed data.
	  */
	 String getDeviceData(){
		 return ((DDMActivity)context).GetDeviceID() + getDeviceType() + 
				 getOSVersion() + getLocal() + getVersionName() + getRefreshNum() + GetEventUrl();
	 }
	 //can be overriden
	 String getOSVersion(){
		 return Build.VERSION.RELEASE;
	 }
	 //can be overriden
	 String getLocal(){
		 // Country code only, such as US, not the language.
		 return context.getResources().getConfiguration().locale.getCountry();
	 }
	 /**
	  * Falls back to the brand when the manufacturer is empty, then to an empty string.
	  */
	 String getManufacture(){
		 String manufacturer = Build.MANUFACTURER;
		 if (manufacturer == null || manufacturer.length() == 0) {
			 manufacturer = Build.BRAND;
		 }
		 if ( manufacturer == null ){
			 manufacturer = "";
		 }
		 return manufacturer;
	 }
	 
	 /**
	  * The model with the product in parentheses when they differ: model X1 and product x1eu give
	  * X1(x1eu); without a model, the product alone or an empty string.
	  */
	 String getProduct(){
		String product;
		String model = Build.MODEL;
		if (model != null && model.length() > 0) {
			product = model;
			if (Build.PRODUCT != null && !Build.PRODUCT.equals(model)) {
				product += "(" + Build.PRODUCT + ")";
			}
		} else {
			product = Build.PRODUCT;
		}
		if ( product == null ){
			product = "";
		}
		return product;
	 }
	 /**
	  * Manufacturer and product joined by a hyphen, such as M-X1(x1eu) for manufacturer M.
	  */
	 String getDeviceType(){
		 return getManufacture() + "-" + getProduct();
	 }
	 /**
	  * The installed app's version name, or an empty string if the package is not found.
	  */
	 String getVersionName(){
		 try {
			 PackageManager pm = context.getPackageManager();
			 PackageInfo info = pm.getPackageInfo(context.getPackageName(), (PackageManager.GET_CONFIGURATIONS));
			 return info.versionName; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	 }

	 /**
	  * The refresh setting as a decimal string, so it can join the fingerprint.
	  */
	 String getRefreshNum(){
		 int refresh = ConfigHelper.getAnalyticsRefresh();
		 return String.format( Locale.US, "%d", refresh );
	 }
	 
	 String GetEventUrl(){
		 return ConfigHelper.getAnalyticsUrl();
	 }
	 
	 
	/**
	 * The flag is set only after a successful post or when nothing is saved. After a failed post
	 * the file stays for the next connection. One task at a time loads, posts and clears, and no
	 * session is saved meanwhile, so none is posted twice or cleared unsent.
	 */
	class PostSessionTask extends Thread{
		public void run(){
			synchronized( EventManager.this ){
				// Runs on its own thread, so loading and posting do not block the caller.
				String sessions = LoadSessions();
				if ( sessions != null && sessions.length() > 0 ){
					if ( PostSession( sessions ) ){
						ClearHistorySessions();
						postedHistorySessions = true;
					}
				} else {
					postedHistorySessions = true;
				}
			}
		}
	}

	/**
	 * One logged occurrence; timed ones hold pause-adjusted start and end in milliseconds, with
	 * end 0 while open.
	 */
	class DDMEvent{
		public String name;
		long start;
		long end;
		public DDMEvent( String name, boolean timed ){
			this.name = name;
			if ( timed ){
				// Both ends are moved back by the session's paused total, so only pauses taken
				// while the event ran count against it.
				start = System.currentTimeMillis() - paused;
			} else {
				// untimed event
				start = 0;
			}
			end = 0;
		}
		/**
		 * Untimed entries keep end 0; calling again on a timed one moves end to now.
		 */
		public void EndEvent(){
			if ( start != 0 ){
				end = System.currentTimeMillis() - paused;
			}
			//else   no duration
		}
		public String Description(){
			return name;
		}
		/**
		 * True for untimed entries and for timed ones already closed.
		 */
		public boolean Ended(){
			return start == 0 || end != 0;
		}
		
		/**
		 * Meaningful once ended, and 0 for untimed entries.
		 */
		public long DurationInMilliSeconds(){
			return end - start;
		}
	};


}
