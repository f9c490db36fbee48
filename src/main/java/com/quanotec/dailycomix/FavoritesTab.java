/*
 * Shows the favorite comics held by ComicInfoProvider; a long click offers to remove the comic
 * from favorites or to open its description in HelpActivity.
 */
package com.quanotec.dailycomix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.quanotec.dailycomix.provider.ComicInfoProvider;

/**
 * Displays the list of favorite comics.
 */
public class FavoritesTab extends ChooserActivity {
	@Override
	public String[] getComicNames() {
		return ComicInfoProvider.getInstance(this).getFavorites();
	}

	/**
	 * The row label is the comic name, so it serves both as the key to remove and as the "comic"
	 * extra that HelpActivity's description branch reads. The list is refreshed only after a
	 * removal; viewing the description or cancelling leaves it as is.
	 */
	public void handleLongPress(Context context, final ListView listView, final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		String[] menu = {"Remove from Favorites", "View Description", "Cancel"};
		builder.setTitle("Action")
		.setItems(menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				
				switch (which) {
				case 0: 
					// Remove from Favorites
					ComicInfoProvider.getInstance(FavoritesTab.this).removeFromFavoriteComics(listView.getItemAtPosition(index).toString());
					refresh();
					break;
				case 1: 
					// View Description
					Intent i = new Intent(getBaseContext(), HelpActivity.class);
					i.setAction(HelpActivity.DESCRIPTION);
					i.putExtra("comic", listView.getItemAtPosition(index).toString());
					startActivity(i);
					break;
				case 2: 
					// Cancel
					dialog.cancel();
					break;
				}
			}
		})
		;
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
}
