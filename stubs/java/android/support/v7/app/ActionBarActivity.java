package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActionBarActivity, which no registry reached here serves.
 * The platform Activity already gives Main its action bar and options menu.
 */
public class ActionBarActivity extends Activity {
}
