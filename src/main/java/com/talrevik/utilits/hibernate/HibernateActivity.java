/*
 * Lists the running processes, lets the user tick rows and kill their background processes, and
 * passes the killed package names to a background service kept in the shared AppState. The
 * anonymous ProcessList subclass fills one map per row. It counts rows per importance class in
 * Counters and drops rows whose class flag in state.Flags is off. Every refresh goes through
 * fillProcessListWrapper, which resets the counters, refills and sorts the list, restores or
 * counts selections, redraws the rows and rebuilds the menu. The context menu toggles the class
 * filters; the options menu shows hibernate only while some row is selected.
 */
package com.talrevik.utilits.hibernate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
public class HibernateActivity extends Activity {
	/**
	 * Log tag, also used by hibernateProcess.
	 */
	public static final String HI = "HIB";
	private static String[] descriptions;
	/**
	 * Index i here matches index i in SubMenuItems, Counters, state.Flags and descriptions, so
	 * these arrays must keep the same order and length.
	 */
	@SuppressLint("InlinedApi")
	private final static long Priorities[] = { RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
		RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26, RunningAppProcessInfo.IMPORTANCE_VISIBLE,
		RunningAppProcessInfo.IMPORTANCE_SERVICE, RunningAppProcessInfo.IMPORTANCE_BACKGROUND,
		RunningAppProcessInfo.IMPORTANCE_EMPTY };
	/**
	 * One shared resizer whose Canvas and Rect are reused by every call, so calls must not
	 * overlap.
	 */
	private final static IconResizer ir = new IconResizer();
	/**
	 * Context-menu item at index i toggles the filter for Priorities[i].
	 */
	private final static long SubMenuItems[] = { R.id.menu_foreground, R.id.menu_perceptible, R.id.menu_visible,
		R.id.menu_service, R.id.menu_background, R.id.menu_empty	};

	/**
	 * Row i of processList belongs to packages.get(i); hibernateSelected and
	 * fillProcessListWrapper index both lists with the same number.
	 */
	private ArrayList<HashMap<String, Object>> processList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<String> packages = new ArrayList<String>();
	private MyCustomAdapter adapter = null;
	private ListView listView = null;
	/**
	 * touchPositionX is written by the touch listener and read by the click listener that follows
	 * it to tell an icon tap from a checkbox tap.
	 */
	private int defColor, defColorDimmed, touchPositionX;
	/**
	 * Set by hibernateProcess when it starts the service during a batch, so the batch notification
	 * can say so.
	 */
	private boolean justStarted = false;
	/**
	 * Drives which options items onPrepareOptionsMenu shows.
	 */
	private int selectedCount = 0;
	/**
	 * When true, every fill preselects each row whose importance is below foreground.
	 */
	private boolean autoSelect = false;
	private int[] Counters = new int[Priorities.length];
    private AppState state;
    private boolean subclassedTitle = false;
	private final static int SETTINGS_REQUEST_CODE = 45;
	private int sortingOrder = ProcessList.SORT_BY_NAME;

