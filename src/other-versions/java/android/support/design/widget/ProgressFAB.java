/*
 * Draws a circular progress arc and a short text label on top of a floating action button. The
 * constructor builds two white anti-aliased paints, converts the dp sizes to pixels and fixes the
 * label's font size. onSizeChanged then derives the arc rectangle and the label position from the
 * view size. onDraw paints them after the button itself, and setSweepAngle and setText change that
 * state and call invalidate so the view redraws.
 */
package android.support.design.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

public class ProgressFAB extends FloatingActionButton {

	private static final String TAG = ProgressFAB.class.getName();
	private static final int TEXT_SIZE = 20;
	private static final int STROKEWIDTH= 2;

	/**
	 * Stroke width in pixels from STROKEWIDTH dp; half of it is inset on every side of mArcBounds
	 * so the stroke is not clipped at the view edge.
	 */
	private final float mStrokWidth;
	private final int mTextColor = 0xFFFFFFFF;
	private final RectF mArcBounds = new RectF(0, 0, 112, 112);
	private final Paint mArcPaint;
	private final Paint mTextPaint;

	private String mText;

	private float mTextX;
	private float mTextY;
	private float mTextWidth;

	private float mSweepAngle;


	public ProgressFAB(Context context) {
		this(context, null);
	}

	public ProgressFAB(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public ProgressFAB(Context context, AttributeSet attr, int defStyleAttr) {
		super(context, attr, defStyleAttr);

		mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArcPaint.setColor(mTextColor);
		mArcPaint.setStyle(Paint.Style.STROKE);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(mTextColor);

		mText = "68%";

		Resources res = getResources();
		// This pixel value is passed to setTextSizeForWidth as a width, so it sets how wide the
		// label is, not the font size.
		float textSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE, res.getDisplayMetrics());

		mStrokWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, STROKEWIDTH, res.getDisplayMetrics());

		mArcPaint.setStrokeWidth(mStrokWidth);
		Log.d(TAG, "strokWidth = " + mStrokWidth);

		// The font size is fixed once for "68%"; labels set later with setText reuse it, so their
		// width depends on their length.
		setTextSizeForWidth(mTextPaint, textSize, "68%");
		setTextCenter(mText);
	}

	/**
	 * For example, if the text measures 60 px wide at size 48 and desiredWidth is 40, the size
	 * becomes 48 * 40 / 60 = 32.
	 */
	private static void setTextSizeForWidth(Paint paint, float desiredWidth,
			String text) {
		// Measure the text at a test size, then scale the size so the text
		// gets the desired width.
		final float testTextSize = 48f;
		paint.setTextSize(testTextSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		float desiredTextSize = testTextSize * desiredWidth / bounds.width();
		// Set the paint for that size.
		paint.setTextSize(desiredTextSize);
	}

	/**
	 * Records the advance width of text at the current paint size in mTextWidth, which
	 * onSizeChanged and setText use to center the label.
	 */
	private void setTextCenter(String text) {
		Rect bounds = new Rect();
		mTextPaint.getTextBounds(text, 0, text.length(), bounds);
		mTextWidth = mTextPaint.measureText(text);
	}

	public void setSweepAngle(float angle) {
		mSweepAngle = angle;
		invalidate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		final int sizeDimension = getSizeDimension();
		// A zero size dimension makes the arc fill the whole view; otherwise the arc takes that
		// size and dW, dH hold the leftover space, split evenly on both sides.
		final int arcWidth = sizeDimension == 0 ? w : sizeDimension;
		final int arcHeight = sizeDimension == 0 ? h : sizeDimension;

		final int dW = w - arcWidth;
		final int dH = h - arcHeight;

		// Center the arc and keep the stroke inside the button
		mArcBounds.set(mStrokWidth / 2 + dW / 2, mStrokWidth / 2 + dH / 2,
				arcWidth + dW / 2 - mStrokWidth / 2,
				arcHeight + dH / 2 - mStrokWidth / 2);

		setTextCenter(mText);
		// This centers the text across the arc. For example, dW 10, arcWidth 100 and text 40 wide
		// give x = 10/2 + (100 - 40)/2 = 35.
		mTextX = (arcWidth - mTextWidth + dW) / 2.0f;
		// The baseline sits 7 dp above the arc's bottom edge, shifted down by half the leftover
		// height.
		mTextY = arcHeight - TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()) + dH / 2;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Starting at -90 degrees puts the start of the arc at the top; useCenter false strokes
		// only the curve, without lines to the center.
		canvas.drawArc(mArcBounds, -90, mSweepAngle, false, mArcPaint);

		canvas.drawText(mText, mTextX, mTextY, mTextPaint);
	}

	public void setText(String text) {
		mText = text;
		// Keep the label centred: move it by half the change in width.
		float oldWidth = mTextWidth;
		setTextCenter(text);
		// For example, a label growing from 40 to 60 px wide moves 10 px left.
		mTextX += (oldWidth - mTextWidth) / 2.0f;
		invalidate();
	}

}
