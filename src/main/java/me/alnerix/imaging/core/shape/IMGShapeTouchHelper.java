/*
 * Turns single-finger touches on an IMGShapeView into shape edits. A down on an existing track
 * focuses it, and the following moves either drag the whole shape or drag the handle that was
 * grabbed. Otherwise, in SHAPE mode, the down starts drawing in the reusable scratch track mTrack.
 * On up or cancel, a drawing that is long enough is copied into mTracks and the scratch track is
 * reset. The view's onTouchDelegate, when present, is told onBegin at each down and onDone at each
 * up or cancel.
 */
package me.alnerix.imaging.core.shape;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.view.IMGShapeView;

public class IMGShapeTouchHelper {

    private static final String TAG = "IMGShapeTouchHelper";

    /**
     * mTracks holds the finished shapes in the order they were added. mTrack is the one scratch
     * track reused for every new drawing.
     */
    public final List<IMGShapeTrack> mTracks = new ArrayList<>();
    public final IMGShapeTrack mTrack = new IMGShapeTrack();
    /**
     * Holds the last pointer position of a drag; it is (-1, -1) when no drag is in progress.
     */
    public final PointF focusPoint = new PointF(-1f, -1f);
    public IMGShapeTrack focusTrack = null;
    private IMGShapeView mShapeView;
    private boolean isScaleMode;

    public IMGShapeTouchHelper(IMGShapeView imgShapeView) {
        this.mShapeView = imgShapeView;
        // Sets the static sizes that every track shares, so it must run before any track computes
        // geometry or hit tests.
        mTrack.initArrowConfig(imgShapeView.getContext());
    }

    public void setShape(IMGShape shape) {
        mTrack.setShape(shape);
    }

    public void setColor(int color) {
        mTrack.setColor(color);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Events with two or more pointers are not consumed.
        if (event.getPointerCount() > 1) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchBegin(event);

            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event);

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (focusTrack != null) {
                    mShapeView.invalidate();
                }
                return onTouchDone();

            default:
                return false;
        }
    }

    private boolean onTouchBegin(MotionEvent event) {
        if(null!=mShapeView.onTouchDelegate){
            mShapeView.onTouchDelegate.onBegin();
        }
        final float x = event.getX();
        final float y = event.getY();
        // Each down first clears the previous focus, so at most one track is focused at a time.
        if (focusTrack != null) {
            focusTrack.setFocus(false);
            focusTrack = null;
        }
        // Searching from last to first means that, where shapes overlap, the one added most
        // recently wins.
        for (int i = mTracks.size() - 1; i >= 0; i--) {
            final IMGShapeTrack track = mTracks.get(i);
            if (track.isRegion(x, y)) {
                focusTrack = track;
                focusTrack.setFocus(true);
                focusPoint.set(x, y);
                focusTrack = track;
                // isScale also records on the track which handle was grabbed; onScale reads that
                // record during later moves.
                isScaleMode = track.isScale(x, y);
                Log.d(TAG, "isScaleMode: " + isScaleMode);
                return true;
            }
        }
        // A touch that misses every shape starts a new track only in SHAPE mode. In other modes
        // the down is not consumed.
        if (focusTrack == null && mShapeView.mode == IMGMode.SHAPE) {
            mTrack.onBegin(x, y);
            return true;
        }
        return false;
    }

    private boolean onTouchMove(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        if (focusTrack != null) {
            // The offset is taken from the previous event, not from the down. For example, moving
            // from (100,100) to (110,95) shifts the shape by (10,-5).
            final float mx = x - focusPoint.x;
            final float my = y - focusPoint.y;
            if (isScaleMode) {
                // The handle goes to this event's position.
                focusTrack.onScale(x, y);
            } else {
                // The points, bounds and arrow outline are all shifted together so they stay
                // consistent with one another without a rebuild.
                focusTrack.beginPoint.offset(mx, my);
                focusTrack.endPoint.offset(mx, my);
                focusTrack.rectF.offset(mx, my);
                focusTrack.arrowPath.offset(mx, my);
            }
            mShapeView.invalidate();
            // Updating the anchor keeps the next offset incremental; without it, each move would
            // add up the whole drag again.
            focusPoint.set(x, y);
            return true;
        }
        mTrack.onMove(x, y);
        mShapeView.invalidate();
        return true;
    }

    private boolean onTouchDone() {
        // A drawing is kept only if it has geometry and its ends are at least offsetPoint apart,
        // so a tap is discarded. It is copied because mTrack is reset on the next line. focusTrack
        // is not cleared here; the next down clears it.
        if (!mTrack.isEmpty() && !mTrack.isNotStandard()) {
            mTracks.add(mTrack.newTrack());
        }
        mTrack.reset();
        focusPoint.set(-1f, -1f);
        mShapeView.invalidate();
        if (null != mShapeView.onTouchDelegate) {
            mShapeView.onTouchDelegate.onDone();
        }
        return true;
    }
}
