/*
 * Describes one drawn shape (ARROW, OVAL or RECT) by a begin point and an end point. From these it
 * derives the bounds rectF and, for arrows, a filled outline path. onBegin and onMove set the
 * points, and flushToPathAndRect rebuilds the derived geometry. isRegion hit-tests a touch against
 * the shape. isScale works out which handle a touch grabs and records it in flags, which onScale
 * then reads to move that handle. All sizes live in static fields set by initArrowConfig and are
 * shared by every instance.
 */
package me.alnerix.imaging.core.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class IMGShapeTrack {

    public final PointF beginPoint = new PointF(-1, -1);
    public final PointF endPoint = new PointF(-1, -1);

    public final Path arrowPath = new Path();
    public final RectF rectF = new RectF();
    public IMGShape shape;
    public int color;
    /**
     * The begin-to-end distance at the last rebuild; isRegion divides by it.
     */
    private float arrowLen;
    /**
     * These sizes are static, so every track uses whatever the most recent initArrowConfig call
     * computed.
     */
    private static int arrowThick;      // 线宽
    private static int arrowWidth;      // 头宽
    private static int arrowHeight;     // 箭头长度
    private static int offsetPoint;     // 触摸容差

    /**
     * The handle flags are written by isScale and read by onScale. isMoveEB marks the corner
     * (end.x, begin.y), and isMoveBE marks the corner (begin.x, end.y).
     */
    private boolean isMoveBegin;
    private boolean isMoveEnd;

    private boolean isMoveBX;
    private boolean isMoveBY;
    private boolean isMoveEX;
    private boolean isMoveEY;

    private boolean isMoveEB;
    private boolean isMoveBE;

    public boolean isFocus;

    public void initArrowConfig(Context context) {
        arrowThick = QMUIDisplayHelper.dp2px(context, 5);
        arrowWidth = QMUIDisplayHelper.dp2px(context, 11);
        arrowHeight = QMUIDisplayHelper.dp2px(context, 23);
        offsetPoint = QMUIDisplayHelper.dp2px(context, 20);
    }

    public void setShape(IMGShape shape) {
        this.shape = shape;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * 手势开始
     *
     * @param x 起点x值
     * @param y 起点y值
     */
    public void onBegin(float x, float y) {
        // This only stores the point and does not rebuild the geometry, so onScale calls
        // flushToPathAndRect after moving the begin point.
        beginPoint.set(x, y);
    }

    /**
     * 手势移动
     *
     * @param x 终点x值
     * @param y 终点y值
     */
    public void onMove(float x, float y) {
        endPoint.set(x, y);
        flushToPathAndRect();
    }

    public void onScale(float x, float y) {
        // The flags are checked in order and only the first one set is used. On a small shape,
        // where two handles lie within offsetPoint of the touch, the earlier one wins.
        switch (shape) {
            case ARROW:
                if (isMoveEnd) {
                    onMove(x, y);
                } else if (isMoveBegin) {
                    onBegin(x, y);
                    flushToPathAndRect();
                }
                break;
            case OVAL:
                if(isMoveBX){
                    // An oval's side handles change only x, and its top and bottom handles change
                    // only y.
                    onBegin(x,beginPoint.y);
                    flushToPathAndRect();
                }else if (isMoveBY){
                    onBegin(beginPoint.x,y);
                    flushToPathAndRect();
                }else if(isMoveEX){
                    onMove(x,endPoint.y);
                }else if (isMoveEY){
                    onMove(endPoint.x,y);
                }
                break;
            case RECT:
                if (isMoveBegin) {
                    onBegin(x, y);
                    flushToPathAndRect();
                }else if (isMoveEB){
                    // Dragging corner (end.x, begin.y) moves begin's y and end's x; the rebuild
                    // inside onMove covers both changes.
                    onBegin(beginPoint.x,y);
                    onMove(x,endPoint.y);
                }else if (isMoveEnd){
                    onMove(x,y);
                }else if (isMoveBE){
                    onBegin(x,beginPoint.y);
                    onMove(endPoint.x,y);
                }
                break;
        }

    }


    /**
     * 获得拷贝轨迹
     */
    public IMGShapeTrack newTrack() {
        // The copy takes the geometry, shape and color but not the focus or handle flags, so it
        // starts unfocused.
        IMGShapeTrack track = new IMGShapeTrack();
        track.shape = shape;
        track.color = color;
        track.beginPoint.set(beginPoint);
        track.endPoint.set(endPoint);
        track.arrowPath.set(arrowPath);
        track.rectF.set(rectF);
        track.arrowLen = arrowLen;
        return track;
    }

    public void reset() {
        beginPoint.set(-1, -1);
        endPoint.set(-1, -1);
        // shape and color are kept, so the next drawing uses the same tool and color.
        arrowPath.reset();
        rectF.setEmpty();
    }

    public boolean isEmpty() {
        // For OVAL and RECT the path stays empty, so only the rect decides. A RectF with zero
        // width or zero height counts as empty, so a perfectly straight horizontal or vertical
        // drag is not kept.
        return arrowPath.isEmpty() && rectF.isEmpty();
    }

    public boolean isNotStandard() {
        // True when the ends are closer than offsetPoint, which is 20dp.
        return calDistance(beginPoint.x, beginPoint.y, endPoint.x, endPoint.y) < offsetPoint;
    }

    public void setFocus(boolean focus) {
        isFocus = focus;
    }

    private void flushToPathAndRect() {
        // The bounds are normalized whatever the drag direction. For example, begin (200,50) and
        // end (100,150) give left 100, top 50, right 200, bottom 150.
        rectF.left = Math.min(beginPoint.x, endPoint.x);
        rectF.top = Math.min(beginPoint.y, endPoint.y);
        rectF.right = Math.max(beginPoint.x, endPoint.x);
        rectF.bottom = Math.max(beginPoint.y, endPoint.y);

        switch (shape) {
            case ARROW:
                float sx = beginPoint.x;
                float sy = beginPoint.y;
                float ex = endPoint.x;
                float ey = endPoint.y;

                double arrowLen = Math.sqrt((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy));
                this.arrowLen = (float) arrowLen;
                // (x, y) is the base of the head, arrowHeight back from the tip along the line. At
                // density 1, with begin (0,0) and end (100,0), this gives (77,0).
                float x = (float) (ex - arrowHeight / arrowLen * (ex - sx));
                float y = (float) (ey - arrowHeight / arrowLen * (ey - sy));

                // Dividing (y-sy, -(x-sx)) by lineLen gives a unit normal. The outline runs from
                // the start to the shaft edge at the base, out to the head corner, to the tip, and
                // back down the mirrored side. In the example above the points are (0,0), (77,-5),
                // (77,-11), (100,0), (77,11) and (77,5), so the shaft tapers to a point at the
                // start.
                double lineLen = Math.sqrt((x - sx) * (x - sx) + (y - sy) * (y - sy));

                arrowPath.reset();
                arrowPath.moveTo(sx, sy);
                arrowPath.lineTo((float) (x + arrowThick * (y - sy) / lineLen),
                        (float) (y - arrowThick * (x - sx) / lineLen));
                arrowPath.lineTo((float) (x + arrowWidth * (y - sy) / lineLen),
                        (float) (y - arrowWidth * (x - sx) / lineLen));
                arrowPath.lineTo(ex, ey);
                arrowPath.lineTo((float) (x - arrowWidth * (y - sy) / lineLen),
                        (float) (y + arrowWidth * (x - sx) / lineLen));
                arrowPath.lineTo((float) (x - arrowThick * (y - sy) / lineLen),
                        (float) (y + arrowThick * (x - sx) / lineLen));
                arrowPath.close();
                break;
        }
    }

    public boolean isScale(float x, float y) {
        switch (shape) {
            case ARROW:
                // A handle is grabbed when the touch is within offsetPoint of it.
                isMoveBegin = calDistance(x, y, beginPoint.x, beginPoint.y) <= offsetPoint;
                isMoveEnd = calDistance(x, y, endPoint.x, endPoint.y) <= offsetPoint;
                return isMoveBegin || isMoveEnd;
            case OVAL:
                // Oval handles sit at the midpoints of the bounding box edges. For begin (0,0) and
                // end (100,60) they are (50,0), (50,60), (0,30) and (100,30).
                float centerX = (beginPoint.x + endPoint.x) / 2;
                float centerY = (beginPoint.y + endPoint.y) / 2;
                isMoveBY = calDistance(x, y, centerX, beginPoint.y) <= offsetPoint;
                isMoveEY = calDistance(x, y, centerX, endPoint.y) <= offsetPoint;
                isMoveBX = calDistance(x, y, beginPoint.x, centerY) <= offsetPoint;
                isMoveEX = calDistance(x, y, endPoint.x, centerY) <= offsetPoint;
                return isMoveBX || isMoveBY || isMoveEX || isMoveEY;
            case RECT:
                isMoveBegin = calDistance(x, y, beginPoint.x, beginPoint.y) <= offsetPoint;
                isMoveEnd = calDistance(x, y, endPoint.x, endPoint.y) <= offsetPoint;
                isMoveBE = calDistance(x, y, beginPoint.x, endPoint.y) <= offsetPoint;
                isMoveEB = calDistance(x, y, endPoint.x, beginPoint.y) <= offsetPoint;
                return isMoveBegin || isMoveEnd || isMoveBE|| isMoveEB;
            default:
                return false;
        }
    }


    public boolean isRegion(float x, float y) {
        switch (shape) {
            case ARROW:
                // distance from the line through the arrow, truncated to whole pixels
                boolean arrowHit = (int) (getArea(x, y, beginPoint.x, beginPoint.y, endPoint.x, endPoint.y) * 2 / arrowLen) <= offsetPoint;
                // The distance is measured to the infinite line, so this box, padded by
                // offsetPoint, limits hits to near the drawn arrow.
                boolean arrowBoxHit = x >= rectF.left - offsetPoint && x <= rectF.right + offsetPoint
                        && y >= rectF.top - offsetPoint && y <= rectF.bottom + offsetPoint;
                return arrowHit && arrowBoxHit;
            case OVAL:
            case RECT:
                // Ovals are tested against their bounding rectangle, not the ellipse. A touch
                // counts as a hit only near an edge, so the middle of a large shape misses. Near a
                // vertical edge, y may extend offsetPoint past the box; near a horizontal edge, x
                // must lie within the box exactly.
                int disLeft = (int) Math.abs(x - rectF.left);
                int disRight = (int) Math.abs(x - rectF.right);
                int disTop = (int) Math.abs(y - rectF.top);
                int disBottom = (int) Math.abs(y - rectF.bottom);

                return ((disLeft <= offsetPoint || disRight <= offsetPoint) && (y <= rectF.bottom + offsetPoint && y >= rectF.top - offsetPoint))
                        || ((disBottom <= offsetPoint || disTop <= offsetPoint) && (x <= rectF.right && x >= rectF.left));
            default:
                return false;
        }
    }

    private float getArea(float x0, float y0, float x1, float y1, float x2, float y2) {
        // This is the shoelace formula for the area of the triangle through the three points.
        return Math.abs((x0 * y1 + x1 * y2 + x2 * y0 - x0 * y2 - x1 * y0 - x2 * y1) / 2.0F);
    }

    private double calDistance(float x, float y, float x1, float y1) {
        final double distance = Math.pow(x1 - x, 2) + Math.pow(y1 - y, 2);
        if (distance == 0) {
            return 0;
        }
        return Math.sqrt(distance);
    }
}
