/*
 * Backs a list whose rows pair a comic name with its icon. The base ArrayAdapter fills the text
 * label of each iconrow row, then getView looks up that name's icon bitmap through
 * ComicInfoProvider in the app's private icons directory.
 */
package com.quanotec.dailycomix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quanotec.dailycomix.provider.ComicInfoProvider;

public class ComicsAdapter extends ArrayAdapter<String> {
	private Context _context;
	
	public ComicsAdapter(Context context, String[] items) {
        super(context, R.layout.iconrow, R.id.list_label, items);
        _context = context;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		ImageView icon = (ImageView)row.findViewById(R.id.list_icon);
		Bitmap image = ComicInfoProvider.getInstance(_context).getIcon(_context.getDir("icons", Context.MODE_PRIVATE), getItem(position));
		// A missing or already recycled bitmap falls back to the bundled no_icon image, because a
		// recycled bitmap cannot be drawn.
		if (image != null && !image.isRecycled()) {
			icon.setImageDrawable(
					new BitmapDrawable(_context.getResources(), image)
					);
		} else {
			icon.setImageResource(R.drawable.no_icon);
		}

        return row;
    }
}
