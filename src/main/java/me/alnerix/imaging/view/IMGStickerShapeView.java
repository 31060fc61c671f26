/*
 * Puts an IMGShapeView inside a sticker frame and passes shape editing calls straight through to
 * it. onCreateContentView creates the inner view and keeps it in shapeView, and every forwarding
 * method relies on that having been called first.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.core.shape.IMGShape;

public class IMGStickerShapeView extends IMGStickerBaseView {

    private static final String TAG = "IMGStickerShapeView";

    private IMGShapeView shapeView;

    public IMGStickerShapeView(Context context) {
        super(context);
    }

    @Override
    public View onCreateContentView(Context context) {
        shapeView = new IMGShapeView(context);
        return shapeView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When a first finger goes down, show is called, and the base class still decides whether
        // to intercept; nothing here consumes the event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            show();
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns fresh params that make this sticker fill its FrameLayout parent, so shapes can be
     * drawn over the whole area.
     */
    public FrameLayout.LayoutParams matchLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    public void setMode(IMGMode mode) {
        shapeView.setMode(mode);
    }

    public void setShape(IMGShape shape) {
        shapeView.setShape(shape);
    }

    public void setColor(int color) {
        shapeView.setColor(color);
    }

    public boolean isShapeEmpty() {
        return shapeView.isShapeEmpty();
    }

    public boolean isShapeFocus() {
        return shapeView.isShapeFocus();
    }

    public void delShapeFocus() {
        shapeView.delShapeFocus();
    }

    public void undo() {
        shapeView.undo();
    }

    public void setOnTouchDelegate(IMGView.OnTouchDelegate onTouchDelegate) {
        shapeView.setOnTouchDelegate(onTouchDelegate);
    }
}
