package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.map.loc.SGLocService;
import com.torsazo.companion.StartEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command (mvn -B -q test -Dtest=StartProgram; not one of the tests): Robolectric
 * creates the application, the launcher intent starts StartEntry, the main looper runs past its
 * 1 s routing, and the screen it starts comes up. Prints each screen's class and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system binds the location service the splash asks for a location.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SGLocService.class),
                new ComponentName(app, SGLocService.class),
                Robolectric.buildService(SGLocService.class).create().get().onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(StartEntry.class, launch).setup().get();
        print(screen);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            System.out.println("No screen was started.");
            return;
        }
        System.out.println("-> " + next.getComponent().getClassName());
        Class<? extends Activity> type =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(screen);
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
