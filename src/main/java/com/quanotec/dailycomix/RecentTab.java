/*
 * Lists recently visited comics from ComicInfoProvider. Tapping an entry opens ViewActivity with
 * that entry's text as the "name" extra. The clear button empties the stored list and rebuilds the
 * view.
 */
package com.quanotec.dailycomix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quanotec.dailycomix.provider.ComicInfoProvider;

import java.util.ArrayList;

public class RecentTab extends  ChooserActivity implements View.OnClickListener
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent);
        
    }
	@Override
	public void onSaveInstanceState(Bundle b){}	

	public void refresh()
	{
		// Each call sets a fresh getAdapter() result on the list and re-attaches its listeners.
		getListView();
	}
	
	public String[] getComicNames()
	{
		return ComicInfoProvider.getInstance(this).getRecentlyVisitedComics();
	}
	
	protected View getListView()
	{
		// Wires up the list, its click and long-click listeners, and the clear button; the view
		// returned is the outer layout, not the list.
		_listView = (ListView) findViewById(R.id.recent_lv);
		_listView.setAdapter(getAdapter());
		_listView.setOnItemClickListener(getItemClickListener());
		_listView.setOnItemLongClickListener(this);
		_listView.setTextFilterEnabled(true);
		_listView.requestFocus();
		
		Button clearButton = (Button) findViewById(R.id.clear_recent_button_id);
		clearButton.setOnClickListener(this);
		
		return findViewById(R.id.recent_ll);
	}
	
	protected AdapterView.OnItemClickListener getItemClickListener()
	{
		return new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Intent myIntent = new Intent(RecentTab.this, ViewActivity.class);
				myIntent.putExtra("name", _listView.getItemAtPosition(position).toString());	    	
				startActivity(myIntent);
			}
		};
	}

	public void onClick(View v)
	{		
		// Replaces the stored history with an empty list, then refresh() rebinds the list so it
		// shows that.
		ComicInfoProvider.getInstance(RecentTab.this).setRecentlyVisitedComics(new ArrayList<String>());
		refresh();
	}
}
