/*
 * Every step runs on the test thread: the app's timers and loader threads post work to the main
 * looper, so the test sleeps for real time and then idles that looper before it reads any state.
 * One shared `MainActivity` instance serves both halves. Its title, frame count and sampled frame
 * indices are printed, and its decor view is drawn to a PNG by `screenshot`. The widget is then
 * created and updated through the shadow `AppWidgetManager`, measured by hand and drawn the same
 * way. The site server is stopped in `finally`, so a failed assertion does not leave it running.
 */
package au.com.selvaria.ozradar2;

import static au.com.selvaria.ozradar2.RadarTestSupport.waitForLoad;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import au.com.selvaria.ozradar2.activity.MainWidgetActivity;
import stubsite.RadarSiteServer;

/**
 * The start (README): runs the app in Robolectric as its host, against the stand-in web site.
 * Launches the radar screen as the launcher would, lets it load and animate, prints what it shows
 * and writes target/radar-screen.png; then places a home-screen widget, updates it, prints what it
 * shows and writes target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class AppStart {
    /**
     * Draws the view at its current size into an ARGB_8888 bitmap. The view must already be laid
     * out, because a zero width or height makes `Bitmap.createBitmap` throw. The path is relative
     * to the working directory, and its folder must exist or `FileOutputStream` throws.
     */
    static void screenshot(View view, String file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    @Test
    public void start() throws Exception {
        RadarSiteServer site = RadarTestSupport.startSite();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // `setup()` takes the activity through create, start, post-create, resume and visible,
            // so its views are laid out and its first load has begun.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            waitForLoad(main);
            List<Integer> shown = new ArrayList<Integer>();
            // Sixteen samples 500 ms apart cover 8 s. Each sleep lets the app's own threads and
            // timers run. Each `idle()` then runs what they posted, so `_currentDynamicFrame` is
            // read after the frame change has been applied.
            for (int i = 0; i < 16; i++) {
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idle();
                shown.add(main._currentDynamicFrame);
            }
            System.out.println("Radar screen: " + main.getSupportActionBar().getTitle());
            System.out.println("Frames: " + main.getRadarReader().numberOfFrames());
            System.out.println("Frames shown every 500 ms: " + shown);
            screenshot(main.getWindow().getDecorView(), "target/radar-screen.png");

            // A home screen places one widget and updates it, as the radar screen does after a load.
            AppWidgetManager manager = AppWidgetManager.getInstance(main);
            // Returns a new widget id hosting the widget layout. The update broadcast below
            // carries that id, so `MainWidgetActivity` fills in exactly this widget.
            int id = shadowOf(manager).createWidget(MainWidgetActivity.class, R.layout.activity_widget_main);
            main.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(main, MainWidgetActivity.class))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
            View widget = shadowOf(manager).getViewFor(id);
            TextView top = widget.findViewById(R.id.topTitle);
            TextView bottom = widget.findViewById(R.id.bottomTitle);
            // Waits up to 20 s, failing with "timed out", until the bottom title contains "day ".
            // The test treats that as the end of the widget's update.
            RadarTestSupport.waitUntil(() -> bottom.getText().toString().contains("day "));
            ImageView frame = widget.findViewById(R.id.imageDynamic);
            System.out.println("Widget: " + top.getText() + " | " + bottom.getText() + " | frame "
                    + (frame.getDrawable() instanceof BitmapDrawable ? "shown" : "missing"));
            // The widget view is not attached to a window, so nothing lays it out. Without this
            // 400 x 400 measure and layout its size stays 0 and `screenshot` cannot make a bitmap.
            widget.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, 400, 400);
            screenshot(widget, "target/widget.png");
        } finally {
            site.stop();
        }
    }
}
