/*
 * Builds a grid from two parallel string arrays, leaving out the entry that names the running
 * activity, and starts the chosen activity on click. onCreate joins each short class name to the
 * app's package name, keeping only the other entries and their titles at matching positions.
 * ItemAdapter then binds each title to a cell, sets a click listener that starts the full class
 * name, and queues a fade-in for the cell. Subclasses may override getActivityClassNames to change
 * the list; the titles always come from R.array.activity_titles.
 */
package com.alnedor.femionewimboutawezana;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen listing the app's other activities in a grid; clicking an item starts that activity.
 */
public abstract class AndromoRecyclerActivity
extends AppCompatActivity
{
    /**
     * Activity class names without the package, the launcher first; R.array.activity_titles
     * holds their labels at the same positions.
     */
    protected String[] getActivityClassNames()
    {
        return getResources().getStringArray(R.array.activity_class_names);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);

        String[] classNames = getActivityClassNames();
        // titles is read by the same index as classNames, so it must be at least as long, or the
        // loop throws ArrayIndexOutOfBoundsException.
        String[] titles = getResources().getStringArray(R.array.activity_titles);
        List<String> itemClassNames = new ArrayList<String>();
        List<String> itemTitles = new ArrayList<String>();
        String prefix = getPackageName() + ".";
        for (int i = 0; i < classNames.length; ++i)
        {
            // Example: with names {"Main", "Player"} and this screen being package + ".Main", only
            // "Player" and its title, titles[1], are listed.
            if (!getClass().getName().equals(prefix + classNames[i]))
            {
                itemClassNames.add(prefix + classNames[i]);
                itemTitles.add(titles[i]);
            }
        }

        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this,
            getResources().getInteger(R.integer.dashboard_columns)));
        recycler.setAdapter(new ItemAdapter(itemClassNames, itemTitles));
    }

    /**
     * Holds the two filtered lists built by onCreate; position p always pairs classNames[p] with
     * titles[p].
     */
    private final class ItemAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final List<String> classNames;
        private final List<String> titles;

        ItemAdapter(List<String> classNames, List<String> titles)
        {
            this.classNames = classNames;
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dashboard_item, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough to wrap the
            // inflated cell.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            final String className = classNames.get(position);
            ((TextView) holder.itemView).setText(titles.get(position));
            // The listener is replaced on every bind, so a recycled cell always starts the class
            // of its current position.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    startActivity(new Intent().setClassName(AndromoRecyclerActivity.this, className));
                }
            });
            // The animation is posted to the cell's message queue, so it runs after this bind
            // returns rather than during it.
            holder.itemView.post(new ViewAnimationRunnable(holder.itemView,
                AnimationUtils.loadAnimation(AndromoRecyclerActivity.this, android.R.anim.fade_in)));
        }

        @Override
        public int getItemCount()
        {
            return classNames.size();
        }
    }
}
