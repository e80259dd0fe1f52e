/*
 * Builds a full-screen, white "Our Apps" page in code. It has a title bar with a close button and
 * a scroll view holding a banner, one fixed featured app with its description, and, for each
 * configured section, a divider, a title and rows of four app icons. The constructor sets
 * scaleFactor before building the layout, because dip2px and every font size multiply by it.
 * Tapping an icon starts the installed app, or its "free" variant, or else opens a store search.
 * Closing finishes CrossPromoActivity or asks DDMActivity to leave the cross promo scene.
 */
package com.fennenia.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.List;
import java.util.Map;

class CrossPromoView extends LinearLayout {
	Activity mActivity;
	
	View closeButton;
	
	/**
	 * Always this view itself; kept so the layout code reads as building a root.
	 */
	LinearLayout root;
	/**
	 * Shared layout params for the label and detail text of every icon item.
	 */
	LinearLayout.LayoutParams paWrap;
	/**
	 * Square size for icon views. It must be set before createIconItem is called, since that
	 * method adds each icon view with it.
	 */
	LinearLayout.LayoutParams paIcon;
	LinearLayout sections;
	TextView tvBannerText;
	TextView tvTitle;
	
	
	/**
	 * Shrinks sizes and fonts on screens narrower than 640 dp; stays 1.0 on wider ones.
	 */
	float scaleFactor = 1.0f;
	
	static final int kBannerLabelFontSize = 22;
	static final int kIconLabelFontSize = 16;
	
	static final int kVGap = 10;
	
	static final int kTitleFontSize = 28;
	static final int kSectionTitleFontSize = 24;
	
	public CrossPromoView(Activity activity) {
		super(activity);
		
		mActivity = activity;
		
		paWrap = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		root = this;
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		
		// dip2px(640) runs while scaleFactor is still 1.0. For example, at density 2 and a screen
		// 1080 px wide: 1080 < 1280, so scaleFactor = 1080/1280 = 0.84375.
		int w = GetScreenSize().x;
		int viewWidth = dip2px(640);

		if(w < viewWidth){
			scaleFactor = scaleFactor * w / viewWidth;
		}
		// Must come after scaleFactor is set, because every size in the layout goes through
		// dip2px.
		initLayout();
		
		setClickable(true);// consume taps so the views underneath are not tappable
	}

	//////////////////////////////////////////////////////////////
	//// Parse plist tools:
	
	String getBannerText() {
		// Returns null when the key is missing or does not hold a string.
		return ConfigHelper.getStringValue(ConfigHelper.RootConfig().get("crossPromoBannerText")); 
	}
	
	/**
	 * Returns null for null or for any non-array object.
	 */
	Array getArrayValue(PListObject obj) {
		if( obj instanceof Array ){
			return (Array)obj;
		}
		return null;
	}	
	
	Array getSections() {
		return getArrayValue(ConfigHelper.RootConfig().get("crossPromoSections")); 
	}
	
	Array getIconsInSection(Map<String, PListObject> section) {
		return getArrayValue(section.get("icons")); 
	}
	
	boolean isShowOnIPhone(Map<String, PListObject> section) {
		// Only the presence of the key counts, so a key set to false still shows the section.
		return section.get("showOnIPhone") != null;
	}

	//////////////////////////////////////////////////////////////
	// Layout creation tools
	
	// 
	// Layout structure
	// root
	//  - titleLine
	//     - title
	//     - closeButton
	//  - scroll view
	//     - sections
	//        - banner
	//        - Khan Kids item and description
	//        - for each section: divider, title, rows of 4 icons
	
	void initLayout(){		
		// Clearing first lets initLayout be run again to rebuild the page instead of adding to it.
		root.removeAllViews();
		RelativeLayout titleLine = new RelativeLayout(mActivity);

		{
			LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dip2px(72)
			);					
			root.addView(titleLine, pa);
			titleLine.setBackgroundColor(Color.WHITE);
		}
		
