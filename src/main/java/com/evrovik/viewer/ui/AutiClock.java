/*
 * Custom view that draws an analog clock for the current time, with hour and minute hands and a
 * coloured arc. The arc starts at the minute hand and sweeps the minutes left until an end time.
 * setEndTime and clearEndTime set that remaining count, setCompleted switches the arc from red to
 * green, and each of them redraws the view. onMeasure shrinks the view below the dial's intrinsic
 * size only when the parent limits it, onDraw scales the canvas down to match, and the clock time
 * is read again on every draw.
 */
package com.evrovik.viewer.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.View;

import com.evrovik.viewer.R;

import java.util.Calendar;
import java.util.Date;

public class AutiClock extends View {
	private float mHour;
	private float mMinutes;
	private boolean completed;

	private Drawable mHourHand;
	private Drawable mMinuteHand;
	private Drawable mDial;

	private int mDialWidth;
	private int mDialHeight;

	/**
	 * Whole minutes left, fixed when setEndTime runs and not recomputed as time passes; 0 after
	 * clearEndTime.
	 */
	private int mTimeRemaining = 0;

	public AutiClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources r = context.getResources();

		mDial = r.getDrawable(R.drawable.clock_dial);
		mDial.setBounds(0, 0, 154, 154);

		mHourHand = r.getDrawable(R.drawable.clock_hand_hour);
		mHourHand.setBounds(63, 0, 91, 154);

		mMinuteHand = r.getDrawable(R.drawable.clock_hand_minute);
		mMinuteHand.setBounds(63, 0, 91, 154);

		mDialWidth = mDial.getIntrinsicWidth();
		mDialHeight = mDial.getIntrinsicHeight();
	}

	public AutiClock(Context context) {
		this(context, null);
		this.completed = false;
	}

	public AutiClock(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	
	/**
	 * Scales down, never up, and keeps the dial's aspect ratio: for a dial 200 px wide given at
	 * most 100 px of width, widthScale is 0.5, so both requested sides are halved before
	 * resolveSize applies each spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		float widthScale = 1.0f;
		float heightScale = 1.0f;

		if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < mDialWidth) {
			widthScale = (float) widthSize / (float) mDialWidth;
		}

		if (heightMode != MeasureSpec.UNSPECIFIED && heightSize < mDialHeight) {
			heightScale = (float) heightSize / (float) mDialHeight;
		}

		float scale = Math.min(widthScale, heightScale);

		setMeasuredDimension(resolveSize((int) (mDialWidth * scale),
				widthMeasureSpec),
				resolveSize((int) (mDialHeight * scale), heightMeasureSpec));

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Calendar c = Calendar.getInstance();
		mMinutes = c.get(Calendar.MINUTE);
		mHour = c.get(Calendar.HOUR) + (mMinutes / 60.0f);
		
		final int availW = getWidth();
		final int availH = getHeight();

		final int x = availW / 2;
		final int y = availH / 2;

		final Drawable dial = mDial;
		int w = dial.getIntrinsicWidth();
		int h = dial.getIntrinsicHeight();

		boolean scaled = false;

		// Scaling around the centre keeps the dial centred; the matching restore is the last step
		// of onDraw, after the three inner save/restore pairs.
		if (availW < w || availH < h) {
			scaled = true;
			float scale = Math.min((float) availW / (float) w,
					(float) availH / (float) h);
			canvas.save();
			canvas.scale(scale, scale, x, y);
		}

		dial.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		dial.draw(canvas);
		
		canvas.save();
		// ArcShape angles run clockwise from three o'clock, so a start of -90 is twelve o'clock
		// and this rotation moves it onto the minute hand's position.
		canvas.rotate(mMinutes / 60 * 360, x, y);
		// The sweep adds one minute: 14 minutes left gives 15/60*360 = 90 degrees, and 0 still
		// draws a 6 degree sliver.
		float bar_angle = ((float) (mTimeRemaining + 1) / 60) *360;
		ShapeDrawable timeDifference = new ShapeDrawable(
				new ArcShape(-90, bar_angle));
		if(!this.completed){
			timeDifference.getPaint().setColor(0xcc0000);
		}else{
			timeDifference.getPaint().setColor(0x669900);
		}
		// The colour literals carry no alpha byte, so without this the arc would be fully
		// transparent.
		timeDifference.getPaint().setAlpha(255);
		timeDifference.setBounds(x - w / 3, y - h / 3, x + w / 3, y + h / 3);
		timeDifference.draw(canvas);
		canvas.restore();

		canvas.save();
		// HOUR runs 0 to 11 and mHour includes the minute fraction, so 3:30 gives 3.5/12*360 = 105
		// degrees.
		canvas.rotate(mHour / 12.0f * 360.0f, x, y);
		final Drawable hourHand = mHourHand;
		w = hourHand.getIntrinsicWidth();
		h = hourHand.getIntrinsicHeight();
		hourHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		hourHand.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.rotate(mMinutes / 60.0f * 360.0f, x, y);

		final Drawable minuteHand = mMinuteHand;
		w = minuteHand.getIntrinsicWidth();
		h = minuteHand.getIntrinsicHeight();
		minuteHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		minuteHand.draw(canvas);
		canvas.restore();

		if (scaled) {
			canvas.restore();
		}
	}
	
	public int getMinutesLeft(){
		return mTimeRemaining;
	}
	
	public void setEndTime(Date end){
		Date now = new Date();
		// Integer division truncates toward zero, so an end 90 seconds away gives 1 minute.
		this.mTimeRemaining = (int)((end.getTime() - now.getTime()) / 1000 / 60);
		this.invalidate();
	}
	
	public void setCompleted(boolean completed){
		this.completed = completed;
		this.invalidate();
	}
	
	public void clearEndTime(){
		this.mTimeRemaining = 0;
		this.invalidate();
	}
}
