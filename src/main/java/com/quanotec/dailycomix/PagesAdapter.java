/*
 * Binds each row map's "ordr" and "title" values to the pagerow label views, then sets each row's
 * background from the colour array by position.
 */
package com.quanotec.dailycomix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PagesAdapter extends SimpleAdapter {
	private int[] _colors;
	
	public PagesAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		super(
				context, 
				data, 
				R.layout.pagerow,
				new String[]{"ordr", "title"}, 
				new int[] { R.id.list_ordr, R.id.list_label });
		// A new int array is zero-filled, so every row gets colour 0, which is fully transparent.
		_colors = new int[data.size()];
	}
	
	public PagesAdapter(
			Context context, 
			ArrayList<HashMap<String, String>> data,
			int[] colors) {
		this(context, data);
        // colors needs at least one entry per data row, otherwise getView throws for the later
        // positions.
        _colors = colors;
    }
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setBackgroundColor(_colors[position]);
        return view;
    }
}
