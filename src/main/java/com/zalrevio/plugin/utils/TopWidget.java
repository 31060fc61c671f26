package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A bar of text over the top of an activity's content, shown on every live activity through
 * AppInitImpl.
 */
public class TopWidget {

    /**
     * Posted on EventBus: show or hide the bars, and the text they show.
     */
    public static class Params {
        public boolean show;
        public String text;

        public Params(boolean show, String text) {
            this.show = show;
            this.text = text;
        }
    }

    /**
     * One activity's bar.
     */
    public static class Bar {
        public final TextView layout;

        Bar(TextView layout) {
            this.layout = layout;
        }
    }

    /**
     * Adds a hidden bar above the activity's content.
     */
    public static Bar generateBar(Activity activity) {
        TextView text = new TextView(activity);
        text.setBackgroundColor(Color.parseColor("#E65100"));
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setVisibility(View.GONE);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return new Bar(text);
    }

    public static void show(Bar bar, Params params) {
        bar.layout.setText(params.text);
        bar.layout.setVisibility(View.VISIBLE);
        bar.layout.bringToFront();
    }
}
