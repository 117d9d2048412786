/*
 * Renders the launcher with native graphics at a fixed w411dp-h891dp-xhdpi configuration and waits
 * for the first icon to load. It then prints the title, the button and column counts and each
 * visible label, and writes the decor view as a PNG. If the screenshot fails, the failure is
 * printed instead of failing the run.
 */
package com.solvivel.marathigane;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the launcher in Robolectric, prints what it shows and writes
 * target/launcher.png. Not part of the test run; `mvn -Pstart test` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LauncherStart {

    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        View root = launcher.getWindow().getDecorView();
        RecyclerView grid = launcher.findViewById(R.id.grid);
        // Glide decodes the icons on its own threads and sets them on the main looper.
        for (int i = 0; i < 100 && ((ImageView) grid.getChildAt(0).findViewById(R.id.icon)).getDrawable() == null; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // getChildCount counts only the laid-out children, so this is the number of buttons on
        // screen, not the adapter's item count.
        System.out.println("== " + launcher.getTitle() + ": " + grid.getChildCount() + " buttons in "
                + ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns ==");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("[" + ((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText() + "]");
        }
        // Throwable is caught, not just Exception, so that a failure to render with native
        // graphics ends in the printed message below.
        try {
            // The bitmap matches the decor view's laid-out size in ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so a missing target directory makes
            // the stream fail inside this try.
            File png = new File("target/launcher.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no screenshot: native graphics did not render here (" + e + ")");
        }
    }
}
