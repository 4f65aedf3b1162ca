/*
 * Shows one tab of the host PagerActivity as a list, with the tab number taken from the fragment
 * arguments. The activity fills the fragment's processList in place and binds it to the ListView.
 * The fragment refreshes it on resume, sets the window title when its page becomes visible, and
 * opens app details on a long click. The installed-apps tab is loaded lazily: a background task
 * locks AppState, fills its shared installed list and records any package manager failure, and
 * then the fragment refreshes. The empty-list message depends on the search query, that failure
 * code and the tab.
 */
package com.talrevik.utilits.hibernate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PagerFragment extends Fragment {
    
    private PagerActivity activity;
    private SimpleAdapter adapter;
    /**
     * The single list the activity fills and the adapter wraps. It is never reassigned, so the
     * loader's identity check in onPostExecute holds.
     */
    private ArrayList<HashMap<String,Object>> processList = new ArrayList<HashMap<String, Object>>();
    private ListView listView;
    private TextView emptyView;
    private int tab;
    /**
     * Becomes true only after a load that succeeds with a non-empty installed list. Until then
     * each refresh of the installed tab tries to load again.
     */
    private boolean installListFilled = false;
    /**
     * Non-null while a load is running, so refreshInstalled starts at most one task at a time.
     */
    private InstallListLoader loader = null;
    
    /**
     * The tab number goes into the arguments under "number", so onCreateView and setMenuVisibility
     * can read it back.
     */
    static PagerFragment newInstance(int num) {
        PagerFragment frag = new PagerFragment();
        Bundle args = new Bundle();
        args.putInt("number", num);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a PagerActivity.
        this.activity = (PagerActivity) activity;
    }
    
    public void updateAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }
    
    public ArrayList<HashMap<String,Object>> getList() {
        return processList;
    }
    
    public int getListSize() {
        return processList.size();
    }
    
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // This can be called before the fragment is attached, so the guards skip the title until
        // activity and isAdded are both ready.
        if (menuVisible && activity != null && isAdded()) {
            // set page title
            int number = getArguments().getInt("number", 0);
            if (activity.getQuery().length() == 0) {
                activity.setTitle(getString(R.string.status) + " (" + String.valueOf(processList.size()) + ")");
            } else {
                // For example, query "ab" with 3 shown entries and a state list size of 12 gives
                // "ab" (3/12), with the ab in quotes.
                activity.setTitle("\"" + activity.getQuery() + "\""
                        + " (" + String.valueOf(processList.size()) + "/"
                        + activity.state.getListSize(number)
                        + ")");
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tab = getArguments().getInt("number", 0);
        View result = inflater.inflate(R.layout.hibernated_list, container, false);
        listView = (ListView) result.findViewById(R.id.hibernated_list);
        listView.setEmptyView(result.findViewById(R.id.empty2));
        listView.setLongClickable(true);

        // react to long click (open App Info)
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes processList directly, which relies on the adapter showing the list
                // in the same order.
                String pkg = (String) processList.get(pos).get("package");
                PropertyBroker.showInstalledAppDetails(activity.getContext(), pkg);
                return true;
            }
        });

        emptyView = (TextView) result.findViewById(R.id.no_hibernated);
        updateEmptyView();

        return result;
    }
    
    /**
     * Order of precedence: an active filter, then a stored package manager error, then a message
     * for the tab. This needs onCreateView to have set emptyView first.
     */
    private void updateEmptyView() {
        if (activity != null && activity.getQuery().length() > 0) {
            // nothing found by filter
            emptyView.setText(getString(R.string.not_found) + activity.getQuery());
        } else {
            int exceptionRes = 0;
            if (activity != null) {
                AppState state = (AppState) activity.getApplication();
                exceptionRes = state.exceptionInPackageManager;
            }
            // Zero means no error; any other value is a string resource set by the loader.
            if (exceptionRes != 0) {
                emptyView.setText(getString(exceptionRes));
            } else if (tab == PagerActivity.FRAGMENT_INSISTENT) {
                emptyView.setText(getString(R.string.no_insistent_processes));
            } else if (tab == PagerActivity.FRAGMENT_INSTALLED) {
                emptyView.setText(getString(R.string.no_installed_apps));
            } else {
                emptyView.setText(getString(R.string.no_hibernated_processes));
            }
        }
    }
    
    /**
     * Only the installed tab uses this. It rebinds once data exists, otherwise it starts a single
     * loader.
     */
    public void refreshInstalled() {
        if (activity != null && tab == PagerActivity.FRAGMENT_INSTALLED) {
            if (!installListFilled) {
                if (loader == null) {
                    loader = new InstallListLoader(activity, processList);
                    loader.execute();
                }
            } else {
                // just refresh existing installed list
                refreshList();
            }
        }
    }
    
    public void refreshList() {
        if (activity != null) {
            activity.fillProcessList(tab, processList);
            // Each refresh rebinds and keeps the returned adapter, so that updateAdapter notifies
            // the current one.
            adapter = activity.bindListView(tab, listView, processList);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (tab == PagerActivity.FRAGMENT_INSTALLED) {
            refreshInstalled();
        } else {
            refreshList();
        }
    }
    
    /**
     * An inner class, so onPostExecute on the UI thread can update the fragment's fields and call
     * refreshList.
     */
    class InstallListLoader extends AsyncTask<Object, Void, Boolean> {
        Activity activity;
        ArrayList<HashMap<String,Object>> list;
        
        public InstallListLoader(Activity activity, ArrayList<HashMap<String,Object>> list) {
            this.activity = activity;
            this.list = list;
        }
        
        protected Boolean doInBackground(Object... params) {
            // These overrides leave the hooks empty: no drawables, no importance filtering and no
            // extended properties. They are only needed for listInstalledApps.
            ProcessList pl = new ProcessList(activity) {
                @Override
                protected void prepareDrawableList() {
                }
                
                @Override
                protected boolean isFilteredByImportance(int importance) {
                    return false;
                }
                
                @Override
                protected void fillExtendedProperties(HashMap<String,Object> hm,
                        PackageManager pm, ActivityManager am, String process, boolean contained,
                        int pid, int importance, int reason, int reasonPid, boolean systemApp) {
                }
            };

            AppState state = (AppState) activity.getApplication();
            boolean done = false;
            try {
                // enter critical section
                state.lock();
                // try to fill list of installed apps
                boolean result = pl.listInstalledApps(state.listOfInstalled);
                state.exceptionInPackageManager = result ? 0 : R.string.pmexception;
                // leave critical section
                state.unlock();
                done = true;
            } catch (InterruptedException e) {
            }
            
            return Boolean.valueOf(done);
        }
        
        protected void onPostExecute(Boolean result) {
            AppState state = (AppState) activity.getApplication();
            // If the load failed or found nothing, the flag stays false, so the next resume starts
            // a new load.
            installListFilled = result.booleanValue() && state.listOfInstalled.size() > 0;
            // Refresh only if the task was given this fragment's own list.
            if (list == processList && installListFilled) {
                refreshList();
            }
            // allow new instance
            loader = null;
        }
        
        /**
         * A cancelled task also clears loader, so that a new load can start.
         */
        protected void onCancelled(Boolean result) {
            // allow new instance
            loader = null;
        }
    }
}
