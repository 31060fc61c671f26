package cl.kunder.webview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The web screen's page-load bar: a plain horizontal progress bar in a chosen colour.
 */
public class CustomProgressbar extends ProgressBar {

    public CustomProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /**
     * A colour such as "#1cbd27".
     */
    public void setColor(String color) {
        getProgressDrawable().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
    }
}
