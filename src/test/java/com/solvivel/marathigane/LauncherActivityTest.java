/*
 * Checks the launcher grid: its adapter holds 13 buttons, the last is the store button labelled
 * More apps, and tapping position 6 starts Audioplayer_1605648955_52604798cc. It also checks how
 * ColumnGridLayoutManager counts columns. For this it lays out a RecyclerView at given widths,
 * with the grid_auto_fit boolean forced to true or false.
 */
package com.solvivel.marathigane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Binds a fresh view holder for the position instead of reading laid-out children, so any
     * position can be fetched whether or not it is on screen. StoreLinkTest uses this for the
     * store button at 12.
     */
    static View button(LauncherActivity launcher, int position) {
        RecyclerView grid = launcher.findViewById(R.id.grid);
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void showsAButtonPerScreenAndTheStoreAndATapStartsItsScreen() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        RecyclerView grid = launcher.findViewById(R.id.grid);
        assertEquals(13, grid.getAdapter().getItemCount());
        assertEquals("More apps", ((TextView) button(launcher, 12).findViewById(R.id.label)).getText().toString());

        View first = button(launcher, 6);
        assertEquals("Marathi Songs 7", ((TextView) first.findViewById(R.id.label)).getText().toString());
        first.performClick();
        assertEquals(Audioplayer_1605648955_52604798cc.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    private static int columnsAt(int width, final boolean autoFit) {
        // The wrapped Resources answer R.bool.grid_auto_fit with autoFit and pass every other id
        // through, so both settings can be tried under one configuration.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            final Resources resources = new Resources(getBaseContext().getAssets(),
                    getBaseContext().getResources().getDisplayMetrics(), getBaseContext().getResources().getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return id == R.bool.grid_auto_fit ? autoFit : super.getBoolean(id);
                }
            };

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        RecyclerView view = new DetachingRecyclerView(context);
        // The span count starts at 2.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        view.setLayoutManager(manager);
        // Lays out at width by 800 before attaching, so the manager already has the width when
        // onAttachedToWindow sets the span count.
        view.layout(0, 0, width, 800);
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    public void columnCountFitsTheReferenceWidthOnlyWithAutoFit() {
        // Reference width 1080 over 2 columns aims at 540 px a column.
        assertEquals(3, columnsAt(1600, true));
        // At exactly the reference width the count stays 2. At 1600, 1600 / 540 is about 2.96,
        // which the assert above shows becomes 3.
        assertEquals(2, columnsAt(1080, true));
        // Without auto-fit, the starting count of 2 is kept at any width.
        assertEquals(2, columnsAt(1600, false));
    }
}
