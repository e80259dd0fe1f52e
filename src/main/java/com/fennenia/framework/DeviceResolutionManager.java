/*
 * FindDeviceType picks the description whose Rate is nearest the screen's long-to-short ratio, and
 * the other methods read that description by its index. GetScaleForType fits the design inside the
 * screen, and GetScaledWidth and GetScaledHeight round the design size at that scale.
 */
package com.fennenia.framework;

/**
 * The design resolutions the game art is made for. A screen gets the type whose shape is
 * nearest its own, and the design is scaled to fit inside it.
 */
class DeviceResolutionManager {
	/**
	 * The array index is the device type; slot 0 is null, and the search starts at 1.
	 */
	static final ResolutionDescription[] sDescriptions = new ResolutionDescription[] {
		null,
		new ResolutionDescription(960, 640, ""),
		new ResolutionDescription(2048, 1536, "-ipad"),
		new ResolutionDescription(1136, 640, "-ip5"),
	};
	
	/**
	 * Both sides are given long side first, so the same shape gives the same type in either
	 * orientation.
	 */
	static int FindDeviceType(int longSide, int shortSide)
	{
		float rate = (float) longSide / (float) shortSide;
		int type = ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA;
		for (int i = 1; i < sDescriptions.length; i++)
		{
			// The comparison is strict, so on a tie the earlier type stays.
			if (Math.abs(sDescriptions[i].Rate - rate) < Math.abs(sDescriptions[type].Rate - rate))
				type = i;
		}
		return type;
	}
	
	static float GetScaleForType(int longSide, int shortSide, int type)
	{
		ResolutionDescription desc = sDescriptions[type];
		// The smaller ratio keeps both sides inside the screen, e.g. 1280x720 on the 1136x640
		// design gives min(1.127, 1.125) = 1.125.
		return Math.min((float) longSide / desc.Width, (float) shortSide / desc.Height);
	}
	
	/**
	 * The design's long side at the given scale; the screen side is not needed.
	 */
	static int GetScaledWidth(int screenSide, int type, float scale)
	{
		// Rounded to nearest, e.g. 1136 at scale 1.125 is 1278 + 0.5, so 1278, and the height 640
		// gives 720.
		return (int) (sDescriptions[type].Width * scale + 0.5f);
	}
	
	static int GetScaledHeight(int screenSide, int type, float scale)
	{
		return (int) (sDescriptions[type].Height * scale + 0.5f);
	}
	
	static String GetSuffixForType(int type)
	{
		return sDescriptions[type].Suffix;
	}
}
