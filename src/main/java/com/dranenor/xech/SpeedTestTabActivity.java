/*
 * Builds the app's tabbed main screen. On small displays it drops the title bar, then caps the
 * TabHost height at the application's maximum height. It adds speed test, settings, results and
 * about tabs, each launching its own activity, and selects the speed test tab. It depends on
 * SpeedTestApplication.onCreate having run, because it reads the application singleton for the
 * height cap and the tab labels. The static instance lets other code change the window title
 * through setTitle.
 */
package com.dranenor.xech;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;

public class SpeedTestTabActivity extends TabActivity {
	
	/**
	 * Holds the most recently created instance; setTitle throws a NullPointerException until
	 * onCreate has assigned it.
	 */
	private static SpeedTestTabActivity mInstance=null;
	
	public static void setTitle(String title) {
		mInstance.getWindow().setTitle(title);
	}

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // small screens get no title bar
        Display display=getWindowManager().getDefaultDisplay();
        int width=display.getWidth();
        int height=display.getHeight();
        // Both sides must be at most 320 pixels, and the request has to come before
        // setContentView, because Android rejects window features once content is set.
        if (width<=320 && height<=320) {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.speedtest_tab);
        
        mInstance=this;

        Resources res=getResources(); // Resource object to get Drawables
        TabHost tabHost=getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        int maxHeight=SpeedTestApplication.getInstance().getMaxHeight();
        
        ViewGroup.LayoutParams params=tabHost.getLayoutParams();
        // Example: with an 855-pixel cap, an 800-pixel display keeps 800 and a 1280-pixel display
        // is limited to 855.
        if (display.getHeight()>maxHeight) {
        	params.height=maxHeight;
        } else {
        	params.height=display.getHeight();
        }
        tabHost.setLayoutParams(params);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent=new Intent().setClass(this,SpeedTestActivity.class);
        // Tabs get indexes in the order they are added, so the speed test tab is index 0 for
        // setCurrentTab below.
        spec=tabHost.newTabSpec("speedtest")
        	.setIndicator(SpeedTestApplication.getInstance().getString(R.string.speedtest),res.getDrawable(R.drawable.tab_speedtest))
        	.setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent=new Intent().setClass(this,SettingsActivity.class);
        spec=tabHost.newTabSpec("settings")
        	.setIndicator(SpeedTestApplication.getInstance().getString(R.string.settings),res.getDrawable(R.drawable.tab_settings))
        	.setContent(intent);
        tabHost.addTab(spec);
        
        intent=new Intent().setClass(this,ResultsActivity.class);
        spec=tabHost.newTabSpec("results")
        	.setIndicator(SpeedTestApplication.getInstance().getString(R.string.results),res.getDrawable(R.drawable.tab_results))
        	.setContent(intent);
        tabHost.addTab(spec);
        
        intent=new Intent().setClass(this,AboutActivity.class);
        spec=tabHost.newTabSpec("about")
        	.setIndicator(SpeedTestApplication.getInstance().getString(R.string.about),res.getDrawable(R.drawable.tab_about))
        	.setContent(intent);
        tabHost.addTab(spec);

        tabHost.setCurrentTab(0);  // set the first tab to be selected (SpeedTest)
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		isFinishing();
    }
}
