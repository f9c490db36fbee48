/*
 * Loads the comic catalogue on a worker thread: it fetches the service's XML list, builds a
 * ComicInfo for each comic element into the caller's map, and downloads any missing icon into the
 * private "icons" directory. A failure in one comic is logged and only that comic is skipped. A
 * failure of the whole fetch is kept for getError. When run ends, with or without an error, a
 * message is sent to the handler, which calls the listener's loadedPage on the handler's thread.
 */
package com.quanotec.dailycomix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quanotec.dailycomix.provider.ComicInfo;
import com.quanotec.dailycomix.provider.ProviderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoadingComicsListThread extends Thread{
	protected ILoadListener _listener = null;
	protected HashMap<String, ComicInfo> _list = null;
	protected Throwable _e = null;
	protected Context _context = null;
	/**
	 * A Handler made without a looper argument binds to the looper of the thread that constructs
	 * this object, so the object must be constructed on a looper thread (the UI thread for the
	 * toast and the listener call). handleMessage ignores the message's content.
	 */
	protected Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			_listener.loadedPage();
		}
	};
	
	/**
	 * The map reference is kept and filled in place; the caller reads the results from its own map
	 * after loadedPage fires.
	 */
	public LoadingComicsListThread(ILoadListener listener, HashMap<String, ComicInfo> list, Context context){
		_listener = listener;
		_list = list;
		_context = context;
	}
	
	@Override
	public void run() {
		try{
			//load the default comics from the service
			Element xml = ProviderUtil.getAllComics();
			
			// Comic elements are handled in document order; if fetching the list fails here,
			// control jumps to the outer catch and no comic is added.
			NodeList comics = xml.getElementsByTagName("comic");
			
			//check to see if external storage is mounted
			boolean exStoreExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			
			// exStoreExists also decides below whether icons are downloaded at all.
			if(!exStoreExists){
				//toasts must be shown on the handler's thread, not this worker thread
				handler.post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(_context, "Warning: External Storage does not exist. Icons will not show up", Toast.LENGTH_LONG).show();
					}
				});
			}
			
			for(int i = 0; i < comics.getLength(); i++){
				//create a new ComicInfo object for each
				Node n = comics.item(i);
				NodeList children = n.getChildNodes();
				
				// Declared outside the inner try so the catch can log which comic failed; it is
				// still null if the failure comes before the name element.
				String name = null;
				try{
					String savePrefix = null,
								 website = null,
								 artist = null,
								 updated = null,
								 genre = null,
								 description = null,
								 keywords = null,
								 firstIndex = null,
								 urlPattern = null;
					boolean adult = false;
					
					// Children are matched by tag name, and text nodes or unknown tags fall
					// through every branch. Branches that call getFirstChild().getNodeValue()
					// without a null check (savePrefix, website, keywords, firstIndex, isAdult)
					// throw on an empty element; the inner catch then skips the comic, because put
					// runs only after this loop.
					for(int j = 0; j < children.getLength(); j++){
						Node child = children.item(j);
						String nodeName = child.getNodeName();
						
						if(nodeName.equals("name")){
							name = "";
							// Every child's value is joined, so a name split over several nodes,
							// such as text followed by a CDATA section, is rebuilt whole.
							NodeList nameList = child.getChildNodes();
							for(int m = 0; m < nameList.getLength(); m++){
								name = name + nameList.item(m).getNodeValue();
							}
						}else
						if(nodeName.equals("savePrefix")){
							savePrefix = child.getFirstChild().getNodeValue();
						}else
						if(nodeName.equals("website")){
							website = child.getFirstChild().getNodeValue();
						}else
						if(nodeName.equals("artist")){
							Node cur = child.getFirstChild();
							if(cur != null)
								artist = cur.getNodeValue();
						}else
						if(nodeName.equals("updated")){
							Node cur = child.getFirstChild();
							if(cur != null)
								updated = cur.getNodeValue();
						}else
						if(nodeName.equals("genre")){
							Node cur = child.getFirstChild();
							if(cur != null)
								genre = cur.getNodeValue();
						}else
						if(nodeName.equals("description")){
							Node cur = child.getFirstChild();
							if(cur != null)
								description = cur.getNodeValue();
							// A missing, empty or blank text such as "  " is replaced by the
							// placeholder.
							if(description == null || description.trim().length() < 1)
								description = "No additional details";
						}else
						if(nodeName.equals("keywords")){
							keywords = child.getFirstChild().getNodeValue();
						}else
						if(nodeName.equals("firstIndex")){
							firstIndex = child.getFirstChild().getNodeValue();
						}else
						if(nodeName.equals("urlPattern")){
							urlPattern = "";
							NodeList patList = child.getChildNodes();
							for(int m = 0; m < patList.getLength(); m++){
								urlPattern = urlPattern + patList.item(m).getNodeValue();
							}
						}else
						if(nodeName.equals("isAdult")){
							String value = child.getFirstChild().getNodeValue();
							// Only the exact text "1" marks a comic as adult; "true" or "0" leave
							// it false.
							adult = "1".equals(value);
						}
					}
					
					// A later comic with the same name replaces the earlier entry, and a comic
					// without a name element is stored under a null key.
					_list.put(name, new ComicInfo(
								name, savePrefix, website,
								artist, updated, genre,
								description, keywords,
								firstIndex, urlPattern,
								adult, _context));
					
					//load the icon if it exists
					File iconDir = _context.getDir("icons", Context.MODE_PRIVATE);
					File iconFile = new File(iconDir, savePrefix + ".gif");
					// Downloads only when the icon file resolves inside iconDir, does not exist
					// yet and storage is mounted; a savePrefix such as "../x" resolves outside
					// iconDir and gets no download.
					if(isInside(iconDir, iconFile) && !iconFile.exists() && exStoreExists){
						iconFile.createNewFile();
						InputStream is = LoadingUtil.get("http://www.comics-service.example/service/icons/" + savePrefix + ".gif",
								Preferences.getTimeout());
						Bitmap icon = null;
						// A decode failure is stored in _e rather than logged, and the loop
						// carries on with the next comic.
						try{
							icon = BitmapFactory.decodeStream(is);
						}catch(Throwable t){
							//exception could occur loading icon?
							_e = t;
						}
						if(icon != null){
							FileOutputStream out = new FileOutputStream(iconFile);
							// PNG is lossless, so the quality value of 100 has no effect on the
							// output.
							icon.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.close();
						}
					}
				}catch(Throwable t){
					//Boo how do we show an error to the user in a Non UI thread!!?!
					Logger.getLogger().logException(t, _context, name, null);
				}
			}
		}catch(Throwable t){
			// Kept so the listener can read it through getError once loadedPage is called.
			_e = t;
		}
		
		// Sent on every path, so the listener is told exactly once per run.
		handler.sendEmptyMessage(0);
	}
	
	public Throwable getError(){
		return _e;
	}
	
	private static boolean isInside(File dir, File file) throws IOException{
		// Appending the separator stops a sibling such as ".../icons2/a.gif" from matching a
		// directory ".../icons".
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
}
