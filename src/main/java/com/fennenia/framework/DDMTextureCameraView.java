/*
 * Shows a camera preview on a TextureView that listens to its own surface texture. The constructor
 * records the wanted facing and opens a camera at once; the preview starts from OpenCamera when
 * the texture already exists, otherwise from onSurfaceTextureAvailable. TakePicture decodes the
 * JPEG, hands it to DDMCommon.CropAndZoomImage, restarts the preview and calls the listener.
 * SwitchCamera and Close release or replace the single Camera held in mCamera.
 */
package com.fennenia.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.TextureView;

import java.io.IOException;

/**
 * Preview of the front or back camera with the android.hardware.Camera API. The camera is opened
 * in the constructor; the preview starts once the texture is available.
 */
public class DDMTextureCameraView extends TextureView implements TextureView.SurfaceTextureListener
{
	public interface DDMTextureCameraViewListener
	{
		void OnPictureTacken();
	}

	Camera mCamera;
	/**
	 * The wanted facing before a camera is opened; after OpenCamera, the facing of the camera that
	 * is actually open.
	 */
	boolean mFrontCamera;

	public DDMTextureCameraView(Context context, boolean useFrontCamera)
	{
		super(context);
		mFrontCamera = useFrontCamera;
		setSurfaceTextureListener(this);
		OpenCamera();
	}

	/**
	 * Opens the first camera facing the wanted way, or camera 0 when none does, takes the facing of
	 * the camera opened, and starts the preview if the texture is already available.
	 */
	void OpenCamera()
	{
		int facing = mFrontCamera ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
		int cameraId = 0;
		CameraInfo info = new CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
			{
				cameraId = i;
				break;
			}
		}
		// Reading the chosen camera's info again covers the fallback: asking for front on a device
		// with only back cameras opens camera 0 and leaves mFrontCamera false.
		Camera.getCameraInfo(cameraId, info);
		mFrontCamera = info.facing == CameraInfo.CAMERA_FACING_FRONT;
		mCamera = Camera.open(cameraId);
		if (isAvailable())
			StartPreview(getSurfaceTexture());
	}

	void StartPreview(SurfaceTexture surface)
	{
		try
		{
			// If setting the texture throws, the trace is printed and the preview is not started.
			mCamera.setPreviewTexture(surface);
			mCamera.startPreview();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the next JPEG shot at fileName, centre-cropped and scaled to width x height, restarts
	 * the preview and then calls listener. Note the height-before-width parameter order.
	 */
	public void TakePicture(final String fileName, final DDMTextureCameraViewListener listener, final int height, final int width)
	{
		// The callback is the third, JPEG argument, so data holds compressed JPEG bytes; no
		// shutter or raw callback is given.
		mCamera.takePicture(null, null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				// An undecodable shot writes no file, but the preview is still restarted and the
				// listener still called.
				if (bmp != null)
				{
					// width and height go to CropAndZoomImage in its own order, so the saved file
					// is width x height.
					DDMCommon.CropAndZoomImage(bmp, fileName, width, height);
					bmp.recycle();
				}
				// Taking a picture stops the preview.
				mCamera.startPreview();
				listener.OnPictureTacken();
			}
		});
	}

	public boolean IsFrontCamera()
	{
		return mFrontCamera;
	}

	public boolean IsBackCamera()
	{
		return !mFrontCamera;
	}

	public void SwitchCamera()
	{
		Close();
		// The flip starts from the facing actually opened, so on a device with one facing
		// OpenCamera falls back to camera 0 again.
		mFrontCamera = !mFrontCamera;
		OpenCamera();
	}

	/**
	 * Stops the preview and releases the camera. Call it once; the view is unusable afterwards.
	 */
	public void Close()
	{
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		StartPreview(surface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		// Close may already have released the camera when the view is removed.
		if (mCamera != null)
			mCamera.stopPreview();
		// Returning true lets the view release the surface texture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}
}
