/*
 * Lists other apps in a vertical RecyclerView backed by OtherAppsAdapter. It reuses the base class
 * toolbar setup with the drawer turned off, so the base class locks any drawer closed, and it
 * supplies other_apps_activity as the layout the base class inflates before the list is bound.
 */
package com.dordavio.quicksimplegallery.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.OtherAppsAdapter;

public class OtherAppsActivity extends NavigationDrawerBaseActivity
{
	public int getResourceLayoutId()
	{
		return R.layout.other_apps_activity;
	}
	
	RecyclerView mRecyclerView;
	OtherAppsAdapter mAdapter;
	
	@Override
	public boolean mayCreateNavigationDrawer()
	{
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mRecyclerView = (RecyclerView)findViewById(R.id.mainRecyclerView);
		mAdapter = new OtherAppsAdapter(this);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
		
		mRecyclerView.setHasFixedSize(true);
		
		mRecyclerView.setAdapter(mAdapter);
	}
}
