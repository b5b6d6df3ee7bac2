/*
 * Image view that shows a state through its background colour: markComplete, markImportant and
 * markLate each set a colour looked up from resources, and resetMark returns it to black. The
 * stored context is used only for those colour lookups.
 */
package com.evrovik.viewer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrovik.viewer.R;

public class Picto extends ImageView {
	private Context context;

	public Picto(Context context) {
		super(context);
		this.context = context;
	}

	public Picto(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public Picto(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void markComplete() {
		setBackgroundColor(context.getResources().getColor(R.color.complete));
	}

	public void markImportant() {
		setBackgroundColor(context.getResources().getColor(R.color.important));
	}

	public void markLate() {
		setBackgroundColor(context.getResources().getColor(R.color.late));
	}

	public void resetMark() {
		setBackgroundColor(context.getResources().getColor(R.color.black));
	}
}
