package com.quanotec.dailycomix;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.quanotec.dailycomix.provider.ComicInfoProvider;

/**
 * Displays the Tab list for the list of Favorites, Recently Viewed, and All Supported Comics.
 */
public class ChooserTabWidget extends TabActivity {
	
	/**
	 * Builds the three chooser tabs and loads saved preferences and comic info, which the onStop
	 * override writes back.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser);
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent(this, FavoritesTab.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("favorites").setIndicator("Favorites",
                          res.getDrawable(R.drawable.ic_tab_favorites))
                      .setContent(intent);
        tabHost.addTab(spec);
        
        // Do the same for the other tabs
        intent = new Intent().setClass(this, RecentTab.class);
        spec = tabHost.newTabSpec("recent").setIndicator("Recent",
                          res.getDrawable(R.drawable.ic_tab_recent))
                      .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, AllComicsTab.class);
        spec = tabHost.newTabSpec("all_comics").setIndicator("All Comics",
                          res.getDrawable(R.drawable.ic_tab_all_comics))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Index 0 is the Favorites tab, the first one added above, so the chooser always opens on
        // Favorites.
        tabHost.setCurrentTab(0);
        
        // Load preferences
        Preferences.loadFrom(this);
        
        // Runs after the tabs are added, so tab activities started by addTab are created before
        // this load runs.
        ComicInfoProvider.getInstance(this).loadFrom(this);
  	}
	
	/**
	 * Only saves the preferences; comic info is saved in onStop.
	 */
	public static void updateService(Context context) {
		Preferences.saveTo(context);
    }
	
	/**
	 * Saves preferences and comic info each time the chooser leaves the screen, so changes made in
	 * any tab are kept.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		Preferences.saveTo(this);
		
		ComicInfoProvider.getInstance(this).saveTo(this);
	}
}
