/*
 * Plays sounds through one MediaPlayer per sound, handed out by integer handle. CreateSound stores
 * a SoundItem under a handle from GetMagic; the Do*, Set and Get methods look the handle up and
 * forward to the item. Each item allocates its player lazily through AllocMediaPlayer and hands it
 * back through ReleaseMediaPlayer on stop, release or completion. Level detection attaches a
 * Visualizer to the player's audio session, or reads the file through WavVisualize. onPause and
 * onResume pause the sounds that are playing and restart them afterwards.
 */
package com.fennenia.framework;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MediaplayerManager extends SoundManagerBase {

	/**
	 * Players allocated minus players released, shared by all instances.
	 */
	static int playerCount = 0;
	
	
	/**
	 * Wraps one sound file and at most one MediaPlayer, created on demand and dropped on stop or
	 * completion, plus optional level detection; player access is guarded by the item's own lock.
	 */
	class SoundItem implements MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{
		public SoundItem( String fileName ){
			// Only the extension is replaced: "cafe.caf" becomes "cafe.3gp".
			name = fileName.replaceAll("\\.caf$", ".3gp");
			duration = 0;
			player = null;
			completed = false;
		}
		/**
		 * Recreates the player if stop or completion released it, so a stopped sound plays again.
		 */
		void play( boolean forever ) {

			synchronized( this ){
				if ( player == null ){
					prepare();
				} 				
				completed = false;
				player.setLooping( forever );
				player.start();
			}

		}
		/**
		 * Cached once positive; 0 means not read yet.
		 */
		public int duration;
		String name;
		/**
		 * Returns the cached value or prepares a player just to read it, which leaves an idle
		 * player allocated.
		 */
		public int getDuration(){
			if ( duration > 0 )
				return duration;
			synchronized( this ){
				if ( player == null ){
					prepare();
				} 				
				duration = player.getDuration();
			}

			return duration;
		}
		public MediaPlayer player;
		/**
		 * Set on completion and cleared when a player is prepared or started.
		 */
		boolean completed;
		public boolean playing (){
			synchronized( this ){
				if ( player != null )
					return player.isPlaying();
			}
			return false;
		}
		/**
		 * Releases the player rather than stopping it; the item stays in the map and play prepares
		 * a new one.
		 */
		public void stop(){
			synchronized( this ){
				if ( player != null ){
					ReleaseMediaPlayer( player );
					player = null;
				}
			}
		}
		public void release(){
			synchronized( this ){
				if ( player != null ){
					ReleaseMediaPlayer( player );
					player = null;
				}
				if ( mVisualizer != null ){
					mVisualizer.release();
					mVisualizer = null;
				}
			}
		}
		
		/**
		 * Called with the item's lock held. PrepareMediaPlayer also returns the file's full path,
		 * kept for the WAV level reader.
		 */
		void prepare(){
			if ( player == null ){
				completed = false;
				
				player = AllocMediaPlayer();
				player.setOnVideoSizeChangedListener(this);
				player.setOnPreparedListener(this);
				player.setOnCompletionListener( this );
	            fullPathName = PrepareMediaPlayer( player, name );
			}
			// A new player has a new audio session, so detection is reattached when it was enabled
			// earlier.
			if ( mVolumeDetectEnabled ){
				startVolumeDetect();
			}
		}
		
		public void setVolume( float vol ){
			synchronized( this ){
				if ( player == null ){
					prepare();
				} 				
			}
			player.setVolume( vol, vol );
		}
		
		@Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        }
 
        @Override
        public void onPrepared(MediaPlayer mp) {
        }
        int mCaptureSize = 0;
        Visualizer mVisualizer;
        byte[] mWaveData;
        
        WavVisualize mWavVisualize;
        String fullPathName;
        /**
         * Reads levels from the file at fullPathName, so a player must have been prepared first.
         */
        public void startVolumeDetectWav() {
        	mWavVisualize = new WavVisualize(fullPathName);
        }
        
        public int getCurrentVolumeLevelWav(){
	    	// Passes the player's position in milliseconds times 1000, and needs
	    	// startVolumeDetectWav and a live player.
	    	return mWavVisualize.GetVolume( player.getCurrentPosition() * 1000 );
        }
        
        /**
         * The flag is set first, so when no player exists yet or its session id is 0, detection
         * starts at the next prepare.
         */
        public void startVolumeDetect() {
        	mVolumeDetectEnabled = true;
        	if ( mVisualizer != null ){
        		mVisualizer.release();
        		mVisualizer = null;
        	}
        	int id;
        	synchronized( this ){
        		id = 0;
        		if ( player != null )
        			id = player.getAudioSessionId();
        	}
        	if ( id == 0 )
        		return;
        	
        	mVisualizer = new Visualizer( id );
            mCaptureSize = FindCaptureSizeForVisualizer(
                                    Visualizer.getCaptureSizeRange() );
                
            mVisualizer.setCaptureSize(mCaptureSize );
            mVisualizer.setScalingMode( Visualizer.SCALING_MODE_NORMALIZED  );
            mVisualizer.setEnabled(true);           

            // The buffer matches the chosen capture size and is refilled by each getWaveForm call.
            mWaveData = new byte[mCaptureSize];
        }
        
        /**
         * Returns the largest entry not above 2048, starting from the first: the range 128 to 1024
         * gives 1024, while 128 to 4096 skips the top and keeps 128.
         */
        int FindCaptureSizeForVisualizer( int[] range )
        {
                // find largest supported size not above 2048
            int targetSize = 2048;
                
            int largestSize = range[0];
            for (int i = 0; i < range.length; ++i) {
                        if (range[i] <= targetSize && range[i] > largestSize) {
                                largestSize = range[i];
                                if (largestSize == targetSize) break;
                        }
            }
            return largestSize;
        	
        }
        
        /**
         * Capped at 10.
         */
        public int getCurrentVolumeLevel(){
        	 int v =  GetWaveFormEnergy();
        	 if ( v > 10 ){
        		 return 10; 
        	 }
        	 return v;
        }
        
        /**
         * Waveform bytes are unsigned 8-bit with silence at 128, so the peak above centre runs 0
         * to 127. It is reduced by 10 and divided by 12: a peak of 127 gives 9, and any peak under
         * 22 gives 0 because integer division truncates toward zero. Returns 0 without a
         * Visualizer or when capture fails.
         */
        private int GetWaveFormEnergy( ) {
        	if ( mVisualizer != null ){
        		if ( mVisualizer.getWaveForm( mWaveData ) != Visualizer.SUCCESS ){
        			return 0;
        		}
        		int max = 0;
        		for ( int i = 0; i < mCaptureSize; i++ ){
        			int v = (mWaveData[i] & 0xff) - 128;
        			if ( max < v ){
        				max = v;
        			}
        		}
        		max -= 10;
        		max = max / 12;
        		return max;
        	}
        	return 0;
        }
        boolean mVolumeDetectEnabled = false;
        
        
        /**
         * The detection flag stays set, so a replay reattaches it.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
        	completed = true;
        	release();
        }
       /**
        * Set only for items playing at pause, so resume restarts just those.
        */
       boolean needResume = false;
       public void pause(){
    	   if ( playing() ){
    		   needResume = true;
    		   player.pause();
    	   }
       }
       
       /**
        * If the player was released meanwhile, the flag stays set until a later resume finds one.
        */
       public void resume(){
    	   if ( needResume )
    	   {
    		   if ( player != null ){
    			   player.start();
    		   
    			   needResume = false;
    		   }
    	   }
       }
	}
	/**
	 * Releases the player and counts it down in playerCount.
	 */
	public void ReleaseMediaPlayer( MediaPlayer player ){
		player.release();
		playerCount--;
	}
 
	/**
	 * Players use the music stream.
	 */
	public MediaPlayer AllocMediaPlayer(){
    	MediaPlayer player = new MediaPlayer();
    	player.setAudioStreamType( AudioManager.STREAM_MUSIC );
    	playerCount++;
    	return player;
    }
	/**
	 * Keyed by the handles CreateSound returns.
	 */
	Map<Integer, SoundItem> soundMap = new HashMap<Integer, SoundItem>( 30 );   
	MediaplayerManager( Context context ){
		super( context );
	}
	/**
	 * The music flag is not used, and the item's player is created on first use.
	 */
	public int CreateSound( String name, boolean music ){
    	int m = GetMagic();
    	soundMap.put( m, new SoundItem( name ) );
    	return m;
	}
	public int GetSoundDuration( int sound ){
		SoundItem item = soundMap.get(sound);
		if ( item != null ){
			return item.getDuration();
		}
		Log.w("GetsoundDuration not exist", ""+sound );
		return 0;
	}
	
	public boolean DoIsSoundPlaying(int id, boolean music) {
		SoundItem item = soundMap.get(id);
		if ( item != null ){
			return item.playing();
		}
		Log.w("IsSoundPlaying not exist", ""+id );
		return false;
	}
	public void DoStopSound(int id, boolean music) {
		SoundItem item = soundMap.get(id);
		if ( item != null ){
			item.stop();
		}			
	}
    /**
     * Unlike DoStopSound, this also frees the Visualizer and forgets the handle, so later calls
     * with it are ignored or logged.
     */
    public void ReleaseSound(int id, boolean music) {
		SoundItem item = soundMap.get(id);
		if ( item != null ){
			item.release();
			soundMap.remove(id);
		}			
    }
	public void DoPlaySound(int id, boolean music, boolean forever) {
		SoundItem item = soundMap.get(id);
		if ( item != null ){
			item.play( forever );
		} else {
			Log.w("PlaySound not exist", ""+id );
		}
	}
	
	public void StartVolumeDetect( int id, boolean isMusic ) {
		SoundItem item = soundMap.get(id);
		if ( item != null ){
			item.startVolumeDetect();
		}
	}

    public int GetVolumeLevel(int id, boolean isMusic) {
		SoundItem item = soundMap.get(id);
		if ( item != null ){
			return item.getCurrentVolumeLevel();
		}
		return 0;
	}
	public void SetVolume(int id, boolean isMusic, float vol) {
		SoundItem item = soundMap.get(id);
		if ( item != null ){
			item.setVolume( vol );
		}
	}
    
    public void onPause(){
    	super.onPause();
    	// A sound whose pause throws is passed over. If the map changes during a pass, the loop
    	// starts again from the first item and ends only after a pass completes.
    	while ( true )
    	{
    		try{
    			for ( SoundItem item: soundMap.values() ){
    				try{
    					item.pause();
    				}
    				catch (Exception e){
    				}
    			}
    			break;
    		}
    		catch (Exception e){
    			
    		}
    	}
    }

    /**
     * Only items paused while playing restart; there is no retry or exception guard here.
     */
    public void onResume(){
    	super.onResume();
    	for ( SoundItem item: soundMap.values() ){
			item.resume();
		}
    }
    
}
