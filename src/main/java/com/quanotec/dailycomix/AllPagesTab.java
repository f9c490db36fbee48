/*
 * Shows one page of a comic's indices at a time, with first, previous, current, next and last
 * buttons, and returns the chosen index to the launching activity as the "newIndex" extra. Each
 * load runs ProviderUtil.getIndices on a LoadingPagesThread, whose handler passes the XML text
 * back to loadedPage() on the UI thread. loadedPage() fills _pages, updates the page counters and
 * buttons, and calls refresh(). ChooserActivity then rebuilds the list through getComicNames(),
 * getListColors() and getOrdr(), which all read _pages by the same position. At most one load runs
 * at once, tracked by _thread, and cancelling or destroying the tab drops that load so its late
 * result is ignored.
 */
package com.quanotec.dailycomix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quanotec.dailycomix.provider.ComicIndex;
import com.quanotec.dailycomix.provider.ComicInfo;
import com.quanotec.dailycomix.provider.ComicInfoProvider;
import com.quanotec.dailycomix.provider.ProviderUtil;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AllPagesTab extends ChooserActivity implements DialogInterface.OnCancelListener {

	/**
	 * Set from the hasPrev and hasNext attributes of the last parsed page; they enable the
	 * navigation buttons and are saved across rotation.
	 */
	private boolean showPrev, showNext;
	private String _comicName, _curIndex; //_curIndex provides a starting point to search for the page to load
	/**
	 * Non-null while a load runs, and loadPageOfIndices() starts nothing new until it is cleared.
	 * It hides ChooserActivity's own _thread field of the same name.
	 */
	private LoadingPagesThread _thread = null;
	private ProgressDialog _dialog = null;
	/**
	 * A _page of -1 asks for the page that contains _curIndex. After each load, both values are
	 * replaced by the page and maxPage numbers in the returned XML.
	 */
	private int _page = -1, _maxPage = 0;
	
	/**
	 * Entries of the page on screen, in XML order; list positions index straight into it.
	 */
	private ArrayList<ComicIndex> _pages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allpages);
		
		Bundle extras = getIntent().getExtras(); 
		// The comic name and the starting index both come from the launching intent's "name" and
		// "index" extras.
		if (extras != null) {
			_comicName = extras.getString("name");
			_curIndex = extras.getString("index");
		}else{
			Logger.getLogger().reportError("getIntent().getExtras() returned null", "AllPagesTab.onCreate()");
			finish();
		}
	
		// A restored tab loads its saved page in onRestoreInstanceState instead.
		if (savedInstanceState == null) {
			loadPageOfIndices();
		}
	}

	@Override
	protected View getListView(){
		// This override is called by refresh() on every rebuild, so it reuses the layout's list
		// and re-attaches the button listeners each time. It returns the enclosing layout for
		// setContentView().
		_listView = (ListView)findViewById(R.id.allpages_lv);
		_listView.setAdapter(getAdapter());
		_listView.setOnItemClickListener(this);
		_listView.setOnItemLongClickListener(this);
		_listView.setTextFilterEnabled(true);
		_listView.requestFocus();
		
		Button firstButton = (Button)findViewById(R.id.allpages_first_button);
		firstButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// While a load is running, the buttons still change _page, but loadPageOfIndices()
				// ignores the request, and the parsed result then overwrites _page.
				_page = 1;
				loadPageOfIndices();
			}
		});
		
		Button prevButton = (Button)findViewById(R.id.allpages_prev_button);
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Moves one page from the last page the XML reported; for example, page 5 becomes
				// a request for page 4.
				_page--;
				loadPageOfIndices();
			}
		});
		
		Button curPageButton = (Button)findViewById(R.id.allpages_curpage_button);
		curPageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Going back to -1 searches again for the page that holds _curIndex.
				_page = -1;
				loadPageOfIndices();
			}
		});
		
		Button nextButton = (Button)findViewById(R.id.allpages_next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				_page++;
				loadPageOfIndices();
			}
		});
		
		Button lastButton = (Button)findViewById(R.id.allpages_last_button);
		lastButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Jumps to the maxPage value from the last load; before the first load this is 0.
				_page = _maxPage;
				loadPageOfIndices();
			}
		});
		
		return findViewById(R.id.allpages_ll);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.pagesmenu, menu);
    	MenuItem reload = menu.findItem(R.id.menu_item_reload_pages);
    	// The reload entry is made visible for this tab.
    	reload.setVisible(true);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
        switch (item.getItemId()) {
        case R.id.menu_item_help2: {
            Intent helpIntent = new Intent(getBaseContext(), HelpActivity.class);
            helpIntent.setAction(HelpActivity.PAGES_HELP);
            this.startActivity(helpIntent);
	    	break;
        }
        case R.id.menu_item_random2: {
        	// Inside a tab host, the parent receives the result, so the activity that started the
        	// host gets "newIndex".
        	Activity activity = (getParent() != null) ? getParent() : this;
        	Intent intent = activity.getIntent();
        	try{
	        	// The random index is fetched on the UI thread; any failure is logged, and the tab
	        	// then stays open.
	        	intent.putExtra("newIndex", ProviderUtil.getRandomIndex(_comicName));
	        	activity.setResult(RESULT_OK, intent);
	    		finish();
        	}catch (Throwable t){
        		Logger.getLogger().logException(t, this, _comicName, _curIndex);
        	}
	    	break;
        }
        case R.id.menu_item_reload_pages: {
        	// Reloads the current _page, or searches by _curIndex when _page is -1; nothing
        	// happens if a load is already running.
        	loadPageOfIndices();
        	break;
        }
        case R.id.menu_item_search: {
        	// Opens the local search UI with an empty initial query.
        	startSearch("", true, null, false);
        	break;
        }
        default: {
        	ret = super.onOptionsItemSelected(item);
	    	break;
        }
        }//end switch
		return ret;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//Pass the selected index back to the calling activity
		Activity activity = (getParent() != null) ? getParent() : this;
		Intent intent = activity.getIntent();
		// The position indexes _pages directly, which matches the adapter rows built from
		// getComicNames().
		if (position >= 0 && position < _pages.size()){
			ComicIndex ci = _pages.get(position);
			if (ci != null){
				intent.putExtra("newIndex", ci.index());
			}else{
				Logger.getLogger().reportError("ComicIndex was null", "AllPagesTab.onItemClick(), _pages.get(" + position + ")");
			}
		}else{
			Logger.getLogger().reportError("i-offset out of bounds", "AllPagesTab.onItemClick(), value:" + position + ", _pages.size:" + _pages.size());
		}	
		// The result is set and the tab finishes in every case; the intent is the activity's own,
		// so it keeps any "newIndex" extra it already carried.
		activity.setResult(RESULT_OK, intent);
		finish();
	}
	
	private void loadPageOfIndices(){
		// _pages is emptied at once, so anything rebuilt before the result arrives has no rows.
		if (_thread == null){//otherwise, already loading
			_pages = new ArrayList<ComicIndex>();
			
			// Cancelling this dialog runs onCancel(), which abandons the load.
			_dialog = ProgressDialog.show(this, "", "Loading Pages...", true);
			_dialog.setCancelable(true);
			_dialog.setOnCancelListener(this);
			
			// The thread copies the name, index and page now, so later changes to these fields do
			// not affect this load.
			_thread = new LoadingPagesThread(_comicName, _curIndex, _page);
			_thread.start();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////// Favorite pages (long-click) section /////////////
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
		// Replaces ChooserActivity's long-press menu with this class's page-level one.
		handleLongPress(this, _listView, index);
		return true;
	}
	
	@Override
	public void handleLongPress(Context context, final ListView listView, final int index){		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final String[] items = {"Add to Favorites", "Cancel"};
		// Favourites here are single pages stored on the comic's ComicInfo; without that info, the
		// error is only logged and no dialog appears.
		final ComicInfo info = ComicInfoProvider.getInstance(context).getComicInfo(_comicName);
		if (info == null){
			Logger.getLogger().reportError("Unable to get ComicInfo in FavoritePagesTab.handleLongPress()", "Comic: '" + _comicName + "'");
		}else{
			builder.setTitle("Action")
			.setItems(items, new DialogInterface.OnClickListener() {
	    	   	public void onClick(DialogInterface dialog, int which) {
	    	   		switch (which){
		    	    	case 0: 
		    	    		// The list position from the long-press picks the ComicIndex to add;
		    	    		// refresh() then redraws the rows.
		    	    		info.addFavIndex(_pages.get(index));
		    	   			refresh();
		    	   			break;
		    	    	case 1: 
		    	    		dialog.cancel(); 
		    	    		break;
	    	   			default: break;
	    	   		}//end switch
	    	   	}
	    	});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////// Handle Revolution section ///////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		// ChooserActivity.onSaveInstanceState is empty, so these keys are all that survive a
		// rotation.
		super.onSaveInstanceState(outState);
		outState.putString("name", _comicName);
		outState.putString("index", _curIndex);
		outState.putBoolean("showPrev", showPrev);
		outState.putBoolean("showNext", showNext);
		outState.putInt("page", _page);
		outState.putInt("maxPage", _maxPage);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		_comicName = savedInstanceState.getString("name");
		_curIndex = savedInstanceState.getString("index");
		showPrev = savedInstanceState.getBoolean("showPrev");
		showNext = savedInstanceState.getBoolean("showNext");
		_page = savedInstanceState.getInt("page");
		_maxPage = savedInstanceState.getInt("maxPage");
		// A saved concrete page number reloads that same page, while a saved -1 searches for
		// _curIndex again.
		loadPageOfIndices();
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////// General loading section /////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public String[] getComicNames(){
		// Each entry shows the title with "&amp;" unescaped, or the raw index when the title is
		// null; a null ComicIndex leaves its slot null.
		String[] ret = new String[_pages.size()];
		// The array has exactly _pages.size() slots, so getListColors() and getOrdr() line up with
		// it row by row.
		for (int i = 0; i < _pages.size(); i++){
			ComicIndex ci = _pages.get(i);
			if (ci != null){
				String title = ci.title();
				if (title != null){
					ret[i] = title.replace("&amp;", "&");
				}else{
					Logger.getLogger().reportError("ComicIndex has null title", "AllPagesTab.getComicNames(), _pages.get(" + i + ")");
				}
				if (ret[i] == null){
					ret[i] = _pages.get(i).index();
				}
			}else{
				Logger.getLogger().reportError("ComicIndex was null", "AllPagesTab.getComicNames(), _pages.get(" + i + ")");
			}
		}	
		return ret;
	}

	@Override
	protected int[] getListColors(){
		// Rows that match no recent index keep 0, which as a colour int is fully transparent.
		int[] ret = new int[_pages.size()];
		ComicInfo info = ComicInfoProvider.getInstance(this).getComicInfo(_comicName);
		if (info != null){
			ComicIndex recent[] = info.getRecentlyVisitedIndices();
			for (int i = 0; i < recent.length; i++){
				String title = recent[i].title();
				// Earlier entries in the recent array get brighter blue. With four recent entries,
				// i = 0..3 gives 196, 147, 98 and 49.
				float color = (((float)recent.length - i) / ((float)recent.length)) * 196f;
				for (int j = 0; j < _pages.size(); j++){
					// Matching is by title, so every row with that title is coloured, and a later
					// recent entry overwrites an earlier one on the same row.
					if (title.equals(_pages.get(j).title())){
						ret[j] = Color.rgb(0, 0, (int)color);
					}
				}
			}		
		}else{
			Logger.getLogger().reportError("Unable to get ComicInfo in getListColors()", "Comic: '" + _comicName + "'");
		}
		return ret;
	}
	
	@Override
	protected int[] getOrdr(){
		// The result is always non-null, so getAdapter() uses PagesAdapter for this tab.
		int[] ret = new int[_pages.size()];
		ComicInfo info = ComicInfoProvider.getInstance(this).getComicInfo(_comicName);
		if (info == null){
			Logger.getLogger().reportError("Unable to get ComicInfo in getOrdr()", "Comic: '" + _comicName + "'");
		}else{		
			for (int i = 0; i < _pages.size(); i++){
				ComicIndex ci = _pages.get(i);
				if (ci != null){
					// The shown number is ordr + 1; for example, ordr 0 is shown as 1. Null
					// entries, or a missing ComicInfo, leave 0.
					ret[i] = ci.ordr() + 1;
				}else{
					Logger.getLogger().reportError("ComicIndex was null", "AllPagesTab.getOrdr(), _pages.get(" + i + ")");
				}
			}	
		}
		return ret;
	}	
	
	//////////////////////////////////////////////////////////////////////////
	//////////////// Loading comic section ///////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public void onCancel(DialogInterface dialog){
		// Replaces ChooserActivity.onCancel entirely, so that version does not run for this tab.
		if (_dialog != null){
			_dialog.dismiss();
			_dialog = null;
		}
		if (_thread != null){
			// Interrupting only marks the thread; its handler may still post, and that message is
			// dropped because the thread is no longer _thread.
			_thread.interrupt();
			_thread = null;
		}
		// Redraws from _pages, which was emptied when the abandoned load began.
		refresh();
	}

	@Override
	protected void onDestroy(){
		// Dropping _thread here makes the handler ignore any message that arrives after
		// destruction.
		if (_dialog != null){
			_dialog.dismiss();
			_dialog = null;
		}
		if (_thread != null){
			_thread.interrupt();
			_thread = null;
		}
		super.onDestroy();
	}

	/**
	 * Only the handler of the current _thread calls this method, on the UI thread, after the
	 * worker has finished.
	 */
	private void loadedPage(String page){
		if (_dialog != null){
			_dialog.dismiss();
			_dialog = null;
		}
		
		// Stays -1 unless an item's idx equals _curIndex; it decides the scroll position at the
		// end.
		int curIdx = -1;
		if (_thread != null){
			Throwable t = _thread.getError();
			_thread = null;
			// An interrupt is not logged and falls through to parsing. Any other error is logged
			// and, when there is no text, returns here without calling refresh().
			if (t != null && !(t instanceof InterruptedException)){
				Logger.getLogger().logException(t, this);
				if (page == null || page.length() == 0){
					return;
				}
			}
		
			//attain a handle to a DOM Document object
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// This Xerces feature makes the parser reject any document that contains a DOCTYPE
				// declaration.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				//parser does not support this feature
			}
			try {
				DocumentBuilder documentBuilder = factory.newDocumentBuilder();
				InputSource inputSource = new InputSource();
				inputSource.setCharacterStream(new StringReader(page));
				Document document = documentBuilder.parse(inputSource);
				Element root = document.getDocumentElement();
				
				//Set the buttons
				showPrev = Boolean.parseBoolean(root.getAttribute("hasPrev"));
				showNext = Boolean.parseBoolean(root.getAttribute("hasNext"));
			    // A missing page or maxPage attribute reads as "", which parseInt rejects. The
			    // catch below logs it, and _pages stays empty even though the booleans are already
			    // set.
			    _page = Integer.parseInt(root.getAttribute("page"));
			    _maxPage = Integer.parseInt(root.getAttribute("maxPage"));
				Button prevButton = (Button)findViewById(R.id.allpages_prev_button);
				prevButton.setEnabled(showPrev);
				Button nextButton = (Button)findViewById(R.id.allpages_next_button);
				nextButton.setEnabled(showNext);
				Button firstButton = (Button)findViewById(R.id.allpages_first_button);
				// First follows previous and last follows next; on page 1, both first and previous
				// are disabled.
				firstButton.setEnabled(showPrev);
				Button lastButton = (Button)findViewById(R.id.allpages_last_button);
				lastButton.setEnabled(showNext);
				
				// getElementsByTagName finds "item" elements at any depth, in document order. Each
				// item's direct children named idx, title and ordr supply its fields.
				NodeList items = root.getElementsByTagName("item");
				for( int j = 0; j < items.getLength(); j++ ){
					Node item = items.item(j);
				    NodeList properties = item.getChildNodes();
				    String idx = null;
				    String title = "";
				    int ordr = 0;
				    for ( int k=0; k < properties.getLength(); k++ ){
				        Node property = properties.item(k);
				        String name = property.getNodeName();
				        if (name.equals("idx")){
				        	idx = property.getFirstChild().getNodeValue();
				        	// If several items share the index, the last match wins.
				        	if (_curIndex.equals(idx)){
					        	curIdx = j;
					        }
					    }else{
			            	if (name.equals("title")){
				            	NodeList nodeList = property.getChildNodes();
				            	for(int l = 0; l < nodeList.getLength(); l++){
				            		// The title joins the values of all its child nodes, so text
				            		// split into several nodes comes back as one string.
				            		title += nodeList.item(l).getNodeValue();
				            	}
			            	}else{
			            		if (name.equals("ordr")){
			            			ordr = Integer.parseInt(property.getFirstChild().getNodeValue());
			            		}
			            	}
					    }
					}//end for
					// Items without an idx child are skipped; a missing title stays "" and a
					// missing ordr stays 0.
					if (idx != null){
						if (title != null){
							_pages.add(new ComicIndex(ordr, title, idx));
						}else{
							_pages.add(new ComicIndex(ordr, idx));
						}
					}
				}//end for
				
			}catch (Throwable e){
				// For a DOMException, the raw page text is reported as well, before the usual
				// exception log.
				if (e instanceof DOMException){
					Logger.getLogger().reportError("LoadingPagesThread returned invalid XML", page);
				}
				Logger.getLogger().logException(e, this, _comicName, _curIndex);
			}
		}//end if
		// Rebuilds the list from _pages; this also runs after a parse failure, showing whatever
		// entries were added.
		refresh();
		
		// Scrolls so the current entry sits three rows below the top; for example, curIdx 10
		// selects row 7. Entries 0 to 3 are already near the top, so no scroll is needed.
		if (curIdx > 3 && _listView.getCount() > 3){
			_listView.setSelection(curIdx - 3);
		}
	}

	/**
	 * The worker writes result and error before posting its message, and the UI thread reads them
	 * only in the handler.
	 */
	private class LoadingPagesThread extends Thread {
        private String result = null;
        /**
         * Holds whatever getIndices threw; it is null on success.
         */
        protected Throwable error = null;
        /**
         * Created when the thread object is constructed on the UI thread, so loadedPage() runs on
         * the UI thread; only the load still running as _thread reaches it.
         */
        protected Handler handler = new Handler(){
        	@Override 
            public void handleMessage(Message msg) {
            	if (_thread == LoadingPagesThread.this){
            		loadedPage(result);
            	}
            }
        };
        
        /**
         * A page of -1 selects the lookup by curIndex; any other value requests that numbered
         * page.
         */
        private int page;
        private String name, curIndex;

        public LoadingPagesThread(String name, String curIndex, int page) {
            this.page = page;
        	this.curIndex = curIndex;
        	this.name = name;
        }

        @Override
        public void run() {
        	
        	try {
        		// The -1 case asks for the page that contains curIndex rather than a numbered
        		// page.
        		if (page == -1){
        			result = ProviderUtil.getIndices(name, curIndex);
        		}
        		else
        			result = ProviderUtil.getIndices(name, page);
        	} catch (Throwable t) {
        		error = t;
        	} 

        	// The message is sent on success and on failure, so the current load always reaches
        	// loadedPage(). interrupt() does not stop this method by itself.
        	handler.sendEmptyMessage(0);
        }
    	
    	public Throwable getError(){ return error; }
    }
}
