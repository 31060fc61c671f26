/*
 * Draws the arrow, rectangle and oval annotations held by an IMGShapeTouchHelper and exposes
 * editing operations on them. Touch events go straight to the helper, which holds the in-progress
 * track, the list of finished tracks and the focused track. onDraw paints every finished track,
 * outlines and anchors the focused ones, and paints the in-progress track last so it sits on top.
 * The public setters and list operations read and change the helper's tracks and focus directly,
 * and several of them call invalidate to repaint.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.core.shape.IMGShape;
import me.alnerix.imaging.core.shape.IMGShapeTouchHelper;
import me.alnerix.imaging.core.shape.IMGShapeTrack;

public class IMGShapeView extends View {

    /**
     * Shared by every shape: drawTrack sets its color and each draw method sets its style and
     * width before use, so no setting carries over from one track to the next.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Instance fields are initialised after the View constructor has stored the context, so
     * getContext is usable here to turn dp into pixels.
     */
    private final int shapeStrokeWidth = QMUIDisplayHelper.dp2px(getContext(), 5);

    private static final int FOCUS_COLOR = Color.rgb(100, 200, 250);
    private Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int focusStrokeWidth = QMUIDisplayHelper.dp2px(getContext(), 2);

    private static final int ANCHOR_COLOR = Color.rgb(50, 150, 250);
    private Paint anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int anchorRadius = QMUIDisplayHelper.dp2px(getContext(), 6);
    private final int anchorStrokeWidth = QMUIDisplayHelper.dp2px(getContext(), 2);

    private IMGShapeTouchHelper touchHelper;

    public IMGMode mode;

    public IMGView.OnTouchDelegate onTouchDelegate;

    public IMGShapeView(Context context) {
        this(context, null);
    }

    public IMGShapeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IMGShapeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInitialize(context);
    }

    private void onInitialize(Context context) {
        focusPaint.setColor(FOCUS_COLOR);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(focusStrokeWidth);

        touchHelper = new IMGShapeTouchHelper(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling lives in the helper, and its return value decides whether this view
        // keeps receiving the gesture.
        return touchHelper.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (IMGShapeTrack track : touchHelper.mTracks) {
            drawTrack(canvas, track);
            if (track.isFocus) {
                drawFocus(canvas, track);
            }
        }
        // The track still being drawn is kept apart from the finished list and is painted after
        // it, without focus decoration.
        drawTrack(canvas, touchHelper.mTrack);
    }

    private void drawTrack(Canvas canvas, IMGShapeTrack track) {
        // Null or empty tracks are skipped, so callers may pass the in-progress track without
        // checking it first.
        if (track == null
                || track.isEmpty()) {
            return;
        }

        paint.setColor(track.color);
        switch (track.shape) {
            case ARROW:
                drawArrow(canvas, track);
                break;
            case RECT:
                drawRect(canvas, track);
                break;
            case OVAL:
                drawOval(canvas, track);
                break;
        }
    }

    private void drawArrow(Canvas canvas, IMGShapeTrack track) {
        // The arrow path is painted as a filled area, so only a hairline width is set.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        canvas.drawPath(track.arrowPath, paint);
    }

    private void drawRect(Canvas canvas, IMGShapeTrack track) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(shapeStrokeWidth);
        canvas.drawRect(track.rectF, paint);
    }

    private void drawOval(Canvas canvas, IMGShapeTrack track) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(shapeStrokeWidth);
        canvas.drawOval(track.rectF, paint);
    }

    private void drawFocus(Canvas canvas, IMGShapeTrack track) {
        if (track == null
                || track.isEmpty()) {
            return;
        }

        switch (track.shape) {
            case ARROW:
                // The focus outline uses its own thin stroke paint over the shape, with anchors at
                // the arrow's two ends.
                canvas.drawPath(track.arrowPath, focusPaint);
                drawAnchor(canvas, track.beginPoint.x, track.beginPoint.y);
                drawAnchor(canvas, track.endPoint.x, track.endPoint.y);
                break;
            case RECT:
                canvas.drawRect(track.rectF, focusPaint);
                drawAnchor(canvas, track.rectF.left, track.rectF.top);
                drawAnchor(canvas, track.rectF.right, track.rectF.top);
                drawAnchor(canvas, track.rectF.left, track.rectF.bottom);
                drawAnchor(canvas, track.rectF.right, track.rectF.bottom);
                break;
            case OVAL:
                canvas.drawOval(track.rectF, focusPaint);
                // Anchors sit at the oval's four extreme points: for rectF (0, 0, 100, 50) they
                // fall at (0, 25), (50, 0), (100, 25) and (50, 50).
                drawAnchor(canvas, track.rectF.left, track.rectF.centerY());
                drawAnchor(canvas, track.rectF.centerX(), track.rectF.top);
                drawAnchor(canvas, track.rectF.right, track.rectF.centerY());
                drawAnchor(canvas, track.rectF.centerX(), track.rectF.bottom);
                break;
        }
    }

    private void drawAnchor(Canvas canvas, float x, float y) {
        // Two passes with one paint draw a filled blue disc and then a white ring of the same
        // radius over its edge.
        anchorPaint.setColor(ANCHOR_COLOR);
        anchorPaint.setStyle(Paint.Style.FILL);
        anchorPaint.setStrokeWidth(1);
        canvas.drawCircle(x, y, anchorRadius, anchorPaint);

        anchorPaint.setColor(Color.WHITE);
        anchorPaint.setStyle(Paint.Style.STROKE);
        anchorPaint.setStrokeWidth(anchorStrokeWidth);
        canvas.drawCircle(x, y, anchorRadius, anchorPaint);
    }

    public void setMode(IMGMode mode) {
        // Changing mode drops the current selection, clearing both the track's own flag and the
        // helper's reference, so onDraw no longer decorates it.
        if (touchHelper.focusTrack != null) {
            touchHelper.focusTrack.setFocus(false);
            touchHelper.focusTrack = null;
        }

        this.mode = mode;
    }

    public void setShape(IMGShape shape) {
        touchHelper.setShape(shape);
    }

    public void setColor(int color) {
        // New tracks take their color from the helper, and a focused track is also recoloured and
        // repainted at once.
        touchHelper.setColor(color);

        if (touchHelper.focusTrack != null) {
            touchHelper.focusTrack.setColor(color);
            invalidate();
        }
    }

    public boolean isShapeEmpty() {
        return touchHelper.mTracks.isEmpty();
    }

    public boolean isShapeFocus() {
        return touchHelper.focusTrack != null;
    }

    public void delShapeFocus() {
        touchHelper.mTracks.remove(touchHelper.focusTrack);
        touchHelper.focusTrack = null;
        invalidate();
    }

    public void undo() {
        // Drops the most recently added finished track, so the list must not be empty;
        // isShapeEmpty lets callers check that first.
        touchHelper.mTracks.remove(touchHelper.mTracks.size() - 1);
        invalidate();
    }

    public void setOnTouchDelegate(IMGView.OnTouchDelegate onTouchDelegate) {
        this.onTouchDelegate = onTouchDelegate;
    }
}
