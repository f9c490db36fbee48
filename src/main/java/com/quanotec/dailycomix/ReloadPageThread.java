/*
 * Reloads the provider's current page on a background thread by navigating to the provider's own
 * index, keeping any failure for getError() and posting completion unless interrupted.
 */
package com.quanotec.dailycomix;

import com.quanotec.dailycomix.provider.ComicInfo;

public class ReloadPageThread extends RetrievingPageThread {

	public ReloadPageThread(ComicInfo provider, ILoadListener listener) {
		super(provider, listener);
	}
	
    public void run()
    {
    	try
    	{
    		_provider.goToIndex(_provider.getIndex());
    	}
    	catch(Throwable e)
    	{
    		_e = e;
    	}

    	if(!Thread.interrupted())
    		handler.sendEmptyMessage(LOAD_COMPLETE);
    }
}
