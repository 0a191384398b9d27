/*
 * Lets the user switch ad-targeting opt-out on or off for the device's Google advertising ID.
 * onCreate restores the saved flag, disables the button and starts a thread that fetches the ID
 * and enables the button once it arrives. Each click runs an AsyncOptOutSetterTask with the
 * opposite of the current flag. The task sends a GET with the encoded ID and requested value, and
 * saves the new flag only when the server answers 200 with the matching word. onPostExecute then
 * relabels the button and alerts on failure.
 */
package com.belvario.allsparktargetingoptout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {

	/**
	 * Shared preference name
	 */
	static final String OPT_OUT_PREF = "opt_out_pref";

	/**
	 * The encoded ID is appended right after this prefix, so a value set through the optout.url
	 * property must also end with the ID's query parameter.
	 */
	public static final String URL = System.getProperty("optout.url", "https://api.optout.example/optout/?gadid=");

	/**
	 * Stays null until getIdThread sets it; the button is enabled only after that.
	 */
	public String googleAdID = null;

	/**
	 * Mirrors the stored preference and changes only after the server confirms a request.
	 */
	private boolean isOptOut = false;

	private AsyncOptOutSetterTask task;

	/**
	 * Blocks on the Play services lookup, so onCreate runs it on its own thread; each caught
	 * exception leaves adInfo null.
	 */
	public void getIdThread(){
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
		} catch (IOException | GooglePlayServicesNotAvailableException e) {
			/*Just suppressing the errors right now.*/
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		}
		// Without an advertising id the button stays disabled
		if (adInfo == null) {
			return;
		}
		googleAdID = adInfo.getId();
		// The view may only be touched on the UI thread, so enabling is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.button).setEnabled(true);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set OnClick behavior of the Button, dynamically
		Button optOutButton = findViewById(R.id.button);
		optOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task is built per click because an AsyncTask can run only once; when
				// isOptOut is true it sends false, asking to opt back in.
				task = new AsyncOptOutSetterTask();
				task.execute(!isOptOut);

			}
		});

		optOutButton.setEnabled(false);

		// try to set isOptOut variable from sharedPreference
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Defaults to false, not opted out, on first launch.
		isOptOut = prefs.getBoolean(OPT_OUT_PREF, false);
		setOptOutButtonText(optOutButton);

		new Thread(new Runnable() {
			@Override
			public void run() {
				getIdThread();
			}
		}).start();
	}

	private void setOptOutButtonText(Button optOutButton) {
		// Set text of the button
		if (isOptOut)
			optOutButton.setText(getString(R.string.opt_in_button_text));
		else
			optOutButton.setText(getString(R.string.opt_out_button_text));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false keeps any options menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Extension of {@link AsyncTask} to perform network calls on opt out and
	 * opt in on a background thread
	 */
	public class AsyncOptOutSetterTask extends AsyncTask<Boolean, Void, String> {

		private ProgressDialog dialog;

		/**
		 * Joins all lines without separators, so a body of "Optout" plus a line break becomes
		 * "Optout"; a read error is logged and the text read so far is returned.
		 */
		private StringBuilder inputStreamToString(InputStream is) {
			String line = "";
			StringBuilder total = new StringBuilder();

			// Wrap a BufferedReader around the InputStream
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			// Read response until the end
			try {
				while ((line = rd.readLine()) != null) {
					total.append(line);
				}
			} catch (IOException e) {
				Log.e("InputRead Exception", "IO exception", e);
			}

			// Return full string
			return total;
		}

		@Override
		protected String doInBackground(Boolean... params) {
			boolean val = params[0];
			String outString = "";

			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet(URL
						+ URLEncoder.encode(googleAdID, "UTF-8")
						+ "&opt_out=" + val);

				Log.v("Request URI ", getRequest.getURI().toString());

				HttpResponse response = httpclient.execute(getRequest);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream content = response.getEntity().getContent();
					
					outString = inputStreamToString(content).toString();
					// && binds tighter than ||, so this fails when val is true and the body is not
					// "Optout", or val is false and it is not "Optin", ignoring case; val true
					// with "optout" succeeds.
					if (val && !("Optout".equalsIgnoreCase(outString)) || !val
							&& !("Optin".equalsIgnoreCase(outString)))
						outString = "failure";
					else {
						SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
						editor.putBoolean(OPT_OUT_PREF, val);
						editor.commit();
						// Written on the background thread; onPostExecute reads it afterwards to
						// pick the label.
						isOptOut = val;
					}

				} else {
					outString = "failure";
				}
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Network exception", e);
				outString = "failure";
			}

			return outString;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(MainActivity.this,
					"Saving your settings", "Please wait", true);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On failure isOptOut is unchanged, so the label stays as before.
			setOptOutButtonText(findViewById(R.id.button));

			if (result != null) {
				Log.v("Output", result);
			}

			if("failure".equalsIgnoreCase(result)){
				new AlertDialog.Builder(MainActivity.this).setTitle("Failed to Save your settings").setMessage("Please check your network connectivity and try again").setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						}).show();
			}

			// Closes the progress dialog opened in onPreExecute, whether or not the alert was
			// shown.
			dialog.dismiss();
		}
		
	}
}
