/*
 * Base activity for screens with a toolbar and an optional left navigation drawer. Subclasses
 * supply their layout through getResourceLayoutId and can turn the drawer off through
 * mayCreateNavigationDrawer. onCreate then either locks the drawer closed or builds an
 * ActionBarDrawerToggle whose callbacks forward to empty hook methods and use reflection to widen
 * or zero the drawer's edge drag area. onCreate also records the installed version code and opens
 * the featured-features dialog after an upgrade. Toolbar visibility is reapplied on every resume,
 * and in the GalleryElitePro build toggleToolbar can flip it.
 */
package com.dordavio.quicksimplegallery.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.AppVersionsManager;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.PreferencesManager;

import java.lang.reflect.Field;

public class NavigationDrawerBaseActivity extends FileOperationActivity
{
	protected Toolbar mToolbar;
	public ActionBarDrawerToggle mDrawerToggle;
	DrawerLayout mDrawerLayout;
	
	/**
	 * Edge width used while the drawer is closed; setDragArea writes it as-is into the dragger's
	 * edge size, with no dp conversion.
	 */
	final int EXTENDED_DRAG_AREA = 90;
	
	/**
	 * Looks up the platform dimension "status_bar_height" by name; getIdentifier returns 0 when it
	 * is absent, and the method then returns 0.
	 */
	public int getStatusBarHeight() 
	{ 
      int result = 0;
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      
      if (resourceId > 0) 
      {
          result = getResources().getDimensionPixelSize(resourceId);
      } 
      
      return result;
	}
	
	public boolean mayCreateNavigationDrawer()
	{
		return true;
	}
	
	/**
	 * onCreate passes this value straight to setContentView, so every subclass needs to return a
	 * real layout.
	 */
	public int getResourceLayoutId()
	{
		//we must override this!
		return 0;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 3 marks a document-tree pick; on success only the persistable read/write
		// grant is taken here.
		if (requestCode == 3)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Uri treeUri = data.getData();

				// Persist access permissions.
				getContentResolver().takePersistableUriPermission(treeUri,
						  Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
	}
	
	void dealWithUpgrades()
	{
		//deal with upgrades:
		try
		{
			// If the package lookup fails, the exception is printed and Globals.currentVersion
			// keeps its earlier value.
			Globals.currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		// A stored version of 0 means no earlier run was recorded, so fresh installs skip the
		// dialog; a change between runs, such as 41 then 42, opens it.
		if (Globals.previousRunWasWithVersion != 0 && Globals.previousRunWasWithVersion != Globals.currentVersion)
		{
			//let's show the featured features dialog:
			CommonFunctions.openFeaturedFeaturesDialog(getSupportFragmentManager());
		}
		
		// Saved on every start so the next start compares against this run's version.
		Globals.previousRunWasWithVersion = Globals.currentVersion;
		PreferencesManager.savePreviousRunWasWithVersion();
	}
	
	@SuppressWarnings("deprecation")
	void dealWithDrawer()
	{
		if (mayCreateNavigationDrawer())
		{
			// ActionBarDrawerToggle ties together the the proper interactions between the sliding drawer and the action bar app icon
			mDrawerToggle = 
					new ActionBarDrawerToggle
					(
						this,                  /* Host Activity */
						mDrawerLayout,         /* DrawerLayout object */
						mToolbar,
						R.string.general_empty, /* "open drawer" description for accessibility */
						R.string.general_empty  /* "close drawer" description for accessibility */
					) 
			{
				// Closed widens the left edge drag zone to EXTENDED_DRAG_AREA so the drawer can be
				// pulled from further in; opened sets it to 0.
				public void onDrawerClosed(View view) 
				{    
					NavigationDrawerBaseActivity.this.onDrawerClosed();
					setDragArea(EXTENDED_DRAG_AREA);
				}
				public void onDrawerOpened(View drawerView) 
				{      
					NavigationDrawerBaseActivity.this.onDrawerOpened();
					setDragArea(0);
				}
				public void onDrawerStateChanged(int newState)
				{
					NavigationDrawerBaseActivity.this.onDrawerStateChanged();
				}

				public void onDrawerSlide(View drawerView, float slideOffset)
				{
					NavigationDrawerBaseActivity.this.onDrawerSlide();
				}
			};
		}
	}
	
	/**
	 * Empty hooks that subclasses override; the toggle calls them on drawer close, open, state
	 * change and slide.
	 */
	public void onDrawerClosed()
	{
		
	}
	
	public void onDrawerOpened()
	{
		
	}
	
	public void onDrawerStateChanged()
	{
		
	}

	public void onDrawerSlide()
	{
		
	}
	
	@Override
    public void onCreate(Bundle icicle) 
	{
        super.onCreate( icicle);
        
        setContentView(getResourceLayoutId());
        
        mToolbar = findViewById(R.id.toolbarAB);
        setTopToolbarVisibility();
        setSupportActionBar(mToolbar);
		CommonFunctions.setToolbarBackground(mToolbar, this);
        
        if (getSupportActionBar()	!= null)
        {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        	getSupportActionBar().setHomeButtonEnabled(true);
        }
        
        // When the drawer is enabled, the layout needs a drawer_layout view, because the toggle is
        // added to it directly as a listener.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (!mayCreateNavigationDrawer())
        {
        	if (mDrawerLayout != null)
        	{
        		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        	}
        }
        else
        {
        	dealWithDrawer();
        	
			mDrawerLayout.addDrawerListener(mDrawerToggle);
        }

        // Runs last, after the toolbar and drawer exist, so the featured-features dialog is shown
        // over a fully built screen.
        dealWithUpgrades();
    }
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // mDrawerToggle stays null when the drawer is disabled, hence the null checks here and in
        // onConfigurationChanged.
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
        {
			mDrawerToggle.syncState();
        }
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
		{
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Does nothing when the drawer is disabled; if either private field cannot be found or set,
	 * the exception is printed and the edge size stays as it was.
	 */
	public void setDragArea(int width)
	{
		if (!mayCreateNavigationDrawer())
		{
			return;
		}
		
		//Uses reflection to change the edge size of the drawer's left dragger:
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout); 
		try 
		{
			Field mDragger = drawerLayout.getClass().getDeclaredField("mLeftDragger");
			mDragger.setAccessible(true);
			ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(drawerLayout);

			Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
			mEdgeSize.setAccessible(true);

			mEdgeSize.setInt(draggerObj, width);
		} 
		catch (NoSuchFieldException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		}
	}
	
	void setTopToolbarVisibility()
	{
		mToolbar.setVisibility(CommonFunctions.showTopToolbar(this) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Only the GalleryElitePro build can toggle; the flipped flag is applied at once and saved to
	 * preferences.
	 */
	public void toggleToolbar()
	{
		if (!AppVersionsManager.isGalleryElitePro())
		{
			return;
		}
		
		Globals.hideTopToolbar = !Globals.hideTopToolbar;
		
		mToolbar.setVisibility(Globals.hideTopToolbar  ? View.GONE : View.VISIBLE);
		PreferencesManager.saveHideTopToolbarToPreferences();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		setTopToolbarVisibility();
	}
}
