/*
 * Supplies the three fragments of PagerActivity's ViewPager and titles them by page index. It
 * keeps each fragment it creates so the activity can reach pages directly.
 */
package com.talrevik.utilits.hibernate;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import java.util.HashMap;

public class PagerAdapter extends FragmentPagerAdapter {
	/**
	 * Filled only by getItem, so pages the pager has not created yet are absent.
	 */
	private HashMap<Integer, Fragment> fragments; 
	private PagerActivity activity;
	
    public PagerAdapter(FragmentManager mgr, PagerActivity activity) {
        super(mgr);
        this.fragments = new HashMap<Integer, Fragment>();
        this.activity = activity;
    }

    @Override
    public int getCount() {
    	// Must match PagerActivity's three page constants.
    	return 3;
    }

    //getItem is called to instantiate the fragment for the given page.
    @Override
    public Fragment getItem(int position) {
		Fragment f = PagerFragment.newInstance(position);
		fragments.put(position, f);
		Log.w("HIB", "new PagerFragment for " + position);
		return f;
    }
    
	public Fragment getCachedItem(int position) {
		// Returns null for a page not created yet.
		return fragments.get(position);
	}

    @Override
    public CharSequence getPageTitle(int position) {
    	return position == PagerActivity.FRAGMENT_INSTALLED ? activity.getString(R.string.installed_apps) : 
    			position == PagerActivity.FRAGMENT_LISTED ? activity.getString(R.string.hibernated_processes) : 
				activity.getString(R.string.insistent_processes) ;
    }
}
