/*
 * Lets a comic provider list its series names and select one by index.
 */
package com.quanotec.dailycomix;

import java.util.ArrayList;

public interface SeriesProvider
{
	public ArrayList<String> getSeriesNames();
	public void setSeriesIndex(int iSeries);
	public int getCurrent();
}
