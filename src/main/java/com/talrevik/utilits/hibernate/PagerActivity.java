/*
 * Shows three swipeable pages of packages and lets the user filter them by a search query, check
 * rows, and add packages to or remove them from the state's package list. fillProcessList reads
 * the installed packages from PackageManager and indexes them by name. populatePackages then turns
 * one of AppState's name lists into row maps, drops rows that miss the query and sorts the rest by
 * label, and bindListView renders those maps. selectedCount and installedCount track checked rows
 * and decide which menu items are visible, so every change to them is followed by
 * invalidateOptionsMenu. Page fragments come from PagerAdapter.getCachedItem, which returns null
 * until the ViewPager has created a page; callers log that case and skip it.
 */
package com.talrevik.utilits.hibernate;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PagerActivity extends FragmentActivity {
	/**
	 * Marks that no page is chosen; onPrepareOptionsMenu enables the remove, select-all and
	 * clear-all items only when currentFragment differs from it.
	 */
	private static int NO_FRAGMENT = -1; 
	
	/**
	 * Page indices: they equal the ViewPager positions and PagerAdapter titles, and they are
	 * passed as the type argument to fillProcessList, bindListView and state.getListSize.
	 */
	public static int FRAGMENT_INSTALLED = 0;
	public static int FRAGMENT_LISTED = 1;
	public static int FRAGMENT_INSISTENT = 2;
	/**
	 * Bounds the loop in refreshLists and must equal PagerAdapter.getCount, which is 3.
	 */
	private static int FRAGMENT_MAX = 3;
	
	/**
	 * Shared resizer that builds the row icons in populatePackages; its getDefaultSize is also the
	 * width of the tap zone that opens app details in listener.
	 */
	private final static HibernateActivity.IconResizer ir = new HibernateActivity.IconResizer();
	public AppState state; 
	
	private PagerAdapter pager;
	private int currentFragment = NO_FRAGMENT;
	/**
	 * Lower-cased filter text. queryOld keeps the previous value so the search-dismiss listener
	 * can skip a refresh when nothing changed.
	 */
	private String query = "";
	private String queryOld = "";
	private SearchManager sm = null;
	/**
	 * Checked rows on the listed page. totalCount is the size of state.listOfPackages at the last
	 * fill, and select-all stays visible while the two differ.
	 */
	private int selectedCount = 0;
	private int totalCount; 
	/**
	 * Checked rows on the installed page; the hibernate menu item is shown only when this is
	 * nonzero.
	 */
	private int installedCount = 0;
	
	/**
	 * X of the last touch on a list, written by toucher before listener reads it in the same tap.
	 */
	private int touchPositionX;
	
	@SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = (AppState) this.getApplication();
        
        // A missing extra or true opens the listed page, and false opens the insistent page.
        Boolean b = true;//hibernated list is default state 
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	b = extras.getBoolean("hibernatedlist", true);
        } 
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);//must go first
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
       		ActionBar actionBar = getActionBar();
       		if (actionBar != null) {
       			actionBar.setDisplayHomeAsUpEnabled(true);
       			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) actionBar.setHomeButtonEnabled(true);
       		}
		}
        
		setContentView(R.layout.pager);
		// Applies the launching intent so an activity started by a search opens already filtered.
		assignIntent(getIntent());
		
		sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    // Refreshes the pages only when the query changed. Example: the filter is "cam", the
	    // search key sets query to "" and queryOld to "cam", and dismissing the dialog without
	    // submitting then differs, so the lists come back unfiltered. If the filter was already
	    // "", nothing is rebuilt.
	    sm.setOnDismissListener(new SearchManager.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (!queryOld.equals(query)) refreshLists();
			}
	    	
	    });
	    
		currentFragment = b ? FRAGMENT_LISTED : FRAGMENT_INSISTENT;
		
		setTitle(getString(R.string.status) + " (" + state.getListSize(currentFragment) + ")");
		
		ViewPager pr = (ViewPager)findViewById(R.id.pager);
        pager = new PagerAdapter(getSupportFragmentManager(), this);
        pr.setAdapter(pager);
        // Keeps currentFragment equal to the visible page and rebuilds the menu so its items match
        // that page.
        pr.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
        	public void onPageScrollStateChanged(int scrollState) {}
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        	public void onPageSelected(int position) { 
        		currentFragment = position;
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
        	}
        	
        });
        
        pr.setCurrentItem(currentFragment);
        if (!state.runService) Toast.makeText(this, getString(R.string.lists_not_populated), Toast.LENGTH_LONG).show();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Clears the query before opening search so that dismissing the dialog restores the
        // unfiltered lists.
        if(keyCode == KeyEvent.KEYCODE_SEARCH){
        	assignQuery("");
            onSearchRequested();
            return true;
        } else return super.onKeyDown(keyCode, event);
    }
	
    private void assignIntent(Intent intent) {
		String q;
		// Only ACTION_SEARCH intents carry a query; any other intent clears the filter.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		      q = intent.getStringExtra(SearchManager.QUERY);
		} else {
			q = "";
		}
		assignQuery(q);
    }
    
    private void assignQuery(String q) {
    	queryOld = query;
    	// Lower-cased here and matched against lower-cased package names and labels in
    	// populatePackages, so filtering ignores case.
    	query = q.toLowerCase();
    }
    
    /**
     * With no query the title is "status (N)". With query "cam" and a created page it shows 3
     * matching rows out of 10 in the state's list as "\"cam\" (3/10)". If the page is not created
     * yet, only the quoted query is shown.
     */
    private void updateTitleWithQuery() {
		if (query.length() == 0) {
			setTitle(getString(R.string.status) + " (" + state.getListSize(currentFragment) + ")");
		} else {
			PagerFragment pf = (PagerFragment) pager.getCachedItem(currentFragment);
			if (pf == null) {
				setTitle("\"" + query + "\"");
			} else {
				setTitle("\"" + query + "\" (" + pf.getListSize() + "/" + state.getListSize(currentFragment) + ")");
			}
		}
    }
	
	//Here we populate our listview using SimpleAdapter 
	public SimpleAdapter bindListView(final int type, ListView listView, final ArrayList<HashMap<String, Object>> processList) {
        // Binds "package" to text1 and "process" to text2. getView then adds the checkbox, icon
        // and label colour from the row's other keys.
        final SimpleAdapter adapter = new SimpleAdapter(this, processList, R.layout.complex_list_item, 
        		new String[] {
        			"package",
        			"process"
        		}, new int[] {android.R.id.text1, android.R.id.text2}){
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
                // Let SimpleListAdapter set up some defaults
                View result = super.getView(position, convertView, parent);
                // Row views are reused, so checked state, visibility, enablement and colour are
                // set on every path rather than only when a key is present.
                CheckBox chk = (CheckBox) result.findViewById(R.id.checkbox); 
                
                //first we set checked unchecked state
                Boolean b = (Boolean)processList.get(position).get("selected");
                if (b!=null) {
                	chk.setChecked(b);
                } else {
                	chk.setChecked(false);
                }
              
                //Next we set icon
				Drawable d = (Drawable)processList.get(position).get("icon");
				
                if (d!=null) {
                	ImageView iv = (ImageView) result.findViewById(R.id.process_icon);
                	iv.setImageDrawable(d);
                }

                //Next and last step - enabling checkbox
                if (type == FRAGMENT_INSISTENT) {
                	result.setEnabled(false);
                	chk.setVisibility(View.GONE);
                } else {
                	result.setEnabled(true);
                	chk.setVisibility(View.VISIBLE);
                	// Takes the theme's default text colour from a throwaway TextView; the dimmed
                	// variant keeps its RGB at alpha 128.
                	int defColor = (new TextView(PagerActivity.this)).getTextColors().getDefaultColor();
                	int defColorDimmed = Color.argb(128, Color.red(defColor), Color.green(defColor), Color.blue(defColor));
                	TextView tv = (TextView) result.findViewById(android.R.id.text1);
                	// Listed page: a row flagged "interactive" gets a green label, otherwise a row
                	// flagged "insist" gets an orange one. "interactive" wins when both are set.
                	if (type == FRAGMENT_LISTED) {
		                b = (Boolean)processList.get(position).get("interactive");
		                if (b != null && b) {
		                	tv.setTextColor(Color.rgb(0, 192, 0));
		                } else {
			                b = (Boolean)processList.get(position).get("insist");
			                if (b != null && b) {
			                	tv.setTextColor(Color.rgb(255, 128, 0));
			                } else {
			                	tv.setTextColor(defColor);
			                }
		                }
	                } else {
	                	// Installed page: "included" rows are disabled, have no checkbox and are
	                	// drawn half-transparent. System apps are yellow, also at half alpha when
	                	// included.
	                	b = (Boolean)processList.get(position).get("system");
	                	Boolean included = (Boolean)processList.get(position).get("included");
	                	if (included != null && included) {
	                		chk.setVisibility(View.GONE);
	                		result.setEnabled(false);
	                		if (b != null && b){
	                			tv.setTextColor(Color.argb(128, 255, 255, 0));
	                		} else {
	                			tv.setTextColor(defColorDimmed);
	                		}
	                	} else if (b != null && b) {
		                	tv.setTextColor(Color.rgb(255, 255, 0));
		                } else {
		                	tv.setTextColor(defColor);
		                }
	                }
                }
                
                return result;
            }
        };
        
        listView.setAdapter(adapter);
        
        // Click and touch listeners are attached only where rows can be checked; toucher must
        // record the x position before the click is handled.
        if (type != FRAGMENT_INSISTENT) {
        	listView.setOnItemClickListener(listener);
        	listView.setOnTouchListener(toucher);
        }
        return adapter;
	}
	
	//This method retrieves app names, package names and icons 
	//from PackageManager and fills out our HashMap list.
	public void fillProcessList(int type, ArrayList<HashMap<String, Object>> processList){
        final PackageManager pm = getApplicationContext().getPackageManager();
        // The list is cleared first, so any early return leaves the page empty.
        processList.clear();

	    List<PackageInfo> installedPackages;
	    try {
	    	installedPackages = pm.getInstalledPackages(0);
	    } catch (Exception e) {
	        Log.e("HIB", "fillProcessList failed:" + e.toString());
			// Stores a message resource on the shared state and leaves the list empty.
			state.exceptionInPackageManager = R.string.pmexception;
	    	return;
	    }
	    
	    // Maps package name to ApplicationInfo; names in the state's lists that are not installed
	    // look up null.
	    HashMap<String, ApplicationInfo> index = new HashMap<String, ApplicationInfo>();
	    for (PackageInfo pi : installedPackages) {
	    	ApplicationInfo ai = pi.applicationInfo ;
	    	index.put(ai.packageName, ai);
	    }
	    
		// Fresh row maps have no "selected" key, so every row starts unchecked and the listed-page
		// counters are reset to match.
		if (type == FRAGMENT_LISTED) {
			populatePackages(state.listOfPackages, index, pm, processList);
			totalCount = state.listOfPackages.size();
			selectedCount = 0;
		} else if (type == FRAGMENT_INSISTENT) {
			populatePackages(state.listOfEliminated, index, pm, processList);
		} else {
			try {
				// The installed list is read only if the state's lock is free right now. Otherwise
				// the pmtooslow message is stored and the page stays empty.
				if (state.lockNoWait()) {
					populatePackages(state.listOfInstalled, index, pm, processList);
					state.unlock();
				} else {
					state.exceptionInPackageManager = R.string.pmtooslow;
				}
			} catch (InterruptedException e){
				Log.e("HIB", "Installed list:" + e.toString());
			}
			installedCount = 0;
		}
	}
	
    private void populatePackages(List<String> listOfPackages, HashMap<String, ApplicationInfo> index, 
    		PackageManager pm, ArrayList<HashMap<String, Object>> processList) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Icons wider than a quarter of the screen are swapped for the default icon; on a 720 px
		// screen that means any icon wider than 180 px.
		int width = metrics.widthPixels;
		
		long time = System.currentTimeMillis();
	    for (String s : listOfPackages) {
		    HashMap<String, Object> hm = new HashMap<String, Object>();
		    hm.put("package", s);
		    ApplicationInfo ai = index.get(s);

		    String name = null;  //let's get human-readable name first
		    if (ai != null) {
			    try {
			    	name = pm.getApplicationLabel(ai).toString();
			    } catch (Resources.NotFoundException e) {
			    }
		    }
		    
		    // An unresolved label shows the unknown string and marks the row "included", so it
		    // cannot be checked on the installed page.
		    if (name == null) {
		    	name = getString(R.string.unknown);
		    	hm.put("included", true);
		    }
			hm.put("process", name);
			
			// A row is kept when the query is empty or appears in the package name or the label.
			// Rows filtered out here skip the icon lookup below.
			if (query.length() > 0 && !s.toLowerCase().contains(query) && !name.toLowerCase().contains(query)) continue; 

			Drawable d = null;  //then we process icons
			if (ai != null) {
		    	try{
		    		d = pm.getApplicationIcon(ai);
			    } catch (Exception e) {
				    	Log.e("HIB", "getApplicationIcon failed:" + e.toString());
			    } 
		    	// The "system" flag is set only when the package is installed.
		    	hm.put("system", ProcessList.isSystemApp(ai));
			}
			if (d == null || d.getIntrinsicWidth() > width/4) d = getResources().getDrawable(R.drawable.ic_launcher_default); 
			d = ir.createIconThumbnail(d);
			if (d!=null) hm.put("icon", d);
			
			// Flags from the state's lists that drive the label colours in bindListView.
			if (state.listOfEliminated.contains(s)) hm.put("insist", true);
			if (state.listOfForeground.contains(s)) hm.put("interactive", true);
			
		    // Packages already in listOfPackages, and this app's own package, are marked included
		    // so they cannot be added again.
		    if (state.listOfPackages.contains(s)) {
		    	hm.put("included", true);
		    } else if (s.equals(getApplicationContext().getPackageName())) {
		    	hm.put("included", true);
		    }
		    
		    processList.add(hm);
	    }
	    
		Log.v("HIB", processList.size() + " packages listed in " + (System.currentTimeMillis() - time));
		
	    // Orders rows by label with String.compareTo, which is case-sensitive, so "Zoo" sorts
	    // before "app".
	    Collections.sort(processList, new Comparator<HashMap<String, Object>>() {
	           @Override 
	           public int compare(HashMap<String, Object> lhs,  HashMap<String, Object> rhs) {
	               return ((String)lhs.get("process")).compareTo((String)rhs.get("process"));
	           }
	    });
	    
	    // Uses currentFragment, not type, so the title always describes the visible page.
	    updateTitleWithQuery();
	} 
	
    // Called to initialize the contents of the options menu. 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate options menu items from a resource file. 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_hlist, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.findItem(R.id.options_hlist_remove).setEnabled(currentFragment != NO_FRAGMENT);
    	menu.findItem(R.id.options_hlist_select_all).setEnabled(currentFragment != NO_FRAGMENT);
    	menu.findItem(R.id.options_hlist_clear_all).setEnabled(currentFragment != NO_FRAGMENT);

    	// Enabled state depends only on a page being chosen; visibility also depends on the page
    	// and on the counters.
    	menu.findItem(R.id.options_hlist_remove).setVisible((selectedCount != 0) && (currentFragment == FRAGMENT_LISTED));
    	menu.findItem(R.id.options_hlist_select_all).setVisible((selectedCount != totalCount) && (currentFragment == FRAGMENT_LISTED));
    	menu.findItem(R.id.options_hlist_clear_all).setVisible((selectedCount != 0) && (currentFragment == FRAGMENT_LISTED));
    	
    	menu.findItem(R.id.options_hibernate).setVisible((installedCount != 0) && (currentFragment == FRAGMENT_INSTALLED));
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle all of the options menu items 
    	boolean result = false;
        switch (item.getItemId()) {
        	case android.R.id.home: 
        		// Home and Up return to HibernateActivity and close this screen.
        		callMainActivity();
        		result = true;
                break;
            case R.id.options_hibernate:
            	addSelectedItems();
                result = true;
                break;
            case R.id.options_filter:   
            	assignQuery("");
            	onSearchRequested();
                result = true;
                break;
            case R.id.options_hlist_remove:
            	removeSelectedItems();
            	// Refreshes the installed page so packages just removed are no longer shown as
            	// included.
            	refreshInstalled();
                result = true;
                break;
            case R.id.options_hlist_clear_all:
            	selectAllItems(false);
                result = true;
                break;
            case R.id.options_hlist_select_all:
            	selectAllItems(true);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        assignIntent(intent);
        refreshLists();
    }
    
    private void refreshLists() {
    	// Only pages the adapter has already created are refilled. Both counters reset because the
    	// rebuilt rows are unchecked.
    	for (int i = 0; i < FRAGMENT_MAX; ++i) {
    		PagerFragment pf = (PagerFragment) pager.getCachedItem(i);
    		if (pf != null) {
    			fillProcessList(i, pf.getList());
	    		pf.updateAdapter();
    		} else {
    			Log.e("HIB", "refreshLists null at " + i);
    		}
    	}
    	selectedCount = 0;
    	installedCount = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
    }
    
    //------------------------------------LISTENERS----------------------------------------
    private void addSelectedItemsCore() {
		// Collects checked package names from the current page and marks those rows included, so
		// they turn disabled in place. If at least one was checked, it hands them to the state,
		// restarts the service and rebuilds the listed page.
		ArrayList<String> list = new ArrayList<String>();
		
		PagerFragment pf = (PagerFragment) pager.getCachedItem(currentFragment);
		if (pf != null) {
			for (HashMap<String, Object> hm : pf.getList()) {
				Boolean selected = (Boolean)hm.get("selected");//adding checked only
				if (selected != null && selected) {
					list.add((String)hm.get("package"));
					hm.put("included", true);
				}
			}
			if (list.size() != 0) {
				state.updatePackageList(list);
				state.restartService();
				
				installedCount = 0;
				pf.updateAdapter();
		    	
				PagerFragment pf2 = (PagerFragment) pager.getCachedItem(FRAGMENT_LISTED);
				if (pf2 == null) {
					Log.e("HIB", "addSelectedItemsCore null at FRAGMENT_LISTED");
					return;
				}
				fillProcessList(FRAGMENT_LISTED, pf2.getList());
				selectedCount = 0;
	    		pf2.updateAdapter();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
			}
		} else {
			Log.e("HIB", "addSelectedItemsCore null at " + currentFragment);
		}
    }
    
    private void addSelectedItems() {
    	// Until the warning has been accepted once, each add shows a dialog. Only the positive
    	// button stores the flag and performs the add.
    	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PagerActivity.this);
    	if (!preferences.getBoolean("installedWarning", false)) {
    		new DialogCallback(PagerActivity.this, getString(R.string.warning_installed)) {
    			@Override
    			public void run() {
    				if (buttonPressed == AlertDialog.BUTTON_POSITIVE) {
    					preferences.edit().putBoolean("installedWarning", true).commit();
    					addSelectedItemsCore(); 
    				}
    			}
    		};
    	} else {
    		addSelectedItemsCore(); 
    	}
    }
    
    private void callMainActivity() {
        Intent activity = new Intent(PagerActivity.this, HibernateActivity.class);
        // REORDER_TO_FRONT brings an existing HibernateActivity forward instead of stacking a new
        // one.
        activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(activity);
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // Called when the Back Button is pressed. 
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        	callMainActivity();
    	else
    		super.onBackPressed();
    }

    //this run whenever currentFragment is FragmentLIsted 
    private void selectAllItems(boolean b) {
    	PagerFragment pf = (PagerFragment) pager.getCachedItem(currentFragment);
    	if (pf != null) {
			// Marks every row held by the current page, which under a query is only the matching
			// rows.
			for (HashMap<String, Object> hm : pf.getList()) hm.put("selected", b);
			
			if (b) {
				// Every row shown is selected; with a query active the page can hold fewer than
				// totalCount.
				selectedCount = pf.getListSize();
			} else {
				selectedCount = 0;
			}
    		pf.updateAdapter();
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
    	} else {
			Log.e("HIB", "selectAllItems null at " + currentFragment);
    	}
    }

    //this run whenever currentFragment is FragmentLIsted 
    private void removeSelectedItems() {
		// Collects checked package names, removes them from the state and restarts the service. It
		// then refills the listed page and recomputes the title with FRAGMENT_LISTED explicitly.
		ArrayList<String> list = new ArrayList<String>();
		PagerFragment pf = (PagerFragment) pager.getCachedItem(currentFragment);
		if (pf != null) {
			for (HashMap<String, Object> hm : pf.getList()) {
				Boolean selected = (Boolean)hm.get("selected");//removing checked only
				if (selected!=null && selected) list.add((String)hm.get("package"));
			}
			state.removeSelectedPackages(list);
			state.restartService();
			fillProcessList(FRAGMENT_LISTED, pf.getList());
	    	selectedCount = 0;
			if (query.length() == 0) {
				setTitle(getString(R.string.status) + " (" + state.getListSize(FRAGMENT_LISTED) + ")");
			} else {
				setTitle("\"" + query + "\" (" + pf.getListSize() + "/" + state.getListSize(FRAGMENT_LISTED) + ")");
			}
    		pf.updateAdapter();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
		} else {
			Log.e("HIB", "removeSelectedItems null at " + currentFragment);
		}
    }
    
    private void refreshInstalled() {
		// Delegates to the installed page's fragment, or logs and skips the call when that page
		// has not been created.
		PagerFragment pf = (PagerFragment) pager.getCachedItem(FRAGMENT_INSTALLED);
		if (pf == null) {
			Log.e("HIB", "refreshInstalled null at FRAGMENT_INSTALLED");
		} else {
			pf.refreshInstalled();
		}
    }
    
    public View.OnTouchListener toucher = new View.OnTouchListener() {
		  @Override
		  public boolean onTouch(View v, MotionEvent event) {
			  touchPositionX = (int)event.getX();
			  // Returns false so the list still handles the touch and fires the item click.
			  return false;
		  }
    };
	
    public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) 
	{
		// Disabled rows, such as included rows on the installed page, ignore taps.
		if (view.isEnabled()) {
			// a tap on the icon area opens the app details, elsewhere it toggles the checkbox
			if (touchPositionX < ir.getDefaultSize()) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> hm = (HashMap<String, Object>)parent.getItemAtPosition(pos);
				PropertyBroker.showInstalledAppDetails(state, (String)hm.get("package"));
			} else {
				// Toggles the checkbox and copies the new value into the row's "selected" key,
				// which getView and the add/remove actions read. The counter for the visible page
				// then moves by one.
				CheckBox c = (CheckBox)view.findViewById(R.id.checkbox);
				c.toggle();

				@SuppressWarnings("unchecked")
				HashMap<String, Object> hm = (HashMap<String, Object>)parent.getItemAtPosition(pos);
				hm.put("selected", c.isChecked());
    			if (currentFragment == FRAGMENT_LISTED) {
					if (c.isChecked()) {
						selectedCount += 1;
					} else {
						selectedCount -= 1;
					}
    			} else if (currentFragment == FRAGMENT_INSTALLED) {
					if (c.isChecked()) {
						installedCount += 1;
					} else {
						installedCount -= 1;
					}
    			}
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
			}
			
		}
    }};
    //------------------------------------HELPERS----------------------------------------
	
	public String getQuery() {
		return query;
	}
	
	public Context getContext(){
		// Returns the application context, not the activity.
		return this.getApplicationContext();
	}
}
