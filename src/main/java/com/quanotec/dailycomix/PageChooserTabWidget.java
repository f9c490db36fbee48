/*
 * Shows a comic's pages in two tabs. It reads the "name" and "index" extras; the Favorite Pages
 * tab gets the name only, the All Pages tab gets both, and the first tab is shown. The launching
 * intent must carry extras, otherwise bundle is null and onCreate fails.
 */
package com.quanotec.dailycomix;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

public class PageChooserTabWidget extends TabActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.chooser);

		Bundle bundle = getIntent().getExtras();
		String comicName = bundle.getString("name");
		String index = bundle.getString("index");

		Resources res = getResources();
		TabHost tabHost = getTabHost();

		Intent intent = new Intent(this, FavoritePagesTab.class);
		intent.putExtra("name", comicName);
		TabHost.TabSpec spec = tabHost.newTabSpec("recent")
				.setIndicator("Favorite Pages",
						res.getDrawable(R.drawable.ic_tab_recent))
				.setContent(intent);
		tabHost.addTab(spec);

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, AllPagesTab.class);
		intent.putExtra("name", comicName);
		intent.putExtra("index", index);
		spec = tabHost.newTabSpec("all_pages")
				.setIndicator("All Pages",
						res.getDrawable(R.drawable.ic_tab_all_comics))
				.setContent(intent);
		tabHost.addTab(spec);

		// Tab 0 is Favorite Pages, the first one added.
		tabHost.setCurrentTab(0);
		setTitle("Browse Pages - " + comicName);
	}
}
