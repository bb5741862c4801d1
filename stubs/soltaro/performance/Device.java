/*
 * Stand-in for the phone: Robolectric is the device here. Device puts a device description
 * (see stubs/device.txt) into Robolectric's shadows and drives MainActivity's screen as a user
 * would; every row shown is still computed by MainActivity and MyAdapter.
 */
package soltaro.performance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

public final class Device {
    /** As on a phone, an exception that a worker thread leaves uncaught ends the app; await reports it. */
    private static volatile Throwable crash = null;

    private Device() {
    }

    /**
     * Reads one item a line, words split by blanks; '#' starts a comment:
     * app PACKAGE PROCESS user|system|updated-system LABEL, process NAME, service PROCESS started|stopped,
     * battery LEVEL STATUS (BatteryManager's code), memory TOTAL AVAILABLE (bytes),
     * storage BLOCKS FREE AVAILABLE (blocks of ShadowStatFs.BLOCK_SIZE bytes), display WIDTH HEIGHT DPI.
     */
    public static void load(List<String> lines) {
        Application application = RuntimeEnvironment.getApplication();
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> crash = exception);

        for (String line : lines) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+", 5);

            switch (words[0]) {
                case "":
                    break;
                case "app":
                    PackageInfo packageInfo = new PackageInfo();
                    packageInfo.packageName = words[1];
                    packageInfo.applicationInfo = new ApplicationInfo();
                    packageInfo.applicationInfo.packageName = words[1];
                    packageInfo.applicationInfo.processName = words[2];
                    packageInfo.applicationInfo.flags = words[3].equals("system") ? ApplicationInfo.FLAG_SYSTEM
                            : words[3].equals("updated-system") ? ApplicationInfo.FLAG_UPDATED_SYSTEM_APP : 0;
                    packageInfo.applicationInfo.nonLocalizedLabel = words[4];
                    shadowOf(application.getPackageManager()).installPackage(packageInfo);
                    break;
                case "process":
                    processes.add(new ActivityManager.RunningAppProcessInfo(words[1], processes.size() + 1000, null));
                    break;
                case "service":
                    ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
                    service.process = words[1];
                    service.started = words[2].equals("started");
                    services.add(service);
                    break;
                case "battery":
                    application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                            .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words[1])).putExtra(BatteryManager.EXTRA_STATUS, Integer.parseInt(words[2])));
                    break;
                case "memory":
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    memoryInfo.totalMem = Long.parseLong(words[1]);
                    memoryInfo.availMem = Long.parseLong(words[2]);
                    shadowOf(activityManager).setMemoryInfo(memoryInfo);
                    break;
                case "storage":
                    ShadowStatFs.registerStats(Environment.getDataDirectory(),
                            Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    break;
                case "display":
                    RuntimeEnvironment.setQualifiers("+" + words[3] + "dpi");
                    ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
                    display.setRealWidth(Integer.parseInt(words[1]));
                    display.setRealHeight(Integer.parseInt(words[2]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown device line: " + line);
            }
        }

        shadowOf(activityManager).setProcesses(processes);
        shadowOf(activityManager).setServices(services);
    }

    /**
     * Runs the main looper's tasks one at a time, as MainActivity's workers post them, until the list
     * has an adapter again; returns the titles that the activity showed on the way.
     */
    public static List<String> await(Activity activity) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        titles.add(activity.getTitle().toString());
        long end = System.currentTimeMillis() + 10000;

        while (list(activity).getAdapter() == null || crash != null) {
            if (crash != null)
                throw new IllegalStateException("the app crashed", crash);

            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("the list did not show within 10 s");

            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                titles.add(activity.getTitle().toString());
            }
        }

        return titles;
    }

    /**
     * Opens the options menu as the window does (the activity fills a fresh menu) and selects the
     * item shown with this title; false when there is none.
     */
    public static boolean select(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);

        for (int i = 0; i != menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));

        return false;
    }

    public static ListView list(Activity activity) {
        return activity.findViewById(R.id.view_list);
    }

    /** The rows as the list view gets them from its adapter. */
    public static List<View> rows(Activity activity) {
        ListView list = list(activity);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();

        for (int i = 0; adapter != null && i != adapter.getCount(); i++)
            rows.add(adapter.getView(i, null, list));

        return rows;
    }

    /** The screen's rows, each described as describe() does. */
    public static List<String> screen(Activity activity) {
        List<String> screen = new ArrayList<>();

        for (View row : rows(activity))
            screen.add(describe(row));

        return screen;
    }

    /** A row as "title | detail | icon", with " | Stop" where its close control shows. */
    public static String describe(View row) {
        int icon = shadowOf(((ImageView) row.findViewById(R.id.item_image)).getDrawable()).getCreatedFromResId();
        TextView close = row.findViewById(R.id.item_close);
        return ((TextView) row.findViewById(R.id.item_title)).getText() + " | " + ((TextView) row.findViewById(R.id.item_detail)).getText()
                + " | " + row.getResources().getResourceEntryName(icon) + (close.getVisibility() == View.VISIBLE ? " | " + close.getText() : "");
    }
}
