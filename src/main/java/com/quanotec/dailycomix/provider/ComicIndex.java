/*
 * Value object for one comic entry: a position number, a display title and an index string. Two
 * entries are equal when their position and index match, whatever their titles.
 */
package com.quanotec.dailycomix.provider;

public class ComicIndex {
	private int 	_ordr;
	private String 	_title;
	private String 	_index;
	
	/**
	 * The title defaults to the index string itself.
	 */
	public ComicIndex(int ordr, String index) {
		_index = index;
		_title = _index;
		_ordr = ordr;
	}
	
	public ComicIndex(int ordr, String title, String index) {
		_title = title;
		_index = index;
		_ordr = ordr;
	}

	public String title() {
		return _title;
	}
	
	public String index() {
		return _index;
	}
	
	public int ordr() {
		return _ordr;
	}

	/**
	 * The title is ignored, so the same page saved under different titles counts as one entry.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean retVal = false;
		if (obj instanceof ComicIndex) {
			ComicIndex comparison = (ComicIndex) obj;
			retVal = this._ordr == comparison._ordr
					&& this._index.equals(comparison._index);
		}
		return retVal;
	}	
}
