/*
 * Loads a ComicInfo off the UI thread. run() does the work, stores any Throwable in _e, then posts
 * LOAD_COMPLETE to handler. The handler calls the listener's loadedPage(), plus loadedSeries()
 * when the provider is a SeriesProvider.
 */
package com.quanotec.dailycomix;

import android.os.Handler;
import android.os.Message;

import com.quanotec.dailycomix.provider.ComicInfo;

public class RetrievingPageThread extends Thread
{
	protected static final int LOAD_COMPLETE = 0;
	protected ComicInfo _provider;
	protected ILoadListener _listener;
	protected Throwable _e = null;
	
	    // Notifies the listener on the creating thread once loading has finished.
	protected Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            
        	_listener.loadedPage();    
        	
        	if(_provider instanceof SeriesProvider)
        		_listener.loadedSeries();
        }
    };
	
	public RetrievingPageThread(ComicInfo provider, ILoadListener listener)
	{
		_provider = provider;
		_listener = listener;
		
	}
	
	public final Throwable getError()
	{
		return _e;
	}
	

    // Initializes the provider, keeping any error for getError()
    public void run()
    {
    	try
    	{
    		_provider.initialize();
    	}
    	catch(Throwable e)
    	{
    		_e = e;
    	}

    	// Thread.interrupted() also clears the interrupt flag; an interrupted thread sends
    	// nothing, so the listener gets no callback.
    	if(!Thread.interrupted())
    		handler.sendEmptyMessage(LOAD_COMPLETE);
    }
}
