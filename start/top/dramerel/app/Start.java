/*
 * Starts MainActivity once under Robolectric and captures the home screen. It steps the main
 * looper in 100 ms slices with short real sleeps, first until the splash view is no longer visible
 * or 60 seconds of wall time pass, then for 20 more slices. It then walks the decor view to print
 * its texts and draws it into a bitmap saved as PNG.
 */
package top.dramerel.app;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of starting the app (see README): launches MainActivity in Robolectric, runs its
 * loopers until the home screen is up, prints the screen's visible texts and writes its PNG to
 * target/start/home.png. The panel's address comes from the host.* system properties.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.splash_anim);
        // The limit is wall-clock time, and the 20 ms sleep gives work on other threads time to
        // post back to the main looper.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && splash.getVisibility() == View.VISIBLE; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Twenty more 100 ms slices give home two seconds of looper time to settle after the
        // splash is gone.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        File png = new File("target/start/home.png");
        png.getParentFile().mkdirs();
        // The bitmap takes the decor view's laid-out size, which the w400dp-h1000dp qualifiers
        // set.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped with its whole subtree, so hidden screens add no
        // text.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
