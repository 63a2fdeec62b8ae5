/*
 * Hosts the app's fragments in R.id.container_body and routes launch and notification intents to
 * them. onCreate sets up the toolbar, the shared static lists, a default playlist and background
 * image names from the Info.json asset. It then either adds a PlaylistFragment or, when the intent
 * carries a notification URL, opens that URL and finishes. Later intents arrive in onNewIntent,
 * which may add a PlayFragment. onBackStackChanged adjusts the toolbar and refreshes lists as
 * fragments return to the top, and onBackPressed turns Back on the playlist screen into an exit
 * dialog that stops playback and ends the process.
 */
package com.om.mahalaxmi.namo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
	
	private final String TAG = "MainActivity";
	/**
	 * When true, the next time a SongsListingFragment comes back to the top of the back stack, the
	 * whole stack is popped and the activity finishes instead of showing that list.
	 */
	protected boolean isAutoCloseMainFragment;
	/**
	 * Read and reset in onBackStackChanged: when true, the PlaylistFragment invalidates its list
	 * once it is back on top, and only once per setting.
	 */
	protected boolean isRefreshList;
	Toolbar toolbar;
	TextView toolbarTitle;
	/**
	 * Static, so it outlives this instance; onCreate clears it before
	 * readAssetsJsonFileForBGImages refills it, otherwise each recreation of the activity would
	 * append the same names again.
	 */
	static ArrayList<String> bgImages = new ArrayList<String>();
	ImageView listExpand, listCollapse;
	DBHelper dbHelper;
	AppPreferences appPreferences;
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	static MainActivity mainActivity;
	/**
	 * Static like bgImages and emptied in onCreate; nothing in this class adds to it.
	 */
	static ArrayList<AartiInfo> allAartiList = new ArrayList<AartiInfo>();
	protected static final String ApiKey = "YOUR_API_KEY";
	protected static final String ApiSecret = "YOUR_API_SECRET";
	protected static final int ApiID = 3;
	private boolean isNotificationIntentHandeled;
	protected static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {			 
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			Log.d(TAG, "onCreate()");
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			listCollapse = (ImageView)toolbar.findViewById(R.id.listCollapse);
			listExpand = (ImageView)toolbar.findViewById(R.id.listExpand);
			toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbarTitle);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			mainActivity = this;
			dbHelper =  new DBHelper(this);
			appPreferences = new AppPreferences(this);
			allAartiList.clear();
			bgImages.clear();
			listCollapse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the flag makes this a plain back step, so a SongsListingFragment
					// that returns to the top is shown and refreshed rather than closing the
					// activity.
					isAutoCloseMainFragment = false;
					onBackPressed();
				}
			});
			
			// Creates the default playlist once; the flag is stored only when the insert returns a
			// positive row ID, so a failed insert is tried again on the next launch.
			if(!appPreferences.isDefaultPlaylistSaved()) {
				long playlistID = dbHelper.insertPlaylistName(getText(R.string.default_playlist_name).toString());
				if(playlistID > 0) {
					appPreferences.setDefaultPlaylistSaved();
				}
			}
			
			// Runs after bgImages was cleared above, so the list holds only names from this read.
			readAssetsJsonFileForBGImages();
			// Stays true unless the launch intent carries a non-empty notification URL, in which
			// case no fragment is added and the browser is opened instead.
			boolean isShowHomeFragment = true;

			// Created before the intent is examined so the notification bundle can be attached as
			// its arguments.
			Fragment fragment = new PlaylistFragment();
			// if initiated from notification then show relavent screens
			Bundle notificationBundle = getIntent().getExtras();
			if(notificationBundle != null ) {
				if(!TextUtils.isEmpty(notificationBundle.getString("NotificationClickURL"))) {
					isShowHomeFragment = false;
				} else if(notificationBundle.containsKey("SelectedListItemIndex")) {
					// The whole bundle, not just the index, becomes the fragment's arguments.
					fragment.setArguments(notificationBundle);
				}
				// Set only when the launch intent opened a URL and this instance finishes, so that
				// onNewIntent ignores later intents for it; otherwise later notifications are shown.
				isNotificationIntentHandeled = !isShowHomeFragment;
			}
			if(isShowHomeFragment) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				// The back-stack listener is registered only on this path; when a URL is opened
				// and the activity finishes, it is never registered.
				fragmentManager.addOnBackStackChangedListener(this);
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.container_body, fragment, "PlaylistFragment");
				fragmentTransaction.commit();
			} else {
				// now check intent has any action bundle, if available then perform the particular task
				String notificationClickURL = notificationBundle.getString("NotificationClickURL");
				if(!TextUtils.isEmpty(notificationClickURL)) {
					handleNotificationAction(notificationClickURL);
				}
			}
			showPermissionRequestPopup();
			
			// Requests a GCM token on every launch until a preference records that it reached the
			// server; nothing in this class sets that preference.
			if(!appPreferences.isGCMKeySentToServer()) {
				Utilities.getGCMRegistrationToken(this);
			}
		} catch (Exception e) {
			// An exception anywhere in setup is logged and swallowed, and the remaining steps of
			// the try block are skipped.
			Log.e(TAG, "onCreate(): " + e, e);
		} 
	}

	/** Opens the notification URL in a browser and closes the activity. */
	private void handleNotificationAction(String actionValue) {
		try {
			// finish() runs only if opening the browser did not throw; on failure the exception is
			// logged and the activity stays open.
			Utilities.openURLInBrowser(actionValue, this);
			finish();
		} catch (Exception e) {
			Log.e(TAG, "handleNotificationAction(): " + e.toString());
		}
	}
	
	/**
	 * Reads the Info.json asset into one string, parses it as a JSON object and appends each entry
	 * of its bg_images array to bgImages; for example {"bg_images":["a.jpg","b.jpg"]} adds two
	 * names in that order.
	 */
	private void readAssetsJsonFileForBGImages() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(
					new InputStreamReader(getAssets().open("Info.json")));
			StringBuffer buffer = new StringBuffer();
			String mLine;
			while ((mLine = reader.readLine()) != null) {
				// Lines are joined without separators, which the JSON parser accepts because line
				// breaks between tokens are only whitespace.
				buffer.append(mLine);
			}
			String response = buffer.toString();
			// An empty asset leaves bgImages unchanged; a missing bg_images key throws and is
			// logged by the generic catch.
			if(!TextUtils.isEmpty(response)) {
				// parse json string to background image names
				JSONObject JSONResponse = new JSONObject(response);
				JSONArray bgImagesJSONArray = JSONResponse.getJSONArray("bg_images");
				int bgImagesLength = bgImagesJSONArray.length();
				for(int j = 0; j < bgImagesLength; j++) {
					bgImages.add(bgImagesJSONArray.getString(j));
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "readAssetsJsonFileForBGImages(): " + e,e);
		} catch (Exception e) {
			Log.e(TAG, "readAssetsJsonFileForBGImages(): " + e,e);
		} finally {
			// Closing is attempted whether or not reading succeeded, and a failure to close is
			// ignored.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackStackChanged() {
		try {
			// Looks at whichever fragment now sits in the container after a push or pop.
			Fragment fragment =  getSupportFragmentManager().findFragmentById(R.id.container_body);
			if(fragment != null) {
				if(fragment instanceof PlaylistFragment) {
					// The app name is restored as title whenever the playlist screen is back on
					// top.
					Utilities.changeToolbarTitle(this, getText(R.string.app_name).toString());
					PlaylistFragment tempPlaylistFragment = ((PlaylistFragment)fragment);
					if(isRefreshList) {
						tempPlaylistFragment.invalidateList();
						isRefreshList = false;
					}
				} else if(fragment instanceof SongsListingFragment) {
					if(isAutoCloseMainFragment) {
						// Pops every entry, including the bottom one, then finishes, so the list
						// never becomes visible.
						getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						finish();
					} else {
						SongsListingFragment songsListingFragment = (SongsListingFragment)fragment;
						// The title comes from the fragment's own field, and refreshList runs only
						// when another screen has flagged changes, as
						// MultiSelectAudioFilesFragment does after inserting songs.
						Utilities.changeToolbarForPlaylistScreen(this, songsListingFragment.toolbarTitle);
						if(songsListingFragment.isNeedToRefreshList) {
							songsListingFragment.refreshList();
						}
					}
				 }
			}
		} catch (Exception e) {
			Log.e(TAG, "onBackStackChanged(): " + e,e);
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
		} catch (Exception e) {
			Log.e(TAG, "onDestroy(): " + e.toString());
		}
	}
	
	private void showPermissionRequestPopup() {
		try {
			// The prompt appears only from Constants.MARSHMALLOW_API_LEVEL upward, only while
			// READ_PHONE_STATE is not granted, and only until onRequestPermissionsResult records
			// an answer.
			if(Build.VERSION.SDK_INT >= Constants.MARSHMALLOW_API_LEVEL) {
				if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					if(!appPreferences.isPhonePermissionRequestCompleted()) {
				        PermissionRequestPopup permissionRequestPopup = new PermissionRequestPopup(this, Constants.REQUEST_CODE_FOR_PHONE_PERMISSION);
				        permissionRequestPopup.show();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "showPermissionRequestPopup(): " + e.toString(), e);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			switch (requestCode) {
				// The same request code is passed to PermissionRequestPopup.
				case Constants.REQUEST_CODE_FOR_PHONE_PERMISSION: {
					// An empty result array, which Android delivers when the request is
					// interrupted, leaves the status unsaved, so the popup can appear on a later
					// launch.
					if(grantResults.length > 0) {
						// Any answer marks the request as done and the popup is not shown again.
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[0] == PackageManager.PERMISSION_DENIED) {   // the user has answered the request (granted or denied)
							appPreferences.savePhonePermissionRequestStatus(true);
						}
					}
				}break;
				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		} catch (Exception e) {
			Log.e(TAG,"onRequestPermissionsResult(): " + e.toString(), e);
		}
	}

	@Override
    protected void onNewIntent(Intent intent) {
		try {
	        super.onNewIntent(intent);
	        Log.d(TAG, "onNewIntent()");
	        // Skipped when onCreate opened a notification URL and this instance is finishing.
	        if(!isNotificationIntentHandeled) {
	        	boolean isShowPlayScreen = false;
	        	Bundle notificationBundle = intent.getExtras();
	        	if(notificationBundle != null) {
					// A URL key takes precedence over a list index; because containsKey is used, a
					// present but empty URL blocks the play screen and still opens nothing.
					if(notificationBundle.containsKey("NotificationClickURL")) {
						isShowPlayScreen = false;
					} else if(notificationBundle.containsKey("SelectedListItemIndex")) {
						isShowPlayScreen = true;
					}
	        	}
	        	if(isShowPlayScreen) {
	        		// PlayFragment receives the whole notification bundle and is handed, with the
	        		// fragment currently in the container, to Utilities.addFragment.
	        		Fragment playFragment = new PlayFragment();
	        		playFragment.setArguments(notificationBundle);
					FragmentManager fragmentManager = getSupportFragmentManager();
					Utilities.addFragment(fragmentManager, playFragment, "PlayFragment",  fragmentManager.findFragmentById(R.id.container_body), false);
				} else if(notificationBundle != null) {
					String notificationClickURL = notificationBundle.getString("NotificationClickURL");
					if(!TextUtils.isEmpty(notificationClickURL)) {
						handleNotificationAction(notificationClickURL);
					}
	        	}
	        }
		} catch (Exception e) {
			Log.e(TAG, "onNewIntent(): " + e.toString(), e);
		}
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Back on the playlist screen asks before exiting; any other fragment, or an empty
			// container, gets the default handling, which pops the back stack when it has entries.
			Fragment fragment =  getSupportFragmentManager().findFragmentById(R.id.container_body);
			if(fragment != null) {
				if(fragment instanceof PlaylistFragment) {
					showExitConfirmationDialog(); 
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			Log.e(TAG, "onBackPressed(): " + e.toString(), e);
		}
	}
	
	/**
	 * Builds the exit dialog from exit_popup and stores it in alertDialog before showing it, since
	 * both button listeners dismiss it through that field when clicked.
	 */
	private void showExitConfirmationDialog() {    	
		try {
			// Build an AlertDialog
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// inflate exit_popup.xml view
			View exitPopuView = getLayoutInflater().inflate(
					R.layout.exit_popup, null);
			alertDialogBuilder.setView(exitPopuView);
			
			Button exitOKButton = (Button) exitPopuView.findViewById(R.id.exitOKButton);
			Button exitCancelButton = (Button) exitPopuView.findViewById(R.id.exitCancelButton);
			
			exitOKButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Playback is stopped and the selected song index reset to -1 before
						// finish() and System.exit(0), because nothing after System.exit(0) runs.
						if(AudioPlayerService.audioPlayerService != null) {
							AudioPlayerService.audioPlayerService.stopSelf();
						}
						alertDialog.dismiss();
						((App)getApplicationContext()).setCurrentSelectedSongIndex(-1);
						getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						finish();
						System.exit(0);
					} catch (Exception e) {
						Log.e(TAG,"showExitConfirmationDialog(): " + e.toString(), e);
					}
				}
			});
			
			exitCancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			// Configure alert dialog
			alertDialog = alertDialogBuilder.create();
			// Display the alert dialog
			alertDialog.show();
		} catch (Exception e) {
			Log.e(TAG,"showExitConfirmationDialog(): " + e, e);
		}
	}
}
