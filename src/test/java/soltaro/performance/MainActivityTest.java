/*
 * Runs MainActivity under Robolectric through the Device helper. Each test loads a device
 * description into the shadows, starts the activity and waits until the list has an adapter. It
 * then compares the rows, rendered as "title | detail | icon" strings. Menu changes go through
 * show, which checks the interim "Loading…" title before the rows are read.
 */
package soltaro.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Arrays;
import java.util.List;

/** One test for each thing a user does on the screen, then the rules those rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Six apps of three kinds, eight processes (one with no app, two with a ':' suffix), one
     * service process listed as started and then stopped, battery status code 3, 4 GiB memory with
     * 1 GiB available, and 2621440 storage blocks.
     */
    private static final List<String> DEVICE = Arrays.asList(
            "app com.example.mail com.example.mail user Mail",
            "app com.example.notes com.example.notes user Notes",
            "app com.example.idle com.example.idle user Idle",
            "app android.settings android.settings system Settings",
            "app com.vendor.browser com.vendor.browser updated-system Browser",
            "app demo.taskmanager demo.taskmanager user Demo",
            "process com.example.notes",
            "process com.example.mail",
            "process com.example.mail:remote",
            "process android.settings",
            "process com.vendor.browser",
            "process demo.taskmanager",
            "process com.other.daemon:sync",
            "process system_server",
            "service com.example.mail:remote started",
            "service com.example.mail:remote stopped",
            "service android.settings stopped",
            "battery 76 3",
            "memory 4294967296 1073741824",
            "storage 2621440 1048576 917504",
            "display 1080 1920 320");

    private ActivityController<MainActivity> controller;

    /**
     * The device is loaded before setup, so the first list, shown by default, is built from it.
     */
    private MainActivity start(List<String> device) throws InterruptedException {
        Device.load(device);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.await(controller.get());
        return controller.get();
    }

    /**
     * A missing menu item fails the first assertion; the menu title returns only after the
     * worker's results have run on the main looper.
     */
    private List<String> show(MainActivity activity, String menuTitle) throws InterruptedException {
        assertTrue(Device.select(activity, menuTitle));
        assertEquals("Loading…", activity.getTitle().toString());
        Device.await(activity);
        assertEquals(menuTitle, activity.getTitle().toString());
        return Device.screen(activity);
    }

    private ShadowActivityManager activityManager() {
        return shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE));
    }

    @Test
    public void startShowsLoadingThenApplicationsAndLeavingUnregistersTheBatteryReceiver() throws Exception {
        // Only create runs before await, so the collected titles include those shown while the
        // first worker runs.
        Device.load(DEVICE);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        List<String> titles = Device.await(controller.get());
        controller.start().postCreate(null).resume().visible();

        assertTrue(titles.toString(), titles.contains("Loading…"));
        assertEquals("Applications", controller.get().getTitle().toString());
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // The battery receiver is registered once and must be gone after destroy.
        assertEquals(1, shadowOf(controller.get().getApplication()).getReceiversForIntent(battery).size());
        controller.destroy();
        assertEquals(0, shadowOf(controller.get().getApplication()).getReceiversForIntent(battery).size());
    }

    /** System, updated-system, demo.taskmanager and apps with no running process are left out. */
    @Test
    public void applicationsListRunningUserApplicationsSortedByLabel() throws Exception {
        MainActivity activity = start(DEVICE);

        // Idle has no process, Settings and Browser carry system flags, and Demo is excluded by
        // package. That leaves Mail and Notes, sorted by label, each with a Stop control.
        assertEquals(Arrays.asList("Mail | Running | sym_def_app_icon | Stop", "Notes | Running | sym_def_app_icon | Stop"), Device.screen(activity));
    }

    @Test
    public void closingAnApplicationRemovesItsRowAndForceStopsItsPackage() throws Exception {
        MainActivity activity = start(DEVICE);

        // Row 0 is Mail, so its row must go, and only com.example.mail is force-stopped.
        Device.rows(activity).get(0).findViewById(R.id.item_close).performClick();

        assertEquals(Arrays.asList("Notes | Running | sym_def_app_icon | Stop"), Device.screen(activity));
        assertTrue(activityManager().isPackageForceStopped("com.example.mail"));
        assertFalse(activityManager().isPackageForceStopped("com.example.notes"));
    }

    /** A ':' suffix still finds the app; without an app the title is the last dotted part. */
    @Test
    public void processesShowAppLabelsOrTheirNamesLastPart() throws Exception {
        MainActivity activity = start(DEVICE);

        // Sorting ignores case, so "daemon" falls between "Browser" and "Demo".
        // com.other.daemon:sync has no app, so its title is the part after the last dot, without
        // the suffix, and its icon is ic_process.
        assertEquals(Arrays.asList(
                "Browser | com.vendor.browser | sym_def_app_icon",
                "daemon | com.other.daemon:sync | ic_process",
                "Demo | demo.taskmanager | sym_def_app_icon",
                "Mail | com.example.mail | sym_def_app_icon",
                "Mail | com.example.mail:remote | sym_def_app_icon",
                "Notes | com.example.notes | sym_def_app_icon",
                "Settings | android.settings | sym_def_app_icon",
                "system_server | system_server | ic_process"), show(activity, "Processes"));
    }

    /** The first service seen decides a process's row. */
    @Test
    public void servicesShowOneRowPerProcess() throws Exception {
        MainActivity activity = start(DEVICE);

        // The process com.example.mail:remote shows Running because its started entry comes first.
        assertEquals(Arrays.asList(
                "android.settings | Stopped | ic_service_stopped",
                "com.example.mail:remote | Running | ic_service_started"), show(activity, "Services"));
    }

    @Test
    public void performanceShowsFiveFiguresInOrder() throws Exception {
        MainActivity activity = start(DEVICE);
        List<String> rows = show(activity, "Performance");

        assertEquals(5, rows.size());
        // The processor row depends on the host, so only its shape is checked.
        assertTrue(rows.get(0), rows.get(0).matches("Processor: \\d+\\.\\d\\d[KMG]Hz \\| Processors: \\d+ cores \\| ic_cpu"));
        // 3 GiB used of 4 GiB gives 75%. 2621440 blocks show as 10.00GB, so a block is 4096 bytes.
        // Used storage is the total minus the 917504 available blocks (3.5 GiB), giving 6.50GB and
        // 65%, which means the free count is not used.
        assertEquals(Arrays.asList(
                "Resolution: 1080*1920 | Density: 320 dpi | ic_resolution",
                "Battery: 76% | Discharging | ic_battery",
                "Memory used: 75% | 3.00GB / 4.00GB | ic_memory",
                "Storage used: 65% | 6.50GB / 10.00GB | ic_sdcard"), rows.subList(1, 5));
    }

    /** Without a battery broadcast the level is 0 and the status empty; a zero total gives 0%; 512 stays B, 513 steps to KB. */
    @Test
    public void performanceFiguresAtTheEdges() throws Exception {
        MainActivity activity = start(Arrays.asList("process system_server", "memory 513 1", "storage 0 0 0"));
        List<String> rows = show(activity, "Performance");

        // With 513 total and 1 available, the 512 used bytes stay as "512.00B". The total of 513
        // passes 512 and shows as 513/1024 = 0.50KB. 512/513 is 99.8%, shown as 99%, so the
        // percentage is truncated.
        assertEquals(Arrays.asList(
                "Battery: 0% |  | ic_battery",
                "Memory used: 99% | 512.00B / 0.50KB | ic_memory",
                "Storage used: 0% | 0.00B / 0.00B | ic_sdcard"), rows.subList(2, 5));
    }

    @Test
    public void applicationsAreReadAgainFromTheMenu() throws Exception {
        MainActivity activity = start(DEVICE);
        show(activity, "Services");
        // Packages installed earlier stay, but only Idle now has a process.
        Device.load(Arrays.asList("process com.example.idle"));
        // Processes is not awaited, so Applications is chosen while that worker may still run. The
        // freshly read Applications rows must be shown, not the Processes rows.
        assertTrue(Device.select(activity, "Processes"));

        // chosen while the Processes worker still runs
        assertEquals(Arrays.asList("Idle | Running | sym_def_app_icon | Stop"), show(activity, "Applications"));
    }
}
