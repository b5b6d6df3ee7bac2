package com.evrovik.viewer.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evrovik.viewer.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Analog clock showing a given time with AutiClock's dial and hands, scaled to fit the view.
 */
public class StaticClock extends View {
	private float mHour;
	private float mMinutes;

	private Drawable mHourHand;
	private Drawable mMinuteHand;
	private Drawable mDial;

	public StaticClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources r = context.getResources();

		mDial = r.getDrawable(R.drawable.clock_dial);
		mHourHand = r.getDrawable(R.drawable.clock_hand_hour);
		mMinuteHand = r.getDrawable(R.drawable.clock_hand_minute);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int x = getWidth() / 2;
		final int y = getHeight() / 2;
		// The dial fits the smaller side. For example, a 200x300 view with a 400x400 dial gives
		// min(0.5, 0.75) = 0.5.
		float scale = Math.min((float) getWidth() / (float) mDial.getIntrinsicWidth(),
				(float) getHeight() / (float) mDial.getIntrinsicHeight());

		canvas.save();
		// Scaling around the centre keeps the dial centred at any scale.
		canvas.scale(scale, scale, x, y);
		drawCentered(canvas, mDial, 0, x, y);
		// Each hour is 30 degrees, so 3.5 hours draws at 105. Each minute is 6 degrees, so 15
		// minutes draws at 90.
		drawCentered(canvas, mHourHand, mHour / 12.0f * 360.0f, x, y);
		drawCentered(canvas, mMinuteHand, mMinutes / 60.0f * 360.0f, x, y);
		canvas.restore();
	}

	/**
	 * Hands are drawn upright, centred on the dial's centre, then rotated around it.
	 */
	private void drawCentered(Canvas canvas, Drawable drawable, float degrees, int x, int y) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();

		canvas.save();
		canvas.rotate(degrees, x, y);
		// Integer halves drop a pixel on odd sizes.
		drawable.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		drawable.draw(canvas);
		canvas.restore();
	}

	public void setTime(Date time) {
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		// Minutes are set first because the hour hand uses them.
		mMinutes = c.get(Calendar.MINUTE);
		// HOUR runs 0-11, with the minute fraction moving the hand between marks.
		mHour = c.get(Calendar.HOUR) + (mMinutes / 60.0f);
		invalidate();
	}
}
