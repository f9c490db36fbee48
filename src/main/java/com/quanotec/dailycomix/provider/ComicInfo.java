/*
 * Holds the metadata and browsing state for one named comic. Each navigation method sets
 * `_currentIdx` and calls `loadFromIndex`, which fetches the page through `ProviderUtil` and
 * refreshes the image, title, extra text, position and neighbouring indices from its tagged
 * fields. Most navigation methods then record the new index with `ComicInfoProvider`. Getters such
 * as `getComicLink` and `getComicUrl` return values only once a page has been loaded. Every loaded
 * page is pushed onto a recently visited list capped at ten. That list, the favorites and the
 * newest known position persist through `SharedPreferences` under keys suffixed with `_name`.
 */
package com.quanotec.dailycomix.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.quanotec.dailycomix.InternalException;
import com.quanotec.dailycomix.Logger;
import com.quanotec.dailycomix.Preferences;
import com.quanotec.dailycomix.ReportableException;

import java.util.ArrayList;

public class ComicInfo {
	private ArrayList<ComicIndex> _favoriteIndices;
	private ArrayList<ComicIndex> _recentlyVisitedIndices;
	/**
	 * Position of the last loaded page that had no next index; it persists as `nki:<name>` and
	 * defaults to 0.
	 */
	private int _newestKnownIndex;
	private Context 	_context;
	private String 		_name;
	private String 		_website;
	private String 		_artist;
	private String 		_updated;
	private String 		_genre;
	private String 		_description;
	private String 		_keywords;
	private String 		_firstIndex;
	private String 		_urlPattern;
	private String 		_savePrefix;

	/**
	 * Index that `initialize` resumes from when remembering is enabled; it is cleared once the
	 * newest page is reached.
	 */
	private String 		_savedIdx;
	private String 		_prevIdx;
	private String 		_nextIdx;
	private String 		_currentIdx;
	private String 		_currentImg;
	private String 		_extra;
	private String 		_title;
	private boolean		_isAdult = false;
	/**
	 * Keeps its previous value when a page's position text cannot be parsed.
	 */
	private int 		_ordr;

	public ComicInfo(String name, String savePrefix, String website, String artist, String updated, String genre,
			String description, String keywords, String firstIndex, String urlPattern, boolean isAdult, Context ctx) {
		_name = name;
		_savePrefix = savePrefix;
		_website = website;
		_artist = artist;
		_updated = updated;
		_genre = genre;
		_description = description;
		_keywords = keywords;
		_firstIndex = firstIndex;
		
		_context = ctx;
		_urlPattern = urlPattern;
		_isAdult = isAdult;
	}

	public String getWebsite() {
		return _website;
	}

	public String getArtist() {
		return _artist;
	}

	public String getUpdated() {
		return _updated;
	}
	
	public String getGenre() {
		return _genre;
	}

	public String getDescription() {
		return _description;
	}
	
	protected void unsetIndex() {
		setSavedIndex(null);
	}

	public String baseUrl() {
		return _website;
	}
	
	public boolean isAdult() {
		return _isAdult;
	}

	public int getOrdr() {
		return _ordr;
	}

	/**
	 * A missing latest index is reported but not thrown, so `loadFromIndex` still runs and may
	 * throw on the missing image.
	 */
	public void goToLatest() throws InternalException, ReportableException {
		ComicIndex idx = ProviderUtil.getLatestIdx(_name);
		_currentIdx = idx.index();
		if (isNull(_currentIdx)) {
			Logger.getLogger().reportError("getLatestIdx(" + _name + ") failed", "Response: "+ProviderUtil.getLastResponse());
		}
		loadFromIndex();
	}

