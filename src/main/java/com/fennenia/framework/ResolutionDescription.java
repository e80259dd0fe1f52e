/*
 * Holds a screen size with a name suffix and its width-to-height ratio; for example, 2048 by 1536
 * gives Rate 1.333.
 */
package com.fennenia.framework;

class ResolutionDescription {
	public ResolutionDescription(int width, int height, String suffix) {
		Width = width;
		Height = height;
		Rate = (float) width / (float) height;
		Suffix = suffix;
	}
	public int Width;
	public int Height;
	public float Rate;
	public String Suffix;
	
	public static final int DEVICE_TYPE_IPHONE_RETINA = 1;
	public static final int DEVICE_TYPE_IPAD = 2;	
	public static final int DEVICE_TYPE_IP5 = 3;
	
}
