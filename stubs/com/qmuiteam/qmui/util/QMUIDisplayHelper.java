/*
 * Stand-in for the QMUI Android UI library (com.qmuiteam.qmui), which no registry here serves in a
 * form this app compiles against: a small working replacement with only the members this app calls.
 */
package com.qmuiteam.qmui.util;

import android.content.Context;

/**
 * Screen unit conversions.
 */
public class QMUIDisplayHelper {

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
