/*
 * Fetches activity pictograms from a fixed CDN and keeps them at two levels: a map of soft
 * references in memory and files under Main/Cache on external storage. Both levels key an image by
 * its picto path with every "/" replaced by "_". getImage reads memory first, then the file, and
 * fills memory on a file hit. downloadImage only goes to the network when neither level has the
 * image.
 */
package com.evrovik.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import database.models.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class BitmapCacher {
	private final String CDN_URL = "http://cdn.viewer-images.example/";
	private static final String TAG = "Main::BitmapCacher";
	/**
	 * Soft references let the garbage collector drop bitmaps under memory pressure, so an entry
	 * may exist yet yield null.
	 */
	private HashMap<String, SoftReference<Bitmap>> cachedImages = new HashMap<String, SoftReference<Bitmap>>();
	
	private Context context;
	
	public BitmapCacher(Context context){
		this.context = context;
	}
	
	private boolean isCachingAllowed(){
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	return settings.getBoolean("caching", true);
	}
	
	/**
	 * For picto "icons/a b.png" the URL ends in "icons/a%20b.png" and the cache key is "icons_a
	 * b.png"; only spaces are escaped in the URL. Returns true on a cache hit or a finished
	 * download, and false on a malformed URL or an I/O error.
	 */
	public boolean downloadImage(Activity activity){
		String pictoUrl = CDN_URL + activity.picto.replace(" ", "%20");
		String filename = activity.picto.replace("/", "_");
		
		// Retrieve bitmap, and return if it was successful.
		Bitmap cachedBmp = retrieveBitmapFromCache(activity);
		if (cachedBmp != null){ return true; }
		
		// The image does not exist, download it instead.
		Log.e(TAG, "Downloading " + pictoUrl);
		
		URL myFileUrl = null;
		try {
			myFileUrl= new URL(pictoUrl);
		} catch (MalformedURLException e) {
			return false;
		}
		
		try {
			HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
			conn.connect();
		    
			String extStorageState = Environment.getExternalStorageState();
			// Only a writable mount takes the file; read-only storage falls back to memory.
			if(extStorageState.equals(Environment.MEDIA_MOUNTED)) {
					File mainDirectory = Environment.getExternalStorageDirectory();
					File cacheDirectory = new File(mainDirectory, "Main/Cache");
					File cacheFile = new File(cacheDirectory, filename);
					cacheDirectory.mkdirs();
					cacheFile.createNewFile();
					    
				    FileOutputStream fos = new FileOutputStream(cacheFile);
				    int read;
				    byte[] buffer = new byte[1024];
				    
				    InputStream in = conn.getInputStream();
				    while((read = in.read(buffer)) > 0) {
				        fos.write(buffer, 0, read);
				    }
				    fos.close();
				    in.close();
				    // Decodes the file just written back through the cache lookup, which also
				    // stores the bitmap in memory.
				    storeBitmapInCache(filename, retrieveBitmapFromCache(activity));
				    return true;
			} else {
				InputStream in = conn.getInputStream();
				storeBitmapInCache(filename, BitmapFactory.decodeStream(in));
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: Picto download failed: " + e.toString());
			return false;
		}
		
		return true;
	}
	
	private void storeBitmapInCache(String filename, Bitmap bmp){
		// Store it in the hashmap cache
    	cachedImages.put(filename, new SoftReference<Bitmap>(bmp));
	}
	
	private Bitmap retrieveBitmapFromCache(Activity activity){
		String filename = activity.picto.replace("/", "_");
		
		// First, try to get it from the hashmap cache
    	if (cachedImages.containsKey(filename)){
    		Bitmap bitmap = cachedImages.get(filename).get();
    		// A null here means the soft reference was cleared, so the lookup falls through to the
    		// file on external storage.
    		if (bitmap != null){
    			return bitmap;
    		}
    	}
    	
    	// Second attempt, let's try the external storage if it's readable.
		String extStorageState = Environment.getExternalStorageState();
		// Matching "mounted" also accepts the read-only state "mounted_ro", since reading a file
		// is enough here.
		if(extStorageState.contains("mounted")) {
				File mainDirectory = Environment.getExternalStorageDirectory();
			
				Bitmap bmp;
				bmp = BitmapFactory.decodeFile(mainDirectory.getAbsolutePath() + "/Main/Cache/" + filename);
				if (bmp != null){
			    	storeBitmapInCache(filename, bmp);
				}
				
				// It could still be null, but that is okay
				return bmp;
		}
    	
    	// Image was not found.
    	return null;
	}
	
	public Bitmap getImage(Activity activity){
		return retrieveBitmapFromCache(activity);
	}
}
