/*
 * Bridges a native engine to Android. As the GLSurfaceView renderer it initializes, resizes and
 * draws through the native* methods. It also exposes plain Java methods that the engine calls for
 * textures, sounds, analytics, text input, camera, recording and purchases. Touches arrive via
 * MultiTouchHandler and are forwarded to native code, while work that needs the UI thread is
 * posted to the activity's handler or delegated to DDMActivity. The GL10 stored on each drawn
 * frame is shared with the pixel-capture methods, and the video-recording methods rely on
 * StartVideoRecord having created the recorder first.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DDMRenderer implements GLSurfaceView.Renderer, MultiTouchListener
{
	/**
	 * Eleven shared slots (0 to 10), filled by saveGLPixelsToFile when its filepath is a short
	 * slot number; being static, they outlive any single renderer.
	 */
	public static Bitmap[] chatterPixBitmaps = new Bitmap[11];
	Context mContext;
	DDMActivity activity;
	EventManager eventManager;
	MultiTouchHandler touchHandler;
	/**
	 * Set when ShowTextEdit posts its message and cleared by DeleteTextEdit; while it is true,
	 * touch begin and touch end copy the input box text into textContent.
	 */
	boolean isTextVisible = false;
	/**
	 * Captured on every rendered frame and read by the pixel-capture methods, so it stays null
	 * until the first frame drawn after Initialized() becomes true.
	 */
	GL10 mGl;
	SoundManagerBase mSoundManager;
	TextureManager mTextureManager;
	String textContent = "";
	/**
	 * Initial value only; calcScaleAndDeviceType replaces it with the activity's device type on
	 * each surface change.
	 */
	int deviceType = ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA;
	
	float mScale = 1.0f;
	int mTouchCount = 0;
	/**
	 * Guards against a second onSurfaceCreated, which this class treats as a lost surface.
	 */
	boolean surfaceCreated = false;
	/**
	 * The analytics session starts here at construction, and OnExit is where it ends.
	 */
	public DDMRenderer(DDMActivity context) 
	{
		mContext = context;
		activity = context;
		mSoundManager = new MediaplayerManager(context);
		touchHandler = new MultiTouchHandler(this);
		eventManager = new EventManager(context);
		eventManager.StartSession();
	}	

	public boolean onTouchEvent(MotionEvent event)
	{			
		return touchHandler.onTouchEvent(event);
	}

	public 	void OnTouchBegin(int x, int y, int fingerIndex)
	{		
		// GetTextEditValue returns only this copy, so native code sees the box text as of the last
		// touch begin or end, not as the user types.
		if (isTextVisible) textContent = activity.GetInputBoxText();
		nativeTouchBegin(x, y, fingerIndex);
	}
	
	public 	void OnTouchMove(int x, int y, int fingerIndex)
	{
		nativeTouchMove(x, y, fingerIndex);
	}
	
	public 	void OnTouchEnd(int x, int y, int fingerIndex)
	{
		if (isTextVisible) textContent = activity.GetInputBoxText();
		nativeTouchEnd(x, y, fingerIndex);
	}
	
	void OnExit()
	{
		// Native shutdown runs before the event session is closed.
		nativeExit();
		eventManager.EndSession();
	}
	
	void OnBackKey()
	{
		nativeOnBackKey();
	}
	
	void DoCallBack(int type, boolean isDispatchImmediately)
	{
		nativeDoCallBack(type, isDispatchImmediately);
	}
	void onPause()
	{
		eventManager.onPause();
		mSoundManager.onPause();
	}
	
	void onResume()
	{
		eventManager.onResume();
		mSoundManager.onResume();
	}
	
	void OnNetworkStatusChanged(boolean isConnected, String type)
	{
		eventManager.OnNetworkStatusChanged(isConnected, type);
	}

	public void ShowTextEdit(int w, int h, int x, int y, String text, String hint, int callbackDone, int gravity, String font, int maxLength)
	{	
		SHOW_EDIT_TEXT_PARAMS msgParams = new SHOW_EDIT_TEXT_PARAMS();
		msgParams.w = w;
		msgParams.h = h;
		msgParams.x = x;
		msgParams.y = y;		
		msgParams.hint = hint;
		msgParams.text = text;
		msgParams.callbackDone = callbackDone;
		msgParams.gravity = gravity;
		msgParams.font = font;
		msgParams.maxLength = maxLength;		
		// The edit box is built on the activity's handler thread, not on the GL thread that calls
		// this.
		Message msg = this.activity.MsgHandler().obtainMessage(DDMActivity.MSG_SHOW_EDIT_TEXT, msgParams);
		msg.sendToTarget();
		// The box is created asynchronously by MSG_SHOW_EDIT_TEXT, but the flag is set at once.
		isTextVisible = true;
	}
	
	public void SetTextEditColor(int color)
	{
		activity.SetTextEditColor(color);
	}
	
	public void SetTextEditFont(int size, boolean bold)
	{
		activity.SetTextEditFont(size, bold);
	}
	
	public void DeleteTextEdit()
	{
		Message msg = this.activity.MsgHandler().obtainMessage(DDMActivity.MSG_DELETE_EDIT_TEXT);
		msg.sendToTarget();
		isTextVisible = false;
	}
	
	public void ShowKeyboard(boolean show)
	{
		activity.ShowKeyboard(show);
	}
	
	public String GetTextEditValue()
	{
		return textContent;
	}
	
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		// Native init runs once per renderer. A later onSurfaceCreated means the GL context was
		// recreated, and instead of reinitializing, the renderer asks the activity to exit.
		if (!surfaceCreated)
		{
			mTextureManager = new TextureManager(mContext, gl);
			nativeInit();	
			Log.d("DDM", "onSurfaceCreated");
			surfaceCreated = true;
		}
		else
		{
			Log.d("DDM","surface losed");
			RequestExit();
			return;
		}
	}
	
	/**
	 * Exit is posted to the activity's handler rather than done on the GL thread.
	 */
	public void RequestExit()
	{
		Message msg = this.activity.MsgHandler().obtainMessage(DDMActivity.MSG_EXIT_GAME);
		msg.sendToTarget();
	}
	
	/**
	 * In portrait the two dimensions are swapped, so GetScaleForType receives them in the same
	 * order as in landscape.
	 */
	void calcScaleAndDeviceType(int width, int height)
	{		
		deviceType = activity.GetDeviceType();
		if (activity.IsPortrait())
			mScale = DeviceResolutionManager.GetScaleForType(height, width, deviceType);
		else
			mScale = DeviceResolutionManager.GetScaleForType(width, height, deviceType);
	}
	
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		Log.e("DDM","onSurfaceChanged");
		calcScaleAndDeviceType(width, height);	
		// The texture manager is told the device type before the native side is resized.
		mTextureManager.OnSizeChanged(deviceType);
		
			
		// In portrait the first native size comes from GetScaledHeight over the view width and the
		// second from GetScaledWidth over the height; in landscape each dimension uses its
		// matching function. The helpers get a factor of 1.0 and mScale is passed separately.
		if (activity.IsPortrait())
			nativeResize(DeviceResolutionManager.GetScaledHeight(width, deviceType, 1.0f), DeviceResolutionManager.GetScaledWidth(height, deviceType, 1.0f), mScale);
		else
			nativeResize(DeviceResolutionManager.GetScaledWidth(width, deviceType, 1.0f), DeviceResolutionManager.GetScaledHeight(height, deviceType, 1.0f), mScale);
					
		// Tells the activity that the GL view is ready once size and scale are known.
		Message msg = this.activity.MsgHandler().obtainMessage(DDMActivity.MSG_GLVIEW_INITIALIZED);
		msg.sendToTarget();
		
	}
	
	public void onDrawFrame(GL10 gl) 
	{
		// Until the activity reports Initialized, each frame sleeps 100 ms and returns, so
		// nativeRender and the sound update never run before that point.
		if (!activity.Initialized())
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
			return;
		}
		// Sound state is updated once per frame, before native rendering.
		mSoundManager.Update();
		mGl = gl;
		nativeRender();
	}

	
	public int[] GetTexture(String textureId, boolean cacheRequired){
		return  mTextureManager.GetTexture(textureId, cacheRequired);
	}
	
	public boolean IsTextureExist(String textureId){
		return mTextureManager.IsTextureExist(textureId);
	}
	

	
	
	public int GetDeviceType(){
		return deviceType;
	}

	
	
	public String GetPrivateFileDir(){
		return mContext.getFilesDir().getPath();
	}
	public AssetManager GetAssetManager(){
		return mContext.getAssets();
	}
	
