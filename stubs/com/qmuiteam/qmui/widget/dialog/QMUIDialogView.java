/*
 * Stand-in for the QMUI Android UI library (com.qmuiteam.qmui), which no registry here serves in a
 * form this app compiles against: a small working replacement with only the members this app calls.
 */
package com.qmuiteam.qmui.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

/**
 * The dialog's white, vertically stacked panel.
 */
public class QMUIDialogView extends LinearLayout {
    private final GradientDrawable background = new GradientDrawable();

    public QMUIDialogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        background.setColor(Color.WHITE);
        setBackground(background);
    }

    /**
     * Rounds the panel's corners, in pixels.
     */
    public void setRadius(int radius) {
        background.setCornerRadius(radius);
    }
}
