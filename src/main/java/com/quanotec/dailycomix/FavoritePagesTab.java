/*
 * Lists the favorite pages of one comic, named by the "name" intent extra, and hands a chosen page
 * back as an activity result. Labels come from ComicInfo.getFavIndices(), using each page's title
 * or, when it has none, its index. A click returns that page's index in the "newIndex" extra, and
 * a long click offers to drop the page from favorites. The comic name is kept in the saved
 * instance state so a recreated tab still finds its ComicInfo.
 */
package com.quanotec.dailycomix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanotec.dailycomix.provider.ComicIndex;
import com.quanotec.dailycomix.provider.ComicInfo;
import com.quanotec.dailycomix.provider.ComicInfoProvider;

public class FavoritePagesTab extends ChooserActivity {
	private String _name;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_name = getIntent().getExtras().getString("name");
	}
	
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// When this tab sits inside a tab container, the parent activity owns the result,
				// so the result and its intent are set there rather than on this tab.
				Activity activity = getParent() != null ? getParent() : FavoritePagesTab.this;
				Intent resultIntent = activity.getIntent();
				
				ComicInfo comic = ComicInfoProvider.getInstance(activity).getComicInfo(_name);
				if (comic == null) {
					Logger.getLogger().reportError(
							"Unable to find ComicInfo in FavoritePagesTab.itemClick()",
							"Comic: '" + _name + "'"
							);
					activity.setResult(RESULT_CANCELED);
				} else {
					// The clicked position indexes getFavIndices() directly, which relies on
					// getComicNames() having built the rows in that same order.
					resultIntent.putExtra("newIndex", comic.getFavIndices()[index].index());
					activity.setResult(RESULT_OK,resultIntent);
				}
				
				finish();
			}
		};
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("name", _name);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		_name = inState.getString("name");
	}
	
	/**
	 * Returns the titles (or indices, where no title exists) of the favorite pages
	 */
	@Override
	public String[] getComicNames() {
		ComicInfo comic = ComicInfoProvider.getInstance(this).getComicInfo(_name);
		String[] names;
		if (comic != null) {
			ComicIndex[] indices = comic.getFavIndices();
			names = new String[indices.length];
			for (int i = 0; i< indices.length; i++) {
				names[i] = indices[i].title();
				// Untitled pages fall back to their index string, so no label is null; for example
				// an entry with no title and index "42" is shown as "42".
				if (names[i] == null) {
					names[i] = indices[i].index();
				}
			}
		} else {
			Logger.getLogger().reportError(
					"Unable to find ComicInfo in FavoritePagesTab.getComicNames()",
					"Comic: '" + _name + "'"
					);
			// An unknown comic yields an empty list after the error is reported, not a null array.
			names = new String[0];
		}

		return names;
	}

	/** Called when menu button is pressed. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pagesmenu, menu);
		MenuItem item = menu.findItem(R.id.menu_item_reload_pages);
		// The shared pages menu is reused with its reload entry hidden.
		item.setVisible(false);
		return true;		
	}

	/** Called when an options item is selected. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case R.id.menu_item_search:
			// Opens the platform search UI with an empty query that is selected, no app search
			// data, and local rather than global search.
			startSearch("", true, null, false);
			result = true;
			break;
		case R.id.menu_item_help2:
			Intent i = new Intent(getBaseContext(), HelpActivity.class);
			i.setAction(HelpActivity.PAGES_HELP);
			startActivity(i);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;

		}
		return result;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
		// Show menu to remove from Favorites
		handleLongPress(this, _listView, index);
		
		return true;
	}

	@Override
	public void handleLongPress(Context context, final ListView listView, final int index) {
		final ComicInfo comic = ComicInfoProvider.getInstance(context).getComicInfo(_name);
		if (comic == null) {
			Logger.getLogger().reportError(
					"Unable to get ComicInfo in FavoritePagesTab.handleLongPress()",
					"Comic: '" + _name + "'"
					);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			String[] menu = {"Remove from Favorites", "Cancel"};
			builder.setTitle("Action")
			.setItems(menu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
					
					switch (which) {
					case 0: // Remove from Favorites
						// The row's displayed label is used as the title to remove, and the list
						// is then rebuilt.
						comic.removeFavIndexByTitle(listView.getItemAtPosition(index).toString());
						refresh();
						break;
					case 1: // Cancel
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
}
