/*
 * Loads images from the app's textures asset folder, a download folder or the app's private files
 * and turns them into OpenGL ES 1.x textures. GetTexture(String, boolean) picks a source through
 * GetPictureAssetStreamAndScale, which tries file variants in an order set by the current
 * deviceType. It turns the returned scale into a resize factor for GetTexture(InputStream, float).
 * That method decodes, scales, pads to powers of two when NPOT textures are unsupported, clamps to
 * the device maximum, flips and uploads. The constructor and every texture build use the stored
 * GL10, so they must run on the GL thread.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager
{
	
	/**
	 * Filled in by the constructor from the GL extension string; when false, texture sides are
	 * rounded up to powers of two.
	 */
	boolean bSupportNpotTexture = false;
	/**
	 * Replaced in the constructor by the driver's GL_MAX_TEXTURE_SIZE; texture sides above it are
	 * clamped.
	 */
	int mMaxTextureSize = 256; //set default to 256.
	/**
	 * Selects the branch in GetPictureAssetStreamAndScale; a type other than retina phone, IP5 or
	 * IPAD finds no file at all.
	 */
	int deviceType = ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA;
	private Context mContext;
	AssetManager mAsset;
	
	BitmapFactory.Options decodeOptions;
	
	Paint paintBmp = new Paint();
	//for asset management
	String downloadFolder;
	/**
	 * Fallback locations searched after the bundled textures assets: first the folder reported by
	 * the activity, then the app's internal files directory.
	 */
	String privateFileFolder;
	
	GL10 gl;
	
	/**
	 * Needs a current GL context, since it queries extensions and the maximum texture size. The
	 * context must be a DDMActivity because of the cast used to read the download folder; any
	 * other Context throws ClassCastException.
	 */
	public TextureManager(Context context, GL10 _gl)
	{
		mContext = context;
		gl = _gl;
		bSupportNpotTexture = supportNpotTexture(_gl);
		
		//get max texture size
		int [] props = new int[10];
		// Only the first element is written for this query.
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, props,0);
		mMaxTextureSize = props[0];
		
		mAsset = mContext.getAssets();
		
		
		decodeOptions = new BitmapFactory.Options();
		// ARGB_8888 keeps alpha and full colour in the decoded bitmap that is later drawn into the
		// texture.
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				
			  
		downloadFolder = ((DDMActivity) mContext).GetDownloadFolder();
		privateFileFolder = mContext.getFilesDir().getPath();

	}
	
	public void OnSizeChanged(int _deviceType)
	{
		// Affects only lookups made afterwards; textures already built keep their size.
		deviceType = _deviceType;
	}
	
	public boolean SupportNpotTexture()
	{
		return bSupportNpotTexture;
	}
	
	/**
	 * Any failure to open, including a missing asset, yields null, which every caller reads as not
	 * found.
	 */
	public InputStream GetAssetStream(String name)
	{
		InputStream bitmagStream;
		try
		{
			bitmagStream = mAsset.open("textures/"+name);
		}
		catch(Exception e)
		{
			bitmagStream = null;
		}
		
		return bitmagStream;
	}
	
	/*
	 * get the picture resouce by the device type, choose the right one for it.
	 * 
	 */
	public Object[] GetPictureAssetStreamAndScale(String name)
	{
		// Slot 0 holds the opened stream or null. Slot 1 holds an Integer scale: 2 for an @2x or
		// full-resolution file, 1 for a plain file that GetTexture enlarges twofold. The default
		// of 2 stays when nothing is found or deviceType matches no branch.
		Object [] streamAndScaleArray = new Object[2];
		streamAndScaleArray[1] = 2;
		
		//parse the name into basename and extension
		int len = name.length();
		String fileBaseName = name.substring(0, len-4);
		String fileExtension = name.substring(len-4, len);
		
		// Retina order: asset @2x, asset plain, download @2x, download plain, then private @2x.
		// Each step runs only while slot 0 is still null.
		if(deviceType == ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA)
		{
			//check @2x first
			String current2xName = fileBaseName + DeviceResolutionManager.GetSuffixForType(deviceType)+"@2x"+fileExtension;
			
			//check the asset stream
			streamAndScaleArray[0] = GetAssetStream(current2xName);
			if(streamAndScaleArray[0] == null)//missing the @2 version, but we still have the source file 
			{
				streamAndScaleArray[1] = 1;
				streamAndScaleArray[0] = GetAssetStream(fileBaseName + DeviceResolutionManager.GetSuffixForType(deviceType) + fileExtension);
			}

			//check the download file
			if(streamAndScaleArray[0] == null)
			{
				String filePath = downloadFolder + File.separator + current2xName;
				File file = new File(filePath);
				if(file.exists())
				{
					streamAndScaleArray[1] = 2;
					try {
						streamAndScaleArray[0] = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				else
				{
					//no @2x version, look for the orignal
					String currentName = fileBaseName + DeviceResolutionManager.GetSuffixForType(deviceType)+fileExtension;
					filePath = downloadFolder + File.separator + currentName;
					file = new File(filePath);
					if(file.exists())
					{
						streamAndScaleArray[1] = 1;
						try {
							streamAndScaleArray[0] = new FileInputStream(file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			//check the private file
			if(streamAndScaleArray[0] == null)
			{
				//continue to check
				String filePath = privateFileFolder + File.separator + current2xName;
				File file = new File(filePath);
				if(file.exists())
				{
					streamAndScaleArray[1] = 2;
					try {
						streamAndScaleArray[0] = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if(deviceType == ResolutionDescription.DEVICE_TYPE_IP5)
		{
			// Order: own-suffix asset, own-suffix download, type-1 @2x asset, type-1 plain asset
			// (scale 1), download type-1 @2x or type-1 plain, then private files.
			String currentSDName = fileBaseName + DeviceResolutionManager.GetSuffixForType(deviceType) +fileExtension;
			streamAndScaleArray[0] = GetAssetStream(currentSDName);
			
			if(streamAndScaleArray[0] == null)
			{
				String filePath = downloadFolder + File.separator + currentSDName;
				File file = new File(filePath);
				if(file.exists())
				{
					// A downloaded file with this device's own suffix is treated as full
					// resolution, like the bundled own-suffix asset.
					streamAndScaleArray[1] = 2;
					try {
						streamAndScaleArray[0] = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			
			//first try the @2x version 
			if(streamAndScaleArray[0] == null)
			{
				String previousSuffix = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA);
				String previous2xName = previousSuffix + "@2x" +fileExtension;

				streamAndScaleArray[0] = GetAssetStream(previous2xName);
			}

			//@2x version failed, now try the phone version
			if(streamAndScaleArray[0] == null)
			{
				// Set before the lookup, so if the plain asset is also missing the scale stays 1
				// going into the download checks, which change it only when a file exists.
				streamAndScaleArray[1] = 1;
				
				String previousName = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA)+fileExtension;
				
				//use the phone's version
				streamAndScaleArray[0] = GetAssetStream(previousName);
			}
			
			if(streamAndScaleArray[0] == null)
			{
				String previousSuffix = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA);
				String previous2xName = previousSuffix + "@2x" +fileExtension;
				
				String filePath = downloadFolder + File.separator + previous2xName;
				File file = new File(filePath);
				if(file.exists())
				{
					streamAndScaleArray[1] = 2;
				}
				else //not exist, try the orignal one
				{
					previous2xName = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA) +fileExtension;
					
					filePath = downloadFolder + File.separator + previous2xName;
					file = new File(filePath);
					if(file.exists())
					{
						streamAndScaleArray[1] = 1;
					}
				}
				
				// file refers to whichever path was tested last; when neither exists this check
				// fails and slot 0 stays null.
				if(file.exists())
				{
					try {
						streamAndScaleArray[0] = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}

			// Private files are tried as own suffix (scale 2), retina @2x (scale 2), then retina
			// plain (scale 1).
			if(streamAndScaleArray[0] == null)
			{
				//continue to check
				String filePath  = privateFileFolder + File.separator + currentSDName;
				File file = new File(filePath);
				if(file.exists())
				{
					streamAndScaleArray[1] = 2;
				}
				else
				{
					String previousSuffix = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA);
					String previous2xName = previousSuffix + "@2x" +fileExtension;
					filePath  = privateFileFolder + File.separator + previous2xName;
					file = new File(filePath);
					if(file.exists())
					{
						streamAndScaleArray[1] = 2;
					}
					else
					{
						previous2xName = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA) +fileExtension;
						filePath = privateFileFolder + File.separator + previous2xName;
						file = new File(filePath);
						if(file.exists())
						{
							streamAndScaleArray[1] = 1;
						}
					}

				}
				
				if(file.exists())
				{
					try {
						streamAndScaleArray[0] = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		else if(deviceType == ResolutionDescription.DEVICE_TYPE_IPAD)
		{
			// Follows the same order as the IP5 branch, with this device's suffix in place of the
			// IP5 one.
			String currentMDName = fileBaseName + DeviceResolutionManager.GetSuffixForType(deviceType) +fileExtension;
			streamAndScaleArray[0] = GetAssetStream(currentMDName);
			
			//check the downloaded one
			if(streamAndScaleArray[0] == null)
			{
				String filePath  = downloadFolder + File.separator + currentMDName;
				File file = new File(filePath);
				if(file.exists())
				{
					streamAndScaleArray[1] = 2;
					try {
						streamAndScaleArray[0] = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			
			//now try the phone version @2x
			if(streamAndScaleArray[0] == null)
			{
				String previousSuffix = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA);
				String previous2xName = previousSuffix + "@2x" +fileExtension;
				
				streamAndScaleArray[0] = GetAssetStream(previous2xName);
			}
	
			//@2x version failed, now try the phone version
			if(streamAndScaleArray[0] == null)
			{
				streamAndScaleArray[1] = 1;
				
				String previousName = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA)+fileExtension;
				
				//use the phone's version
				streamAndScaleArray[0] = GetAssetStream(previousName);
			}
			
			if(streamAndScaleArray[0] == null)
			{
				String previousSuffix = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA);
				String previous2xName = previousSuffix + "@2x" +fileExtension;
				
				String filePath = downloadFolder + File.separator + previous2xName;
				File file = new File(filePath);
				if(file.exists())
				{
					streamAndScaleArray[1] = 2;
				}
				else //not exist, try the orignal one
				{
					previous2xName = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA) +fileExtension;
					
					filePath = downloadFolder + File.separator + previous2xName;
					file = new File(filePath);
					if(file.exists())
					{
						streamAndScaleArray[1] = 1;
					}
				}
				
				if(file.exists())
				{
					try {
						streamAndScaleArray[0] = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}

			//check the private file
			if(streamAndScaleArray[0] == null)
			{
				String filePath  = privateFileFolder + File.separator + currentMDName;
				File file = new File(filePath);
				if(file.exists())
				{
					streamAndScaleArray[1] = 2;
				}
				else
				{
					String previousSuffix = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA);
					String previous2xName = previousSuffix + "@2x" +fileExtension;
					filePath  = privateFileFolder + File.separator + previous2xName;
					file = new File(filePath);
					if(file.exists())
					{
						streamAndScaleArray[1] = 2;
					}
					else
					{
						previous2xName = fileBaseName + DeviceResolutionManager.GetSuffixForType(ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA) +fileExtension;
						filePath = privateFileFolder + File.separator + previous2xName;
						file = new File(filePath);
						if(file.exists())
						{
							streamAndScaleArray[1] = 1;
						}
					}

				}
				
				if(file.exists())
				{
					try {
						streamAndScaleArray[0] = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return streamAndScaleArray;
	}
	
	//will return the texture structure [texture_id, width, height, texWidth, texHeight]
	public int[] GetTexture(String _name, boolean isAsset)
	{		
		// Spaces are stripped from the name before any lookup.
		String name = _name.replace(" ", "");
		
		if(isAsset)
		{
			//get the picture
			Object [] streamAndScaleArray = GetPictureAssetStreamAndScale(name);
			InputStream bitmagStream = (InputStream) streamAndScaleArray[0];
			if(bitmagStream != null)
			{
				//check texture edge size
				float edgeScale = 2.0f / (Integer) streamAndScaleArray[1];
				
				return GetTexture(bitmagStream, edgeScale);
			}
			else
			{
				Log.e("texture mannager, failed to", "textures/"+name);
			}
		}
		else
		{
			// Non-asset requests read textures/<name> directly, with no device variants or folder
			// fallbacks, and are never resized.
			InputStream bitmagStream = GetAssetStream(name);
			if(bitmagStream != null )
			{
				return GetTexture(bitmagStream, 1f);
			}
			else
			{
				Log.e("texture mannager, failed to", name);
			}
		}
		
		// On failure all five entries are 0, so callers see texture id 0 and zero sizes.
		return new int[5];
	}

	
	/**
	 * Must run on the GL thread with a current context. Returns {id, width, height, texWidth,
	 * texHeight}. The stream is closed once decoded. If decodeStream cannot decode, it returns
	 * null, which then throws at getHeight.
	 */
	public int[] GetTexture(InputStream bitmapStream, float scaleEdge)
	{
		int actualWidth, actualHeight;
		int width, height;
		//first lets determine the correct size
		Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, decodeOptions);
		try {
			bitmapStream.close();
		} catch (IOException e) {
		}
		
		int texWidth;
		int texHeight;
		
		actualHeight = bitmap.getHeight();
		actualWidth = bitmap.getWidth();
		
		int[] textures = new int[5];
		
		// textures[0] receives the new texture name. It is bound before the parameters are set and
		// before texImage2D, both of which act on the bound texture.
		gl.glGenTextures(1, textures, 0);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

		// Linear filtering with no mipmaps, and edge clamping so sampling near the border does not
		// wrap to the opposite side.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		
		
		
		//scale before calculate the power of 2 size, lets save some memory for texture size
		width = (int) (actualWidth * scaleEdge); 
		// The int cast truncates, so 101 * 1.5 = 151.5 becomes 151.
		height= (int) (actualHeight * scaleEdge);
	
		// Slots 1 and 2 hold the content size; slots 3 and 4 hold the allocated texture size,
		// which can be larger.
		textures[1] = width;
		textures[2] = height;
		
		
		texWidth = width;
		texHeight = height;
		//lets define the size as the power of texture size.
		if(!bSupportNpotTexture)
		{
			// Doubling from 1 yields the smallest power of two at least the size: 200 gives 256,
			// 100 gives 128, and 0 gives 1.
			texWidth = 1;
			texHeight = 1;
			
			while(texWidth < width)
			{
				texWidth *=2;
			}
			
			while(texHeight < height)
			{
				texHeight *=2;
			}
		}
		
		//next detemine the device max size
		if(texWidth > mMaxTextureSize)
		{
			Log.w("TextureManager, exceed max texture size", "width"+mMaxTextureSize);
			// Clamping happens after padding, so a side can end smaller than its content; the
			// canvas then cuts off whatever does not fit.
			texWidth = mMaxTextureSize;
		}
		
		if(texHeight > mMaxTextureSize)
		{
			Log.w("TextureManager, exceed max texture size", "height"+mMaxTextureSize);
			texHeight = mMaxTextureSize;
		}
		
		
		textures[3] = texWidth;
		textures[4] = texHeight;
		
		//lets resize the bitmap first
		
		if(scaleEdge != 1)
		{
			// Resizing the bitmap here lets the canvas draw at 1:1, which is why scaleEdge is
			// reset and the later canvas.scale only mirrors.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*scaleEdge), (int)(bitmap.getHeight()*scaleEdge), true);
			// The original is recycled once the scaled copy exists, freeing its pixels early.
			bitmap.recycle();
			bitmap = scaledBitmap;
			scaleEdge = 1.0f;
		}
		
	
		
		

		Bitmap image = null;
		// getConfig can return null for some decoded formats, in which case ARGB_8888 is used for
		// the texture bitmap.
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		
		if(bitmapConfig == null)
			bitmapConfig = Bitmap.Config.ARGB_8888;
		
		// The texture bitmap is texWidth by texHeight; the area outside the content's width and
		// height is left empty.
		image = Bitmap.createBitmap(texWidth, texHeight,bitmapConfig); 

		Canvas canvas = new Canvas(image);
		//flip vertically for the GL texture coordinates
		
		canvas.translate(0, height);

		// With scaleEdge now 1, this is a vertical mirror: source row y lands at row height - y,
		// so the picture fills rows 0 to height upside down.
		canvas.scale(scaleEdge, -scaleEdge);
		
		
    	canvas.drawBitmap(bitmap, 0f, 0f, paintBmp);

    	// Uploads mip level 0 into the texture bound above, taking format and type from the
    	// bitmap.
    	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
    	
		return textures;
	}

	
	boolean IsTextureExist(String name)
	{
		// The same lookup as GetTexture(name, true); the stream found is only closed.
		InputStream bitmagStream = (InputStream) GetPictureAssetStreamAndScale(name.replace(" ", ""))[0];
		if(bitmagStream == null)
			return false;
		try {
			bitmagStream.close();
		} catch (IOException e) {
		}
		return true;
	}

	boolean supportNpotTexture(GL10 gl) {

		// Looks only for this one extension name in the driver's list.
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		// check for NPOT extension
		if (extensions.contains("GL_APPLE_texture_2D_limited_npot")) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