	/**
	 * The image check runs after the title is read but before anything else changes, so a missing
	 * image leaves the position, neighbours and visited list untouched.
	 */
	protected void loadFromIndex() throws InternalException, ReportableException {
		String page = ProviderUtil.getComic(_name, _currentIdx);

		_currentImg = ProviderUtil.getNeedle(page, new String[] { "<img>" },
				"</img>");
		_title = ProviderUtil.cleanupExtra(ProviderUtil.getNeedle(page, new String[] { "<title>" },
				"</title>"));
		if ("null".equals(_currentImg)) {
			throw new ReportableException("Index not found: " + _currentIdx);
		}
		_extra = ProviderUtil.cleanupExtra(ProviderUtil.getNeedle(page, new String[] { "<extra>" },
				"</extra>"));
		
		String ordrText = ProviderUtil.getNeedle(page, new String[] { "<ordr>" },
				"</ordr>");
		
		// A non-numeric position is logged and the old `_ordr` is kept, so loading carries on.
		try {
			_ordr = Integer.parseInt(ordrText);
		} catch (NumberFormatException e1) {
			Logger.getLogger().logException(e1, _context, _name, _currentIdx);
		}

		// The entry is added to the visited list before the neighbours are read.
		notifyVisitedIndex(new ComicIndex(_ordr, _title, _currentIdx));
		
		_prevIdx = ProviderUtil.getNeedle(page, new String[] { "<prev>" },
				"</prev>");
		// The helper `isNull` treats "null", "-1" and blank text as missing, and these are stored
		// as real null so the navigation checks work.
		if (isNull(_prevIdx)) {
			_prevIdx = null;
		}
		_nextIdx = ProviderUtil.getNeedle(page, new String[] { "<next>" },
				"</next>");
		// A page without a next index is treated as the newest one: its position becomes the
		// newest known, and the saved index is dropped so a later `initialize` opens the latest
		// page.
		if (isNull(_nextIdx)) {
			_nextIdx = null;
			setNewestKnownIndex(_ordr);
			unsetIndex();
		}
	}

	/**
	 * Resumes from the saved index only if remembering is enabled; otherwise it asks for the
	 * latest page.
	 */
	public void initialize() throws InternalException, ReportableException {
		if (Preferences.getEnableRemember() && _savedIdx != null) {
			_currentIdx = _savedIdx;
			ComicInfoProvider.getInstance(_context).setIndexForComic(_name, getIndex());
			loadFromIndex();
		}
		else {
			goToLatest();
		}
	}
	
	public void goToFirst() throws InternalException, ReportableException {
		_currentIdx = getFirstIndex();
		loadFromIndex();
		ComicInfoProvider.getInstance(_context).setIndexForComic(_name, getIndex());
	}

	public String getFirstIndex() {
		return _firstIndex;
	}
	
	public String getUrlPattern() {
		return _urlPattern;
	}
	
	public int getNewestKnownIndex() {
		return _newestKnownIndex;
	}
	
	public void setNewestKnownIndex(int newestKnownIndex) {
		this._newestKnownIndex = newestKnownIndex;
	}

	/**
	 * At the end of the chain it reloads the latest page instead of staying put.
	 */
	public void goToNext() throws InternalException, ReportableException {
		if (_nextIdx != null) {
			_currentIdx = _nextIdx;
			loadFromIndex();
		}
		else {
			goToLatest();
		}
		ComicInfoProvider.getInstance(_context).setIndexForComic(_name, getIndex());
	}

	/**
	 * At the start of the chain it falls back to the first index.
	 */
	public void goToPrevious() throws InternalException, ReportableException {
		if (_prevIdx != null) {
			_currentIdx = _prevIdx;
			loadFromIndex();
		}
		else {
			goToFirst();
		}
		ComicInfoProvider.getInstance(_context).setIndexForComic(_name, getIndex());
	}
	
	public String goToIndex(String idx) throws InternalException, ReportableException {
		_currentIdx = idx;
		loadFromIndex();
		ComicInfoProvider.getInstance(_context).setIndexForComic(_name, getIndex());
		return _currentIdx;
	}
	
	/**
	 * When no random index comes back, the current page is left unchanged.
	 */
	public void goToRandom() throws InternalException, ReportableException {
		String randIdx = ProviderUtil.getRandomIndex(_name);
		if (randIdx != null) {
			goToIndex(randIdx);
		}
	}

	public ComicIndex findLatestIndex() throws InternalException, ReportableException {
		return ProviderUtil.getLatestIdx(_name);
	}

	public String getIndex() {
		return _currentIdx;
	}

	public void setSavedIndex(String idx) {
		_savedIdx = idx;
	}

	public String getPrevIndexJUnit() {
		return _prevIdx;
	}

	public String getNextIndexJUnit() {
		return _nextIdx;
	}

