/*
 * Builds sorted lists of running processes and of installed applications, with each row a map
 * keyed by the COLUMN_ constants, for subclasses to complete. fillProcessList asks ActivityManager
 * for running processes and falls back to parsing the output of "ps -p" from a shell when that
 * list is nearly empty. It resolves each package's label through PackageManager and lets the
 * subclass drop rows by importance and add extra columns. Labels are cached in package2title
 * across calls of both list methods. setSortingOrder must be called before fillProcessList to take
 * effect, and both methods rebuild the caller's packages list so it follows the sorted rows.
 */
package com.talrevik.utilits.hibernate;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ProcessList {

    /**
     * Sort modes read by the comparator in fillProcessList; any other value set through
     * setSortingOrder sorts by name, like SORT_BY_NAME.
     */
    public static final int SORT_BY_MEMORY = 2;
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_PACKAGE = 3;
    public static final int SORT_BY_PRIORITY = 1;
    /**
     * Keys of each row map: fillProcessList writes name, priority, package, system, packlist and,
     * for a nonzero reason pid, reasonpid, and listInstalledApps writes only name and package.
     */
    public static final String COLUMN_PROCESS_NAME = "process";
    public static final String COLUMN_PROCESS_PRIORITY = "priority";
    public static final String COLUMN_PROCESS_INCLUDED = "included";
    public static final String COLUMN_PROCESS_SELECTED = "selected";
    public static final String COLUMN_PROCESS_INTERACTIVE = "interactive";
    public static final String COLUMN_PROCESS_INSIST = "insist";
    public static final String COLUMN_PROCESS_SYSTEM = "system";
    public static final String COLUMN_PROCESS_ICON = "icon";
    public static final String COLUMN_PROCESS_PACKAGE = "package";
    public static final String COLUMN_PROCESS_MEMORY = "memory";
    public static final String COLUMN_PROCESS_REASON_PID = "reasonpid";
    public static final String COLUMN_PROCESS_LIST_OF_PACKAGES = "packlist";
    public static final String COLUMN_PROCESS_PROP = "property";

    /**
     * Used for system services, the package manager, string resources and the app's own package
     * name.
     */
    private ContextWrapper context;
    /**
     * When true, fillProcessList calls fillExtendedProperties for every row it keeps.
     */
    private boolean extended;
    /**
     * Cache from package name to display label, shared by both list methods and kept for the life
     * of the instance, so each label is looked up at most once per package unless the lookup
     * itself fails.
     */
    private HashMap<String, String> package2title = new HashMap<>();
    /**
     * Only fillProcessList reads this; listInstalledApps always sorts by name.
     */
    private int sortOrder = SORT_BY_NAME;
    /**
     * Cleared after the first bad ps header is logged, so the warning appears once per instance.
     */
    private boolean once = true;

    /**
     * Rows get extended properties by default.
     */
    ProcessList(ContextWrapper context) {
        this.context = context;
        this.extended = true;
    }

    ProcessList(ContextWrapper context, boolean extended) {
        this.context = context;
        this.extended = extended;
    }

    /*
     * Вспомогательный метод для проверки, является ли приложение системным.
     * @param applicationInfo - структура о параметрах приложения
     * @return - true, если приложение является системным
     */
    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // Also true for an installed update of a preinstalled system app, since either flag
        // counts.
        return (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM |
                ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /**
     * Метод используется для получения списка выполняющихся процессов
     * @param processList - список, в который будет помещено описание процессов
     * @param packages - список, в который будут добавлены имена пакетов
     */
    @SuppressLint("UseSparseArrays")
    public void fillProcessList(ArrayList<HashMap<String,Object>> processList, ArrayList<String> packages) {
        ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
        PackageManager pm = this.context.getApplicationContext().getPackageManager();
        // With fewer than two entries on SDK levels at or above AppState.VERSION_CODE_LOLLIPOP,
        // the process table is read from the shell instead.
        if (procInfo.size()<2 && Build.VERSION.SDK_INT >= AppState.VERSION_CODE_LOLLIPOP) {
            procInfo.clear();
            procInfo = getPSFromShell(pm);
        }
        processList.clear();
        packages.clear();
        // Filled for every process before the main loop, because a reason pid can point at a
        // process that comes later in the list; an unknown pid yields a null value in the row.
        HashMap<Integer,String> pid2name = new HashMap<>();
        int q;
        for (q=0;q<procInfo.size();q++) pid2name.put(procInfo.get(q).pid, procInfo.get(q).processName);
        // Called once before any row is built, so the subclass can get ready before
        // fillExtendedProperties runs.
        prepareDrawableList();
        for (q=0;q<procInfo.size();q++) {
            boolean contained = true;
            RunningAppProcessInfo rapi = procInfo.get(q);
            String process = rapi.processName;
            int reason = rapi.importanceReasonCode;
            int reasonPid = rapi.importanceReasonPid;
            String packageList = Arrays.toString(rapi.pkgList);
            // A substring test on the bracketed package list: for pkgList ["com.a.b"] and process
            // "com.a.b:remote" the test fails, so the row is keyed by "com.a.b" and contained
            // becomes false.
            if (!packageList.contains(process)) {
                process = rapi.pkgList[0];
                contained = false;
            }
            // Only the first kept process of a package makes a row; a process rejected by
            // isFilteredByImportance is not added to packages, so a later process of the same
            // package can still be listed.
            if (!packages.contains(process)) {
                String applicationName = "";
                boolean systemApp = false;
                // Joins the labels of every package in the process with " / ", and marks the row
                // as system if any of its packages is a system app.
                for (int k=0; k<rapi.pkgList.length; k++) {
                    String thisPackage = rapi.pkgList[k];
                    ApplicationInfo ai;
                    try {
                        ai = pm.getApplicationInfo(thisPackage, 0);
                        systemApp |= ProcessList.isSystemApp(ai);
                    } catch (PackageManager.NameNotFoundException e) {
                        ai = null;
                    }
                    if (k>0) applicationName += " / ";
                    String title;
                    if (ai != null) {
                        title = package2title.get(ai.packageName);
                        if (title == null) {
                            try {
                                title = pm.getApplicationLabel(ai).toString();
                            } catch (Resources.NotFoundException e){
                                title = null;
                            }
                            if (title == null) {
                                // With no label, the app is shown as the unknown string followed
                                // by its APK path, and this fallback is cached too.
                                title = this.context.getString(R.string.unknown)+" "+ai.sourceDir;
                            } else if (title.equals(ai.packageName)) {
                                Log.i("HIB", ai.packageName + " does not contain a user-friendly label. " +
                                        ai.processName + " " + ai.sourceDir);
                            }
                            package2title.put(ai.packageName, title);
                        }
                    } else {
                        title = this.context.getString(R.string.unknown);
                    }
                    applicationName += title;
                }
                if (!isFilteredByImportance(rapi.importance)) {
                    packages.add(process);
                    int importance = rapi.importance;
                    HashMap<String,Object> hm = new HashMap<>();
                    hm.put(COLUMN_PROCESS_NAME,applicationName);
                    hm.put(COLUMN_PROCESS_PRIORITY,importance);
                    hm.put(COLUMN_PROCESS_PACKAGE,process);
                    hm.put(COLUMN_PROCESS_SYSTEM, systemApp);
                    try {
                        // Strips the brackets from Arrays.toString, so "[a, b]" is stored as "a,
                        // b".
                        hm.put(COLUMN_PROCESS_LIST_OF_PACKAGES, packageList.substring(1,packageList.length()-1));
                    } catch (IndexOutOfBoundsException e){
                        hm.put(COLUMN_PROCESS_LIST_OF_PACKAGES, packageList);
                    }
                    if (reasonPid!=0) hm.put(COLUMN_PROCESS_REASON_PID, pid2name.get(reasonPid));
                    if (extended) {
                        // Called after the base columns are set and before the row is added, so
                        // the subclass may read or overwrite them.
                        fillExtendedProperties(hm, pm, am, process, contained, rapi.pid, importance, reason, reasonPid,
                                systemApp);
                    }
                    processList.add(hm);
                }
            }
        }
        Comparator<HashMap<String,Object>> comparator = new Comparator<HashMap<String,Object>>() {
            @Override
            public int compare(HashMap<String,Object> object1, HashMap<String,Object> object2) {
                // Priority sorts ascending and memory descending (object2 minus object1); sorting
                // by memory needs an Integer under COLUMN_PROCESS_MEMORY in every row, and no code
                // in this class writes that key. Package and name compare without case.
                return sortOrder == SORT_BY_PRIORITY ? ((Integer) object1.get(COLUMN_PROCESS_PRIORITY)).intValue() -
                        ((Integer) object2.get(COLUMN_PROCESS_PRIORITY)).intValue() :
                        sortOrder == SORT_BY_MEMORY ? ((Integer) object2.get(COLUMN_PROCESS_MEMORY)).
                                intValue() -  ((Integer) object1.get(COLUMN_PROCESS_MEMORY)).intValue() :
                                sortOrder == SORT_BY_PACKAGE ? ((String) object1.get(COLUMN_PROCESS_PACKAGE)).
                                        compareToIgnoreCase((String)object2.get(COLUMN_PROCESS_PACKAGE)) :
                                ((String) object1.get(COLUMN_PROCESS_NAME)).compareToIgnoreCase((String)object2.get(COLUMN_PROCESS_NAME));
            }
        };
        // Rebuilt after sorting so packages.get(i) is the package of processList.get(i).
        packages.clear();
        Collections.sort(processList, comparator);
        for (HashMap<String,Object> map : processList) packages.add((String)map.get(COLUMN_PROCESS_PACKAGE));
    }

    /**
     * Метод используется для получения списка установленных приложений
     * @param packages - список, в который будут добавлены имена пакетов
     */
    @SuppressLint("UseSparseArrays")
    public boolean listInstalledApps(List<String> packages) {
        // Becomes false only when the getInstalledPackages fallback also throws; a failure of the
        // first query alone still returns true.
        boolean result = true;
        ArrayList<HashMap<String,Object>> processList = new ArrayList<>();
        packages.clear();
        prepareDrawableList();
        PackageManager pm = this.context.getApplicationContext().getPackageManager();
        List<ApplicationInfo> appInfo = null;
        try {
            appInfo = pm.getInstalledApplications(0);
        } catch (Exception e) {
            Log.e("HIB", "getInstalledApplications failed:"+e.toString());
        }
        // The fallback goes package by package and skips any package without a versionName.
        if (appInfo == null) {
            appInfo = new ArrayList<>();
            try {
                List<PackageInfo> packs = pm.getInstalledPackages(0);
                for(int i=0;i<packs.size();i++) {
                    PackageInfo p = packs.get(i);
                    if (p.versionName == null) {
                        continue ;
                    }
                    ApplicationInfo a;
                    try {
                        a = pm.getApplicationInfo(p.packageName, 0);
                        appInfo.add(a);
                    } catch(PackageManager.NameNotFoundException e) {
                        Log.d("HIB", "Package not found: "+p.packageName);
                    }
                }
            } catch (Exception e) {
                Log.e("HIB", "getInstalledPackages failed:"+e.toString());
                result = false;
            }
        }
        for (int k=0; k<appInfo.size(); k++) {
            ApplicationInfo ai = appInfo.get(k);
            String title;
            String process = ai.processName;
            String applicationName;
            // Rows are unique by process name, not package name, so packages sharing a process
            // appear once, under the first one's label.
            if (!packages.contains(process)) {
                title = package2title.get(ai.packageName);
                if (title == null) {
                    try {
                        title = pm.getApplicationLabel(ai).toString();
                    } catch (Resources.NotFoundException e) {
                        title = null;
                    }
                    if (title == null) {
                        title = this.context.getString(R.string.unknown)+" "+ai.sourceDir;
                    } else if (title.equals(ai.packageName)) {
                        Log.i("HIB", ai.packageName + " does not contain a user-friendly label. " +
                                ai.processName + " " + ai.sourceDir);
                    }
                    package2title.put(ai.packageName, title);
                }
                applicationName = title;
                packages.add(process);
                HashMap<String,Object> hm = new HashMap<>();
                hm.put(COLUMN_PROCESS_NAME,applicationName);
                hm.put(COLUMN_PROCESS_PACKAGE, process);
                processList.add(hm);
            }
        }
        Comparator<HashMap<String,Object>> comparator = new Comparator<HashMap<String,Object>>() {
            @Override
            public int compare(HashMap<String,Object> object1, HashMap<String,Object> object2) {
                return ((String)(object1.get(COLUMN_PROCESS_NAME))).compareToIgnoreCase((String) (object2.get(COLUMN_PROCESS_NAME)));
            }
        };
        // As in fillProcessList, packages is refilled in sorted order; it ends up holding process
        // names, which are stored under COLUMN_PROCESS_PACKAGE.
        packages.clear();
        Collections.sort(processList, comparator);
        for (HashMap<String,Object> map : processList) packages.add((String)map.get(COLUMN_PROCESS_PACKAGE));
        return result;
    }

    /**
     * Takes effect on the next fillProcessList call; the list already built is not re-sorted.
     */
    void setSortingOrder(int o) {
        sortOrder = o;
    }

    /*
     * Вспомогательный метод для разделения строки на поля по пробелам и табуляциям
     * @param text - исходный текст
     * @return - список полей
     * Метод используется при сканировании списка процессов
     */
    private static List<String> splitByWhitespace(String text) {
        // Runs of spaces and tabs count as one separator, so "  12 foo\tbar" yields ["12", "foo",
        // "bar"] with no empty fields; null or empty text gives an empty list.
        List<String> result = new ArrayList<>();
        if (text != null) {
            int n = text.length();
            if (n > 0) {
                char[] characters = text.toCharArray();
                int index1 = 0, index2;
                boolean afterSeparator = true;
                for (int i = 0; i < n; i++) {
                    char x = characters[i];
                    if (x == '\t' || x == ' ') {
                        // A field ends at the first separator after a non-separator; index1 always
                        // moves past the separator, so the next field starts after the run.
                        if (!afterSeparator) {
                            index2 = i;
                            String token = new String(characters, index1, index2 - index1);
                            result.add(token);
                            afterSeparator = true;
                        }
                        index1 = i + 1;
                    } else {
                        afterSeparator = false;
                    }
                }
                // Adds the last field when the text does not end in a separator.
                if (index1 < n) {
                    String token = new String(characters, index1, n - index1);
                    result.add(token);
                }
            }
        }
        return result;
    }

    /*
     * Вспомогательный метод для разделения текста по знаку-разделителю.
     * @param text - исходный текст
     * @param separator - знак-разделитель
     * @return - список полей
     * Метод используется при сканировании списка процессов
     */
    private List<String> fastSplit(String text, char separator) {
        // Unlike splitByWhitespace, empty fields between separators are kept but a trailing one is
        // not: "a::b" gives ["a", "", "b"], ":a" gives ["", "a"], and "a:" gives ["a"].
        List<String> result = new ArrayList<>();
        if (text!=null && text.length()>0) {
            int index1 = 0, index2;
            index2 = text.indexOf(separator);
            while (index2 >= 0) {
                String token = text.substring(index1,index2);
                result.add(token);
                index1 = index2+1;
                index2 = text.indexOf(separator,index1);
            }
            if (index1 < text.length()) {
                String token = text.substring(index1);
                result.add(token);
            }
        }
        return result;
    }

    /**
     * Вспомогательный метод для обращения к оболочке UNIX с целью получения списка всех процессов
     */
    private List<RunningAppProcessInfo> getPSFromShell(PackageManager pm) {
        List<RunningAppProcessInfo> list = new ArrayList<>();
        // If the shell cannot start, res holds exception text instead of ps output, and its first
        // line then fails the header check below.
        String  res = cmdForResult("ps -p");
        List<String> lines = fastSplit(res, '\n');
        String [] required = {"PID", "PRIO", "NAME"};
        int [] requiredIdx = {-1, -1, -1};
        List<String> header = new ArrayList<>();
        int headerSize = 0;
        for (int q=0; q<lines.size(); q++) {
            String line = lines.get(q);
            List<String> columns = splitByWhitespace(line);
            if (q==0) {
                header = columns;
                headerSize = header.size();
                // NAME is never looked up in the header: found starts at 1 to count it, the loop
                // checks only PID and PRIO, and each row's last column is taken as the name.
                int found=1;
                for (int u=0; u<required.length-1; u++) {
                    int idx = header.indexOf(required[u]);
                    if (idx>-1) {
                        requiredIdx[u]=idx;
                        found++;
                    }
                }
                // Without both PID and PRIO in the first line, no process is returned.
                if (found != required.length) {
                    if (once) {
                        Log.w("HIB", "PS wrong header:"+line);
                        once = false;
                    }
                    return list;
                }
            } else {
                // Rows shorter than the header are skipped.
                if (columns.size() < headerSize) continue;
                requiredIdx[2] = columns.size()-1;
                String name = columns.get(requiredIdx[2]);
                // Names containing "/" are skipped, and so are names with no dot or a single dot,
                // since then indexOf equals lastIndexOf; "com.example.app:remote" passes and is
                // cut at ':' to "com.example.app".
                if (name.indexOf("/")>-1) continue;
                if (name.indexOf(".") == name.lastIndexOf(".")) continue;
                List<String> parts = fastSplit(name, ':');
                String packageName = parts.get(0);
                RunningAppProcessInfo r = new RunningAppProcessInfo();
                r.processName = packageName;
                r.pkgList = new String[1];
                r.pkgList[0] = r.processName;
                r.pid = Integer.valueOf(columns.get(requiredIdx[0]));
                // The package named in AppState.instance.foreground and this app's own package get
                // foreground importance; other rows take PRIO times 25, or 404 when PRIO is not a
                // number.
                if (TextUtils.equals(packageName, AppState.instance.foreground) || TextUtils.equals(packageName, this.context.getPackageName()))
                    r.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND; else {
                    try {
                        r.importance = Integer.valueOf(columns.get(requiredIdx[1]))*25;
                    } catch (NumberFormatException e) {
                        r.importance = 404;
                    }
                }
                try {
                    // A package the PackageManager does not know throws IllegalArgumentException
                    // here, and such a row is then marked foreground as well.
                    pm.getApplicationEnabledSetting(packageName);
                } catch (IllegalArgumentException e) {
                    r.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
                list.add(r);
            }
        }
        return list;
    }

    /**
     * Starts "sh", writes each argument as one line and then "exit", and returns the shell's
     * standard output, or exception text when an IOException occurs.
     */
    private static String cmdForResult(String ... strings) {
        String res = "";
        DataOutputStream outputStream = null;
        InputStream response = null;
        InputStream errors = null;
        try{
            // Exceptions from exec and from the stream writes below are caught by the outer
            // IOException handler.
            final Process su = Runtime.getRuntime().exec("sh");
            errors = su.getErrorStream();
            outputStream = new DataOutputStream(su.getOutputStream());
            response = su.getInputStream();
            for (String s : strings) {
                outputStream.writeBytes(s + "\n");
                outputStream.flush();
            }
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                // Kill the shell if it does not finish within 5 seconds
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            su.destroy();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The timer destroys the shell if it has not exited within 5000 ms, so a hanging
                // command cannot block this call indefinitely. Standard output is read while the
                // shell runs, so output larger than the pipe buffer cannot stall it.
                Timer timer = new Timer();
                // Cancelling in the finally block stops the timer's thread even when reading
                // throws.
                timer.schedule(tt, 5000);
                try {
                    // Blocks until the shell closes its output, either at exit or when the timer
                    // destroys it.
                    res += readFully(response);
                    su.waitFor();
                } finally {
                    timer.cancel();
                }
            } catch (InterruptedException e) {
                // After an interrupt the error stream is still drained and the output read so far
                // is returned.
                e.printStackTrace();
            }
            // Error output goes to the log, not into the result, so the ps header stays the first
            // line.
            String err = readFully(errors);
            if (!TextUtils.isEmpty(err)) Log.w("HIB", err);
        } catch (IOException e) {
            // Shell execution error
            e.printStackTrace();
            Throwable cause = e.getCause();
            if (cause != null){
                // The cause's text replaces what was read, and the exception's own text is always
                // appended; with no cause, it is appended after any output already read.
                res = cause.getClass().getSimpleName() + " " + cause.getMessage() + "\n";
            }
            res += e.getClass().getSimpleName() + " " + e.getMessage();
        } finally {
            // Close all streams
            try {
                if(outputStream != null){
                    outputStream.close();
                }
                if(response != null){
                    response.close();
                }
                if (errors != null ) {
                    errors.close();
                }
            } catch (IOException e){
                e.printStackTrace();
                Throwable cause = e.getCause();
                if (cause != null){
                    // Same handling as above, so a failure while closing streams also changes the
                    // returned text.
                    res = cause.getClass().getSimpleName() + " " + cause.getMessage() + "\n";
                }
                res += e.getClass().getSimpleName() + " " + e.getMessage();
            }
        }
        return res;
    }

    /**
     * Reads in 8192-byte chunks until end of stream, decodes all bytes as UTF-8 and leaves the
     * stream open for the caller to close.
     */
    public static String readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toString("UTF-8");
    }

    /**
     * Абстрактный метод для выборки дополнительных параметров процесса
     */
    protected abstract void fillExtendedProperties(HashMap<String, Object> properties,
                                                   PackageManager pm, ActivityManager am, String process, boolean contained, int pid,
                                                   int importance, int reason, int reasonPid, boolean system);

    /**
     * Абстрактный метод для подготовки списка иконок
     */
    protected abstract void prepareDrawableList();

    /**
     * Абстрактный метод, определяющий, исключается ли процесс из списка по его важности
     */
    protected abstract boolean isFilteredByImportance(int importance);
}
