/*
 * Lets the user pick one client from a JSON array passed in the "clients" extra and links the app
 * to that client. Each entry's "name" fills a filterable list, and a click is mapped back to the
 * entry's index in the array. selectClient clears the local Store, saves that entry's
 * "viewer_access_key" and "id" as "accessCode" and "linked_client" in the default shared
 * preferences, and finishes. If the array holds exactly one entry, it is selected at once.
 */
package com.evrovik.viewer.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrovik.viewer.R;

import database.Store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectClient extends Activity {

	/**
	 * Remains null when the extras are absent or the JSON cannot be parsed, in which case no list
	 * is filled.
	 */
	private JSONArray clients = null;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.select_client);

		

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				clients = new JSONArray(extras.getString("clients"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
                
                if (clients != null ){
                    // A single client is selected right away
                    if ( clients.length() == 1 ){
                        // finish() takes effect only after onCreate returns, so the list below is
                        // still built even when a client was selected here.
                        selectClient(0);
                    }
                    
                        // The names array has the same length and order as clients, which the
                        // click handler relies on to turn a name back into an index.
                        String[] client_names = new String[clients.length()];
                        for ( int i =0; i < clients.length(); i++ )
                        {
                            try {
                                JSONObject client = (JSONObject)clients.get(i);
                        
                        
                            // An entry without "name" is listed with an empty name, so the list
                            // keeps the same length as clients.
                            client_names[i] = client.optString("name");
                                 } catch (JSONException ex) {
                                
                            }
                        }


			
                        ListView client_list = (ListView) findViewById(R.id.clientList);                        
			client_list.setAdapter(new ArrayAdapter(this,
					R.layout.client, client_names));
			// Text filtering reorders and drops rows, so the row position alone cannot be used as
			// an index into clients.
			client_list.setTextFilterEnabled(true);
                        client_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The position counts rows of the filtered list. Filtering keeps the
                                // name objects themselves, so the clicked one is found in client_names,
                                // whose index is that of clients.
                                Object name = parent.getItemAtPosition(position);
                                int index = 0;
                                while (client_names[index] != name) {
                                    index++;
                                }
                                // The index found by the loop points at the same entry in clients
                                // that supplied the clicked name.
                                selectClient(index);
                            }
                        });
                }
            
    }

    
        private void selectClient(int index)
        {

            try {
                JSONObject client = (JSONObject)clients.get(index);
                // Read first, so a client without "viewer_access_key" or "id" leaves the store as it is.
                String access_key = client.getString("viewer_access_key");
                int client_id = client.getInt("id");
                
                Store store = new Store(this);
                // The store is wiped before the new client's key is saved, so data from a
                // previously linked client is not kept.
                store.clean();
                                                        
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);			
                SharedPreferences.Editor editor = settings.edit();
                // The access key and client id are written together in one commit.
                editor.putString("accessCode", access_key);
                editor.putInt("linked_client", client_id);
                editor.commit();
                
                // Closes the picker once the client is saved. If the entry is missing a field, the
                // catch below leaves the activity open and changes nothing.
                finish();
            } catch (JSONException ex) {
            }
        }

}