	public ComicLink getComicLink() {
		// Replaces every `${currentIdx}` in the URL pattern with the current index, so the pattern
		// "comic/${currentIdx}.html" with index "42" gives "comic/42.html". When no title has been
		// loaded, the fallback title is the name, a space and the index.
		return new ComicLink(_urlPattern.replaceAll("\\$\\{currentIdx\\}", _currentIdx), (_title != null) ? _title : _name+' '+_currentIdx, getComicUrl(), _extra);
	}

	public String getKeywords() {
		return "webcomic web comic " + _keywords;
	}

	public final String getExtraText() {
		return _extra;
	}

	public String getTitle() {
		return (_title != null) ? _title : _currentIdx;
	}

	public String getComicUrl() {
		return _currentImg;
	}

	/**
	 * Slashes in the image path become underscores, so prefix "abc" with image "a/b.png" gives
	 * "abc_a_b.png".
	 */
	public String getSaveFilename() {
		String path = _currentImg;
		if (path != null) {
			if (path.contains("/")) {
				path = path.replace('/', '_');
			}
		}
		return _savePrefix + "_" + path;
	}
	
	public String getSavePrefix() {
		return _savePrefix;
	}

	public String getDescriptionHtml() {
		return "<h2><u>" + 
				_name + "</u></h2>" +
				"<b>Website: </b>" +
				"<a href=\"" + _website + "\">" + _website + "</a><br/>" +
				"<b>Artist: </b>" + _artist + "<br/>" +
				"<b>Updated: </b>" + _updated + "<br/>" +
				"<b>Genre: </b>" + ((_genre != null) ? _genre : "") +
				"<h3>Description</h3>" +
				_description;
	}
	
	/**
	 * True for null, "null" in any case, "-1", or text that is only whitespace.
	 */
	private boolean isNull(String idx) {
		return (idx == null || "null".equalsIgnoreCase(idx) || "-1".equals(idx) || idx.trim().length() == 0);
	}
	
	public ComicIndex[] getRecentlyVisitedIndices() {
		if (_recentlyVisitedIndices == null) {
			_recentlyVisitedIndices = new ArrayList<ComicIndex>();
		}
		ComicIndex[] ret = new ComicIndex[_recentlyVisitedIndices.size()];
		ret = _recentlyVisitedIndices.toArray(ret);
		return ret;
	}
	
	public final void setRecentlyVisitedIndices(ArrayList<ComicIndex> rvcList) {
		this._recentlyVisitedIndices = rvcList;
	}
	
	/**
	 * Any equal entry, matched by position and index, is removed first, so revisiting a page moves
	 * it to the front instead of duplicating it.
	 */
	public void notifyVisitedIndex(ComicIndex idx) {
		if (_recentlyVisitedIndices == null) {
			_recentlyVisitedIndices = new ArrayList<ComicIndex>();
		}
		_recentlyVisitedIndices.remove(idx);
		_recentlyVisitedIndices.add(0, idx);
		// Most recent first; drop the oldest entries beyond 10
		while (_recentlyVisitedIndices.size() > 10) {
			_recentlyVisitedIndices.remove(_recentlyVisitedIndices.size() - 1);
		}
	}

	public ComicIndex[] getFavIndices() {
		if (_favoriteIndices == null) {
			_favoriteIndices = new ArrayList<ComicIndex>();
		}
		ComicIndex[] ret = new ComicIndex[_favoriteIndices.size()];
		ret = _favoriteIndices.toArray(ret);
		return ret;
	}
	
	public final void setFavIndices(ArrayList<ComicIndex> favList) {
		this._favoriteIndices = favList;
	}

	/**
	 * Duplicates are checked with `ComicIndex.equals`, so the same position and index with a
	 * different title is not added again.
	 */
	public void addFavIndex(ComicIndex idx) {
		if (_favoriteIndices == null) {
			_favoriteIndices = new ArrayList<ComicIndex>();
		}
		if (!_favoriteIndices.contains(idx)) {
			_favoriteIndices.add(idx);
		}
	}
	
