/*
 * Stand-in for the QMUI Android UI library (com.qmuiteam.qmui), which no registry here serves in a
 * form this app compiles against: a small working replacement with only the members this app calls.
 */
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without a title bar whose content a QMUIDialogBuilder provides.
 */
public class QMUIDialog extends Dialog {

    public QMUIDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
