/*
 * Runs one synchronisation per received intent, on the IntentService worker thread. It polls for a
 * network connection, runs the Synchronizer, and maps each known exception it throws to a result
 * code. The outcome is broadcast as a "synchronisation.completed" intent, with the incoming
 * "force" flag copied onto it so listeners can tell forced syncs apart.
 */
package com.evrovik.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evrovik.viewer.Synchronizer;

import exceptions.APIFailure;
import exceptions.AlreadyInSync;
import exceptions.InvalidAccessCode;
import exceptions.LicenseRequiredException;

public class SyncService extends IntentService {
	
	/**
	 * These are the result codes put in the "result" extra; a sync that throws none of the caught
	 * exceptions adds no "result" extra at all.
	 */
	public static final int SYNC_RESULT_CONNECTION_FAILED = 1;
	public static final int SYNC_RESULT_INVALID_KEY = 2;
	public static final int SYNC_RESULT_LICENSE_EXPIRED = 3;
	public static final int SYNC_RESULT_ALREADY_IN_SYNC = 4;
	public static final int SYNC_RESULT_NETWORK_UNAVAILABLE = 5;
	
	private static final String TAG = "SyncService";

	@Override
	protected void onHandleIntent(Intent intent) {
        Log.e(TAG, "Sync started");
        
        Intent complete_intent = new Intent("synchronisation.completed");
        complete_intent.putExtra("force", intent.getBooleanExtra("force", false));

        /*******************
        *  Wait for a connection
        */
        int attempt = 0;
        // Each failed check sleeps one second; the fourth failure raises attempt to 4, so the sync
        // gives up after about four seconds without a connection.
        while (!is_network_available()){
        	Log.e(TAG, "Checking for network attempt " + attempt);
        	// Wait for a second
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			
			attempt++;
			if (attempt > 3){
				Log.e(TAG, "Skipping sync, no network available.");
				// Broadcast to notify about the result
		        complete_intent.putExtra("result", SYNC_RESULT_NETWORK_UNAVAILABLE);
		        sendBroadcast(complete_intent);
				return;
			}
        }

        /*******************
        *  Do the sync
        */
        Synchronizer sync = new Synchronizer(this, null);
		try {
			sync.synchronize();
		} catch (APIFailure e) {
			complete_intent.putExtra("result", SYNC_RESULT_CONNECTION_FAILED);
		} catch (LicenseRequiredException e) {
			complete_intent.putExtra("result", SYNC_RESULT_LICENSE_EXPIRED);
		} catch (InvalidAccessCode e) {
			complete_intent.putExtra("result", SYNC_RESULT_INVALID_KEY);
		} catch (AlreadyInSync e) {
			complete_intent.putExtra("result", SYNC_RESULT_ALREADY_IN_SYNC);
		}
		
		// Broadcast to notify about the result
        sendBroadcast(complete_intent);
        Log.e(TAG, "Sync completed");
	}

	/**
	 * IntentService takes the name of its worker thread in its constructor, so this no-argument
	 * constructor is what the system uses to create the service.
	 */
	public SyncService() {
		super("SyncService");
	}
	
	
	private boolean is_network_available(){
        ConnectivityManager connectivity_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network_info = connectivity_manager.getActiveNetworkInfo();
        // A link that is still connecting counts as available, so the sync may start before the
        // connection is fully up.
        return (network_info != null && network_info.isConnectedOrConnecting());
	}
}
