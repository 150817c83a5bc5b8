/*
 * A touch-drawing view that paints finger strokes in red onto a private 1000 by 1000 bitmap and
 * shows that bitmap over the image. onTouchEvent hands events to touch_start, touch_move and
 * touch_up. Each of these adds a small path piece and stamps it into the bitmap at once, so mPath
 * only holds the piece being drawn. Stroke width follows finger speed: slower moves widen the line
 * and faster ones thin it, by one pixel per move event.
 */
package com.ralrilia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DesignImageView extends ImageView {
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mPaint;
	private float mX, mY;
	private static final float TOUCH_TOLERANCE = 1;

	public DesignImageView(Context context) {
		super(context);
		InitPaint();
	}

	public DesignImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitPaint();
	}

	private void InitPaint() {
		mBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(_currentWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawBitmap(mBitmap, 0, 0, null);
		canvas.drawPath(mPath, mPaint);
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		isSetMoveTo = false;
	}

	float distanceFromPoint(float fromx, float fromy, float tox, float toy) {
		float xDist = fromx - tox;
		float yDist = fromy - toy;
		return (float) Math.sqrt(xDist * xDist + yDist * yDist);
	}

	/**
	 * Field initialisers run before any constructor body, so InitPaint already sees 8 here.
	 */
	private int _currentWidth = 8;

	/**
	 * Steps one pixel toward the target, so the width never jumps. For example, current 8 and
	 * target 16 gives 9.
	 */
	private int gotoWidth(int current, int targetWidth) {
		if (current < targetWidth) {
			current++;
		} else if (current > targetWidth) {
			current--;
		}
		return current;
	}

	private boolean isSetMoveTo = false;
	private boolean isQuadTo = false;
	private float lastPointXBefore = 0;
	private float lastPointYBefore = 0;

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		// Moves under 1 pixel on both axes are skipped, so mX and mY keep the last drawn point.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			int targetWidth = 2;
			float distance = distanceFromPoint(mX, mY, x, y);

			// A short hop between events means a slow finger. A 3-pixel hop targets width 16, a
			// 27-pixel hop targets 7, and 50 or more keeps the default of 2.
			if (distance < 5) {
				targetWidth = 16;
			} else if (distance < 10) {
				targetWidth = 14;
			} else if (distance < 15) {
				targetWidth = 12;
			} else if (distance < 20) {
				targetWidth = 10;
			} else if (distance < 25) {
				targetWidth = 8;
			} else if (distance < 30) {
				targetWidth = 7;
			} else if (distance < 40) {
				targetWidth = 6;
			} else if (distance < 50) {
				targetWidth = 5;
			}

			int calcWidth = gotoWidth(_currentWidth, targetWidth);
			Log.i("[touch_move]", String.format("%f,%d,%d,%d", distance,
					targetWidth, _currentWidth, calcWidth));
			mPaint.setStrokeWidth(calcWidth);
			_currentWidth = calcWidth;
			// Each piece after the first restarts at the previous midpoint, because the path was
			// reset after stamping. The curve uses the last point as its control and ends halfway
			// to the new point, so the pieces join smoothly.
			if (isSetMoveTo) {
				mPath.moveTo(lastPointXBefore, lastPointYBefore);
				isQuadTo = true;
			}
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			isQuadTo = false;
			isSetMoveTo = true;
			lastPointXBefore = (x + mX) / 2;
			lastPointYBefore = (y + mY) / 2;
			mCanvas.drawPath(mPath, mPaint);

			mPath.reset();

			mX = x;
			mY = y;
		}
	}

	private void touch_up(float x, float y) {
		mPath.moveTo(x, y);
		// Finishes the stroke with a straight line from the lift point back to the last drawn
		// point.
		mPath.lineTo(mX, mY);
		// commit the path to our offscreen
		mCanvas.drawPath(mPath, mPaint);
		// kill this so we don't double draw
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:

			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up(x, y);
			invalidate();
			break;
		}
		// Returning true keeps the move and up events coming after a down.
		return true;
	}

	public void clear() {
		// Starts a blank bitmap but keeps the current stroke width.
		mBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		invalidate();
	}
}