// for sound player
	public int CreateSound(String filepath, boolean isMusic){
		// Each sound method forwards to mSoundManager unchanged, with the id and isMusic flag
		// supplied by the caller.
		return mSoundManager.CreateSound(filepath, isMusic);
	}
	
	public boolean IsSoundPlaying(int soundId, boolean isMusic){
		return mSoundManager.IsSoundPlaying(soundId, isMusic);
	}
	
	public int GetSoundDuration(int soundId)
	{
		return mSoundManager.GetSoundDuration(soundId);
	}
	
	public	void PlaySound(int soundId, boolean isMusic, int priorty, boolean stopOtherSounds){
		mSoundManager.PlaySound(soundId, isMusic, priorty, stopOtherSounds);
	}	
	
	public void StopSound(int soundId, boolean isMusic){
		mSoundManager.StopSound( soundId, isMusic);
	}
	
	public void ReleaseSound( int soundId, boolean isMusic){
		mSoundManager.ReleaseSound(soundId, isMusic);
	}
	
	public void StartVolumeDetect(int soundId, boolean isMusic){
		mSoundManager.StartVolumeDetect(soundId, isMusic);
	}
	
	public int GetVolumeLevel(int soundId, boolean isMusic){
		return mSoundManager.GetVolumeLevel( soundId, isMusic);
	}
	
	public void SetVolume(int soundId, boolean isMusic, float v)
	{
		mSoundManager.SetVolume(soundId, isMusic, v) ;
	}
   
	public void GotoCrossPromoScene()
	{
		activity.GotoCrossPromoScene();
	}
	public void RequestAllPermissions()
	{
		activity.RequestAllPermissions();
	}	
	
	public void ShowWebView(String url, String pageTitle)
	{
		Message msg = this.activity.MsgHandler().obtainMessage(DDMActivity.MSG_SHOW_WEB_VIEW);
		SHOW_WEB_VIEW_PARAMS webViewParams = new SHOW_WEB_VIEW_PARAMS();
		webViewParams.url = url;
		webViewParams.pageTitle = pageTitle;
		// The params are attached through msg.obj after obtainMessage, which has the same effect
		// as passing them to obtainMessage as ShowTextEdit does.
		msg.obj = webViewParams;
		msg.sendToTarget();
	}
	
	public void PlayVideo(String path, int skipable)
	{
		Message msg = this.activity.MsgHandler().obtainMessage(DDMActivity.MSG_PLAY_VIDEO, path);
		// arg1 carries the skip flag as an int, while the path travels in obj.
		msg.arg1 = skipable;
		msg.sendToTarget();
	}
	
	public 	boolean NetworkExists()
	{
		return NetworkManager.isConnect(activity);
	}
	
	public String GetAppID()
	{
		return activity.GetAppId();
	}
	
	public String GetDeviceID()
	{
		return activity.GetDeviceID();
	}
	public	void LogEvent(String eventStr)
	{
		eventManager.LogEvent(eventStr);
	}
	
	public	void StartTimedEvent(String eventStr)
	{
		eventManager.StartTimedEvent(eventStr);
	}
	public	void EndTimedEvent(String eventStr)
	{
		eventManager.EndTimedEvent(eventStr);
	}
	
	public boolean SupportNpotTexture()
	{
		return mTextureManager.SupportNpotTexture();
	}
	
	public void LaunchApp(String url)
	{
		activity.LaunchApp(url);
	}
	
	public String GetPackageName()
	{
		return activity.getPackageName();
	}
	
	public void NotifyPurchases(String[] prodIds)
	{
		nativeNotifyPurchases(prodIds);
	}
	
	public void OnPurchaseSuccessfull(String productID)
	{
		nativeOnPurchaseSuccessfully(productID);
	}
	
	public void RequestPurchase(String productID)
	{
		activity.RequestPurchase(productID);
	}
	
	public void SetMultiTouchEnabled(boolean enable)
	{
		touchHandler.SetMultiTouchEnabled(enable);
	}
	
	public void Alert(String title, String msg)
	{
		activity.Alert(title, msg);
	}

	private native void nativeInit();
	private native void nativeResize(int w, int h, float scale);
	private native void nativeRender();	
	private native void nativeDoCallBack(int type, boolean bval);	
	private native void nativeExit();
	private native void nativeTouchBegin(int x, int y, int index);
	private native void nativeTouchMove(int x, int y, int index);
	private native void nativeTouchEnd(int x, int y, int index);
	private native void nativeOnBackKey();
	private native void nativeNotifyPurchases(String[] productIDs);
	private native void nativeOnPurchaseSuccessfully(String productID);
	
	// A filepath of at most two characters is a slot index into chatterPixBitmaps instead of a file
	void saveGLPixelsToFile(int offsetx, int offsety, int width, int height, int outWidth, int outHeight, String filepath, CompressFormat compressFormat)
	{
		int slotIndex = -1;
		// A path such as "7" selects slot 7; a short path that is not a number makes parseInt
		// throw NumberFormatException.
		if (filepath.length() <= 2)
			slotIndex = Integer.parseInt(filepath);

		// Four bytes per RGBA pixel; for example, 320 by 240 needs 307200 bytes.
		ByteBuffer ib =  ByteBuffer.allocateDirect( width * height * 4  );
		ib.order(ByteOrder.nativeOrder());
		
		mGl.glReadPixels(offsetx, offsety, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
		// Slot captures skip the flip and keep GL's bottom-up row order.
		if (slotIndex == -1)
		{
			// flip rows vertically, GL reads bottom-up
			byte swap;
			byte[] array = ib.array();
			int rowbyte = width * 4;
			// Row i swaps with row height-i-1. With height 4, rows 0 and 3 swap, then 1 and 2;
			// with an odd height such as 5, the middle row 2 stays put.
			for (int i = 0; i < height/2; i++) {
				for (int j = 0; j < rowbyte; j++) {
					swap = array[i * rowbyte + j];
					array[i*rowbyte + j] = array[(height - i - 1) * rowbyte + j];
					array[(height - i - 1)*rowbyte + j] = swap;
				}
			}
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(ib);
		
		if (slotIndex >= 0)
		{
			// Slot bitmaps are stored at capture size, and outWidth and outHeight are ignored for
			// them.
			chatterPixBitmaps[slotIndex] = bmp;
			return;
		}
		Bitmap scaledbmp;
		// Scaling happens only when the output size differs, and the unscaled source is recycled
		// once the scaled copy exists.
		if (width != outWidth || height != outHeight)
		{	
			scaledbmp = Bitmap.createScaledBitmap(bmp, outWidth, outHeight, true);
			bmp.recycle();
		}
		else
			scaledbmp = bmp;
		try{
			FileOutputStream fs = new  FileOutputStream(filepath);
			// Quality 100 matters for JPEG; PNG is lossless and ignores it.
			scaledbmp.compress(compressFormat, 100,fs);
			scaledbmp.recycle();
			fs.flush();
			fs.close();
		}catch(FileNotFoundException ex){
			ex.printStackTrace();
		}catch(IOException ex){
			ex.printStackTrace();
		}		
	}
	
	public void SaveGLPixelsToJpg(int offsetx, int offsety, int width, int height, int outWidth, int outHeight, String filepath)
	{
		// Despite the method name, a .png extension in any case yields PNG, and every other path
		// is written as JPEG.
		CompressFormat format = filepath.toLowerCase().endsWith(".png") ? CompressFormat.PNG: CompressFormat.JPEG;
		saveGLPixelsToFile(offsetx, offsety, width, height, outWidth, outHeight, filepath, format);
	}
	
	public void SaveGLPixelsToPng(int grabwidth, int grabheight, int width, int height, String filepath)
	{

		// Reads a grabwidth by grabheight block starting at GL's lower-left origin.
		ByteBuffer ib =  ByteBuffer.allocateDirect( grabwidth * grabheight *4);
		ib.order(ByteOrder.nativeOrder());
		mGl.glReadPixels(0, 0, grabwidth, grabheight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
		Bitmap bmp = Bitmap.createBitmap(grabwidth, grabheight, Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(ib);
		// The -1 y scale flips the width by height region taken from the bitmap's origin, turning
		// GL's bottom-up rows upright.
		Matrix matrix = new Matrix();
		matrix.preScale(1.0f,-1.0f);  
		Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, width, height , matrix, true);
		
		try{
			FileOutputStream fs = new  FileOutputStream(filepath);
			bmp2.compress(CompressFormat.PNG, 100,fs);
			fs.flush();
			fs.close();
		}catch(FileNotFoundException ex){
			ex.printStackTrace();
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	
	public void CropAndScaleImage(String inputPath, String outputPath, int cropX, int cropY, int cropW, int cropH, int outputW, int outputH) 
	{
		// Both paths are made relative to the app's files dir, and the leading-slash check avoids
		// a double slash, so "a.jpg" and "/a.jpg" both resolve to filesDir/a.jpg.
		inputPath = inputPath.startsWith("/")? DDMActivity.sInstance.getFilesDir().getAbsolutePath()+inputPath: DDMActivity.sInstance.getFilesDir().getAbsolutePath()+"/"+inputPath;		
		outputPath = outputPath.startsWith("/")? DDMActivity.sInstance.getFilesDir().getAbsolutePath()+outputPath: DDMActivity.sInstance.getFilesDir().getAbsolutePath()+"/"+outputPath;		
		Bitmap bmp  =  BitmapFactory.decodeFile(inputPath);
		// Clamping keeps the crop inside the decoded bitmap: with width 100, cropX 80 and cropW
		// 40, cropW becomes 20. A negative cropX is raised to 0 without changing cropW.
		if (cropX < 0)
			cropX = 0;
		if (cropY < 0)
			cropY = 0;
		if (cropX + cropW > bmp.getWidth())
			cropW = bmp.getWidth() - cropX;
		if (cropY + cropH > bmp.getHeight())
			cropH = bmp.getHeight() - cropY;
		
		Bitmap bmp2  =  Bitmap.createBitmap(bmp, cropX, cropY, cropW, cropH);
		// createBitmap can return the source itself when the crop covers it whole, so the source
		// is recycled only if a new bitmap came back; the same check follows scaling.
		if (bmp2 != bmp)
			bmp.recycle();
		
		Bitmap bmp3  =  Bitmap.createScaledBitmap(bmp2, outputW, outputH, true);
		if (bmp2 != bmp3)
			bmp2.recycle();
		
		try{
			FileOutputStream fs = new  FileOutputStream(outputPath);
			// The output format follows the output extension: PNG for .png, JPEG otherwise.
			bmp3.compress(outputPath.toLowerCase().endsWith(".png") ? CompressFormat.PNG: CompressFormat.JPEG, 100,fs);
			fs.flush();
			fs.close();
			bmp3.recycle();
		}catch(FileNotFoundException ex){
			ex.printStackTrace();
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	
	public void CapturePicture(boolean fromCamera, int width, int height, String filePath, int callbackKey, int cancelKey)
	{
		activity.CapturePicture(fromCamera, width, height, filePath,  callbackKey,  cancelKey);
	}
	public int GetCameraCount()
	{
		// Counts the cameras the device reports, straight from the Camera API rather than through
		// the activity.
		return Camera.getNumberOfCameras();
	}
	public void CreateCameraView(boolean isFront, int [] clickables, String[] assetPaths, int [] coords,int [] callbacks)
	{
		activity.CreateSquareCameraView(isFront, clickables, assetPaths, coords,callbacks);
	}
	public void DestroyCameraView()
	{
		activity.DestroyCameraView();
	}
	public void TakeCurrentPicture(String savePath, int pictureTakenCallback,boolean saveToDatabase, int width, int height)
	{
		activity.TakeCurrentPicture(savePath, pictureTakenCallback,saveToDatabase, width, height);
	}
	public boolean IsFrontCamera()
	{
		return activity.IsFrontCamera();
	}
	public boolean IsBackCamera()
	{
		return activity.IsBackCamera();
	}
	public void StartWavRecorder(String filepath)
	{
		activity.StartWavRecorder(filepath);
	}
	public void StopWavRecorder()
	{
		activity.StopWavRecorder();
	}
	public void SwitchCamera()
	{
		activity.SwitchCamera();
	}
	IVideoRecord mVideoRecorder;
	public int StartVideoRecord(String filepath, String audioFilePath, int width, int height)
	{
		// A new recorder is created for each recording, and the frame, begin, end and close calls
		// below need this to have run first.
		mVideoRecorder = activity.CreateVideoRecord();
		return mVideoRecorder.StartVideoRecord(filepath, audioFilePath, width, height);
	}
	byte [] frameBuffer = null;
	/**
	 * Allocated once; later calls return the same array whatever size they ask for, until
	 * CloseVideoRecord sets it back to null.
	 */
	byte[] GetFrameBuffer(int size)
	{
		if (frameBuffer == null)
			frameBuffer = new byte [size];
		return frameBuffer;
	}
	
	public void RecordCurrentFrame()
	{
		// Hands the recorder the shared frameBuffer as it stands; it is null unless GetFrameBuffer
		// has run since the last close.
		mVideoRecorder.RecordCurrentFrame(frameBuffer);
	}

	public void BeginCurrentFrame()
	{
		mVideoRecorder.BeginCurrentFrame();
	}

	public void EndCurrentFrame()
	{
		mVideoRecorder.EndCurrentFrame();
	}

	public void CloseVideoRecord()
	{
		mVideoRecorder.CloseVideoRecord();
		// Dropping the buffer lets the next recording allocate one at its own size.
		frameBuffer = null;
	}
	public void OpenRateMe()
	{
		// Passes this app's own package name to the rating flow.
		activity.doRateApp(activity.getPackageName());
	}
	
}
