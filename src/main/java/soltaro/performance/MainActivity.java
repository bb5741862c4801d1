/*
 * Shows one of four lists, chosen from the options menu: running user applications, running
 * processes, running services, or device performance figures. Setup runs on a background thread
 * that registers a battery receiver, snapshots installed applications and running services, then
 * posts load to the main thread. Each load clears four parallel lists, fills them on a worker
 * thread according to currentTitle, and packs them into the row maps in listItems. It then sorts
 * the three non-performance views by title and posts show, which binds a MyAdapter to the list
 * view. Menu selections wait for any running worker before starting the next load.
 */
package soltaro.performance;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends Activity
{
    private PackageManager packageManager = null;
    private ActivityManager activityManager = null;
    private ActivityManager.MemoryInfo memoryInfo = null;
    private ListView listView = null;
    private BroadcastReceiver batteryReceiver = null;
    /**
     * Stays 0 until the first battery broadcast arrives; it holds the raw level from the intent
     * and is shown with a percent sign in the performance view.
     */
    private int batteryLevel = 0;
    /**
     * Empty until the first battery broadcast, so the performance view can show a blank status
     * line before then.
     */
    private String batteryStatus = "";
    private DisplayMetrics displayMetrics = null;
    private Point point = null;
    /**
     * Snapshot taken once during setup, so applications installed later do not appear until the
     * activity is recreated.
     */
    private List<ApplicationInfo> applications = null;
    /**
     * Also a one-time snapshot from setup, so the service view does not reflect services started
     * or stopped afterwards.
     */
    private List<ActivityManager.RunningServiceInfo> services = null;
    /**
     * The four lists below are parallel: index i of each describes the same row, so every loader
     * must add to titles, details and images together, and packageNames is filled only in the
     * application view.
     */
    private List<String> packageNames = new ArrayList<String>();
    private List<String> titles = new ArrayList<String>();
    private List<String> details = new ArrayList<String>();
    private List<Drawable> images = new ArrayList<Drawable>();
    /**
     * Replaced with a new list on every load rather than cleared, and handed by reference to
     * MyAdapter, which removes rows from it directly.
     */
    private List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
    private String title = "";
    private String detail = "";
    private Drawable image = null;
    private SimpleAdapter listItemAdapter = null;
    /**
     * Serves both as the kind of view to load and as the string resource shown as the activity
     * title once loading finishes.
     */
    private int currentTitle = R.string.application;
    /** Created with the activity, so posted runnables run on the main thread. */
    private Handler handler = new Handler();
    private Runnable loadRunnable = null;
    private Runnable showRunnable = null;
    /**
     * Set by each load and joined by the menu handler; it stays non-null after finishing, so later
     * joins return at once.
     */
    private Thread loadWorker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initialize();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration made on the setup thread in initialize.
        unregisterReceiver(batteryReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean flag = true;

        // A worker still filling the lists finishes first, so the new load neither clears them
        // under it nor changes the view kind that it reads.
        if (loadWorker != null)
        {
            try
            {
                loadWorker.join();
            }
            catch (InterruptedException exception)
            {
            }
        }

        if (id == R.id.action_application)
        {
            currentTitle = R.string.application;
            load();
        }
        else if (id == R.id.action_process)
        {
            currentTitle = R.string.process;
            load();
        }
        else if (id == R.id.action_service)
        {
            currentTitle = R.string.service;
            load();
        }
        else if (id == R.id.action_performance)
        {
            currentTitle = R.string.performance;
            load();
        }
        else
            flag = super.onOptionsItemSelected(item);

        return flag;
    }

    /**
     * The setup thread creates the runnables and the receiver, then fetches the services that load
     * and the performance figures need, so nothing reads those fields before loadRunnable is
     * posted at the end.
     */
    private void initialize()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                loadRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        load();
                    }
                };

                showRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        show();
                    }
                };

                batteryReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // Defaults to 0 when the extra is absent.
                        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                        switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN))
                        {
                            case BatteryManager.BATTERY_STATUS_CHARGING:
                                batteryStatus = getString(R.string.battery_charging);
                                break;

                            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                                batteryStatus = getString(R.string.battery_discharging);
                                break;

                            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                                batteryStatus = getString(R.string.battery_not_charging);
                                break;

                            case BatteryManager.BATTERY_STATUS_FULL:
                                batteryStatus = getString(R.string.battery_full);
                                break;

                            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                                batteryStatus = getString(R.string.battery_unknown);
                                break;

                            // Any other status leaves the previous text in place.
                            default:
                                break;
                        }
                    }
                };

                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
                // level soon after registering, not only on the next change.
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                packageManager = getPackageManager();
                applications = packageManager.getInstalledApplications(0);
                activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                displayMetrics = getResources().getDisplayMetrics();
                point = new Point();
                memoryInfo = new ActivityManager.MemoryInfo();
                // Asks for at most 1000 running services.
                services = activityManager.getRunningServices(1000);
                listView = findViewById(R.id.view_list);
                // Posted rather than called directly, because load touches listView and must run
                // on the main thread that owns the handler.
                handler.post(loadRunnable);
            }
        }.start();
    }

    /**
     * Runs on the main thread, called from loadRunnable or from a menu choice, and does the view
     * work there before handing the list building to a worker.
     */
    private void load()
    {
        // A finished worker's pending show would hand the adapter the list that the new one fills.
        handler.removeCallbacks(showRunnable);
        clear();
        setTitle(R.string.loading);
        // Hidden while loading so the cleared list is not shown until show makes it visible again.
        listView.setVisibility(View.INVISIBLE);

        loadWorker = new Thread()
        {
            @Override
            public void run()
            {
                // Any other value fills nothing, which leaves an empty list and an empty adapter.
                switch (currentTitle)
                {
                    case R.string.application:
                        loadApplications();
                        break;

                    case R.string.process:
                        loadProcesses();
                        break;

                    case R.string.service:
                        loadServices();
                        break;

                    case R.string.performance:
                        loadPerformance();
                        break;

                    default:
                        break;
                }

                listItems = new ArrayList<HashMap<String, Object>>();

                // Counts rows by titles, so the other parallel lists must be at least as long or
                // get would throw.
                for (int i = 0; i != titles.size(); i++)
                {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("image", images.get(i));
                    item.put("title", titles.get(i));
                    item.put("detail", details.get(i));

                    // Only the application view records package names; MyAdapter reads this key
                    // when a row is closed.
                    if (currentTitle == R.string.application)
                        item.put("packageName", packageNames.get(i));

                    listItems.add(item);
                }

                // Performance rows keep their fixed order; the other views are ordered by title.
                if (currentTitle == R.string.application || currentTitle == R.string.process || currentTitle == R.string.service)
                {
                    Collections.sort(listItems, new Comparator<HashMap<String, Object>>()
                    {
                        @Override
                        public int compare(HashMap<String, Object> itemA, HashMap<String, Object> itemB)
                        {
                            String titleA = (String)itemA.get("title");
                            String titleB = (String)itemB.get("title");
                            // Collator orders titles with the rules of the default locale rather
                            // than by raw character codes, so accented or mixed-case labels sort
                            // as a reader would expect.
                            return Collator.getInstance().getCollationKey(titleA).compareTo(Collator.getInstance().getCollationKey(titleB));
                        }
                    });
                }

                // Back to the main thread, because only that thread may set the adapter and change
                // visibility.
                handler.post(showRunnable);
            }
        };

        loadWorker.start();
    }

    private void show()
    {
        // Passing currentTitle lets the adapter show the close button only in the application
        // view; the from and to arrays go only to the superclass, since MyAdapter binds the row
        // views itself.
        listItemAdapter = new MyAdapter(this, listItems, R.layout.list_item,  new String[] {"image", "title", "detail"}, new int[] {R.id.item_image, R.id.item_title, R.id.item_detail }, activityManager, currentTitle);
        listView.setAdapter(listItemAdapter);
        setTitle(currentTitle);
        listView.setVisibility(View.VISIBLE);
    }

    private void clear()
    {
        titles.clear();
        details.clear();
        images.clear();
        packageNames.clear();
        // Detaching the adapter leaves the list empty while the new rows are built.
        listView.setAdapter(null);
    }

    /**
     * Reads cpu0's maximum frequency and scales it by 1024 at most twice, stopping once the value
     * is 512 or below; for example, a file value of 2000000 gives 1953.125, then 1.907, formatted
     * as "1.91GHz".
     */
    private String getCpuMaxFreq()
    {
        FileReader file = null;
        BufferedReader buffer = null;
        double freq = 0;
        String unit = "KHz";

        try
        {
            file = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            buffer = new BufferedReader(file);
            String line = buffer.readLine();
            freq = Integer.parseInt(line.trim());
        }
        catch(FileNotFoundException exception)
        {
            // A missing file leaves freq at 0, which yields "0.00KHz".
            exception.printStackTrace();
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            // Each close has its own try, so a failure closing the reader does not skip closing
            // the buffer.
            if (file != null)
            {
                try
                {
                    file.close();
                }
                catch(IOException exception)
                {
                }
            }

            if (buffer != null)
            {
                try
                {
                    buffer.close();
                }
                catch(IOException exception)
                {
                }
            }
        }

        if (freq > 512)
        {
            freq = freq / 1024;
            unit = "MHz";

            if (freq > 512)
            {
                freq = freq / 1024;
                unit = "GHz";
            }
        }

        return new DecimalFormat("0.00").format(freq) + unit;
    }

    /**
     * Counts entries under the cpu directory whose whole name is "cpu" plus one digit, so names
     * like cpufreq or cpuidle are not counted.
     */
    private String getProcessorCount()
    {
        String count = "1";

        try
        {
            File dir = new File("/sys/devices/system/cpu/");

            class CpuFilter implements FileFilter
            {
                @Override
                public boolean accept(File pathName)
                {
                    if (Pattern.matches("cpu[0-9]", pathName.getName()))
                        return true;

                    return false;
                }
            }

            File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null if the directory cannot be read; the resulting exception is
            // caught and the count stays "1".
            count = files.length + "";
        }
        catch (Exception e)
        {
        }

        return count;
    }

    private String[] getCpuInfo()
    {
        return new String[] {getCpuMaxFreq(), getProcessorCount() };
    }

    private int[] getDisplayMetrics()
    {
        // getRealSize fills the shared point with the full display size in pixels.
        getWindowManager().getDefaultDisplay().getRealSize(point);
        // Averages the horizontal and vertical densities and truncates; 400.5 and 401.5 give 401.
        int densityDpi = (int)((displayMetrics.xdpi + displayMetrics.ydpi) / 2);
        return new int[] {point.x, point.y, densityDpi };
    }

    /**
     * Divides by 1024 while the value is above 512, at most three times; 513 bytes gives "0.50KB",
     * and 3000000000 bytes goes 2929687.5 KB, 2861.02 MB, then "2.79GB".
     */
    private String getFormattedMemory(double size)
    {
        String unit = "B";

        if (size > 512)
        {
            size = size / 1024;
            unit = "KB";

            if (size > 512)
            {
                size = size / 1024;
                unit = "MB";

                if (size > 512)
                {
                    size = size / 1024;
                    unit = "GB";
                }
            }
        }

        return new DecimalFormat("0.00").format(size) + unit;
    }

    private String[] getMemoryInfo(ActivityManager.MemoryInfo memoryInfo)
    {
        long memoryTotal = memoryInfo.totalMem;
        long memoryUsed = memoryTotal - memoryInfo.availMem;
        // Multiplying before dividing keeps the percentage from truncating to 0; total 4000 with
        // 1000 available gives used 3000 and "75%". A zero total gives "0%".
        String percentage = (memoryTotal == 0 ? 0 : (int)(memoryUsed * 100 / memoryTotal)) + "%";
        return new String[] {percentage, getFormattedMemory(memoryUsed), getFormattedMemory(memoryTotal) };
    }

    /**
     * Measures the filesystem that holds the data directory: with 4096-byte blocks, 1000000 total
     * and 250000 available, it reports "75%", "2.86GB" used and "3.81GB" total.
     */
    private String[] getSDCardInfo()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long blockTotal = stat.getBlockCount();
        long blockUsed = blockTotal - stat.getAvailableBlocks();
        String percentage = (blockTotal == 0 ? 0 : (int)(blockUsed * 100 / blockTotal)) + "%";
        return new String[] {percentage, getFormattedMemory(blockSize * blockUsed), getFormattedMemory(blockSize * blockTotal) };
    }

    private void loadApplications()
    {
        // Keeps only installed applications with neither system flag whose process name exactly
        // equals a running process name, and skips the process named "demo.taskmanager".
        for (ActivityManager.RunningAppProcessInfo process: activityManager.getRunningAppProcesses())
        {
            for (ApplicationInfo application: applications)
            {
                // only user-installed applications
                if ((application.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (application.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
                {
                    if (process.processName.equals(application.processName) && ! process.processName.equals("demo.taskmanager"))
                    {
                        titles.add(application.loadLabel(packageManager).toString());
                        details.add(getString(R.string.running));
                        // The package name is the process name up to any ":" suffix;
                        // killApplication later uses it to stop that package.
                        packageNames.add(process.processName.split(":")[0]);
                        images.add(application.loadIcon(packageManager));
                    }
                }
            }
        }
    }

    /**
     * Every running process adds exactly one row; the inner loop only picks its label and icon.
     */
    private void loadProcesses()
    {
        for (ActivityManager.RunningAppProcessInfo process: activityManager.getRunningAppProcesses())
        {
            for (ApplicationInfo application: applications)
            {
                // Compares names with any ":" suffix removed, so a process such as
                // "com.example.app:remote" still matches its application and uses that
                // application's label and icon.
                if (process.processName.split(":")[0].equals(application.processName.split(":")[0]))
                {
                    title = (String)application.loadLabel(packageManager);
                    image = application.loadIcon(packageManager);
                    break;
                }
                else
                {
                    // With no match, the title is the last dot-separated part without its ":"
                    // suffix: "com.example.app:remote" gives "app".
                    title = process.processName.split("\\.")[process.processName.split("\\.").length - 1].split(":")[0];
                    image = getResources().getDrawable(R.drawable.ic_process);
                }
            }

            // The detail keeps the full process name, suffix included.
            detail = process.processName;
            titles.add(title);
            details.add(detail);
            images.add(image);
        }
    }

    private void loadServices()
    {
        for (ActivityManager.RunningServiceInfo service: services)
        {
            // Several services can share a process; only the first one seen for a process adds a
            // row, and its started flag decides the text and icon.
            if (! titles.contains(service.process))
            {
                titles.add(service.process);

                if (service.started)
                {
                    details.add(getString(R.string.running));
                    images.add(getResources().getDrawable(R.drawable.ic_service_started));
                }
                else
                {
                    details.add(getString(R.string.stopped));
                    images.add(getResources().getDrawable(R.drawable.ic_service_stopped));
                }
            }
        }
    }

    /**
     * Adds five rows, each with one title, detail and image, which keeps the parallel lists the
     * same length.
     */
    private void loadPerformance()
    {
        String[] cpuInfos = getCpuInfo();
        // This local array shadows the displayMetrics field and holds width, height and dpi, in
        // that order.
        int[] displayMetrics = getDisplayMetrics();
        // Refreshes the shared memoryInfo in place before its values are read.
        activityManager.getMemoryInfo(memoryInfo);
        String[] memoryInfos = getMemoryInfo(memoryInfo);
        String[] sdCardInfos = getSDCardInfo();

        titles.add(getString(R.string.processor_frequency) + cpuInfos[0]);
        details.add(getString(R.string.processor_count) + cpuInfos[1] + getString(R.string.processor_count_unit));
        images.add(getResources().getDrawable(R.drawable.ic_cpu));
        titles.add(getString(R.string.display_resolution) + displayMetrics[0] + "*" + displayMetrics[1]);
        details.add(getString(R.string.display_dpi) + displayMetrics[2] + getString(R.string.display_dpi_unit));
        images.add(getResources().getDrawable(R.drawable.ic_resolution));
        titles.add(getString(R.string.battery_level) + batteryLevel + "%");
        details.add(batteryStatus);
        images.add(getResources().getDrawable(R.drawable.ic_battery));
        titles.add(getString(R.string.memory_used) + memoryInfos[0]);
        details.add(memoryInfos[1] + " / " + memoryInfos[2]);
        images.add(getResources().getDrawable(R.drawable.ic_memory));
        titles.add(getString(R.string.sdcard_used) + sdCardInfos[0]);
        details.add(sdCardInfos[1] + " / " + sdCardInfos[2]);
        images.add(getResources().getDrawable(R.drawable.ic_sdcard));
    }
}
