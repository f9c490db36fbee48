/*
 * Supplies every comic name from the shared ComicInfoProvider to the chooser list, and starts a
 * background reload of the list when the provider returns none.
 */
package com.quanotec.dailycomix;

import com.quanotec.dailycomix.provider.ComicInfoProvider;

public class AllComicsTab extends ChooserActivity {

	@Override
	public String[] getComicNames() {
		String[] ret = ComicInfoProvider.getInstance(this).getAllComicNames();
		// A reload only starts here; this call still returns the null or empty array, and the list
		// is rebuilt once the reload calls loadedPage().
		if (ret == null || ret.length == 0){
			reloadComicsList();
		}
		return ret;
	}
}