	/**
	 * Hooks that ProcessList calls while it builds rows; they read and write this activity's
	 * counters, flags and autoSelect.
	 */
	private final ProcessList pl = new ProcessList(this, true){
	int width;
		@Override
		protected void prepareDrawableList() {
			final DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
			width = metrics.widthPixels;
		}
		@Override
		protected boolean isFilteredByImportance(int importance) {
			int index = getIndexFromPriorities(importance);
			if (index!=-1){
				Counters[index]++;
				return !state.Flags[index];
			} 
			return false;
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void fillExtendedProperties( HashMap<String, Object> process,
				PackageManager pm, ActivityManager am, String pkgName,
				boolean contained, int pid, int importance, int reason,
				int reasonPid, boolean systemApp 
				) {
			Drawable d;
			try {
				d = pm.getApplicationIcon(pm.getApplicationInfo(pkgName, 0));
				// Icons wider than a quarter of the screen get the default icon, e.g. on a 480 px
				// screen anything wider than 120 px.
				if (d.getIntrinsicWidth() > width/4){
					d = HibernateActivity.this.getResources().getDrawable(R.drawable.ic_launcher_default);
				}
			} catch (PackageManager.NameNotFoundException e) {
				d = HibernateActivity.this.getResources().getDrawable(R.drawable.ic_launcher_default);
				importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				process.put("priority", importance);
			}
			d = ir.createIconThumbnail(d);
			// Both memory figures are in kilobytes; the label divides their sum by 1024 with
			// truncation, e.g. 30720 + 10240 = 40960 KB gives "40MB".
			Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(new int[] { pid });
			process.put("memory", mi[0].getTotalPss()+mi[0].getTotalPrivateDirty());

			// Shows the "packlist" value when contained is false, otherwise the package name,
			// followed by PID, class text, reason text and memory.
			process.put("property", (!contained?process.get("packlist"):pkgName)+
					", PID:"+pid+ ", " +
						getPriority(importance)+
						getReason(reason, reasonPid, (String) process.get("reasonpid"))
					+ ", "+Integer.toString((mi[0].getTotalPss() +mi[0].getTotalPrivateDirty())/1024)+"MB"
						);
			// Lower importance numbers mean more important, so foreground rows are never
			// preselected.
			process.put("selected", autoSelect && importance > RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
			process.put("icon", d);					
		}
	};

	/**
	 * Linear search; returns -1 for an importance not listed.
	 */
	private int getIndexFromPriorities(long id) {
		int index;
		for (index=0; index<Priorities.length; index++ ){
			if (Priorities[index]==id){
				return index;
			}		
		}
		return -1;
	}


	/**
	 * Linear search; returns -1 for an item that is not a filter entry.
	 */
	private int getIndexFromMenuItem(long id) {
		int index;
		for (index=0; index<SubMenuItems.length; index++ ){
			if (SubMenuItems[index]==id){
				return index;
			}		
		}
		return -1;
	}
	
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = (AppState)getApplication();
        // Window features must be requested before setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	  getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        } else {
        	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        	// Tells setCustomTitle to write into the custom title view instead of calling
        	// setTitle.
        	subclassedTitle  = true;
        }      
        
        setContentView(R.layout.main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getActionBar();
            if (bar!=null){
            	bar.setDisplayShowHomeEnabled(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            	// Enabling home sends taps on it to onOptionsItemSelected as android.R.id.home,
            	// which opens the status screen.
            	bar.setHomeButtonEnabled(true);
            }
        } else {
        	// This text is overwritten by setCustomTitle when fillProcessListWrapper runs right
        	// after.
        	subclassTitle("bla");
        }    
        listView = (ListView) findViewById(R.id.id_process_listview);
        registerForContextMenu(listView);
        listView.setEmptyView(findViewById(R.id.empty1));

        // Loaded before the first fill because getPriority reads it from fillExtendedProperties.
        descriptions = getResources().getStringArray(R.array.descriptions);
        createAdapter();
    	fillProcessListWrapper();
        
        defColor = new TextView(this).getTextColors().getDefaultColor();
        // The default text color at alpha 128 of 255, used for disabled rows.
        defColorDimmed = Color.argb(128, Color.red(defColor), Color.green(defColor), Color.blue(defColor));
    }

	/**
	 * Called before every fill so the counts describe only the latest refresh.
	 */
	private void clearCounters(){
    	for (int cnt=0;cnt<Counters.length;cnt++){
    		Counters[cnt]=0;
    	}
    }
 
	@SuppressWarnings("deprecation")
	private void createAdapter() {
		// Binds "process" to the first text line and "property" to the second; getView adds
		// colors, icon and checkbox.
		adapter = new MyCustomAdapter(this, processList,
				R.layout.complex_list_item, new String[] {"process","property" }, new int[] {android.R.id.text1,android.R.id.text2 });
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Foreground rows are disabled and ignore clicks.
				if (view.isEnabled()){
					// A tap within the icon width from the left edge opens app details, e.g. with
					// 48 px icons x=30 opens details and x=200 toggles the row.
					if (touchPositionX < ir.getDefaultSize()){
						PropertyBroker.showInstalledAppDetails(HibernateActivity.this, (String) processList.get(position).get("package"));
					} else {
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
						checkBox.toggle();
						
						HashMap<String, Object> hm = (HashMap<String, Object>) listView.getItemAtPosition(position);
						// The choice is kept in the row map because list views are recycled;
						// getView reads it back.
						hm.put("selected", checkBox.isChecked());
					    
						if (checkBox.isChecked()) selectedCount++; else selectedCount--;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							invalidateOptionsMenu();
					}
				}

			}
		});
    	
    	
        // we just need that coordinates of touch were saved
        listView.setOnTouchListener (new View.OnTouchListener(){
        	public boolean onTouch(View view, MotionEvent event)
        	{
        		touchPositionX = (int) event.getX();
        		// Returning false lets the list still handle the touch, so the click listener
        		// fires.
        		return false;
        	}
        });		
	}

   
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hibernate appears only with a selection, settings only without one; refresh and status
		// swap on state.runService.
		menu.findItem(R.id.options_hibernate).setVisible(selectedCount!=0);
		menu.findItem(R.id.options_settings).setVisible(selectedCount==0);
		menu.findItem(R.id.options_refresh).setVisible(!state.runService);
		menu.findItem(R.id.options_status).setVisible(state.runService);

		// Before Honeycomb the sort items live in the options menu and are checked there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			menu.findItem(R.id.menu_sort_by_name).setChecked(sortingOrder==ProcessList.SORT_BY_NAME);
			menu.findItem(R.id.menu_sort_by_priority).setChecked(sortingOrder==ProcessList.SORT_BY_PRIORITY);
			menu.findItem(R.id.menu_sort_by_memory).setChecked(sortingOrder==ProcessList.SORT_BY_MEMORY);
			menu.findItem(R.id.menu_sort_by_package).setChecked(sortingOrder==ProcessList.SORT_BY_PACKAGE);
		} else {
			// Later versions show sort choices in a popup anchored to the sort action's view,
			// rebuilt on every prepare so its checks follow sortingOrder.
			final View menuItemView = findViewById(R.id.menu_sort);
		    final MenuItem m = menu.findItem(R.id.menu_sort);
		    final PopupMenu popupMenu = new PopupMenu(this, menuItemView);

		    // Inflate our menu resource into the PopupMenu's Menu
		    popupMenu.getMenuInflater().inflate(R.menu.sorting, popupMenu.getMenu());

		    popupMenu.getMenu().findItem(R.id.menu_sort_by_name).setChecked(sortingOrder==ProcessList.SORT_BY_NAME);
		    popupMenu.getMenu().findItem(R.id.menu_sort_by_priority).setChecked(sortingOrder==ProcessList.SORT_BY_PRIORITY);
		    popupMenu.getMenu().findItem(R.id.menu_sort_by_memory).setChecked(sortingOrder==ProcessList.SORT_BY_MEMORY);
		    popupMenu.getMenu().findItem(R.id.menu_sort_by_package).setChecked(sortingOrder==ProcessList.SORT_BY_PACKAGE);

		    // Set a listener so we are notified if a menu item is clicked
		    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		        @Override
		        public boolean onMenuItemClick(MenuItem menuItem) {
		            switch (menuItem.getItemId()) {
		            case R.id.menu_sort_by_name:
		            	changeSorting(ProcessList.SORT_BY_NAME);
		            break;
		            case R.id.menu_sort_by_priority:
		            	changeSorting(ProcessList.SORT_BY_PRIORITY);
		            break;
		            case R.id.menu_sort_by_memory:
		            	changeSorting(ProcessList.SORT_BY_MEMORY);
		            break;
		            case R.id.menu_sort_by_package:
		            	changeSorting(ProcessList.SORT_BY_PACKAGE);
		            break;
		            default:
		            break;
		            }
		            return true;
		        }
		    });

		    // Consumes the sort action's click, so it opens the popup rather than reaching
		    // onOptionsItemSelected.
		    m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

		        @Override
		        public boolean onMenuItemClick(MenuItem menuItem) {
		            popupMenu.show(); // Showing a popup menu
		            return true; // This event is consumed here
		        }
		    });

		}
		
		return super.onPrepareOptionsMenu(menu);
	}  

	/**
	 * Counters are cleared before the fill that counts into them, and selectedCount is set before
	 * the menu is invalidated.
	 */
	public void fillProcessListWrapper() {
		clearCounters();
		fillProcessList();
		setCustomTitle("Hibernate ("+String.valueOf(packages.size())+")");
	    selectedCount = 0;
	    // Selections saved by onSaveInstanceState are matched by package name and cleared so they
	    // apply once; otherwise selections made during the fill, such as by autoSelect, are
	    // counted.
	    if (!state.selected.isEmpty()){
		    for (String s:state.selected){
		    	int index = packages.indexOf(s);
		    	if (index != -1){
		    		processList.get(index).put("selected",true);
		    		selectedCount++;
		    	}
		    }
		    state.selected.clear();
	    } else {
	    	for (HashMap<String, Object> map: processList){ 
	    		Boolean v = (Boolean) map.get("selected");
	    		if (v!=null && v) selectedCount++;
	    	}
	    }
		adapter.notifyDataSetChanged();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			invalidateOptionsMenu();
	}

	
	private void fillProcessList() {
		// The order is set before filling, so sorting happens inside ProcessList.
		pl.setSortingOrder(sortingOrder);
		pl.fillProcessList(processList, packages);
	    
	    // Tags rows for getView's colors; a package in both lists is tagged only "interactive".
	    for (HashMap<String, Object> s: processList){
			if (state.listOfForeground.contains(s.get("package"))){
				s.put("interactive", true);
			} else if (state.listOfEliminated.contains(s.get("package"))){
				s.put("insist", true);
			}
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options, menu);
		return true;
	}
	
	private void alignCenter(MenuItem item) {
		// Centers the title text with an alignment span.
		SpannableString s = new SpannableString(item.getTitle());
		s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, s.length(), 0);
		item.setTitle(s);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.context, menu);	
		menu.clearHeader();
		
		for (int j = 0; j < menu.size(); j++){
			MenuItem entry = menu.getItem(j);
			if (entry.getItemId() == R.id.menu_gap){
				alignCenter(entry);
			}
			if (entry.getItemId() == R.id.menu_select_all){
				entry.setChecked(autoSelect);
			} else {
				int index = getIndexFromMenuItem(entry.getItemId());
				if (index != -1){
					entry.setChecked(state.Flags[index]);
					entry.setTitle(descriptions[index]+" : " + Counters[index]);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns true for select-all and apply-all, false after a filter toggle, and the
		// superclass result for other items.
		boolean leaveMeAlone = true;
		switch (item.getItemId()) {
		case (R.id.menu_select_all):
			autoSelect = !autoSelect;
			fillProcessListWrapper();
			break;
		case (R.id.menu_apply_all):
			fillProcessListWrapper();
			break;
		default:
			int index = getIndexFromMenuItem(item.getItemId());
			if (index != -1){
				state.Flags[index] = !state.Flags[index];
				fillProcessListWrapper();
				leaveMeAlone = false;
				break;
			} else {
				leaveMeAlone = super.onContextItemSelected(item);
			}
		}
	   return leaveMeAlone;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		// Settings opens for a result handled in onActivityResult; hibernate refreshes only if
		// something was killed; filter opens the context menu on the list.
		boolean leaveMeAlone = true;
		switch (mi.getItemId()) {
		case android.R.id.home:
		case R.id.options_status:
			showStatus();
			break;
		case (R.id.options_settings):
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, SETTINGS_REQUEST_CODE);
			break;
		case (R.id.options_hibernate):
			if (hibernateSelected()) fillProcessListWrapper();
			break;
		case (R.id.options_filter):
			openContextMenu(listView);
			break;
		case R.id.options_refresh:
			fillProcessListWrapper();
			break;
		case R.id.menu_sort_by_name:
			changeSorting(ProcessList.SORT_BY_NAME);
			break;
		case R.id.menu_sort_by_priority:
			changeSorting(ProcessList.SORT_BY_PRIORITY);
			break;
		case R.id.menu_sort_by_memory:
			changeSorting(ProcessList.SORT_BY_MEMORY);
			break;
		case R.id.menu_sort_by_package:
			changeSorting(ProcessList.SORT_BY_PACKAGE);
			break;
		default:
			return super.onOptionsItemSelected(mi);
		}
		return leaveMeAlone;
	}
	
            
	/**
	 * Changing the order triggers a full refill, which re-sorts.
	 */
	private void changeSorting(int order) {
		sortingOrder = order;
		fillProcessListWrapper();
	}

	private void showStatus() {
		Intent i = new Intent(this, PagerActivity.class);
	    // CLEAR_TOP with SINGLE_TOP reuses an existing PagerActivity and clears activities above
	    // it.
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("hibernatedlist", true);
		startActivity(i);		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

		// Only an OK return from settings is handled.
		if (requestCode == SETTINGS_REQUEST_CODE && resultCode == RESULT_OK){
			if (!state.runService){
				if (state.backgroundService!=null){
					if (state.showNotifications){
						Notification note = state.notificator.showNotification(getString(R.string.service_stopped), 
    													getString(R.string.manual_hibernation), true);
				    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						mNotificationManager.notify(AppState.NOTIFICATION_ID, note);    	    	
				    }
					state.backgroundService.stop();
					// stopForeground(true) removes the notification, so the "service stopped" one
					// posted above stays only while notifications are enabled.
					state.backgroundService.stopForeground(state.showNotifications?false:true);
				}
				// Runs even when no service object exists.
				state.removePackageList();
			} else {
				if (state.backgroundService!=null){
					state.backgroundService.stop();
					// Stop then start applies the current list; the service is made foreground
					// under NOTIFICATION_ID, the id every notification here shares, so each replaces
					// the previous one.
					state.backgroundService.start();
					state.backgroundService.startForeground(AppState.NOTIFICATION_ID, 
														state.notificator.showNotification(getString(R.string.service_started), 
														getString(R.string.current_list_applied), true));
					Log.v("HIB", "stopping notifications ="+state.showNotifications+" "+state.fakeService);
				    // With notifications off, either restartFake is called or the existing fake
				    // service briefly takes NOTIFICATION_ID in the foreground and is then stopped.
				    if (!state.showNotifications){
						if (state.fakeService == null) {
							state.restartFake();
						} else {
							state.fakeService.startForeground(AppState.NOTIFICATION_ID, 
									state.notificator.showNotification(getString(R.string.pref_notifications_disabled), 
									getString(R.string.pref_notifications_disabled), true));
							state.fakeService.stop();
						}						 
					}
			    }
			}
		}  
	}

	private boolean hibernateSelected() {
		// Walks the list's row count and reads processList and packages at the same index.
		int count = listView.getCount();
		int done=0;
		String doneList = "";
		ArrayList<String> selected = new ArrayList<String>();
		// Reset before the loop so only a start during this batch is reported.
		justStarted = false;
	    for (int i=0; i<count; i++){
	    	Boolean v = (Boolean) processList.get(i).get("selected");
	    	if (v!=null && v){
		    	hibernateProcess(i);
		    	// Names are joined as "a; b; " for the toast and notification.
		    	doneList += packages.get(i)+"; ";
		    	done++;
		    	selected.add(packages.get(i));
	    	}
	    }
	    if (done>0) {
	    	Toast.makeText(this, getString(R.string.hibernated)+" "+doneList, Toast.LENGTH_LONG).show();
	    	// The service is told about the new packages only when it is enabled.
	    	if (state.runService) {
	    		if (state.showNotifications){
			    	Notification note = 
			    			state.notificator.showNotification(getString(R.string.processes_hibernated)+": "+String.valueOf(done),
			    										getString(R.string.hibernated)+" "+doneList, true, 
			    										(justStarted?getString(R.string.service_started):"")
			    										);
			    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					mNotificationManager.notify(AppState.NOTIFICATION_ID, note);
	    		}
		    	state.updatePackageList(selected);  	    	
	    	}
	    } 
	    else Toast.makeText(this, getString(R.string.select_some), Toast.LENGTH_LONG).show();
	    // The caller refreshes the list only when this is true.
	    return done>0;
	}
	
	private void hibernateProcess(int process) {
		Log.v(HI, "hibernate:"+packages.get(process));
		ActivityManager activityManager = (ActivityManager) getSystemService (Context.ACTIVITY_SERVICE);
		// Kills background processes of the whole package, not just the listed PID.
		activityManager.killBackgroundProcesses(packages.get(process));
	    if (state.runService) {
	    	if (state.backgroundService!=null) {
		    	// Drops the package from foreground tracking so the next fill no longer tags it
		    	// "interactive", and starts the service on first need.
		    	state.backgroundService.addToSuppressList(packages.get(process));

		    	state.listOfForeground.remove(packages.get(process));
		    	state.timeOfForeground.remove(packages.get(process));
 

				if (!state.backgroundService.isStarted()){
					justStarted  = true;
					state.backgroundService.start();
					state.backgroundService.startForeground(AppState.NOTIFICATION_ID, 
															state.notificator.showNotification(
															getString(R.string.service_started),
															getString(R.string.current_list_applied), true));
				}
	    	}
	    }
	}

	/**
	 * Unknown importance values give the priority string followed by the number, e.g. 350 gives
	 * that string plus "350".
	 */
	private String getPriority(int priority) {
		String description;
		int index = getIndexFromPriorities(priority);
		if (index != -1){
			description = descriptions[index];
		} else 	description = getString(R.string.priority)+String.valueOf(priority);
		return description;
	}
	
    /**
     * Provider and service reasons get their own text; any other reason gets generic text only
     * with a nonzero reasonPid. A nonzero reasonPid always adds " PID:<pid> <pkg>", e.g. a service
     * reason with 1234 and "x" ends in " PID:1234 x". Returns "" otherwise.
     */
    private String getReason(int reason, int reasonPid, String reasonPkg) {
		String message = "";
		if (reason == RunningAppProcessInfo.REASON_PROVIDER_IN_USE) {
			message = getString(R.string.used_provider);
		} else if (reason == RunningAppProcessInfo.REASON_SERVICE_IN_USE) {
			message = getString(R.string.used_service);
		}  else if (reasonPid != 0) {
			message = getString(R.string.used)+" ";
		}
		if (reasonPid !=0){
			message += " PID:"+String.valueOf(reasonPid)+" "+reasonPkg;
		}
		return message;
	}

    
	protected void onPause() {
        super.onPause();
        // The shared state points at this activity only while it is resumed.
        state.activity = null;
	}	

	protected void onResume() {
        super.onResume();
        // Refills on every resume, so the list is current when returning from settings or status.
        fillProcessListWrapper();
        state.activity = this;
	}
	
	/**
	 * Scales icons to the system app-icon size, square.
	 */
	public  static class IconResizer {
		private int mIconWidth = -1;
		private int mIconHeight = -1;
		private final Rect mOldBounds = new Rect();
		private Canvas mCanvas = new Canvas();
		final Resources resources = Resources.getSystem();
		
		public IconResizer() {
			// Clears dithering and turns on bitmap filtering for drawing on the shared canvas.
			mCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
			mIconWidth=mIconHeight= (int) resources.getDimension(android.R.dimen.app_icon_size);
		}
		public int getDefaultSize() {
			return mIconWidth;
		}
		  /*
		   * Proportionally resize an icon to default.
		   */
		public Drawable createIconThumbnail(Drawable icon) {
			int width = mIconWidth;
			int height = mIconHeight;
	
			int iconWidth = icon.getIntrinsicWidth();
			int iconHeight = icon.getIntrinsicHeight();
	
			if (icon instanceof PaintDrawable) {
				PaintDrawable painter = (PaintDrawable) icon;
				painter.setIntrinsicWidth(width);
				painter.setIntrinsicHeight(height);
			}
	
			if (width > 0 && height > 0) {
				if (width < iconWidth || height < iconHeight) {
					final float ratio = (float) iconWidth / iconHeight;
	
					if (iconWidth > iconHeight) {
						height = (int) (width / ratio);
					} else if (iconHeight > iconWidth) {
						width = (int) (height * ratio);
					}
	
					final Bitmap.Config c =
					icon.getOpacity() != PixelFormat.OPAQUE ?
					Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
					final Bitmap thumb = Bitmap.createBitmap(mIconWidth, mIconHeight, c);
					final Canvas canvas = mCanvas;
					canvas.setBitmap(thumb);
  	
					mOldBounds.set(icon.getBounds());
					final int x = (mIconWidth - width) / 2;
					final int y = (mIconHeight - height) / 2;
  	  
					icon.setBounds(x, y, x + width, y + height);
					icon.draw(canvas);
					icon.setBounds(mOldBounds);
					icon = new BitmapDrawable(resources, thumb);
				} else if (iconWidth < width && iconHeight < height) {
					final Bitmap.Config c = Bitmap.Config.ARGB_8888;
					final Bitmap thumb = Bitmap.createBitmap(mIconWidth, mIconHeight, c);
					final Canvas canvas = mCanvas;
					canvas.setBitmap(thumb);
  	
					mOldBounds.set(icon.getBounds());
					final int x = (width - iconWidth) / 2;
					final int y = (height - iconHeight) / 2;
					icon.setBounds(x, y, x + iconWidth, y + iconHeight);
					icon.draw(canvas);
					icon.setBounds(mOldBounds);
					icon = new BitmapDrawable(resources, thumb);
				}	
			}
			return icon;   
		}
	}	
   	/**
   	 * Adds enable state, checkbox, text color and icon per row; every row must hold "priority" and
   	 * "system" because both are unboxed.
   	 */
   	private class MyCustomAdapter extends SimpleAdapter {
        MyCustomAdapter(Context context,
                           List<? extends Map<String, ?>> data,
                           int resource, String[] from, int[] to) {
             super(context, data, resource, from, to);
        } 
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		final View result = super.getView(position, convertView, parent);
		
		final int priority = (Integer) processList.get(position).get("priority");
		// Foreground rows are disabled, matching the click handler's isEnabled check.
		boolean isEnabled = priority > RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		final boolean isSystem = (Boolean) processList.get(position).get("system"); 

		result.setEnabled(isEnabled);
		
		
      		
		CheckBox chk = (CheckBox) result.findViewById(R.id.checkbox);
        chk.setEnabled(isEnabled);
        chk.setPressed(true);
        Boolean v = (Boolean) processList.get(position).get("selected");
        if (v!=null) chk.setChecked(v);
        else chk.setChecked(false);
 
        Boolean inter = (Boolean) processList.get(position).get("interactive");
        if (inter == null) inter = false;
        
        Boolean insist = (Boolean) processList.get(position).get("insist");
        if (insist == null) insist = false;
        
        TextView tv = (TextView) result.findViewById(android.R.id.text1);
        // Color precedence is interactive green, then insist orange, then system yellow, then
        // default; disabled rows use the same colors at alpha 128.
        if (isEnabled){
        	if (inter){
        		tv.setTextColor(Color.rgb(0, 192, 0));
        	} else if (insist){
        		tv.setTextColor(Color.rgb(255, 128, 0));
        	} else if (isSystem) {
        		tv.setTextColor(Color.rgb(255, 255, 0));
        	} else {
        		tv.setTextColor(defColor);  		
        	}
        } else {
        	if (inter){
        		tv.setTextColor(Color.argb(128, 0, 192, 0));
        	} else if (insist){
        		tv.setTextColor(Color.argb(128, 255, 128, 0));
        	} else if (isSystem) {
        		tv.setTextColor(Color.argb(128, 255, 255, 0));
        	} else {
        		tv.setTextColor(defColorDimmed);
        	}       	
        }

	    Drawable d = (Drawable) processList.get(position).get("icon");
	    ImageView iv = (ImageView) result.findViewById(R.id.process_icon);
	    iv.setImageDrawable(d);
	    
	    return result;
    }

    }
    /**
     * Draws red text at the bottom left, its size a third of the bitmap height.
     */
    public BitmapDrawable writeOnDrawable(Drawable d, String text){
		Bitmap bm = drawableToBitmap(d);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		paint.setTextSize(bm.getHeight()/3);
		Canvas canvas = new Canvas(bm);
		canvas.drawText(text, 0f, bm.getHeight(), paint);

		return new BitmapDrawable(bm);
	}
	 
	
	/**
	 * A BitmapDrawable returns its own bitmap; any other drawable is drawn into a new bitmap sized
	 * from its current bounds, which are reset to start at 0,0.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getBounds().width(), drawable.getBounds().height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}
	
	  @Override
	  public void onSaveInstanceState(Bundle instance) {
	    super.onSaveInstanceState(instance);
	    for (HashMap<String, Object> s: processList){
	    	Boolean v = (Boolean) s.get("selected");
	    	if (v) state.selected.add((String) s.get("package")); // restored in fillProcessListWrapper
		}
	  }
	
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
	  }
	
	  /**
	   * Before Honeycomb the title is written into the custom title bar's text view.
	   */
	  private void setCustomTitle (String title){
		if (subclassedTitle) {
			((TextView) findViewById(android.R.id.title)).setText(title);
		} else setTitle(title);
	  	
	  	
	  }

 
	  /**
	   * Must run after setContentView, once the custom title feature is set; the about button
	   * opens the status screen.
	   */
	  private void subclassTitle(String title) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

			TextView aboutButton = (TextView) findViewById(R.id.button_about);
			aboutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showStatus();
				}
			});

			((TextView) findViewById(android.R.id.title)).setText(title);
	}
}
