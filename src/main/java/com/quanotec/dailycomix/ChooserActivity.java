/*
 * Base for the tab activities that list comics or pages: subclasses supply names through
 * getComicNames() and may add per-row colours and numbers. getAdapter() filters the names by any
 * search query, then uses PagesAdapter when both extra arrays are given and ComicsAdapter
 * otherwise. refresh() rebuilds the whole content view on every resume and after each load. A tap
 * opens ViewActivity for the tapped name, and a long press offers favourites or a description. A
 * comics-list reload goes through ComicInfoProvider with this activity as listener, and ends in
 * loadedPage(), which saves the provider state and refreshes.
 */
package com.quanotec.dailycomix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quanotec.dailycomix.provider.ComicInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ChooserActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnCancelListener, ILoadListener {

	/**
	 * Replaced by getListView() on every refresh; the click handlers read positions from the
	 * current instance.
	 */
	protected ListView _listView;
	protected ExpandableListAdapter _adapter;
	private AlertDialog _longClickDialog = null;
	/**
	 * Non-null only when launched with ACTION_SEARCH, and then it filters the names
	 * case-insensitively.
	 */
	protected String _query = null;
	protected ProgressDialog _loadingComicsDialog = null;
	/**
	 * Non-null while a comics-list reload runs; loadedPage() reads its error, and onCancel()
	 * interrupts it.
	 */
	protected LoadingComicsListThread _thread = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	_query = intent.getStringExtra(SearchManager.QUERY);
	    	setTitle("Search Results for '" + _query + "'");
	    }
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Rebuilding on every resume shows changes made elsewhere, such as new favourites or a
		// finished reload.
		refresh();
	}
	
	public void refresh(){
		setContentView(getListView());	
		ChooserTabWidget.updateService(this);
	}
	
	protected View getListView(){
		// A fresh ListView and adapter are built each time, so the list always reflects
		// getComicNames() at that moment.
		_listView = new ListView(this);
		_listView.setAdapter(getAdapter());
		_listView.setOnItemClickListener(getItemClickListener());
		_listView.setOnItemLongClickListener(this);
		_listView.setTextFilterEnabled(true);
		_listView.requestFocus();
		return _listView;
	}
	
	/**
	 * Subclasses can route taps to another listener; by default the taps come to this activity.
	 */
	protected AdapterView.OnItemClickListener getItemClickListener(){
		return this;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    Intent intent = new Intent(this, ViewActivity.class);
	    // Positions outside the list are logged, and ViewActivity is still started with an empty
	    // name.
	    if (position >= 0 && position < _listView.getCount()){
	    	String name = _listView.getItemAtPosition(position).toString();
	    	intent.putExtra("name", name);
	    }else{
	    	intent.putExtra("name", "");
	    	Logger.getLogger().reportError("IndexOutOfBounds", "ChooserActivity.onItemClick(), index:" + position + ", size:" + _listView.getCount());
	    }
		startActivity(intent);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
		handleLongPress(this, _listView, index);
		return true;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.mainmenu, menu);
    	return true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
        switch (item.getItemId()) {
        case R.id.menu_item_prefs: {
        	Intent prefsActivity = new Intent(getBaseContext(), Preferences.class);
        	startActivity(prefsActivity);
        	break;
        }
        case R.id.menu_item_help1: {
            Intent helpIntent = new Intent(getBaseContext(), HelpActivity.class);
            helpIntent.setAction(HelpActivity.TAB_HELP);
            this.startActivity(helpIntent);
	    	break;
        }
        case R.id.menu_item_reload_comics: {
        	reloadComicsList();
	    	break;
        }
        default: {
        	ret = super.onOptionsItemSelected(item);
	    	break;
        }
        }//end switch
		return ret;
    }
    
    /**
     * Shows a cancelable progress dialog and reloads the comics list
     * in the background; loadedPage() is called when it is done.
     */
    protected void reloadComicsList(){
    	_loadingComicsDialog = ProgressDialog.show(this, "", "Loading Comics List...", true);
    	_loadingComicsDialog.setCancelable(true);
    	_loadingComicsDialog.setOnCancelListener(this);
    	
    	// The returned thread is kept so loadedPage() can read its error and onCancel() can
    	// interrupt it.
    	_thread = ComicInfoProvider.getInstance(this).reloadComicsList(this, this);  
    }
    
    public void loadedImage(Bitmap bm){}

	public void loadedSeries(){}

	public void loadingImageFailed(){}

	@Override
	public void loadedPage() {
		if (_loadingComicsDialog != null){
			_loadingComicsDialog.dismiss();
			_loadingComicsDialog = null;
		}
		// A null _thread means the reload was cancelled, so nothing is saved. Otherwise, the
		// provider state is saved before the error check, even when the reload failed.
		if (_thread != null){
			ComicInfoProvider.getInstance(this).saveToPrefs(this);
			Throwable t = _thread.getError();
			_thread = null;
			if (t != null && !(t instanceof InterruptedException)){
				Logger.getLogger().logException(t, this);
			}
		}
		refresh();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the loading dialog also closes any open long-press dialog and abandons the
		// reload. Its later loadedPage() call then finds _thread null and only refreshes.
		if (_longClickDialog != null){
			_longClickDialog.dismiss();
			_longClickDialog= null;
		}
		if (_loadingComicsDialog != null){
			_loadingComicsDialog.dismiss();
			_loadingComicsDialog = null;
		}
		if (_thread != null){
			_thread.interrupt();
			_thread = null; 
		}
	}

	@Override
	protected void onDestroy(){
		// Only the dialog goes; a running reload still ends in loadedPage(), which saves the list.
		if (_loadingComicsDialog != null){
			_loadingComicsDialog.dismiss();
			_loadingComicsDialog = null;
		}
		super.onDestroy();
	}
		
	public abstract String[] getComicNames();
	
	public final ListView getListViewJUnit(){
		return _listView;
	}
	
	public ListAdapter getAdapter(){
		String[] comicNames = getComicNames();
		String[] list;
		if(_query != null){
			// Matching is a case-insensitive substring test; for example, the query "cat" keeps
			// "Big Cats".
			ArrayList<String> sublist = new ArrayList<String>(comicNames.length);
			for (String str : comicNames){
				if (str.toLowerCase().contains(_query.toLowerCase())){
					sublist.add(str);
				}
			}
			list = new String[sublist.size()];
			list = sublist.toArray(list);			
		}else
			list = comicNames;
		

		int[] colors = getListColors();
		int[] ordr = getOrdr();
		// Base classes return null for both arrays, giving a plain ComicsAdapter. ordr is read by
		// the same position j as list.
		if (colors != null && ordr != null){
			ArrayList<HashMap<String, String>> titles = new ArrayList<HashMap<String, String>>();
			for (int j = 0; j < list.length; j++){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ordr", String.valueOf(ordr[j]));
				map.put("title", list[j]);
				titles.add(map);
			}
			return new PagesAdapter(this, titles, colors);
		}
		else{
			return new ComicsAdapter(this, list);
		}
	}
	protected int[] getListColors(){ return null; }
	protected int[] getOrdr(){ return null; }

	public void handleLongPress(final Context context, final ListView listView, final int index){		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The choices are picked by position: 0 adds the whole comic to favourites, 1 opens its
		// description, and 2 cancels.
		final String[] items = {"Add to Favorites", "View Description", "Cancel"};
		builder.setTitle("Action")
		.setItems(items, new DialogInterface.OnClickListener() {
    	   	public void onClick(DialogInterface dialog, int which) {
    	   		switch (which){
	    	    	case 0: 
	       				// The row text is read when the choice is made and used as the comic name
	       				// for the favourite.
	       				ComicInfoProvider.getInstance(ChooserActivity.this).addToFavorites(listView.getItemAtPosition(index).toString());
	       				ChooserTabWidget.updateService(ChooserActivity.this);
	    	   			break;
	    	    	case 1:
	    	    		Intent intent = new Intent(getBaseContext(), HelpActivity.class);
	    	    		intent.setAction(HelpActivity.DESCRIPTION);
	    	    		intent.putExtra("comic", listView.getItemAtPosition(index).toString());
	    	            startActivity(intent);
	    	    		break;
	    	    	case 2: 
	    	    		dialog.cancel(); 
	    	    		break;
    	   			default: break;
    	   		}//end switch
	    	}
    	});
		
		// Kept in _longClickDialog so that onCancel() can dismiss it.
		_longClickDialog = builder.create();
		_longClickDialog.show();
	}
}