	/**
	 * Only the first match is removed, and the loop stops right away because continuing after a
	 * removal would make the iterator throw a `ConcurrentModificationException`.
	 */
	public void removeFavIndexByTitle(String title) {
		if (_favoriteIndices != null && title != null) {
			for (ComicIndex ci : _favoriteIndices) {
				if (title.equals(ci.title())) {
					_favoriteIndices.remove(ci);
					break;
				}			
			}
		}
	}
	
	public void removeFavIndex(String index) {
		if (_favoriteIndices != null && index != null) {
			for (ComicIndex ci : _favoriteIndices) {
				if (index.equals(ci.index())) {
					_favoriteIndices.remove(ci);
					break;
				}			
			}
		}
	}
	
	/**
	 * Matches on the index string alone, ignoring position.
	 */
	public boolean isFavorite() {
		if (_favoriteIndices != null) {
			for (ComicIndex ci : _favoriteIndices) {
				if (ci.index().equals(_currentIdx)) {
					return true;
				}			
			}
		}
		return false;
	}

	/**
	 * Both lists are replaced, not merged. A missing key reads as an empty string, which splits
	 * into one field and yields an empty list.
	 */
	public void loadPrefs(SharedPreferences settings) {
		{
			String rivPref = settings.getString("recent:"+_name, "");
			String[] arr = rivPref.split("\\|");
			_recentlyVisitedIndices = new ArrayList<ComicIndex>();
			for (int i = 0; i < arr.length; ++i) {
				// Entries with fewer than three fields are skipped, and a non-numeric ordr throws
				// NumberFormatException.
				String[] kv = arr[i].split("=");
				// For example, "Foo%20Bar=12=3" gives title "Foo Bar", index "12" and position 3;
				// fields past the third are ignored.
				if (kv != null && kv.length > 2) {
					// Undo the encoding of the title and the '^' escaping of '=' in the index
					// written by saveToPrefs.
					_recentlyVisitedIndices.add(new ComicIndex(Integer.parseInt(kv[2]), Uri.decode(kv[0]), kv[1].replace('^', '=')));
				}
			}
		}
		{
			String favPref = settings.getString("favs:"+_name, "");
			String[] arr = favPref.split("\\|");
			_favoriteIndices = new ArrayList<ComicIndex>();
			for (int i = 0; i < arr.length; ++i) {
				String[] kv = arr[i].split("=");
				if (kv != null && kv.length > 2) {
					_favoriteIndices.add(new ComicIndex(Integer.parseInt(kv[2]), Uri.decode(kv[0]), kv[1].replace('^', '=')));
				}
			}
		}
		_newestKnownIndex = settings.getInt("nki:"+_name, 0);
	}

	// Entries are stored as title=index=ordr separated by '|', with the title encoded by Uri.encode
	// and '=' in the index escaped as '^'
	public void saveToPrefs(SharedPreferences settings) {
		SharedPreferences.Editor editor = settings.edit();
		{
			StringBuilder rivPref = new StringBuilder();
			// When a list is null, its key is not written, so the value already stored stays as it
			// was.
			if (_recentlyVisitedIndices != null) {
				for (ComicIndex ci : _recentlyVisitedIndices) {
					rivPref.append('|').append(Uri.encode(ci.title()));
					rivPref.append('=').append(ci.index().replace('=', '^'));
					rivPref.append('=').append(ci.ordr());
				}
				String str = rivPref.toString();
				// Each entry is written with a leading '|', so the first separator is stripped to
				// make the string `loadPrefs` splits.
				if (str.length() > 0 && str.charAt(0) == '|') {
					str = str.substring(1);
				}
				editor.putString("recent:" + _name, str);
			}
		}
		{
			StringBuilder favPref = new StringBuilder();
			if (_favoriteIndices != null) {
				for (ComicIndex ci : _favoriteIndices) {
					favPref.append('|').append(Uri.encode(ci.title()));
					favPref.append('=').append(ci.index().replace('=', '^'));
					favPref.append('=').append(ci.ordr());
				}
				String str = favPref.toString();
				if (str.length() > 0 && str.charAt(0) == '|') {
					str = str.substring(1);
				}
				editor.putString("favs:" + _name, str);
			}
		}
		editor.putInt("nki:" + _name, _newestKnownIndex);
		// Writes synchronously, so the saved state is stored by the time the method returns.
		editor.commit();
	}
}
