package call.free.international.phone.callfree;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric the way Android would: the Application is created, then the
 * activity of the manifest's LAUNCHER intent (or the activity named in the first argument, with
 * extras "key=value,..." from the second). Activities it starts in turn are started as well. It
 * prints each activity as it comes to the front and writes a PNG of each screen to target/screens.
 *
 * Usage: mvn -q test-compile exec:exec [-Dactivity=fully.qualified.Activity] [-Dextras=k=v,k2=v2]
 */
public class StartApp {
    public static void main(String[] args) {
        // System properties, because Robolectric loads Launch in a class loader of its own.
        System.setProperty("start.activity", args.length > 0 ? args[0] : "-");
        System.setProperty("start.extras", args.length > 1 ? args[1] : "-");
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(AppRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        private int screens;

        @Test
        public void launch() throws Exception {
            // Frames come only as the clock moves, as on a device, so a screen that animates
            // without end (the subscription offer does) cannot keep the looper busy for ever.
            ShadowChoreographer.setPaused(true);
            String activityName = System.getProperty("start.activity", "-");
            String extras = System.getProperty("start.extras", "-");
            Application app = RuntimeEnvironment.getApplication();
            Intent intent;
            if ("-".equals(activityName)) {
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            } else {
                intent = new Intent().setClassName(app, activityName);
            }
            if (!"-".equals(extras)) {
                for (String pair : extras.split(",")) {
                    String[] kv = pair.split("=", 2);
                    intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
            Activity front = start(intent);
            // Let the app's own timers run (the splash counts down in one-second ticks) and follow
            // every activity it starts.
            for (int second = 0; second < 20; second++) {
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                        front = start(next);
                    } else {
                        System.out.println("Started outside the app: " + next);
                    }
                }
            }
            System.out.println("Activity in front: " + front.getClass().getName());
        }

        private Activity start(Intent intent) throws Exception {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("Shown: " + cls.getName());
            screenshot(activity);
            return activity;
        }

        private void screenshot(Activity activity) throws Exception {
            View root = activity.getWindow().getDecorView();
            int width = 1080, height = 1920;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + file.getPath());
        }
    }
}
