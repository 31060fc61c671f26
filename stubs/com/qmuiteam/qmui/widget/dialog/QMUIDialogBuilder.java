/*
 * Stand-in for the QMUI Android UI library (com.qmuiteam.qmui), which no registry here serves in a
 * form this app compiles against: a small working replacement with only the members this app calls.
 */
package com.qmuiteam.qmui.widget.dialog;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Builds a QMUIDialog: subclasses fill its panel in onCreateContent.
 */
public abstract class QMUIDialogBuilder {
    protected final Context mContext;
    protected QMUIDialog mDialog;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;

    public QMUIDialogBuilder(Context context) {
        this.mContext = context;
    }

    public QMUIDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public QMUIDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public QMUIDialog create() {
        mDialog = new QMUIDialog(mContext);
        QMUIDialogView panel = new QMUIDialogView(mContext);
        onCreateContent(mDialog, panel, mContext);
        mDialog.setContentView(panel);
        mDialog.setCancelable(cancelable);
        mDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return mDialog;
    }

    public QMUIDialog show() {
        QMUIDialog dialog = create();
        dialog.show();
        return dialog;
    }

    protected abstract void onCreateContent(QMUIDialog dialog, ViewGroup parent, Context context);
}
