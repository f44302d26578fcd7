/*
 * Configures the shared static state of the GU framework (app name, raw resources class, ad unit
 * ids, billing SKUs) and then hands control to the superclass's onCreate. It also forwards the
 * Play install referrer to the native passReferrer. When no referrer is stored yet, it queries the
 * referrer service and saves the answer in private preferences. Later launches replay the saved
 * value after a five-second timer. It also estimates total device memory, relays billing results
 * for request 1001 to InAppBilling, and pauses or resumes the banner ad with the activity
 * lifecycle.
 */
package com.syvara.picmix;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.flurry.android.FlurryAgent;
import com.syvara.gu.AppInfo;
import com.syvara.gu.GUSurfaceView;
import com.syvara.gu.InAppBilling;
import com.syvara.gu.MainGUActivity;
import com.syvara.gu.Network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends MainGUActivity {

	/**
	 * Request code for the image chooser; onActivityResult here acts itself only on request 1001,
	 * so results for this code are handled by the superclass alone.
	 */
	public static final int SELECT_PICTURE = 94125;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public long getTotalMemoryAPI16() {
		ActivityManager actManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		return memInfo.totalMem;
	}

	/**
	 * The API 16 value is used only when it exceeds 64,000,000 bytes; otherwise the first line of
	 * /proc/meminfo is parsed. Any parsed result below 128,000,000 is raised to that floor, and an
	 * IOException returns -1.
	 */
	public long getTotalMemory() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			long mem = getTotalMemoryAPI16();
			if (mem > 64000000) {
				return mem;
			}
		}

		long mem;

		String str = "";

		try {
			FileReader fr = new FileReader("/proc/meminfo");
			BufferedReader r = new BufferedReader(fr, 8192);

			// Only the first line (MemTotal, in kB) is read
			do {
				str = r.readLine();
				// A line like "MemTotal: 2048000 kB" splits into three tokens, so s[1] is
				// "2048000", which becomes 2048000 * 1024 = 2,097,152,000 bytes.
				String[] s = str.split("\\s+");
				for (int i = 0; i < s.length; i++) {
					Log.i(str, s[i] + "\t");
				}
				// The long literal 1024L makes the product long, so sizes over 2 GB in bytes do
				// not overflow int.
				mem = Integer.valueOf(s[1]).intValue() * 1024L;
				break;
			} while (true);
			r.close();
		} catch (IOException e) {
			return -1;
		}
		if (mem > 128000000) {
			return mem;
		}
		return 128000000;
	}

	protected void getInstallReferrer() {
		final  InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
		// The callback is asynchronous. Only the OK case reads, stores and forwards the referrer
		// and ends the connection; other codes store nothing, so the next onCreate queries again.
		referrerClient.startConnection(new InstallReferrerStateListener() {
		    @Override
		    public void onInstallReferrerSetupFinished(int responseCode) {
		        switch (responseCode) {
		            case InstallReferrerClient.InstallReferrerResponse.OK:
		                // Connection established
		            	System.out.println();
		            	ReferrerDetails response;
		                try {
							response = referrerClient.getInstallReferrer();
						
		                response.getInstallReferrer();
		                
		                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		                SharedPreferences.Editor editor = prefs.edit();
		                // Once this key exists, onCreate takes the timer path instead of
		                // contacting the service.
		                editor.putString("referrer", response.getInstallReferrer());
		                editor.commit();
		                
		                passReferrer(response.getInstallReferrer());
		                
		                } catch (RemoteException e_rm) {
		                	
		                }
		                referrerClient.endConnection();
		                break;
		            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
		                // API not available on the current Play Store app
		                break;
		            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
		                // Connection could not be established
		                break;
		        }
		    }
		    @Override
		    public void onInstallReferrerServiceDisconnected() {
		    }
		});
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
		// passReferrer for a stored referrer runs on the Timer's background thread 5000 ms later,
		// not on the UI thread.
		if (sp.contains("referrer")) {
			System.out.println("found referrer");
    		Timer t = new Timer();
    		TimerTask timert = new TimerTask() {        
    		    @Override
    		    public void run() {
    		    	SharedPreferences sp2 = getPreferences(MODE_PRIVATE);
    		    	
    		    	passReferrer(sp2.getString("referrer", ""));
    		    }
    		};
    		t.schedule(timert, 5000);
    	} else {
    		getInstallReferrer();
    	}
		
		new FlurryAgent.Builder()
	    .withLogEnabled(false)
	    .build(this, "YOUR_FLURRY_API_KEY");
		
		AppInfo.AppName = "PicMix";
		
		GUSurfaceView.resourcesClass = R.raw.class;
		
		// Math.round of a value in [0,1) yields 0 or 1, choosing each banner id about half the
		// time.
		adViewLayoutIndex = (int)Math.round(Math.random());
		
		if (adViewLayoutIndex==0) {
			MainActivity.BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID_1"; // layout
		} else {
			MainActivity.BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID_2"; // layout2
		}
		MainActivity.INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
		MainActivity.REWARDEDVIDEO_AD_UNIT_ID = "YOUR_REWARDEDVIDEO_AD_UNIT_ID";

		Log.d("actv", "activity onCreate");

		// AppName, resourcesClass and the ad unit ids are set before super.onCreate, which reads
		// this static state.
		super.onCreate(savedInstanceState);

		// If the file "lc" is absent from the app files directory, setad(true) is called.
		File f = new File(getFilesDir().getPath() + "/lc");
		if (!f.exists()) {
			setad(true);
		}
		
		// The SKU list must be filled before InAppBilling is constructed below.
		InAppBilling.productSKUs = new ArrayList<>();
		InAppBilling.productSKUs.add("com.syvara.picmix.unlimitedmix");

		iab = new InAppBilling(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) {
			if (data == null) {
				Network.startDownload("http://stats.example/presnull&appkey=" + AppInfo.AppName, -1);
			} else {

				// A missing RESPONSE_CODE extra defaults to 0, so it takes the same branch as a
				// code of 0.
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				Network.startDownload("http://stats.example/pres?r=" + Integer.toString(responseCode), -1);

				if (responseCode == 0) {

					String sPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String sSignatureData = data.getStringExtra("INAPP_DATA_SIGNATURE");

					// Purchase data reaches piap only when the response code is 0 and the result
					// is RESULT_OK; rendering then switches to continuous mode.
					if (resultCode == RESULT_OK) {
						InAppBilling.piap(sPurchaseData, sSignatureData);
						guSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
					}
				}

			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Dispose of the Google Play service

		super.onDestroy();

		// The billing helper is closed only if onCreate created it.
		if (iab != null) {
			iab.close();
		}

	}
	
	@Override
	public void onStop() {

		if (adView != null) {
			adView.pause();
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	public int showKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager)
		this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard for the GL surface view; the method always returns 0.
		inputManager.showSoftInput(guSurfaceView, InputMethodManager.SHOW_FORCED);


		return 0;
	}

    public native int passReferrer(String referrer);
    
	/**
	 * getProducts runs on a new thread so the caller is not blocked while products are fetched.
	 */
	public void getIAPData() {
		Runnable threadRunnable = new Runnable() {
			@Override
			public void run() {

				iab.getProducts();

			}
		};
		Thread thread = new Thread(threadRunnable);
		thread.start();
	}
	
	public void showImagePicker() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser result returns through onActivityResult with SELECT_PICTURE as the request
		// code.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}
}
