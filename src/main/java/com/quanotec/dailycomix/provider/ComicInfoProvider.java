/*
 * Keeps the app's comic catalog as a map from comic name to ComicInfo, together with a list of
 * favorite names and a list of recently visited names. The constructor rebuilds the map from the
 * private "ComicInfo" preferences, reloadComicsList empties it and passes the same map to a
 * background loading thread, and saveToPrefs writes the catalog back. loadFrom and saveTo keep the
 * user's favorites, recent comics and saved indices as '|' separated text in the default shared
 * preferences. loadFrom applies indices only to comics already in the map, so it has effect only
 * after the map is filled. One shared instance from getInstance holds all this state.
 */
package com.quanotec.dailycomix.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.quanotec.dailycomix.ILoadListener;
import com.quanotec.dailycomix.LoadingComicsListThread;
import com.quanotec.dailycomix.Logger;
import com.quanotec.dailycomix.ReportableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ComicInfoProvider
{
  /**
   * Suffixes added to a comic's name to form its keys in the "ComicInfo" preferences, e.g. comic
   * "Foo" keeps its website under "Foo_WEBSITE" and its adult flag under "Foo_IS_ADULT".
   */
  private final static String KEYWORDS = "_KEYWORDS";
  private final static String DESCRIPTION = "_DESCRIPTION";
  private final static String GENRE = "_GENRE";
  private final static String UPDATED = "_UPDATED";
  private final static String ARTIST = "_ARTIST";
  private final static String WEBSITE = "_WEBSITE";
  private final static String PREFIX = "_PREFIX";
  private final static String FIRST_INDEX = "_FIRST_INDEX";
  private final static String URL_PATTERN = "_URL_PATTERN";
  private final static String IS_ADULT = "_IS_ADULT";

  /**
   * Creates the instance on the first call only; later calls ignore their context and return the
   * same object, so the map starts from the preferences as they were at first use.
   */
  public static ComicInfoProvider getInstance( Context context )
  {
    if( _provider == null )
    {
      _provider = new ComicInfoProvider( context );
    }
    return _provider;
  }

  private static ComicInfoProvider _provider = null; // singleton
  private final HashMap<String, ComicInfo> _comicInfos;
  /**
   * Kept sorted by addToFavorites and setFavoriteComics; removal leaves the remaining order
   * unchanged.
   */
  private ArrayList<String> _favoriteComics;
  /**
   * Newest first; notifyVisitedComic trims it to ten entries, while setRecentlyVisitedComics
   * stores whatever it is given.
   */
  private ArrayList<String> _recentlyVisitedComics;

  private ComicInfoProvider( Context context )
  {
    _comicInfos = new HashMap<String, ComicInfo>();
    _favoriteComics = new ArrayList<String>();
    _recentlyVisitedComics = new ArrayList<String>();

    // "ComicNames" holds every saved name joined by '|'; an empty value means nothing was saved
    // yet, and the map stays empty.
    final SharedPreferences settings = context.getSharedPreferences("ComicInfo", Context.MODE_PRIVATE);
    final String comicNames = settings.getString("ComicNames", "");
    if( comicNames.length() > 0 )
    {
      final String[] arr = comicNames.split("\\|");
      for( final String name : arr )
      {
        final String savePrefix = settings.getString(name + PREFIX, "");
        // A name whose prefix is missing or empty is skipped, so it does not come back even if its
        // other keys exist.
        if( savePrefix != null && savePrefix.length() != 0 )
        {
          final String website = settings.getString(name + WEBSITE, "");
          final String artist = settings.getString(name + ARTIST, "");
          final String updated = settings.getString(name + UPDATED, "");
          final String genre = settings.getString(name + GENRE, "");
          final String description = settings.getString(name + DESCRIPTION, "");
          final String keywords = settings.getString(name + KEYWORDS, "");
          final String firstIndex = settings.getString(name + FIRST_INDEX, "");
          final String urlPattern = settings.getString(name + URL_PATTERN, "");
          final boolean isAdult = settings.getBoolean(name + IS_ADULT, false);
          _comicInfos
              .put(name,
                   new ComicInfo(name, savePrefix, website, artist, updated, genre, description, keywords,
                                 firstIndex, urlPattern, isAdult, context));
        }
      }
    }
  }

  public LoadingComicsListThread reloadComicsList( ILoadListener listener, Context context )
  {
    // The map is cleared before the thread starts, and the thread gets this same map object, not a
    // copy, so until it is filled again numComics returns 0 and lookups return null.
    _comicInfos.clear();

    final LoadingComicsListThread thread = new LoadingComicsListThread(listener, _comicInfos, context);
    thread.start();
    return thread;
  }

  public void saveToPrefs( Context context )
  {
    final SharedPreferences prefs = context.getSharedPreferences("ComicInfo", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    // Prefixes each name with '|' and then drops the first one, e.g. names A and B give "A|B";
    // with no comics the value stays "". The order follows HashMap iteration and is not sorted.
    String comicNames = "";
    for( final String name : _comicInfos.keySet() )
    {
      comicNames += "|" + name;
    }
    if( comicNames.startsWith("|") )
    {
      comicNames = comicNames.substring(1);
    }
    editor.putString("ComicNames", comicNames);

    for( final Map.Entry<String, ComicInfo> entry : _comicInfos.entrySet() )
    {
      final String key = entry.getKey();
      final ComicInfo info = entry.getValue();
      editor.putString(key + PREFIX, info.getSavePrefix());
      editor.putString(key + WEBSITE, info.getWebsite());
      editor.putString(key + ARTIST, info.getArtist());
      editor.putString(key + UPDATED, info.getUpdated());
      editor.putString(key + GENRE, info.getGenre());
      editor.putString(key + DESCRIPTION, info.getDescription());
      editor.putString(key + KEYWORDS, info.getKeywords());
      editor.putString(key + FIRST_INDEX, info.getFirstIndex());
      editor.putString(key + URL_PATTERN, info.getUrlPattern());
      editor.putBoolean(key + IS_ADULT, info.isAdult());
    }

    // commit writes the values before it returns, so a following read of this preference file sees
    // them.
    editor.commit();
  }

  public int numComics()
  {
    return _comicInfos.size();
  }

  public ComicInfo getComicInfo( String name )
  {
    return _comicInfos.get(name);
  }

  /**
   * A name that is not in the map is ignored and nothing is stored; setNewestKnownIndex works the
   * same way.
   */
  public void setIndexForComic( String name, String index )
  {
    final ComicInfo info = getComicInfo(name);
    if( info != null )
    {
      info.setSavedIndex(index);
    }
  }

  public String[] getFavorites()
  {
    // The returned array is separate from the list, so changing it does not change the favorites.
    final String[] arr = new String[_favoriteComics.size()];
    return _favoriteComics.toArray(arr);
  }

  public void addToFavorites( String name )
  {
    // Duplicates are not checked, so adding a name twice stores it twice, and
    // removeFromFavoriteComics then drops only the first copy.
    _favoriteComics.add(name);
    Collections.sort(_favoriteComics);
  }

  public void removeFromFavoriteComics( String name )
  {
    _favoriteComics.remove(name);
  }

  /**
   * Keeps the caller's list object itself and sorts it in place, so the caller's list is reordered
   * and later changes to it show up here.
   */
  public void setFavoriteComics( ArrayList<String> favorites )
  {
    _favoriteComics = favorites;
    Collections.sort(_favoriteComics);
  }

  public String[] getRecentlyVisitedComics()
  {
    final String[] arr = new String[_recentlyVisitedComics.size()];
    return _recentlyVisitedComics.toArray(arr);
  }

  public final void setRecentlyVisitedComics( ArrayList<String> recent )
  {
    _recentlyVisitedComics = recent;
  }

  public void notifyVisitedComic( String name )
  {
    // Removing before inserting at index 0 moves a revisited comic to the front instead of listing
    // it twice, e.g. [A, B, C] and a visit to B give [B, A, C]. The loop then drops entries from
    // the end until at most ten remain.
    _recentlyVisitedComics.remove(name);
    _recentlyVisitedComics.add(0, name);
    while( _recentlyVisitedComics.size() > 10 )
    {
      _recentlyVisitedComics.remove(_recentlyVisitedComics.size() - 1);
    }
  }

  public String[] getAllComicNames()
  {
    // Only comics whose isAdult is false are returned, sorted by name. saveTo builds its "indices"
    // value from this list, so the saved indices of adult comics are not written there.
    final ArrayList<String> names = new ArrayList<String>(_comicInfos.size() + 1);
    for( final String name : _comicInfos.keySet() )
    {
      final ComicInfo info = _comicInfos.get(name);
      if( !info.isAdult() )
      {
        names.add(name);
      }
    }
    final String[] arr = new String[names.size()];
    Collections.sort(names);
    return names.toArray(arr);
  }

  /**
   * Reads the icon from "<savePrefix>.gif" under root. Returns null if the comic is unknown, the
   * file is missing or it cannot be decoded.
   */
  public Bitmap getIcon( File root, String name )
  {
    final ComicInfo info = _comicInfos.get(name);
    Bitmap ret = null;
    if( info != null )
    {
      // The icon file name is the save prefix plus ".gif", e.g. prefix "foo" reads root/foo.gif.
      final String filename = info.getSavePrefix() + ".gif";
      InputStream instream;
      try
      {
        instream = new FileInputStream(new File(root, filename));
        ret = BitmapFactory.decodeStream(instream);
        instream.close();
      }
      catch( final IOException ex )
      {
        ex.printStackTrace();
      }
    }
    return ret;
  }

  public String getPrefix( String comicName )
  {
    final ComicInfo info = _comicInfos.get(comicName);
    String ret = null;
    if( info != null )
    {
      ret = info.getSavePrefix();
    }
    return ret;
  }

  public void setNewestKnownIndex( String comicName, int index )
  {
    final ComicInfo info = getComicInfo(comicName);
    if( info != null )
    {
      info.setNewestKnownIndex(index);
    }
  }

  public int getNewestKnownIndex( String comicName )
  {
    final ComicInfo info = getComicInfo(comicName);
    // -1 means the comic is not in the map.
    return info != null ? info.getNewestKnownIndex() : -1;
  }

  /**
   * Each section has its own try block, so a failure in one preference is logged and the later
   * sections still load. Favorites and recent comics are stored as names joined by '|', and an
   * empty value gives an empty list.
   */
  public void loadFrom( Context context )
  {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    try
    {
      ArrayList<String> favorites = new ArrayList<String>(10);
      final String favoritesText = preferences.getString("favorites", "");
      if( favoritesText.length() > 0 )
      {
        for( final String fav : favoritesText.split("\\|") )
        {
          favorites.add(fav);
        }
      }
      setFavoriteComics(favorites);
    }
    catch( final Throwable t )
    {
      Logger.getLogger().logException(t, context);
    }
    try
    {
      ArrayList<String> recent = new ArrayList<String>(10);
      final String recentText = preferences.getString("recent", "");
      if( recentText.length() > 0 )
      {
        for( final String comic : recentText.split("\\|") )
        {
          recent.add(comic);
        }
      }
      setRecentlyVisitedComics(recent);
    }
    catch( final Throwable t )
    {
      Logger.getLogger().logException(t, context);
    }
    try
    {
      // "indices" holds "name=index" pairs joined by '|'. saveTo stores an '=' inside an index as
      // '^', and it is turned back here, e.g. "Foo=a^b" sets index "a=b" for Foo. A pair without
      // '=' fails on kv[1] and is logged by the inner catch, and the remaining pairs still load.
      final String indices = preferences.getString("indices", "");
      if( indices != null && indices.length() > 0 )
      {
        for( final String index : indices.split("\\|") )
        {
          final String[] kv = index.split("=");
          try
          {
            setIndexForComic(kv[0], kv[1].replace('^', '='));
          }
          catch( final Throwable t )
          {
            Logger.getLogger().logException(new ReportableException("Error loading comic indices from preferences"),
                                            context);
          }
        }
      }
    }
    catch( final Throwable t )
    {
      Logger.getLogger().logException(t, context);
    }
    try
    {
      // "lastLast" holds "name=number" pairs joined by '|'. Pairs for comics that are not in the
      // map are skipped. A value that is not a number, or a pair without '=', fails inside the
      // inner try and is dropped without logging.
      final String lastLastText = preferences.getString("lastLast", "");
      if( lastLastText != null && lastLastText.length() > 0 )
      {
        for( final String lastLast : lastLastText.split("\\|") )
        {
          final String[] kv = lastLast.split("=");
          final ComicInfo info = getComicInfo(kv[0]);
          if( info != null )
          {
            try
            {
              final int idx = Integer.parseInt(kv[1]);
              info.setNewestKnownIndex(idx);
            }
            catch( final Throwable t )
            {
              // skip entries without a numeric index
            }
          }
        }
      }
    }
    catch( final Throwable t )
    {
      Logger.getLogger().logException(t, context);
    }
    try
    {
      // Each ComicInfo then reads its own keys from the default preferences; only comics in the
      // map at this moment are loaded.
      for( final ComicInfo info : _comicInfos.values() )
      {
        info.loadPrefs(preferences);
      }
    }
    catch( final Throwable t )
    {
      Logger.getLogger().logException(t, context);
    }
  }

  /**
   * Uses the same '|' formats that loadFrom reads. Each section has its own try, so a failure in
   * one section leaves the others in the editor, and all three are stored by a single commit.
   */
  public void saveTo( Context context )
  {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor editor = preferences.edit();

    try
    {
      String favorites = "";
      for( final String fav : getFavorites() )
      {
        favorites += '|' + fav;
      }
      if( favorites.length() > 0 && favorites.charAt(0) == '|' )
      {
        favorites = favorites.substring(1);
      }
      editor.putString("favorites", favorites);
    }
    catch( final Throwable t )
    {
      Logger.getLogger().logException(t, context);
    }
    try
    {
      String recent = "";
      for( final String comic : getRecentlyVisitedComics() )
      {
        recent += '|' + comic;
      }
      if( recent.length() > 0 && recent.charAt(0) == '|' )
      {
        recent = recent.substring(1);
      }
      editor.putString("recent", recent);
    }
    catch( final Throwable t )
    {
      Logger.getLogger().logException(t, context);
    }
    try
    {
      String indices = "";
      for( final String comic : getAllComicNames() )
      {
        if( comic != null )
        {
          final ComicInfo info = getComicInfo(comic);
          if( info != null && info.getIndex() != null )
          {
            // Each '=' in an index becomes '^', so splitting a pair on '=' in loadFrom gives
            // exactly the name and the index.
            final String index = info.getIndex().replace('=', '^');
            indices += '|' + comic;
            indices += '=' + index;
          }
        }
      }
      if( indices.length() > 0 && indices.charAt(0) == '|' )
      {
        indices = indices.substring(1);
      }
      editor.putString("indices", indices);
    }
    catch( final Throwable t )
    {
      Logger.getLogger().logException(t, context);
    }
    // This commit comes before the per-comic saves, which are given the preferences object and not
    // this editor, so their writes happen separately.
    editor.commit();

    try
    {
      if( _comicInfos != null )
      {
        for( final Map.Entry<String, ComicInfo> entry : _comicInfos.entrySet() )
        {
          final ComicInfo info = entry.getValue();
          if( info != null )
          {
            info.saveToPrefs(preferences);
          }
          else
          {
            Logger.getLogger().reportError("info was null in _comicInfos",
                                           "ComicInfoProvider.saveTo() line 374");
          }
        }
      }
      else
      {
        Logger.getLogger().reportError("_comicInfos was null",
                                       "ComicInfoProvider.saveTo() line 381");
      }
    }
    catch( final Throwable t )
    {
      Logger.getLogger().logException(t, context);
    }
  }
}
