/*
 * Loads the native libraries and hosts a full-screen game view: an AbsoluteLayout holds a GL
 * surface view, sized and centred by a device-dependent scale, with overlays for loading video,
 * web pages, text input, a square camera view and a waiting image stacked above it. Game code
 * reaches the activity through methods that post to the UI thread, or through the main-looper
 * Handler returned by MsgHandler, and gets results back as integer callback keys passed to
 * DoCallBack on the GL view. Start-up completes when both the first video and the GL view have
 * reported in. Picture capture chains a camera or album activity, an optional crop, scaling and
 * saving through onActivityResult. Several lifecycle paths end in ExitGame, which ends the
 * process.
 */
package com.fennenia.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class DDMActivity extends Activity {
	
	/**
	 * Runs once when the class is initialised. A failure to load "fmod" is swallowed, but
	 * "Framework" is loaded unguarded, so if that fails the class cannot initialise.
	 */
	static
	{
		try
		{
			System.loadLibrary("fmod");
		}
		catch (Throwable e) {}
		System.loadLibrary("Framework");
	}
	
	public abstract String GetAppFullName();
	public abstract String GetAppId();
	/**
	 * Chooses the store URL scheme in getRateAppPath and GetSearchAppOnStorePath. It is static, so
	 * it is shared by every instance.
	 */
	public static boolean isGooglePlay = true;	
	/**
	 * Subclasses can override this. The list is handed straight to the DownloadManager built in
	 * onCreate, and the default is null.
	 */
	protected List<String> GetMustHaveResources()
	{
		return null;
	}
	/**
	 * MakeSureExternalAppFolder creates mExternalAppFolder only when this returns true.
	 */
	protected boolean useExternalStorage()
	{
		return false;
	}
	
	/**
	 * Counts two start-up events, the first video finishing (OnVideoFinished) and the GL view
	 * initialising (OnGameInitialized). Whichever arrives second triggers OnInitialized.
	 */
	private int initializeCount = 0;
	/**
	 * Stays true once both start-up events have been counted. Later video finishes push the count
	 * past 2, which keeps it true.
	 */
	public boolean Initialized(){return initializeCount>=2;}
	
	/**
	 * Set in onCreate from the screen size. It selects the loading video there and feeds the scale
	 * calculation in ShowGameView.
	 */
	private  int deviceType = 0;
	public final static int ACTIVITY_REQUEST_PERMISSION = 1001;
	
	/**
	 * Message codes handled by thisHandler. Each case names the type it expects in msg.obj.
	 */
	public final static int MSG_SHOW_EDIT_TEXT= 1;
	public final static int MSG_DELETE_EDIT_TEXT= 2;
	public final static int MSG_SHOW_WEB_VIEW = 3;
	public final static int MSG_PLAY_VIDEO = 4;
	public final static int MSG_GLVIEW_INITIALIZED = 5;
	public final static int MSG_EXIT_GAME = 6;
	
	/**
	 * Assigned in onCreate and read by the album fallback in onActivityResult. It is static, so
	 * the most recently created activity wins.
	 */
	public static DDMActivity sInstance = null;
	public void RequestPurchase(String productId){}	
	/**
	 * Permissions that checkPermissions and onRequestPermissionsResult demand. The default empty
	 * array makes checkPermissions go straight to MakeSureExternalAppFolder.
	 */
	public String[] getRequiredPermissions()
	{
		return new String[]{
				};
	}
		
	/**
	 * Fills point with the screen size. Above API 18 it uses the real display size, including
	 * system bars. For tall displays (height/width at least 1.8) the height is then trimmed toward
	 * roughly 1.775:1. Example: real size 1080x2160 (ratio 2.0), layout width not above 1080,
	 * usable size 1080x2040 gives 2040/1080 = 1.889, so y becomes 2040. If the usable height were
	 * 1900 (1.759), y would become (int)(1080*1.775+0.99) = 1917.
	 */
	void GetScreenSize(Point point)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)  // 4.4
		{
	        Display display = getWindowManager().getDefaultDisplay();		  
	        display.getRealSize(point);		        
	        // The ratio is y/x, so this branch only applies when the reported height is the long
	        // side.
	        if (point.y/(float)point.x >= 1.8) //  18:9
	        {
	        	int width = absLayout.getWidth();
	        	
	        	// A laid-out width greater than half the tall dimension replaces the height
	        	// outright. Otherwise the height is capped from the usable (bar-excluded) size.
	        	if ( width> point.y/2)
	        		point.y = width;
	        	else
	        	{
		        	Point point1 = new Point();
		        	display.getSize(point1);		        	
		        	if ( point1.y < point.y )
		        	{
		        		if ( point1.y/(float)point.x >= 1.775 )
		        		{
		        			point.y = point1.y;
		        		}
		        		else
		        			point.y = (int) (point.x*1.775+0.99);
		        	}
	        	}
	        }	        
		}
		else 
		{
			// On older versions the metrics size is used as is, with no aspect adjustment.
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
	        point.x = metric.widthPixels;
	        point.y = metric.heightPixels;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Window features must be requested before setContentView, which comes later in this
	    // method.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    getWindow().setFormat(PixelFormat.RGBA_8888);

	    sInstance = this;

	    // Backs the use count and rate-it counter read in OnInitialized and DoRate.
	    preference = new PreferenceState(this);

	    // The layout must exist before hideSystemUI and GetScreenSize, since both may read it.
	    absLayout = new AbsoluteLayout(this);
	    absLayout.setBackgroundColor(Color.BLACK);
	    hideSystemUI();

	    downloadManager = new DownloadManager(ConfigHelper.getConfigUrl(), GetDownloadFolder(), GetMustHaveResources());	    
	    
	    Point point = new Point();	    		
	    GetScreenSize(point);
	    
	    // Portrait passes height first and landscape passes width first, so FindDeviceType gets
	    // the dimensions in the same order in both orientations. ShowGameView relies on
	    // deviceType, so this must run before it.
	    if ( IsPortrait())
	    	deviceType = DeviceResolutionManager.FindDeviceType(point.y, point.x);
	    else
		   	deviceType = DeviceResolutionManager.FindDeviceType(point.x, point.y);	
	    
	    ViewGroup.LayoutParams layoutp = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

	    setContentView(absLayout, layoutp);

	    // The game view is the first child of the empty layout, so it sits at index 0. Later
	    // overlays are added above it.
	    ShowGameView(); // 这是游戏的View

	    String strVideoName="Loading-ip5.mp4";	    
	    if ( deviceType == ResolutionDescription.DEVICE_TYPE_IPAD)
	    	strVideoName = "loading-ipad.mp4";

	    // Added after the game view, so the loading video covers it. Its finish is the first
	    // start-up event counted in OnVideoFinished.
	    ShowVideoView(strVideoName);   // 视频在这个View上播放	    

	    // The hardware volume keys adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);					
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// While a video overlay exists, focus changes leave the system bars as they are.
			// Immersive flags are re-applied only when no video is showing.
			if(videoViewManager == null) {
				hideSystemUI();
			}
		}
	}
	
	/**
	 * Does nothing at API 18 and below. OnVideoFinished, ShowKeyboard and the edit-text removal
	 * call it again because the bars can come back after overlays or the keyboard change.
	 */
	private void hideSystemUI() {
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 )
		{
			absLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide navigation bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                // Hide status bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN  
                // Bars reappear only temporarily when the user swipes from the edge.
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
		}
	}
	

	/**
	 * Key for the picture-taken callback. TakeCurrentPicture sets it, and OnPictureTacken clears
	 * it to 0 after one use.
	 */
	int mCameraPictureTakenCallbackKey; 	
    /**
     * Can be called from any thread. The targets and callback keys are stored right away, and only
     * the intent launch is posted to the UI thread. onActivityResult later reads these fields.
     */
    void CapturePicture (final boolean fromCamera, int width, int height, String filePath, int callbackKey, int cancelKey)
    {
        mTargetPictureSavePath = filePath;
        mTargetPictureWidth = width;
        mTargetPictureHeight = height;
        mOnGetPictureFinishedCallbackKey =  callbackKey ;
        mOnGetPictureCanceledCallbackKey = cancelKey;

        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
            	CapturePictureUI(fromCamera);
            }
        });
    }    
    String mCapturedPicturePath;
    /**
     * Both branches set waitingSelectPictureFromAlbum before launching, so onStop does not exit
     * while another activity covers this one.
     */
    void CapturePictureUI(boolean fromCamera)
    {
        
        if ( fromCamera )
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
            
            // The camera writes to this temp file in mExternalAppFolder, which must already be set
            // by MakeSureExternalAppFolder. A failure to create it is only printed.
            mCapturedPicturePath = mExternalAppFolder + File.separator + "capturedTmp.jpg";
            
            File file = new File(mCapturedPicturePath);
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));		     
            waitingSelectPictureFromAlbum = true;
            startActivityForResult(intent, ACTIVITY_TAKE_PICTURE_FROM_CAMERA);
        }
        else
        {
            // Keeps onStop from exiting the game while the picker covers this activity, as the
            // camera branch does. onActivityResult clears it.
            waitingSelectPictureFromAlbum = true;
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");      
            startActivityForResult(intent, ACTIVITY_SELECT_PICTURE_FROM_ALBUM);
        }
    }
    
    
    /**
     * Request codes for the picture flow. onActivityResult handles only these three and passes
     * every other code to super.
     */
    private final static int ACTIVITY_TAKE_PICTURE_FROM_CAMERA = 100;
    private final static int ACTIVITY_SELECT_PICTURE_FROM_ALBUM = 101;
    private final static int ACTIVITY_CUT_PICTURE = 102;
    String mTargetPictureSavePath;
    int mTargetPictureWidth;
    int mTargetPictureHeight;
    int mOnGetPictureFinishedCallbackKey;
    int mOnGetPictureCanceledCallbackKey;
    
	    /**
	     * Decodes a file down to roughly 2048 pixels on its longer side, rotated upright according
	     * to the EXIF orientation. It returns null if the bounds cannot be read or anything
	     * throws.
	     */
	    Bitmap decodeBitmap(String filePath)
	    {
        try
        {
          //Decode image size
          BitmapFactory.Options o = new BitmapFactory.Options();
          o.inJustDecodeBounds = true;
          
          BitmapFactory.decodeFile(filePath,o);
          // A zero width after the bounds-only decode means the file could not be parsed as an
          // image.
          if ( o.outWidth == 0 ) return null;
          
          float maxSize = 2048.0f;  //max image size after resize
          
          // Sample factor example: 4000x3000 gives max(1.953, 1.465) = 1.953, plus 0.5 gives
          // 2.453, truncated to 2, so the decode is about 2000x1500. A 1000x800 image gives 0.988,
          // clamped to 1. BitmapFactory rounds non-power-of-two sample sizes down to a power of
          // two.
          float f = Math.max ( o.outWidth/maxSize, o.outHeight/maxSize );
          f = (float) Math.max( f+0.5, 1 );

          
          //Decode with inSampleSize
          o.inJustDecodeBounds = false;
          o.inSampleSize = (int) (f);
          Bitmap bmp = BitmapFactory.decodeFile(filePath, o);
          ExifInterface exif = new ExifInterface(filePath);
          
          // A missing orientation tag defaults to 1 (normal), which leaves rotationAngle at 0.
          int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
          int rotationAngle = 0;
          
          if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
          else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
          else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

          Matrix matrix = new Matrix();
          if ( rotationAngle!= 0)
          {
              matrix.postRotate(rotationAngle);            
              // The rotated copy replaces the decoded bitmap, and the original is recycled to
              // release its pixels.
              Bitmap bitmap2 = Bitmap.createBitmap( bmp, 0, 0, bmp.getWidth(), 
                bmp.getHeight(), matrix, true);
              
              bmp.recycle();
              bmp = bitmap2;
          }
          return bmp;
        }
        catch (Exception e){}
        return null;
	    }
    /**
     * Camera flow: the camera result launches a crop, and the crop result moves the cropped file
     * to the target path. Album flow: the picked image is decoded, scaled and saved directly.
     * waitingSelectPictureFromAlbum is cleared here for all three picture codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)    
    {
        if ( ACTIVITY_TAKE_PICTURE_FROM_CAMERA != requestCode &&
        		 ACTIVITY_SELECT_PICTURE_FROM_ALBUM != requestCode &&
        		 ACTIVITY_CUT_PICTURE != requestCode)
        {
            super.onActivityResult(requestCode, resultCode, data); 
            return ;
        }      
        waitingSelectPictureFromAlbum = false;
        
        if ( resultCode != Activity.RESULT_OK)
        {
            // On a cancelled or failed result, the cancel callback fires only for a positive key.
            // The key is then set to -1 so it cannot fire twice.
            if ( mOnGetPictureCanceledCallbackKey > 0 )
            {
                mGLView.DoCallBack(mOnGetPictureCanceledCallbackKey);
                mOnGetPictureCanceledCallbackKey = -1;
            }
           return;
        }
        
        // The crop activity writes here, and the ACTIVITY_CUT_PICTURE case moves the file from
        // here to mTargetPictureSavePath.
        String convertedPictureName = mExternalAppFolder + File.separator + "cropedTmp.jpg";
        switch ( requestCode )
        {
            case ACTIVITY_TAKE_PICTURE_FROM_CAMERA:
            {
                Uri uri0 = Uri.fromFile(new File(mCapturedPicturePath )); 
        		// Hands the camera's temp file to the system crop, which comes back later as
        		// ACTIVITY_CUT_PICTURE. No callback fires at this step.
        		CutAndZoomPicture (  uri0, convertedPictureName, mTargetPictureWidth, mTargetPictureHeight);            
            }
            break;
            case ACTIVITY_SELECT_PICTURE_FROM_ALBUM:
            {
                Uri uri = data.getData();       
                Bitmap cropBmp = null;
                
                Bitmap bmp;   
               // The first of four attempts, each tried only while bmp is still null. It decodes
               // the URI path as a plain file, which works for file URIs.
               bmp = decodeBitmap(uri.getPath());
                
                if ( bmp == null)
                {
                    // The second attempt queries the content URI and reads column 1 as a file
                    // path. Any failure just leaves bmp null for the next attempt.
                    try (Cursor cursor = this.getContentResolver().query(uri, null, null, null, null))
                    {
	                    cursor.moveToFirst();
	                    String filePath = cursor.getString(1);   
	                    cursor.close();        
	                    bmp = decodeBitmap(filePath);
                    }
                    catch(Exception e)
                    {   
                        bmp = null;
                    }
                }

                if ( bmp == null)
                {
                	// The third attempt asks for the MediaStore DATA column by name and decodes
                	// the path it holds.
                	String[]proj = {MediaStore.Images.Media.DATA};  
                	CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);  
                	try (Cursor cursor = loader.loadInBackground()) {
	                    
	                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);        
	                    cursor.moveToFirst();        
	                    
	                    // 最后根据索引值获取图片路径        
	                    String filePath = cursor.getString(column_index);  
	                    cursor.close();
	                    
	                    bmp = decodeBitmap(filePath);
                	} catch (Exception e) {
          
					}
                }
                
                if ( bmp == null)
                {
                    try
                    {
                       // The last attempt lets MediaStore decode the content URI itself, at full
                       // size and without the EXIF rotation.
                       bmp = MediaStore.Images.Media.getBitmap(sInstance.getContentResolver(), uri);
                    }
                    catch (Exception e) 
                    {
                       e.printStackTrace();                         
                       bmp= null;
                    }                       
                }
                
                if ( bmp != null )
                {
                	try
                	{
	                    // Scales the image to the target width. When ScaleImage returns a new
	                    // bitmap, the source is recycled.
	                    cropBmp = DDMCommon.ScaleImage ( bmp, mTargetPictureWidth);
	                    if ( cropBmp!= bmp )
	                        {
	                            bmp.recycle();
	                            bmp = cropBmp;
	                        }
                	}
                    catch ( Exception e)
                    {
                        bmp = null;
                    }
                }
                
                
                // Any bitmap that came through is saved and reported as finished. Otherwise the
                // cancel callback fires. Both keys are then reset to -1.
                if (bmp != null )
                {
                    DDMCommon.SaveImage(bmp, mTargetPictureSavePath);                           
                    bmp.recycle();
                    mGLView.DoCallBack(mOnGetPictureFinishedCallbackKey);
                }
                else
                {
                    mGLView.DoCallBack(mOnGetPictureCanceledCallbackKey);
                }                
                
                mOnGetPictureFinishedCallbackKey = -1;
                mOnGetPictureCanceledCallbackKey = -1;

            }
            
            break;            
            case ACTIVITY_CUT_PICTURE:
            {             
                // The crop output is moved to the path the game asked for before the finished
                // callback fires.
                DDMCommon.MoveFile(convertedPictureName, mTargetPictureSavePath);
                mGLView.DoCallBack(mOnGetPictureFinishedCallbackKey);                
            }
            break;
        }       
        
    }
    
    /**
     * Requests a square crop at width x height through the system crop intent, writing the result
     * to filePath. If the launch throws, the catch block crops in-process instead and reports
     * completion immediately.
     */
    void CutAndZoomPicture ( Uri uri, String filePath, int width, int height )
    {
        
        try
        {
            Intent intent = new Intent("com.android.camera.action.CROP");  //打开系统自带的裁剪图片的intent
            intent.setDataAndType(uri, "image/*"); // 编辑路径下的图片的Uri
            intent.putExtra("crop", "true");// 裁剪框比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);// 输出图片大小
            intent.putExtra("outputX", width);
            intent.putExtra("outputY", height);
            intent.putExtra("outputFormat", "JPEG");// 返回格式
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            
            File file = new File(filePath);
            if (!file.exists()) 
            {
                try
                {
                    file.createNewFile();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));             
            startActivityForResult(intent, ACTIVITY_CUT_PICTURE);
            // Set after the launch, so the in-process fallback below leaves it clear.
            waitingSelectPictureFromAlbum = true;
        }    
        catch(Exception e)
        {
            // The fallback decodes the source as a file path first, then through column 1 of a
            // content query. It crops straight into mTargetPictureSavePath, so no MoveFile step is
            // needed here.
            Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
            if ( bitmap == null )
            {
                Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);  
                cursor.moveToFirst();
                bitmap = BitmapFactory.decodeFile(cursor.getString(1));
                cursor.close();
            }
            
            DDMCommon.CropAndZoomImage(bitmap, mTargetPictureSavePath, 
                mTargetPictureWidth, mTargetPictureHeight);
            mGLView.DoCallBack(mOnGetPictureFinishedCallbackKey);
            mOnGetPictureFinishedCallbackKey = -1;
            mOnGetPictureCanceledCallbackKey = -1;
        }
    }
    
    /**
     * The current square camera overlay, or null. The Destroy methods remove it from the layout
     * and clear it.
     */
    DDMSquareCameraView mSquareCameraView;
    /**
     * Must run on the UI thread. The overlay receives the game scale and offsets so it can place
     * its controls in screen space. It is inserted at index 1, directly above the game view and
     * beneath overlays added later.
     */
    void CreateSquareCameraViewUI (boolean useFrontCamera, int[] clickables, String[] assetPaths, int[] coords, int[] callbacks )
    {           
        mSquareCameraView = new DDMSquareCameraView(this, useFrontCamera, clickables, assetPaths,
            coords, callbacks, mScaleOfGame, xOffOfGame, yOffOfGame);
        
        AbsoluteLayout.LayoutParams layoutp = new AbsoluteLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        absLayout.addView(mSquareCameraView.GetContainer(), 1, layoutp);     
    }
    void CreateSquareCameraView (final boolean useFrontCamera, final int[] clickables, final String[] assetPaths, 
        final int[] coords, final int[] callbacks )
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                CreateSquareCameraViewUI(useFrontCamera, clickables, assetPaths, coords, callbacks);
            }
        });
    }
    
    /**
     * Does nothing when no camera view exists, so repeated calls are harmless.
     */
    void DestroyCameraViewUI()
    {
        if(mSquareCameraView != null)
        {
            mSquareCameraView.Close();
            absLayout.removeView(mSquareCameraView.GetContainer());
            mSquareCameraView = null;
        }
    }
    void DestroyCameraView()
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                DestroyCameraViewUI();
            }
        });
    }
    
    /**
     * Runs on the caller's thread and needs mSquareCameraView to exist. The width is converted to
     * pixels with rounding: 640 at scale 1.5 gives (int)(960 + 0.5) = 960. The height is passed
     * unscaled.
     */
    void TakeCurrentPicture ( String fileName, int callbackPictureTacken, boolean saveToDatabase,
        int width, int height) 
    {
        mCameraPictureTakenCallbackKey = callbackPictureTacken;
        
        mSquareCameraView.GetCameraView().TakePicture( fileName, new DDMTextureCameraView.DDMTextureCameraViewListener()
        {
            @Override
            public void OnPictureTacken()
            {
                // Fires only for a positive key, then clears it, so one capture produces at most
                // one callback.
                if ( mCameraPictureTakenCallbackKey > 0)
                {
                    mGLView.DoCallBack(mCameraPictureTakenCallbackKey);
                    mCameraPictureTakenCallbackKey = 0;
                }
            }
        },height, (int)(width*mScaleOfGame+0.5));
    }

    /**
     * Both camera queries need an existing square camera view.
     */
    boolean IsFrontCamera()
    {
        return mSquareCameraView.GetCameraView().IsFrontCamera();
    }
    
    boolean IsBackCamera()
    {
        return mSquareCameraView.GetCameraView().IsBackCamera();
    }    
    
    void SwitchCamera ()
    {     
    	runOnUiThread(new Runnable() 
        {
            public void run() 
            {
            	
                mSquareCameraView.GetCameraView().SwitchCamera();
            }
        });
        
       
    }    
    
    
    
    
    
    void StartWavRecorder (String filePath)
    {
    	WavAudioRecorder.StartRecord(filePath);
    }
    
    void StopWavRecorder ()
    {
    	WavAudioRecorder.StopRecord();
    }
    
    /**
     * Returns null before ShowGameView has created the GL view.
     */
    DDMRenderer Render()
    {
    	return mGLView==null ? null : mGLView.Render();
    }
    
    private DDMGLSurfaceView mGLView;
   
	protected DownloadManager downloadManager;
    /**
     * Reacts only to connectivity broadcasts. A missing or unavailable active network is reported
     * as offline, with a null type name. It is registered in OnInitialized, and exceptions from
     * the connectivity query are swallowed.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                    String action = intent.getAction();
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
                    {
                    	Log.d("mark","changed");
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo info = null;
                            try 
                            {
                                    info = connectivityManager.getActiveNetworkInfo();
                                    if (info == null || !info.isAvailable())
                                    {
                                    	OnNetworkStatusChanged(false,null);
                                    } 
                                    else 
                                    {
                                    	String typeName = info.getTypeName();
                                    	OnNetworkStatusChanged(true, typeName);
                                    }

                            } 
                            catch (Exception e) {
                              return;
                            }
                            
                    }
            }
    };
    /**
     * The download manager is always told first. The GL view is told only if it exists.
     */
    private void OnNetworkStatusChanged(boolean hasNet, String typeName)
    {
    	downloadManager.OnNetworkStatusChanged(hasNet, typeName);
    	if ( mGLView != null )
    		mGLView.OnNetworkStatusChanged(hasNet, typeName);
    }    
    

    public boolean IsIphone5()
    {
    	return deviceType == ResolutionDescription.DEVICE_TYPE_IP5;
    }
    public int GetDeviceType()
    {
    	return deviceType;
    }
           
    /**
     * Stays null unless useExternalStorage is true and MakeSureExternalAppFolder has run. The
     * camera and crop temp files are built from it.
     */
    public String mExternalAppFolder; 
    String GetDownloadFolder()
    {
    	// Downloads live under the app's internal files directory, in a "Downloads" subfolder.
    	return getFilesDir().getPath() + File.separator + "Downloads";
    }
    
    void alert(String title, String message) {
 	   new AlertDialog.Builder(this).setTitle(title).setMessage(message)
 			  .setIcon(R.drawable.ic_launcher)
 	          .setPositiveButton("Okay", null)
 	          .create().show();
 	}   
    
    /**
     * Thread-safe wrapper for alert. The dialog is built on the UI thread, so game code may call
     * this from any thread.
     */
    public void Alert(final String title, final String message)
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
            	alert( title, message);
            }
        });
    }
    
    /**
     * The mailto: data limits the chooser to email handlers. The body is parsed as HTML, and the
     * attachment is sent as a file URI.
     */
    public void SendEmail(String body1, String body2,String desica, String attachPath,  int emailFlag) {  
        //写代码发送邮件的协议  
        Intent i = new Intent(Intent.ACTION_SENDTO);  
        //邮件的主题内容  
        i.putExtra(Intent.EXTRA_SUBJECT, body1);  
        //邮件的内容  
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body2));  
        //邮件所含附件的Uri  
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachPath)));  
        i.setData(Uri.parse("mailto:"));               
        //系统框图显示  
        i = Intent.createChooser(i, "Please choose the email senter");             
        //传递到系统匹配的应用中去 
        startActivity(i);   
    }   
    
    
    void DoCallback(int callbackKey, boolean isDispatchImmediately)
    {
        mGLView.DoCallBack(callbackKey,isDispatchImmediately);
    }
    /**
     * Game-to-screen mapping set by ShowGameView: screen = game * mScaleOfGame + offset. Example:
     * game x 100 at scale 1.5 with xOffOfGame 40 lands at pixel 190.
     */
    public float mScaleOfGame = 1.0f;
    private int xOffOfGame, yOffOfGame;
    
	public boolean IsPortrait()
	{
		return false;
	}
	/**
	 * Computes the scale and game-view size for the device type, then centres the view. Example: a
	 * 2160-pixel-wide screen with a desired width of 1920 gives xOffOfGame = (2160 - 1920) / 2 =
	 * 120. Portrait feeds height first and stores the scaled "width" as the desired height,
	 * mirroring the landscape branch with the axes swapped.
	 */
	void ShowGameView()
	{
        int desiredWidth, desiredHeight, screenWidth, screenHeight ;
        
	    Point point = new Point();
	    GetScreenSize(point);	    
        if ( IsPortrait())
        {
            screenWidth = point.x;
            screenHeight = point.y;
            
            mScaleOfGame = DeviceResolutionManager.GetScaleForType(point.y, point.x, deviceType);
            desiredHeight = DeviceResolutionManager.GetScaledWidth(point.y, deviceType, mScaleOfGame);
            desiredWidth = DeviceResolutionManager.GetScaledHeight(point.x, deviceType, mScaleOfGame);
            
            xOffOfGame = (screenWidth - desiredWidth)/2;
            yOffOfGame = (screenHeight - desiredHeight)/2;
        }
        else
        {
            screenWidth = point.x;
            screenHeight = point.y;
            
            mScaleOfGame = DeviceResolutionManager.GetScaleForType(point.x, point.y, deviceType);
            desiredWidth = DeviceResolutionManager.GetScaledWidth(point.x, deviceType, mScaleOfGame);
            desiredHeight = DeviceResolutionManager.GetScaledHeight(point.y, deviceType, mScaleOfGame);
            
            xOffOfGame = (screenWidth - desiredWidth)/2;
            yOffOfGame = (screenHeight - desiredHeight)/2;
        }	    
	    
	    mGLView = new DDMGLSurfaceView(getBaseContext(), this);	  
	    
	    mGLView.setBackgroundColor(Color.TRANSPARENT);
	    
	    // On Honeycomb and later the EGL context survives pauses, so exitOnPause is turned off and
	    // onPause no longer ends the game. Older versions keep exitOnPause true.
	    if ( android.os.Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB )
	    {
		    mGLView.setPreserveEGLContextOnPause(true);
		    exitOnPause =false;
	    }
	    Log.w("onCreate", "onCreate");
		AbsoluteLayout.LayoutParams absP = new AbsoluteLayout.LayoutParams(desiredWidth, desiredHeight, xOffOfGame, yOffOfGame);
		absLayout.addView(mGLView, absP);

	}
	
	int VideoFinishCallBackKey = 0;
	VideoViewManager videoViewManager;
	
	protected IVideoRecord CreateVideoRecord()
	{
		return null;
	}
	/**
	 * The page only opens with connectivity; otherwise an alert is shown. The overlay fills the
	 * layout and is brought to the front. The back key and OnWebViewClose remove it.
	 */
	public void ShowWebView(String url, String pageTitle)
	{
		if(NetworkManager.isConnect(DDMActivity.this)){
			AbsoluteLayout.LayoutParams absP = new AbsoluteLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
			
			
			webViewManager = new WebViewManager(url,pageTitle,this);
			absLayout.addView(webViewManager.GetRootContainer(), absP);		
			absLayout.bringChildToFront(webViewManager.GetRootContainer());
			
			
		}else{
			showAlertDialog("No Internet Connection", "Come check us out again when you have internet!");
		}
		
		

	}
	private boolean exitOnPause = true;
	/**
	 * Remote URLs (http or https) need a connection; local names are played without a check. While
	 * the overlay is up, touches to the game view are blocked. OnVideoFinished unblocks them and
	 * fires the stored finish callback.
	 */
	public void ShowVideoView(String videoName, int callbackOnFinishCallBackKey, boolean realtimeRecord)
	{
		if(videoName.contains("http://") || videoName.contains("https://")){

			if(NetworkManager.isConnect(DDMActivity.this)){
				AbsoluteLayout.LayoutParams absP = new AbsoluteLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);			
				videoViewManager = new VideoViewManager(videoName,this, realtimeRecord);
				absLayout.addView(videoViewManager.GetRootContainer(), absP);		
				absLayout.bringChildToFront(videoViewManager.GetRootContainer());
				if(mGLView!=null)
				{
					mGLView.blockTouches();
				}
			}else{
				showAlertDialog("No Internet Connection", "Come check us out again when you have internet!");
			}
		}else{
			AbsoluteLayout.LayoutParams absP = new AbsoluteLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);			
			videoViewManager = new VideoViewManager(videoName,this, realtimeRecord);
			absLayout.addView(videoViewManager.GetRootContainer(), absP);		
			absLayout.bringChildToFront(videoViewManager.GetRootContainer());
			if(mGLView!=null)
			{
				mGLView.blockTouches();
			}
		}
		VideoFinishCallBackKey = callbackOnFinishCallBackKey;
	}
	
	private View mWaitingView;
	/**
	 * Idempotent: a second call leaves the existing waiting image in place. It is added on top of
	 * the current children.
	 */
	void showWaitingView() {
		if (mWaitingView != null) {
			return;
		}
		ImageView imgView = new ImageView(this);
		imgView.setImageResource(R.drawable.waiting_screen);
		mWaitingView = imgView;

		AbsoluteLayout.LayoutParams absP = new AbsoluteLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
		absLayout.addView(mWaitingView, absP);
		
	}
	
	void hideWaitingView() {
		if (mWaitingView != null) {
			DeleteSubView(mWaitingView);
			mWaitingView = null;
		}

	}
	
	void showAlertDialog(String title, String message){
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton("Okay", null)
		.create().show();

	}
	/**
	 * Plays with no finish callback (key 0) and without realtime recording. onCreate uses this for
	 * the loading video.
	 */
	public void ShowVideoView(String videoName)
	{
		ShowVideoView( videoName, 0, false);
	}
	
	/**
	 * On Marshmallow and later, the check is deferred 100 ms through the layout's message queue.
	 * Older versions grant permissions at install time, so the folder is created immediately.
	 */
	public void RequestAllPermissions()
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{	
			absLayout.postDelayed(new Runnable()
			{
				public void run()
				{
					checkPermissions();					
				}
			},100);
		}
		else
			MakeSureExternalAppFolder();
	}
	
	/**
	 * Requests only the permissions not yet granted. When none are missing, or none are required,
	 * it goes straight to creating the external folder.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	void checkPermissions()
	{
		String[] pers = getRequiredPermissions();
		  if ( pers!= null && pers.length > 0 )
			  {
		        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		        {	
		            List<String> missingPermissions = new ArrayList<>();
		            for ( String per : pers )
		            {
		                if ( checkSelfPermission( per ) != PackageManager.PERMISSION_GRANTED )
		                    missingPermissions.add(per);
		            }
		            
		            if ( missingPermissions.size() > 0 )
		            {
		            	
		                String[] perArray = new String[missingPermissions.size()];
		                missingPermissions.toArray(perArray);
		                requestPermissions( perArray,ACTIVITY_REQUEST_PERMISSION);
		            }
		            else
		            {
		            	MakeSureExternalAppFolder();
		            }
		            

		        }
      }
		else 
		 	MakeSureExternalAppFolder();
	}
	public void MakeSureExternalAppFolder()
	{
		if(useExternalStorage())
			mExternalAppFolder = DDMCommon.CreateExternalAppFolder(getString(R.string.app_name));		
	}
	
	public void ShowShortToast(String content)
	{
	    Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
	    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
	    toast.show();
	}
     
	/**
	 * Ignores grantResults and re-checks every required permission with checkSelfPermission. If
	 * any is still missing, it shows a dialog that cannot be dismissed by touching outside or
	 * pressing back, so the user must pick one of the two options.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		
		  if(requestCode == ACTIVITY_REQUEST_PERMISSION )
		  {
		        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		        {   
		            String[] pers = getRequiredPermissions();
		            List<String> missingPermissions = new ArrayList<>();
		            for ( String per : pers )
		            {
		                if ( checkSelfPermission( per ) != PackageManager.PERMISSION_GRANTED )
		                    missingPermissions.add(per);
		            }
		            
		            if ( missingPermissions.size() > 0 )
		            {
		            	String[] items = new String[] { "Try again!", "Quit" };
		            	AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Please allow all those permissions")
		            		  .setIcon(R.drawable.ic_launcher).setItems(items, new DialogInterface.OnClickListener() {

		            			    public void onClick(DialogInterface dialog, int which) {
		            			      // Item 0 repeats the request. Item 1 posts ExitGame, so it
		            			      // runs on a later pass of the main loop rather than inside
		            			      // the click callback.
		            			      if( which == 0)
		            			    	  checkPermissions();
		            			      else if ( which == 1)
		            					  absLayout.postDelayed(new Runnable()
		            						{
		            							public void run()
		            							{
		            								ExitGame();							
		            							}
		            						},1);
		            			    }
		            			  }).create();
		            	
		            	dialog.setCanceledOnTouchOutside(false);
		            	dialog.setCancelable(false);
		            	dialog.show();
		            }
		            else
		            {
		            	MakeSureExternalAppFolder();
		            }
		            

		        }
		  }   	
	}	
    /**
     * Removes the video overlay and counts one start-up event. The first count shows the waiting
     * image until the GL view reports in, and the second runs OnInitialized. System UI flags are
     * applied now and again 500 ms later.
     */
    public void OnVideoFinished()
    {	
    	hideSystemUI();
    	absLayout.postDelayed(new Runnable() 
    	{
			public void run() 
			{
		      hideSystemUI();
			}
		}, 500);
    	

    	
    	if ( videoViewManager != null){
    		DeleteSubView(videoViewManager.GetRootContainer());
    		videoViewManager = null;
    		initializeCount ++;
    		
			if ( initializeCount == 2)
			{
				OnInitialized();
			}
    		else if(initializeCount == 1)   		
       	       showWaitingView();

    		// A key of 0 means no callback was requested. The key is reset after firing.
    		if ( VideoFinishCallBackKey!=0)
    		{
    	    	mGLView.DoCallBack(VideoFinishCallBackKey);
    	    	VideoFinishCallBackKey = 0;  //call back once only
    		}

    	       if(mGLView!=null)
    	       {
    	    	   mGLView.unblockTouches();
    	       }    	       
        		    		
    		
    	}
    	else{
    		Log.e("DDMAcivity", "no video finish error");
    	}
    	
    }
    
    public void OnWebViewClose()
    {
    	if(webViewManager != null)
    	{
    		DeleteSubView(webViewManager.GetRootContainer());
    		webViewManager = null;
    	}
	}
    
    
    private PreferenceState preference;

	private WebViewManager webViewManager;
	
	/**
	 * Sentinel stored in the rate-it counter once the user rates or declines. DoRate returns early
	 * when it sees this value.
	 */
	static final int rateItFinishMagic = -2;
	static final int kRateItFrequency = 5;
	/**
	 * Increments the stored counter on each call and prompts when the value before the increment
	 * is a multiple of 5. Example: stored 5 becomes 6, and 5 % 5 == 0 shows the prompt. Stored 6
	 * becomes 7 with no prompt. A connection is required for the prompt.
	 */
	void DoRate()
	{
		int currentMemorizedNumber = preference.getRateIt();
		if(currentMemorizedNumber == rateItFinishMagic)
		{
			return;
		}
		else
		{
			preference.saveRateIt(currentMemorizedNumber+1);	
			if ( (currentMemorizedNumber % kRateItFrequency) == 0 )
			{
				if(NetworkManager.isConnect(DDMActivity.this))
				{
					String[] items = new String[] {
							"Yes, rate it!", "Don\'t ask again", "Remind me later" };
					
					new AlertDialog.Builder(DDMActivity.this).setTitle("Enjoying "+GetAppFullName()+"?")
					.setIcon(R.drawable.ic_launcher).setItems( items, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// "Remind me later" (item 2) stores nothing, so the counter keeps
							// climbing and the prompt returns five calls later.
							if (which == 1) {
								preference.saveRateIt(rateItFinishMagic);
							} else if (which == 0) {
								preference.saveRateIt(rateItFinishMagic);
								doRateApp(getPackageName());
							}
						}
					}).create().show();
				}
			}
		}
	}
	
	/**
	 * Runs once, when initializeCount reaches exactly 2. It starts listening for connectivity
	 * changes, offers the rating prompt only once the stored use count is above 1, records this
	 * use and removes the waiting image.
	 */
	public void OnInitialized()  //一个是Loading， 一个是GLView
	{
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
        if ( preference.getUseCount() > 1)
        	DoRate();
        preference.saveUseCount(preference.getUseCount()+1);
        
		hideWaitingView();

	}

    /**
     * Reached through MSG_GLVIEW_INITIALIZED on the main thread, so it shares initializeCount
     * safely with OnVideoFinished.
     */
    public void OnGameInitialized()
    {
    	initializeCount ++;
		if ( initializeCount == 2)
		{
			OnInitialized();
		}
    }
    
  public void DeleteSubView(View subView)
  {
	  absLayout.removeView(subView);
  }
  
  protected void doRateApp(String packageName)
  {
  Intent intent = new Intent(Intent.ACTION_VIEW);
  intent.setData(Uri.parse(getRateAppPath(packageName)));
  startActivity(intent);
  }
  
  public String getRateAppPath(String packageName)
  {
    return (isGooglePlay) ? (
                               "market://details?id="+packageName
                               )
                           :
                               (
                                   "http://www.amazon.com/gp/mas/dl/android?p=" +packageName
                               );
  }
  
    public String GetSearchAppOnStorePath(String packageName)
    {
      return (isGooglePlay) ? (
                                 "market://details?id="+packageName
                                 )
                             :
                                 (
                                     "http://www.amazon.com/gp/mas/dl/android?p=" +packageName
                                 );
    }
    
    protected void SearchAppOnStore(String packageName)
    {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(GetSearchAppOnStorePath(packageName)));
      startActivity(intent);       
    }    
	
    
    
  CrossPromoView mCrossPromoScene = null;
  
  
  /**
   * Resumes the renderer that GotoCrossPromoScene paused when it showed this scene.
   */
  void exitCrossPromoScene()
  {
  	if ( mCrossPromoScene != null)
  	{
  		absLayout.removeView(mCrossPromoScene);
  		mCrossPromoScene = null;
  		mGLView.mRenderer.onResume();
  	}
  }
  
  /**
   * The back key is always consumed. It goes to the first match in this order: the web view
   * (history back, else close), the cross-promo scene, a playing video (stopped and treated as
   * finished), a DDMWebDialog on top of the layout, then the GL view. ExitGame runs only when
   * there is no GL view.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){
      if (keyCode == KeyEvent.KEYCODE_BACK) {

          if (webViewManager != null) {
              if (webViewManager.GetWebView().canGoBack()) {
            	  webViewManager.GetWebView().goBack();
              } else {
                  OnWebViewClose();
              }
              return true;
          }
          else if(mCrossPromoScene != null){
        	  exitCrossPromoScene();
        	  return true;
          }     
          else
          {
            if(videoViewManager != null)
            {
        		videoViewManager.stop();
        		OnVideoFinished();
            }
            else
            {
            	if(absLayout.getChildCount() > 0 && absLayout.getChildAt( absLayout.getChildCount()-1 )  instanceof  DDMWebDialog ) {
            		((DDMWebDialog)absLayout.getChildAt(absLayout.getChildCount()-1)).closeDlg();
            		return true;
            	}else {
            		if (mGLView!= null)
            		{
                	 mGLView.OnBackKey();
            		}
            		else
            		{
            			ExitGame();
            		}
            	}
            
            }
          }
          return true;
      }
      return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Runs on the main thread through MSG_SHOW_EDIT_TEXT. Game coordinates are mapped to screen
   * pixels with the game scale and offsets, and the font size is half the box height in pixels.
   * Example: h 60 at scale 1.5 gives a 90-pixel box and 45-pixel text. It is inserted at index 1,
   * just above the game view.
   */
  public EditText ShowEditText( final SHOW_EDIT_TEXT_PARAMS 	tvParams)
  {
        final EditText edittext = new EditText(this);
		edittext.setText(tvParams.hint);
        edittext.setVisibility(View.VISIBLE);
        edittext.setSingleLine();
        edittext.setBackgroundColor(Color.TRANSPARENT);
        
        int widthOfInputBox = (int)(tvParams.w*mScaleOfGame);
        int heightOfInputBox = (int)(tvParams.h*mScaleOfGame);
        int x =  (int)(tvParams.x*mScaleOfGame)+xOffOfGame;
        int y =  (int)(tvParams.y*mScaleOfGame)+yOffOfGame;        
        
        edittext.setHint( Html.fromHtml("<i>" + tvParams.hint + "</i>"));
        edittext.setText(tvParams.text);
        edittext.setTextSize(TypedValue.COMPLEX_UNIT_PX,heightOfInputBox/2); 
        edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);

        edittext.setGravity(tvParams.gravity);
  
        
        // A zero or negative maxLength leaves the length unlimited.
        if ( tvParams.maxLength > 0)
            edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(tvParams.maxLength)});  
        
        edittext.setPadding((int) (6*mScaleOfGame), 0, (int) (6*mScaleOfGame), 0);
        
        if(tvParams.font != null && !tvParams.font.isEmpty())
        {
        	Typeface face = Typeface.createFromAsset(getAssets(), tvParams.font);
        	edittext.setTypeface(face);
        }
        edittext.setOnEditorActionListener( new TextView.OnEditorActionListener()  
        {  
            @Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  
            {  
                if (actionId == EditorInfo.IME_ACTION_DONE)  
                {  
                	// The trimmed text is handed to the renderer before the done callback fires,
                	// so the callback can read it. Returning false leaves the default Done
                	// handling to the TextView.
                	mGLView.mRenderer.textContent=GetInputBoxText();
                	mGLView.DoCallBack( tvParams.callbackDone );
                } 
                return false;
              }  
        }); 
        
        AbsoluteLayout.LayoutParams layoutp = new AbsoluteLayout.LayoutParams(widthOfInputBox, heightOfInputBox, x, y);        
        absLayout.addView(edittext, 1, layoutp);
        edittext.requestFocus();
        
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(edittext, InputMethodManager.SHOW_FORCED);
		
		return edittext;
  }
  
  /**
   * Acts only on the current inputBox and does nothing if there is none. Hiding the keyboard also
   * re-applies the immersive flags.
   */
  void ShowKeyboard( final boolean doShow )
  {
          runOnUiThread(new Runnable() 
          {
              public void run() 
              {
          		if ( inputBox != null )
          		{
          			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          			if ( doShow )
             				imm.showSoftInput(inputBox, InputMethodManager.SHOW_FORCED);
          			else
           				{
          				imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
          				hideSystemUI();
          				}
          		}
              }
          });
  }
  public void SetTextEditColor(final int color)
  {
      runOnUiThread(new Runnable() 
      {
          public void run() 
          {
  		if (inputBox != null) 
  				inputBox.setTextColor(color);
          }
      });
  }

   /**
    * The size is given in game units and scaled to pixels. The current typeface family is kept,
    * and only bold or normal style is set.
    */
   public void SetTextEditFont(final int fontSize, final boolean bold)
  {
      runOnUiThread(new Runnable() 
      {
          public void run() 
          {
  		if (inputBox != null)
  		{
  		    int scaledSize = (int)(fontSize*mScaleOfGame);
  			inputBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize); 
  			inputBox.setTypeface(inputBox.getTypeface(), bold ?  Typeface.BOLD : Typeface.NORMAL);
  		}
          }
      });
  }
     
  /**
   * The single active input field. It is replaced by MSG_SHOW_EDIT_TEXT, cleared by
   * MSG_DELETE_EDIT_TEXT, and read by GetInputBoxText and the keyboard helpers.
   */
  EditText inputBox;
  AbsoluteLayout absLayout;
    @Override
    protected void onPause() 
	{
    	super.onPause();
    	Log.w("onPause", "onPause");
        if (mGLView != null) 
        	mGLView.onPause();
        // True only below Honeycomb, where ShowGameView leaves it set. On those versions any pause
        // ends the process.
        if(exitOnPause)
        {
            ExitGame();      
        }
	}
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
        ExitGame();
    }

    /**
     * Calls the superclass pause and stop directly, then onDestroy, which ends in ExitGame.
     * MSG_EXIT_GAME routes here.
     */
    public void RequestExit(){super.onPause();super.onStop();onDestroy();}
    
    /**
     * Notifies the GL view, finishes the activity, then terminates the process with
     * System.exit(0). Code after a call to this never runs.
     */
    public void ExitGame()
    {
       Log.w("ExitGame", "ExitGame");
	   StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork()
		     .build());
    	if (mGLView != null) mGLView.OnExit();                   
    	finish();        
        System.exit(0); 
    }
    
	@Override
    protected void onResume()
    {
        super.onResume();      

        if (mGLView != null) mGLView.onResume();
        Log.w("onResume", "onResume");                
    }
	
    @Override
    protected void onStop()
    {
    	super.onStop();
    	Log.e("onstop", "onstop");
    	// Leaving the app exits the game, unless a camera, crop or album activity launched from
    	// here has not returned yet.
    	if(waitingSelectPictureFromAlbum == false && DDMCommon.isBackground(this)){
            ExitGame(); 
    	}
        	
    }	
    
 	/**
 	 * True from the launch of a camera, album or crop activity until its result arrives in
 	 * onActivityResult.
 	 */
 	boolean waitingSelectPictureFromAlbum = false;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    
    /**
     * Bound to the main looper, so messages sent from other threads run their UI work on the main
     * thread. Callers get it through MsgHandler, and unknown codes are ignored.
     */
    private final Handler thisHandler =  new Handler(Looper.getMainLooper()) 
	{

        public void handleMessage(Message msg) 
        {
        	switch( msg.what)
        	{
        	case MSG_SHOW_EDIT_TEXT:
        		SHOW_EDIT_TEXT_PARAMS tvParams = ( SHOW_EDIT_TEXT_PARAMS ) msg.obj;
                inputBox = ShowEditText( tvParams );
        		break;
        	case MSG_DELETE_EDIT_TEXT:
                if ( inputBox != null )
                {            
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    DeleteSubView(inputBox);
                    inputBox = null;
                    hideSystemUI();
                }        		
        		break;
        	case MSG_SHOW_WEB_VIEW:
        		SHOW_WEB_VIEW_PARAMS webViewParam = (SHOW_WEB_VIEW_PARAMS)msg.obj;
        		ShowWebView( webViewParam.url,  webViewParam.pageTitle);
        		break;
        	case MSG_PLAY_VIDEO:
        		String strVideoPath = ( String ) msg.obj;
        		// The video path comes in msg.obj, and arg1 carries the finish callback key.
        		// Videos started this way always enable realtime recording.
        		ShowVideoView( strVideoPath, msg.arg1, true);
        		break;
        	case MSG_GLVIEW_INITIALIZED:
        		OnGameInitialized();
        		break;
        	case MSG_EXIT_GAME:
        		RequestExit();
        		break;
        	default:
        		break;        	
        	}            
        }
	};
    
    public Handler MsgHandler()
    {
    	return thisHandler;
    }
    
    /**
     * Returns the trimmed text of the current input field, or an empty string when none exists.
     */
    String GetInputBoxText()
    {
   		if ( inputBox != null)
   		{
   			return inputBox.getText().toString().trim();
   		}
   		else
   		{
   			return ""; 
   		}

    }
    

    /**
     * Uses the platform ANDROID_ID and falls back to a fixed string when the setting is null.
     */
    public String GetDeviceID()
    {
    	String deviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    	if (  deviceID == null )
    		deviceID = "UnkonwnDevice";    
        return deviceID;
    }
    
    /**
     * Looks up the exact package, then the same name with "free" appended. For an installed
     * package it launches the first launcher activity found; if that package has none, nothing
     * happens. When neither package is installed, it opens the store page for the original name.
     */
    public void LaunchApp(String packageName)
    {
        PackageManager  packageManager = getPackageManager(); 
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }       
        if ( packageInfo == null )
        {
            try 
            {
                packageInfo = getPackageManager().getPackageInfo(packageName+"free", 0);
            } 
            catch (PackageManager.NameNotFoundException e) 
            {
            }            
        }
        if ( packageInfo != null )
        {
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);  
              resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
              resolveIntent.setPackage(packageInfo.packageName);  
          
              List<ResolveInfo> resolveinfoList = getPackageManager().queryIntentActivities(resolveIntent, 0);  
              ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();  
              if (resolveinfo != null) 
              {  
                String pkgName = resolveinfo.activityInfo.packageName;  
                String className = resolveinfo.activityInfo.name;  
                Intent intent = new Intent(Intent.ACTION_MAIN);  
                intent.addCategory(Intent.CATEGORY_LAUNCHER);  
                ComponentName cn = new ComponentName(pkgName, className);  
          
                intent.setComponent(cn);  
                startActivity(intent);  
              }  
        }
        else
        {
                SearchAppOnStore(packageName);
        }        
    }
    
    
    /**
     * With exitOnPause set, leaving the activity would end the game in onPause. So the scene is
     * shown as an in-activity overlay with the renderer paused. Otherwise a separate activity is
     * started.
     */
    void GotoCrossPromoScene()
    {
    	runOnUiThread(new Runnable(){
			public void run() {
				if(exitOnPause) {
					mGLView.mRenderer.onPause();
					mCrossPromoScene = new CrossPromoView(DDMActivity.this);
					absLayout.addView(mCrossPromoScene, new AbsoluteLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));					
				} else {
					Intent intent = new Intent(DDMActivity.this, CrossPromoActivity.class);
					startActivity(intent);					
				}
			}    		
    	});
      }
    
    /**
     * Reports a menu with no items added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	return true;
    }
}
