/*
 * Screen that shows the release notes string, rendered from HTML markup, in a text view and closes
 * itself when the next button is pressed.
 */
package com.evrovik.viewer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrovik.viewer.R;

public class ReleaseNotes extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.release_notes);
		TextView release_notes = (TextView) findViewById(R.id.release_notes);
		release_notes.setText(Html.fromHtml(getBaseContext().getString(
				R.string.release_notes)));

		Button next = (Button) findViewById(R.id.actionNext);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
