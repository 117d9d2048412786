/*
 * Builds the launcher grid from SCREENS: the adapter has one cell for each screen class plus a
 * last cell for the store. Each cell's label is a string resource looked up by name as "<simple
 * class name>_title", and its icon is loaded with Glide. Tapping a screen cell starts that
 * activity; tapping the store cell calls the store helper's runIntent.
 */
package com.solvivel.marathigane;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The start screen: a grid with a button for each audio-player screen and one for the store link.
 */
public class LauncherActivity extends Activity {

    /**
     * The order here is the grid order; position and item count both come from this array, so
     * adding a screen needs an entry here and a matching "_title" string, or getIdentifier returns
     * 0 and setText fails.
     */
    static final Class<?>[] SCREENS = {
            Audioplayer_1605559417_32a67709ef.class, Audioplayer_1605563008_80cc6b8e19.class,
            Audioplayer_1605580037_6912a68107.class, Audioplayer_1605581892_2b674039b0.class,
            Audioplayer_1605601855_81bd7ef373.class, Audioplayer_1605602582_5d6de0e7ab.class,
            Audioplayer_1605648955_52604798cc.class, Audioplayer_1605821206_a0b00bc59a.class,
            Audioplayer_1605822439_70e997bda1.class, Audioplayer_1605823504_554d82b6ee.class,
            Audioplayer_1614202696_4b3a353455.class, Audioplayer_1617096832_860da6f9ec.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        RecyclerView grid = findViewById(R.id.grid);
        // The column count is read from a resource, so it can differ by configuration.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        grid.setAdapter(new ButtonAdapter());
    }

    private final class ButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder is an empty anonymous subclass because RecyclerView.ViewHolder is
            // abstract; its views are looked up in onBindViewHolder.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.launcher_button, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The store cell sits one past the last screen: with 12 screens, positions 0 to 11 are
            // screens and position 12 is the store.
            final boolean store = position == SCREENS.length;
            final String name = store ? Googleplay_1607366951_f1d8ab7ed9.class.getSimpleName() : SCREENS[position].getSimpleName();
            ((TextView) holder.itemView.findViewById(R.id.label))
                    .setText(getResources().getIdentifier(name + "_title", "string", getPackageName()));
            Glide.with(LauncherActivity.this).load(store ? R.drawable.ic_store : R.drawable.ic_audio_player)
                    .into((ImageView) holder.itemView.findViewById(R.id.icon));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (store) {
                        new Googleplay_1607366951_f1d8ab7ed9().runIntent(LauncherActivity.this);
                    } else {
                        startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra cell for the store.
            return SCREENS.length + 1;
        }
    }
}
