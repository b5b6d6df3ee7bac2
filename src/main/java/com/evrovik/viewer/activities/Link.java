/*
 * Links the device to an account in one of two ways. Login sends the typed email and password to
 * Synchronizer.linkClient on a background thread. The result then returns to the UI thread, which
 * reports an error or, when clients come back, passes them as a JSON string to SelectClient.
 * Scanning asks an external barcode scanner app for a QR code, stores the scanned text as the
 * access code, and closes the screen. The progressDialog field is shared between the click handler
 * that shows it and the runnables that dismiss it.
 */
package com.evrovik.viewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrovik.viewer.R;
import com.evrovik.viewer.Synchronizer;

import database.Store;

import exceptions.APIFailure;
import exceptions.InvalidUsernameOrPassword;

import org.json.JSONArray;

public class Link extends Activity {
    /**
     * Set by the background thread and read by showClientSelector, which runOnUiThread schedules
     * only after the assignment.
     */
    private JSONArray clients;
    private ProgressDialog progressDialog;
    private Synchronizer synchronizer;

    /**
     * Runs off the UI thread, so every dialog change is posted through runOnUiThread.
     * closeLinkAccount is posted after the outcome runnable, whether linking succeeded or failed
     * with one of the caught errors.
     */
    private Runnable runLinkAccount = new Runnable() {
        public void run() {
            TextView email =
                (TextView) findViewById(R.id.emailAddress);
            TextView password =
                (TextView) findViewById(R.id.password);
            try {
                clients = synchronizer.linkClient(
                        email.getText().toString(),
                        password.getText().toString());
                runOnUiThread(showClientSelector);
            } catch (InvalidUsernameOrPassword err) {
                runOnUiThread(invalidUsernameOrPassword);
            } catch (APIFailure e) {
                runOnUiThread(loginFailed);
            }
            runOnUiThread(closeLinkAccount);
        }
    };

    private Runnable loginFailed = new Runnable() {
        public void run() {
            progressDialog.dismiss();
            alertDialog(R.string.warning, R.string.login_failed);
        }
    };
    
    private Runnable invalidUsernameOrPassword = new Runnable() {
        public void run() {
            progressDialog.dismiss();
            alertDialog(R.string.warning, R.string.invalidEmailOrPassword);
        }
    };
    
    private Runnable closeLinkAccount = new Runnable() {
        public void run() {
            progressDialog.dismiss();
        }
    };

    private Runnable showClientSelector = new Runnable() {
        public void run() {
            // An empty client list is reported as a warning and the user stays on this screen;
            // otherwise this screen finishes and SelectClient receives the list serialized with
            // toString.
            if (clients.length() == 0) {
                progressDialog.dismiss();
                alertDialog(R.string.warning, R.string.no_clients_defined);
            } else {
                finish();
                Intent selectClientActivity =
                    new Intent(getBaseContext(), SelectClient.class);
                selectClientActivity.putExtra("clients", clients.toString());
                startActivity(selectClientActivity);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronizer = new Synchronizer(this, null);
        setContentView(R.layout.link);
        
        Button button = (Button) findViewById(R.id.actionLogin);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The indeterminate progress dialog is shown before the thread starts, so it
                // exists by the time the runnables dismiss it.
                progressDialog = ProgressDialog.show(
                    Link.this, getText(R.string.wait), getText(R.string.retrieve), true);
                Thread thread = new Thread(null, runLinkAccount, "MagentoBackground");
                thread.start();
            }
        });

        Button scan = (Button) findViewById(R.id.actionScan);
        scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
                intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
                try {
                    // The string resource id doubles as the request code, which onActivityResult
                    // checks to recognise the scan result.
                    startActivityForResult(intentScan, R.string.scan);
                } catch (ActivityNotFoundException anfe) {
                    // Thrown when no scanner app is installed; the user is then offered a market
                    // search for the scanner package.
                    showDownloadDialog();
                }
            }
        });
    }

    private void showDownloadDialog() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        downloadDialog.setTitle(R.string.downloadTitle);
        downloadDialog.setMessage(R.string.downloadMessage);
        downloadDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        downloadDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {}
        });
        downloadDialog.show();
    }

    private void alertDialog(int title, int alert) {
        new AlertDialog.Builder(Link.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(title)
            .setMessage(alert)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent intent) {
        if (requestCode == R.string.scan) {
            if (resultCode == RESULT_OK) {
                // The scanner returns its decoded text in the SCAN_RESULT extra.
                String access_code = intent.getStringExtra("SCAN_RESULT");
                
                Store store = new Store(this);
                // store.clean() runs before the preferences change; the new code is saved under
                // accessCode, and linked_client is removed in the same commit.
                store.clean();

                SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("accessCode", access_code);
                editor.remove("linked_client");
                // commit writes synchronously, so the values are stored before closeWelcome
                // finishes this screen.
                editor.commit();

                closeWelcome();
            }
        }
    }

    public void closeWelcome() {
        finish();
    }

    public void closeDialog(View v) {
        finish();
    }
}
