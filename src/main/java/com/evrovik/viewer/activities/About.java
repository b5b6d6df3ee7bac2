/*
 * Shows an about screen: a window with a left title icon, a credits block in HTML, release notes
 * from a string resource, and two ways to close it. The credits text is chosen by the device's
 * default locale, and the version string is added to its end. Everything is built once in
 * onCreate, and the screen keeps no other state.
 */
package com.evrovik.viewer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evrovik.viewer.R;

import java.util.Locale;

public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, and the icon drawable can only
        // be set once the feature exists, so these three calls must keep this order.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.about);
        getWindow().setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON, R.drawable.icon);

        Locale locale = Locale.getDefault();
        String about = "";
        // This checks the country part of the locale, not the language: nl_NL and en_NL get the
        // Dutch text, while nl_BE (country BE) gets the English text.
        if (locale.getCountry().contains("NL")) {
            about =
                "<b>Uitgeverij:</b><br>" +
                "Sample Publisher [" +
                "<a href=http://www.publisher.example>http://www.publisher.example</a>]<br><br>" +
                "<b>Ontwikkeling:</b><br>" +
                "Alex Example [<a href=http://www.developer.example>" +
                    "http://www.developer.example</a>]<br>" +
                "Sam Sample [<a href=http://www.publisher.example>" +
                    "http://www.publisher.example</a>]<br>" +
                "Robin Placeholder [<a href=http://www.publisher.example>" +
                    "http://www.publisher.example</a>]<br><br>" +
                "<b>Informatie:</b><br>" +
                "Wat vind U van dit programma, " +
                    "laat het ons weten op <a href=http://www.publisher.example>" +
                    "http://www.publisher.example</a>.<br>" +
                "Mochten er problemen zijn met dit programma stuur dan een e-mail aan " +
                    "<a href=mailto:support@publisher.example>support@publisher.example" +
                    "</a><br><br>" +
                "<b>Versie:</b><br>" +
                "versie " + getText(R.string.version);
        } else {
            about =
                "<b>Publisher:</b><br>" +
                "Sample Publisher [" +
                "<a href=http://www.publisher.example>http://www.publisher.example</a>]<br><br>" +
                "<b>Development:</b><br>" +
                "Alex Example [<a href=http://www.developer.example>" +
                    "http://www.developer.example</a>]<br>" +
                "Sam Sample [<a href=http://www.publisher.example>" +
                    "http://www.publisher.example</a>]<br>" +
                "Robin Placeholder [<a href=http://www.publisher.example>" +
                    "http://www.publisher.example</a>]<br><br>" +
                "<b>Feedback:</b><br>" +
                "What do you think of this application, " +
                    "please let us known at <a href=http://www.publisher.example>" +
                    "http://www.publisher.example</a>.<br>" +
                "If you run into any problems please mail " +
                    "<a href=mailto:support@publisher.example>support@publisher.example" +
                    "</a><br><br>" +
                "<b>Version:</b><br>" +
                "version " + getText(R.string.version);
        }

        TextView release_notes =
            (TextView) findViewById(R.id.release_notes);
        // The release notes are stored as HTML in a string resource and converted to styled text
        // here, so tags in that resource become formatting rather than literal text.
        release_notes.setText(Html.fromHtml(
            getBaseContext().getString(R.string.release_notes)));

        TextView about_widget =
                (TextView) findViewById(R.id.about);
        // Html.fromHtml renders the <b> headings and <br> breaks in the built string as formatting
        // instead of showing the tags.
        about_widget.setText(Html.fromHtml(about));

        Button next = (Button) findViewById(R.id.actionNext);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Finishes the screen just as the Next button does; its public void (View) signature is the
     * form Android requires for a handler named in a layout's onClick attribute.
     */
    public void closeDialog(View v) {
        finish();
    }
}
