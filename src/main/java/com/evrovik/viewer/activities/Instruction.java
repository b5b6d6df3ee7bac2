/*
 * Shows one activity's picture, description and instruction in a dialog-style window. An optional
 * button opens the activity's instruction resource in a viewer app. When the tts preference is on
 * and the engine data check passes, the instruction is read aloud once the engine is ready, and
 * tapping the description or instruction text speaks it again. Until then mTts is null and the tap
 * handlers do nothing.
 */
package com.evrovik.viewer.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovik.viewer.BitmapCacher;
import com.evrovik.viewer.R;

import java.util.Locale;

public class Instruction extends Activity {
    private database.models.Activity activity;
    private SharedPreferences settings;
    private TextToSpeech mTts;
    private static final int MY_DATA_CHECK_CODE = 1;

    /**
     * The activity itself is passed, since its base context is only attached after field
     * initialisation.
     */
    private BitmapCacher cache = new BitmapCacher(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity =
            (database.models.Activity) getIntent().getSerializableExtra("activity");

        // Must come before setContentView; the icon is set afterwards, once the feature exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.instruction_dialog);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

        // Fill in activity information
        ImageView activity_image = (ImageView) findViewById(R.id.activityImage);
        activity_image.setImageBitmap(cache.getImage(activity));

        TextView activity_description =
            (TextView) findViewById(R.id.activityDescription);
        activity_description.setText(activity.description);
        TextView instruction_text =
            (TextView) findViewById(R.id.instructionText);
        instruction_text.setText(activity.instruction);

        ImageButton open_resource =
            (ImageButton) findViewById(R.id.actionOpenResource);

        // Clicking the description or instruction will retrigger TTS
        activity_description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // QUEUE_FLUSH drops anything still being spoken, so repeated taps restart the
                // speech rather than queue copies.
                if (mTts != null) {
                    mTts.speak(activity.description, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        });
        instruction_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTts != null) {
                    mTts.speak(activity.instruction, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        });

        // Hide open resource if no URL is set
        Log.i("resource", "Got: '" + activity.instruction_resource + "'");
        // Only a null resource hides the button; with the button gone, its click handler cannot be
        // triggered.
        if (activity.instruction_resource == null) {
            Log.i("resource", "HIDE");
            open_resource.setVisibility(View.GONE);
        }
        open_resource.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String resource = activity.instruction_resource;
                if (!resource.contains("://")) {
                    resource = "http://" + resource;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(resource));
                // If no installed app can handle the URI, ActivityNotFoundException is caught and
                // the tap has no effect.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                }
            }
        });

        ImageButton close = (ImageButton) findViewById(R.id.actionClose);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

     // Check if TTS data is present on the system
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings.getBoolean("tts", false)) {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
        }
    }

    /**
     * Has the same effect as the close button; the (View) signature suits a handler named in a
     * layout's onClick attribute.
     */
    public void closeDialog(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            // TTS data present
            mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    mTts.setLanguage(Locale.getDefault());

                    // Speaks the instruction automatically once the engine is initialised, and
                    // skips it when the activity has no instruction.
                    if (activity.instruction != null) {
                        mTts.speak(activity.instruction, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (mTts != null) {
            // Frees the engine created in onActivityResult.
            mTts.shutdown();
        }
        super.onDestroy();
    }
}
