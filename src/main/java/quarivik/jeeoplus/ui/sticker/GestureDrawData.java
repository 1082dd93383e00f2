/*
 * Records one freehand stroke. The constructor starts a Path at the touch point and builds an
 * anti-aliased, round-capped stroke paint in the given color, with its width taken from a
 * dimension resource. Each lineTo extends the path and appends to mPoints. The start point is kept
 * in mStartPt and is not added to mPoints. draw renders the path.
 */
package quarivik.jeeoplus.ui.sticker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;

public class GestureDrawData {
    public Paint mPaint;
    public PointF mStartPt;
    public Path mPath;
    public ArrayList<PointF> mPoints = new ArrayList<PointF>();

    public GestureDrawData(float x, float y, int color) {
        final float gestureLineWidth = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.sendimage_gesture_width);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(gestureLineWidth);

        mPath = new Path();
        mPath.moveTo(x, y);
        mStartPt = new PointF();
        mStartPt.x = x;
        mStartPt.y = y;
    }

    public void lineTo(float x, float y) {
        mPath.lineTo(x, y);
        mPoints.add(new PointF(x, y));
    }

    public void lineTo(ArrayList<PointF> pathList) {
        for (PointF pt : pathList) {
            mPath.lineTo(pt.x, pt.y);
        }
        // The caller's PointF objects themselves are added, so later changes to them alter mPoints
        // but not the path already built from their values.
        mPoints.addAll(pathList);
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }
}
