/*
 * Builds the update prompt that back presses and outside taps cannot close. Callers fill
 * VersionInfoDialog.Builder with a title, a body and up to two labelled buttons, and create()
 * hands them to the private constructor of this QMUI dialog builder subclass. When QMUI asks for
 * content, onCreateContent rounds the corners, inflates the dialog_update layout looked up by
 * name, fills in the texts and shows only the buttons that have a label. Button taps are passed to
 * the given listeners along with the built dialog and a negative or positive button code.
 */
package com.zalrevio.mpaas;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrevio.core.utils.ResFinder;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;

public class VersionInfoDialog extends QMUIDialogBuilder {
    private CharSequence title;
    private CharSequence content;
    private CharSequence laterText;
    private CharSequence updateText;

    private DialogInterface.OnClickListener onLaterClickListener;
    private DialogInterface.OnClickListener onUpdateClickListener;

    /**
     * Collects settings before the dialog exists; every setter returns this for chaining, and any
     * value left unset reaches the dialog as null.
     */
    public static class Builder {
        private Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence laterText;
        private CharSequence updateText;

        private DialogInterface.OnClickListener onLaterClickListener;
        private DialogInterface.OnClickListener onUpdateClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        /**
         * The label alone decides visibility: an empty or null text hides the later button even if
         * a listener is given, and a text with a null listener shows a button that does nothing.
         */
        public Builder setOnLaterClickListener(CharSequence text, DialogInterface.OnClickListener clickListener) {
            this.laterText = text;
            this.onLaterClickListener = clickListener;
            return this;
        }

        public Builder setOnUpdateClickListener(CharSequence text, DialogInterface.OnClickListener clickListener) {
            this.updateText = text;
            this.onUpdateClickListener = clickListener;
            return this;
        }

        public VersionInfoDialog create() {
            return new VersionInfoDialog(context, title, content, laterText, onLaterClickListener, updateText, onUpdateClickListener);
        }
    }

    private VersionInfoDialog(Context context, CharSequence title, CharSequence content, CharSequence laterText, DialogInterface.OnClickListener onLaterClickListener, CharSequence updateText, DialogInterface.OnClickListener onUpdateClickListener) {
        super(context);
        this.title = title;
        this.content = content;
        this.laterText = laterText;
        this.onLaterClickListener = onLaterClickListener;
        this.updateText = updateText;
        this.onUpdateClickListener = onUpdateClickListener;

        // Back presses and outside taps are both turned off, so the buttons are the user's only
        // way out, and they close nothing unless their listeners do.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreateContent(QMUIDialog dialog, ViewGroup parent, Context context) {
        // Rounding is applied only when the parent is QMUI's dialog view; the 10 is converted from
        // dp to pixels for the current screen density.
        if (parent instanceof QMUIDialogView) {
            ((QMUIDialogView) parent).setRadius(QMUIDisplayHelper.dp2px(context, 10));
        }

        // The layout and view ids are resolved by name at runtime through ResFinder, so the layout
        // must keep the names dialog_update, tv_title, tv_content, btn_later and btn_update.
        View view = LayoutInflater.from(context)
                .inflate(ResFinder.layoutId(context, "dialog_update"), parent, false);
        TextView tvTitle = view.findViewById(ResFinder.viewId(context, "tv_title"));
        TextView tvContent = view.findViewById(ResFinder.viewId(context, "tv_content"));
        TextView btnLater = view.findViewById(ResFinder.viewId(context, "btn_later"));
        TextView btnUpdate = view.findViewById(ResFinder.viewId(context, "btn_update"));

        parent.addView(view);

        // An empty title or body leaves whatever text the layout already holds rather than
        // clearing it.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
        }
        if (TextUtils.isEmpty(laterText)) {
            btnLater.setVisibility(View.GONE);
        } else {
            btnLater.setText(laterText);
            btnLater.setVisibility(View.VISIBLE);
            // mDialog is the dialog built by the inherited QMUI builder; this handler only
            // forwards the tap with BUTTON_NEGATIVE and does not dismiss anything itself.
            btnLater.setOnClickListener(v -> {
                if (onLaterClickListener != null) {
                    onLaterClickListener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
        if (TextUtils.isEmpty(updateText)) {
            btnUpdate.setVisibility(View.GONE);
        } else {
            btnUpdate.setText(updateText);
            btnUpdate.setVisibility(View.VISIBLE);
            btnUpdate.setOnClickListener(v -> {
                if (onUpdateClickListener != null) {
                    onUpdateClickListener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }
}