		// button
		{
			closeButton = new View(mActivity);
			closeButton.setBackgroundResource(R.drawable.cp_cross_promo_kill);
			RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(dip2px(48), dip2px(48));
			pa.topMargin = pa.bottomMargin = dip2px(12);
			pa.rightMargin = dip2px(12);
			pa.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			titleLine.addView(closeButton, pa);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exitCrossPromo();
				}
			});
		}	
		
		// title				
		{
			tvTitle = new TextView(mActivity);
			tvTitle.setText(getCrossPromoTitle());
			tvTitle.setTextSize(kTitleFontSize * scaleFactor);			
			tvTitle.setTextColor(Color.BLACK);
			tvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pa.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			// Inserted at index 0, so the close button comes later in child order and is drawn
			// above the centred title.
			titleLine.addView(tvTitle,0, pa);
		}	
		
		// Only API 19 and up get immersive sticky full screen; older versions keep their system
		// bars.
		hideSystemUI();
		
		// scroll view
		{
			ScrollView scrollView = new ScrollView(mActivity);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				scrollView.setScrollBarSize(0);
			scrollView.setVerticalScrollBarEnabled(false);
			// Height 0 with weight 1 gives the scroll view all the height left below the 72 dp
			// title line.
			LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1
			);		
			root.addView(scrollView, pa);
			
			sections = new LinearLayout(mActivity);
			sections.setOrientation(LinearLayout.VERTICAL);		
			scrollView.addView(sections);					
		}
		
			
		// banner: just one image
		{
			final View v = new View(mActivity);
			v.setBackgroundResource(R.drawable.cp_banner_app_kkids);
			final int imgWidth = 640;
			final float viewWidth = GetScreenSize().x;
			float imgHeight = 280f;
			// Keeps the banner's 640:280 ratio across the full screen width; for example, 1080 px
			// wide gives 280 * 1080 / 640 = 472.5, which becomes 472 px.
			int h = (int) (imgHeight* viewWidth/imgWidth);
			LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, h
			);					
			sections.addView(v,pa);
		}
		
		// Khan Kids item with description
		int pad = dip2px(12);
		// Each item gets a quarter of the screen width. The icon is 118 dp, capped at four fifths
		// of the item width.
		int itemScreenWidth = GetScreenSize().x / 4;
		int iconSize = dip2px(118);
		int maxIconSize = 4 * itemScreenWidth / 5;// use square for app icon
		// Example: at 1080 px wide the item is 270 and the cap is 216. dip2px(118) at density 2
		// and scale 0.84375 is 199, so 199 is kept.
		if(iconSize > maxIconSize){
			iconSize = maxIconSize;
		}
		// Set here so the featured item below uses the same icon size as the section icons.
		paIcon = new LinearLayout.LayoutParams(iconSize, iconSize);				
				
		{
			LinearLayout line;
			
			line = new LinearLayout(mActivity);
			line.setOrientation(LinearLayout.HORIZONTAL);	
			line.setPadding(pad, dip2px(20), pad, dip2px(26));
			LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			sections.addView(line, pa);
			
			final String pkg = "org.khankids.android";
			// The featured app is fixed in code; its icon name "kkids" goes through the same
			// asset, cache and download path as the configured icons.
			LinearLayout item = createIconItem("kkids", "Khan Kids", "Age 2-8", pkg);

			pa = new LinearLayout.LayoutParams(itemScreenWidth, LayoutParams.WRAP_CONTENT);
			pa.rightMargin = dip2px(20);
			line.addView(item, pa);
			
			
			LinearLayout textLayout = new LinearLayout(mActivity);
			textLayout.setOrientation(LinearLayout.VERTICAL);	
			// Width 0 with weight 1 lets the description column fill whatever the featured item's
			// quarter-width column leaves.
			pa = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			line.addView(textLayout, pa);				
		
			{
				final String title = "Khan Academy Kids App (Free)";
				TextView labelView = new TextView(mActivity);
				labelView.setTextSize(kSectionTitleFontSize * scaleFactor);			
				labelView.setTextColor(Color.BLACK);
				labelView.setText(title);
				labelView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				pa = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
				textLayout.addView(labelView, pa);
			}		
			
			{
				TextView labelView = new TextView(mActivity);
				labelView.setText("Duck Duck Moose is now part of Khan Academy \u2013 with a mission to provide a free, world-class education for anyone, anywhere.  Khan Academy Kids includes math, reading, social emotional development, and creativity for ages 2-8.");				
				labelView.setTextSize(kBannerLabelFontSize * scaleFactor);			
				labelView.setTextColor(Color.BLACK);
				pa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);		
				pa.topMargin = dip2px(10);
				textLayout.addView(labelView, pa);
			}	
			
		}
		
		// One params object is shared by every divider: a 1 dp line inset by pad on the left.
		LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(1));
		pa.leftMargin = pad;

		LinearLayout.LayoutParams pa_title = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Each section entry is cast to Dict. A section that fails isShowOnIPhone adds nothing,
		// not even its divider or title.
		for(PListObject sectionObj : getSections()){		
			final Map<String, PListObject> section = ((Dict)sectionObj).getConfigMap();
			if(!isShowOnIPhone(section)){
				continue;
			}
			final String sectionTitle = ConfigHelper.getStringValue(section.get("sectionTitle"));			
			
			View v = new View(mActivity);
			v.setBackgroundColor(Color.parseColor("#cccccc"));
			sections.addView(v,pa);

			TextView labelView = new TextView(mActivity);
			labelView.setText(sectionTitle);
			labelView.setTextSize(kSectionTitleFontSize * scaleFactor);			
			labelView.setTextColor(Color.BLACK);
			labelView.setPadding(pad, pad, pad, pad);
			labelView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			sections.addView(labelView, pa_title);

			
			// icons line
			Array icons = getIconsInSection(section);
			
			// Recomputed for each section and reassigned to paIcon before this section's icons are
			// created.
			itemScreenWidth = GetScreenSize().x / 4;			
			iconSize = dip2px(118);
			maxIconSize = 4 * itemScreenWidth / 5;// use square for app icon
			if(iconSize > maxIconSize){
				iconSize = maxIconSize;
			}
			paIcon = new LinearLayout.LayoutParams(iconSize, iconSize);
			
			int i = 0 ;
			LinearLayout line = null;
			// Shared by every item in the section: a quarter of the screen width, with 8 dp above
			// and below.
			final LinearLayout.LayoutParams pa_item = new LinearLayout.LayoutParams(itemScreenWidth, LayoutParams.WRAP_CONTENT);			
			pa_item.topMargin = pa_item.bottomMargin = dip2px(8);
			for(PListObject iconObj : icons){
				// Because i starts at 0, a row exists before the first item is added. For example,
				// 6 icons give one row of 4 and one row of 2.
				if(i % 4 == 0) { // new row every 4 icons
					line = new LinearLayout(mActivity);
					sections.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				i++;

				final LinearLayout item = createIconItem(iconObj);
				line.addView(item, pa_item);
			}	
		}
	}	
	
	/**
	 * The icon click launches pkg. The detail text gets the 4 dp padding plus 10 dp more below it,
	 * which spaces one item from the next.
	 */
	LinearLayout createIconItem(final String icon, String label, String detail, final String pkg) {
		LinearLayout item = new LinearLayout(mActivity);
		item.setOrientation(LinearLayout.VERTICAL);	
		item.setGravity(Gravity.CENTER_HORIZONTAL);	
		

		CrossPromoIconView iconView = new CrossPromoIconView(mActivity, icon);
		iconView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LaunchApp(pkg);
			}
		});
		item.addView(iconView, paIcon);
		
		int padding = dip2px(4);
		TextView labelView;
		
		labelView = createTextView(label, kIconLabelFontSize);
		labelView.setPadding(0, padding, 0, padding);
		item.addView(labelView, paWrap);
		
		labelView = createTextView(detail, kIconLabelFontSize);
		padding += dip2px(10);
		labelView.setPadding(0, 0, 0, padding);
		item.addView(labelView, paWrap);
		return item;
	}	
	
	LinearLayout createIconItem(PListObject obj) {
		// Reads the keys "ico", "title", "detail" and "package"; a missing or non-string value
		// comes through as null.
		Map<String, PListObject> item = ((Dict)obj).getConfigMap();

		final String icon = ConfigHelper.getStringValue(item.get("ico"));
		final String label = ConfigHelper.getStringValue(item.get("title"));
		final String detail = ConfigHelper.getStringValue(item.get("detail"));
		final String pkg = ConfigHelper.getStringValue(item.get("package"));
		
		return createIconItem(icon, label, detail, pkg);
	}	
	
	TextView createTextView(String text, int fontSize){
		TextView labelView = new TextView(mActivity);
		labelView.setText(text);
		labelView.setTextSize(fontSize * scaleFactor);			
		labelView.setTextColor(Color.BLACK);
		return labelView;
	}
	
	/**
	 * From API 19, getRealSize reports the whole display including system bars. The metrics used
	 * on older versions can be smaller.
	 */
	Point GetScreenSize(){
		Point p = new Point();
	    if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
	    	mActivity.getWindowManager().getDefaultDisplay().getRealSize(p);
	    } else {
			DisplayMetrics metrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			p.x = metrics.widthPixels;
			p.y = metrics.heightPixels;	    	
	    }
	    return p;
	}
	
	//////////////////////////////////////////////////////////////
	//// System UI hide/show tools
	
	@SuppressLint("InlinedApi")
	private void hideSystemUI() {
	    if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
	        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	              | View.SYSTEM_UI_FLAG_FULLSCREEN
	              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    }
	}
	
	//////////////////////////////////////////////////////////////
	//// Screen size tool
	
	
	public int dip2px(float dp){
	    // Scaled density with rounding; for example, 48 dp at density 2 and scale 0.84375 is 48 *
	    // 1.6875 + 0.5 = 81.5, which becomes 81 px.
	    return (int)(dp * (getResources().getDisplayMetrics().density*scaleFactor) + 0.5f);
	}
	
	//////////////////////////////////////////////////////////////
	////
	
	public void LaunchApp(String package_name) {
		// Tapping the host app's own icon just closes the page.
		if(mActivity.getPackageName().equals(package_name)){
			exitCrossPromo();
			return;
		}	    
		PackageInfo appInfo = null;
		try {
			appInfo = mActivity.getPackageManager().getPackageInfo(package_name, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Falls back to the name with "free" appended, so "com.x.app" is also tried as
		// "com.x.appfree".
		if(appInfo == null){
			try {
				appInfo = mActivity.getPackageManager().getPackageInfo(package_name+"free", 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	
        if(appInfo != null){
	    	Intent intent = new Intent(Intent.ACTION_MAIN, null);
	    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
	 
	    	intent.setPackage(appInfo.packageName);
	    	// The first launcher activity found is used; if there is none, the tap does nothing.
	    	List<ResolveInfo> found = mActivity.getPackageManager().queryIntentActivities(intent, 0);
	    	ResolveInfo foundResolveInfo = found.isEmpty() ? null : found.iterator().next();
	    	if (foundResolveInfo != null) { 
	    		final String packageName = foundResolveInfo.activityInfo.packageName;
	    		final String className = foundResolveInfo.activityInfo.name;
				Intent i = new Intent(Intent.ACTION_MAIN);
				// NEW_TASK starts the other app in its own task rather than on this activity's
				// stack.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
	    		i.setComponent(new ComponentName(packageName, className));
				mActivity.startActivity(i);        			        			       		      		
	       } 
        } else {
        	// Reached only when neither package name is installed.
        	SearchAppOnStore(package_name);
        }				
 	}	
	
	protected void SearchAppOnStore(String package_name) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// DDMActivity builds the store URL. Any failure, such as no activity handling the
			// intent, falls into the catch and shows the dialog.
			String marketUrl = DDMActivity.sInstance.GetSearchAppOnStorePath(package_name);
			intent.setData( Uri.parse(marketUrl) );
			
			mActivity.startActivity(intent);
		} catch (Exception e) {
	        final String[] items = {                	
	        	"OK"
	        };			        	
	        new AlertDialog.Builder(mActivity)
	                .setTitle("Please make sure you have play store installed")
	                .setIcon(R.drawable.ic_launcher)
                    .setItems(items, new DialogInterface.OnClickListener() { 
                        // Picking "OK" does nothing more; choosing a list item dismisses the
                        // dialog.
                        public void onClick(DialogInterface dlg, int item) {
                        } 
                    })
	               .create()
	               .show();

		}
	}
	
	void exitCrossPromo(){
		// shown in its own activity: just close the activity
		if( mActivity != null && mActivity instanceof CrossPromoActivity )		{
			mActivity.finish();
			mActivity = null;
		}
		// otherwise let the hosting activity leave the cross promo scene
		else {
			DDMActivity.sInstance.exitCrossPromoScene();
		}
	}
	
	/**
	 * The title is fixed in code and not read from the config.
	 */
	String getCrossPromoTitle(){
		return "Our Apps";
	}
}
