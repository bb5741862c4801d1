/*
 * Stand-in for the phone: starts MainActivity under Robolectric as Android launches it, on the device
 * that a device file describes (stubs/device.txt by default), prints the screen and takes typed
 * commands from standard input: a menu item's title, or "close N" for row N's close control.
 */
package soltaro.performance;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static void main(String[] args) {
        System.setProperty("performance.device", args.length > 0 ? args[0] : "stubs/device.txt");
        Result result = new JUnitCore().run(Phone.class);

        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());

        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device.load(Files.readAllLines(Paths.get(System.getProperty("performance.device"))));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivityManager activityManager = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
        Device.await(activity);
        print(activity);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

        for (String command; (command = input.readLine()) != null; ) {
            command = command.trim();
            System.out.println("> " + command);

            if (command.matches("close \\d{1,9}")) {
                int row = Integer.parseInt(command.substring(6));
                List<View> rows = Device.rows(activity);
                View close = row < rows.size() ? rows.get(row).findViewById(R.id.item_close) : null;

                if (close == null || close.getVisibility() != View.VISIBLE) {
                    System.out.println("no row " + row + " with a close control");
                    continue;
                }

                String packageName = (String) ((Map<?, ?>) Device.list(activity).getAdapter().getItem(row)).get("packageName");
                close.performClick();
                // No process ends under Robolectric: the shadow activity manager only records the
                // package handed to a kill or force-stop call, so this tells whether the click
                // reached such a call, not whether the app stopped.
                boolean reached = activityManager.isPackageForceStopped(packageName) || packageName.equals(activityManager.getBackgroundPackage());
                System.out.println("stop call reached: " + (reached ? packageName : "nothing"));
            } else if (Device.select(activity, command))
                Device.await(activity);
            else {
                System.out.println("unknown command: " + command);
                continue;
            }

            print(activity);
        }

        controller.destroy();
    }

    private static void print(MainActivity activity) {
        System.out.println("[" + activity.getTitle() + "]");
        List<String> rows = Device.screen(activity);

        for (int i = 0; i != rows.size(); i++)
            System.out.println(i + "  " + rows.get(i));
    }
}
