/*
 * Plays one aarti, or the whole list in order, through a static MediaPlayer that outlives this
 * screen, and keeps the seek bar, time labels and play/pause/previous/next buttons in step with
 * it. onCreateView reads the chosen index and stops the background player service, then calls
 * initializeAarti. That call either resumes the existing player for the same audio file or builds
 * a new one through playAarti. onCompletion picks the next track from the play-all flag and repeat
 * option, and takes a separate view-free path while the service instance exists. Two Handlers
 * drive a 100 ms progress update and a 10 s random background image change, and a menu item copies
 * the current audio into external storage and makes it the default ringtone once storage and
 * write-settings permissions allow it.
 */
package com.om.mahalaxmi.namo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class PlayFragment extends Fragment implements
		MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener,
		View.OnClickListener {

	private final String TAG = "PlayFragment";
	/**
	 * Runs mUpdateTimeTask, which reposts itself every 100 ms while a player exists, so this
	 * Handler carries one continuous progress loop.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Schedules backgroundImagesRunnable every BACKGROUND_IMAGE_CHANGE_TIME ms; onDestroy removes
	 * it from this same Handler.
	 */
	private Handler bgImagesHandler = new Handler();
	ImageView share, previous, play, pause, next, repeat;
	SeekBar aartiProgressBar;
	TextView aartiCurrentDurationLabel, aartiTotalDurationLabel;

	Context context;
	/**
	 * Static so a later instance of this fragment and the service-side completion path share the
	 * same player; playAarti resets and releases the old one before replacing it.
	 */
	static MediaPlayer mp;
	/** The audio file of the aarti that mp was built for. */
	static String mpAudioFile;
	/**
	 * True after a track completes, or when no player existed on resume; the play button then
	 * rebuilds the player through initializeAarti instead of calling start on the old one.
	 */
	boolean isAartiFinished;
	DBHelper dbHelper;
	/**
	 * Position in allAartiList of the aarti on screen; getNextAartiIndex and getPreviousAartiIndex
	 * work out the neighbours from it.
	 */
	int currentIndex;
	/**
	 * Passed to the notification service in onPause together with currentIndex.
	 */
	long selectedPlaylistIndex;
	AppPreferences appPreferences;
	private MainActivity mainActivity;
	/**
	 * Tells showBackgroundImages whether each bgImages entry is a file path or a drawable resource
	 * name.
	 */
	boolean isBGImagesFromSDCard;

	private final int BACKGROUND_IMAGE_CHANGE_TIME = 10000; // 10 seconds
	/**
	 * Index into bgImages of the image on screen; getRandomBGImageIndex avoids choosing it twice
	 * in a row, and playAarti resets it to 0.
	 */
	private int currentBGImageIndex;

	/**
	 * isRepeatEnabled is true for the repeat-single and repeat-all options and false for off; only
	 * setRepeatOptionInUI changes it, so it starts false to match the initial REPEAT_OFF.
	 */
	private boolean isFromNotification, isPlayAll, isRepeatEnabled;
	/**
	 * Read back from the repeat button's tag on each click; setRepeatOptionInUI advances from this
	 * value to the next option.
	 */
	private int currentRepeatOption;

	/**
	 * Replaced in onCreateView by the list held in MainActivity, so indexes here match the ones
	 * the list screen passed in.
	 */
	ArrayList<AartiInfo> allAartiList = new ArrayList<AartiInfo>();
	AartiInfo aartiInfo;

	/**
	 * One shared instance, so removeCallbacks and the kill flag in onDestroy reach the same object
	 * that was posted.
	 */
	private BackgroundImagesRunnable backgroundImagesRunnable = new BackgroundImagesRunnable();
	ImageView playScreenBGImage;
	/**
	 * Filled either from the gallery rows in the database or with the shared static list from
	 * MainActivity.
	 */
	ArrayList<String> bgImages = new ArrayList<String>();

	/**
	 * Matched in onActivityResult to recognise the return from the system write-settings screen.
	 */
	private final int WRITE_SYSTEM_SETTINGS_REQUEST_CODE = 1245;

	// Google Ads data
	AdView playScreenAdView;
	private final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	/**
	 * Gate shared by loading and showing: showInterstitialAd clears it after an ad is shown, which
	 * blocks further loads and shows, and the listener sets it again when the ad closes, fails to
	 * load or leaves the app.
	 */
	private boolean loadIntertitialAd = true;
	/**
	 * Replaced with a fresh object each time loadGoogleInterstitialAds passes its gate.
	 */
	InterstitialAd interstitial;

	/**
	 * The arguments bundle must carry SelectedListItemIndex, SelectedPlayListItemIndex and
	 * IsFromNotification. The service is stopped before initializeAarti runs, so later completions
	 * take the fragment path in onCompletion. Any exception is logged, and the view, null if
	 * inflating failed, is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Setup View for this Fragment
		View playFragmentView = null;

		try {

			playFragmentView = inflater.inflate(R.layout.play_fragment,
					container, false);
			context = getContext();
			dbHelper = new DBHelper(context);
			appPreferences = new AppPreferences(context);

			Bundle indexBundle = getArguments();
			allAartiList = MainActivity.allAartiList;// All Aartis List
			currentIndex = indexBundle.getInt("SelectedListItemIndex");
			selectedPlaylistIndex = indexBundle
					.getLong("SelectedPlayListItemIndex");
			isFromNotification = indexBundle
					.getBoolean("IsFromNotification");

			// The activity flag set here is cleared again by the toolbar back handler below, just
			// before it calls onBackPressed.
			if (isFromNotification) {
				((MainActivity) getActivity()).isAutoCloseMainFragment = true;
			}

			// Special index value meaning "play all"
			if (currentIndex == Constants.PLAY_ALL_AARTI) {
				// Play-all always starts from the first aarti: the special index becomes 0 before
				// any track is loaded.
				isPlayAll = true;
				currentIndex = 0;
			} else {
				isPlayAll = false;
			}

			// Saved so the service-side branch of onCompletion can read the play-all choice from
			// preferences rather than from this fragment's fields.
			appPreferences.savePlayAll(isPlayAll);
			setHasOptionsMenu(true);
			stopAudioPlayerService();

			// Initialize All Widgets
			playScreenAdView = (AdView) playFragmentView
					.findViewById(R.id.playScreenAdView);
			playScreenBGImage = (ImageView) playFragmentView
					.findViewById(R.id.playScreenBGImage);
			share = (ImageView) playFragmentView.findViewById(R.id.share);
			previous = (ImageView) playFragmentView.findViewById(R.id.previous);
			play = (ImageView) playFragmentView.findViewById(R.id.play);
			pause = (ImageView) playFragmentView.findViewById(R.id.pause);
			next = (ImageView) playFragmentView.findViewById(R.id.next);
			repeat = (ImageView) playFragmentView.findViewById(R.id.repeat);

			// Default value to Repeat
			currentRepeatOption = Constants.REPEAT_OFF;
			// The tag holds the current repeat option as an Integer; onClick parses it back, so
			// the tag and the saved preference both start at REPEAT_OFF.
			repeat.setTag(currentRepeatOption);
			appPreferences.saveRepeatOption(currentRepeatOption);

			// Add Click Event to All Buttons
			share.setOnClickListener(this);
			previous.setOnClickListener(this);
			play.setOnClickListener(this);
			pause.setOnClickListener(this);
			next.setOnClickListener(this);
			repeat.setOnClickListener(this);

			aartiProgressBar = (SeekBar) playFragmentView
					.findViewById(R.id.aartiProgressBar);
			aartiProgressBar.setOnSeekBarChangeListener(this); // Adding Seek
																// bar listener
			aartiCurrentDurationLabel = (TextView) playFragmentView
					.findViewById(R.id.aartiCurrentDurationLabel);
			aartiTotalDurationLabel = (TextView) playFragmentView
					.findViewById(R.id.aartiTotalDurationLabel);

			// Passing false lets an existing player built for the same audio file keep playing
			// from its position instead of restarting.
			initializeAarti(false, currentIndex, context);
			Utilities.loadGoogleBannerAds(playScreenAdView, context);

			// To set back button click event in Toolbar
			mainActivity = (MainActivity) getActivity();
			// The toolbar's list button returns to the main screen through the normal back
			// handling, after clearing the auto-close flag.
			mainActivity.listExpand
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens Main Screen
							mainActivity.isAutoCloseMainFragment = false;
							getActivity().onBackPressed();
						}
					});

			// start background image animation
			startBGImagesAnimation();

		} catch (Exception e) {
			Log.e(TAG, "onCreateView(): " + e, e);
		}

		return playFragmentView;
	}

	/**
	 * Prefers gallery images stored in the database and falls back to the shared static list when
	 * there are none. It shows the first image at once and schedules the runnable for the next
	 * change. An empty list makes get(0) throw; the error is logged and no change is scheduled.
	 */
	private void startBGImagesAnimation() {
		try {

			// Get Background Images from Database
			bgImages.clear();
			ArrayList<GalleryInfo> galleryImages = dbHelper
					.getBackgroundImages();
			int galleryImagesSize = galleryImages.size(); // Gallery Background
															// total images
															// count
			Toast.makeText(context, "BG Images Count: " + galleryImagesSize,
					Toast.LENGTH_SHORT).show();

			if (galleryImagesSize > 0) {
				for (int i = 0; i < galleryImagesSize; i++) {
					GalleryInfo galleryInfo = galleryImages.get(i);
					bgImages.add(galleryInfo.filePath);
				}

				isBGImagesFromSDCard = true;

			} else {
				// Getting Static Background Images
				bgImages = MainActivity.bgImages;
				isBGImagesFromSDCard = false;
			}

			// Start Background image animation
			showBackgroundImages(bgImages.get(0));
			bgImagesHandler.postDelayed(backgroundImagesRunnable,
					BACKGROUND_IMAGE_CHANGE_TIME);

		} catch (Exception e) {
			Log.e(TAG, "startBGImagesAnimation(): " + e, e);
		}
	}

	/**
	 * Loads the track at aartiPosition and records it in
	 * AudioPlayerService.currentSelectedAartiIndex, where onResume and the service path read it
	 * back. Default-playlist entries resolve to a raw resource id, and others use their file path.
	 * Passing true for isFinishedNextPrevious forces a new player even for the same file;
	 * completion, previous/next and play-after-finish all pass true.
	 */
	private void initializeAarti(boolean isFinishedNextPrevious,
			int aartiPosition, Context context) {
		try {

			// Declaring Media Resource and File path vars
			int audioResourceID = 0;
			String filePath = "";

			AudioPlayerService.currentSelectedAartiIndex = aartiPosition;
			aartiInfo = allAartiList.get(aartiPosition);

			if (aartiInfo.isDefaultPlaylist) {
				audioResourceID = Utilities.getResourceID(context,
						aartiInfo.audioFile, "raw");
			} else {
				filePath = aartiInfo.audioFile;
			}

			Utilities.changeToolbarForPlayScreen(getActivity(), aartiInfo.title);

			showPauseHidePlay();

			// An existing player of the same aarti with no track change is resumed instead of being
			// rebuilt, so returning to the screen keeps the playback position.
			if (mp != null && !isFinishedNextPrevious
					&& aartiInfo.audioFile.equals(mpAudioFile)) {

				// To start the audio when Play Fragment is resumed
				if (!mp.isPlaying()
						&& mp.getCurrentPosition() < mp.getDuration()) {
					mp.start();
				}

				// To update seek bar based on audio time
				mp.setOnCompletionListener(this);
				updateProgressBar();

				checkAndDisablePrevious(previous);
				checkAndDisableNext(next);

			} else {
				playAarti(audioResourceID, filePath, context, true);
			}

			// Requested once per loaded track, but only while the gate flag is still set.
			loadGoogleInterstitialAds();

		} catch (Exception e) {
			Log.e(TAG, "initializeAarti(): " + e, e);
		}
	}

	/**
	 * Resolves the source as initializeAarti does but touches no views and passes isUpdateUI false
	 * to playAarti, so it can run with the service as Context while the screen is gone. Every call
	 * shown passes true, so each call builds a new player.
	 */
	private void initializeAartiWhenAppInBackground(boolean isFinishedNextPrevious, int aartiPosition, Context context) {

		try {

			// Declaring Media Resource and File path vars
			int audioResourceID = 0;
			String filePath = "";

			AudioPlayerService.currentSelectedAartiIndex = aartiPosition;
			aartiInfo = allAartiList.get(aartiPosition);

			if (aartiInfo.isDefaultPlaylist) {
				audioResourceID = Utilities.getResourceID(context,
						aartiInfo.audioFile, "raw");
			} else {
				filePath = aartiInfo.audioFile;
			}

			if (mp != null && !isFinishedNextPrevious) {

				// To start the audio when Play Fragment is resumed
				if (!mp.isPlaying() && mp.getCurrentPosition() < mp.getDuration()) {
					mp.start();
				}

				mp.setOnCompletionListener(this);

			} else {
				playAarti(audioResourceID, filePath, context, false);
			}

		} catch (Exception e) {
			Log.e(TAG, "initializeAartiWhenAppInBackground(): " + e, e);
		}
	}

	public void playAarti(int aartiRawIndex, String filePath, Context context, boolean isUpdateUI) {

		try {

			// A negative resource id skips everything and leaves the current player as it is.
			if (aartiRawIndex >= 0) {

				isAartiFinished = false;
				currentBGImageIndex = 0;

				// The old player is reset and released before a new one is created so it stops and
				// frees its current source and native resources.
				if (mp != null) {
					mp.reset();
					mp.release();
				}

				Uri songUri;

				if (!aartiInfo.isDefaultPlaylist) {
					// Audio file is from local SD card
					songUri = Uri.parse(filePath);
				} else {
					// Audio file is from Resource
					songUri = Uri.parse("android.resource://"
							+ context.getPackageName() + "/" + aartiRawIndex);
				}

				mp = new MediaPlayer();
				// Recorded right after creation so initializeAarti can tell whether the running
				// player belongs to the requested aarti.
				mpAudioFile = aartiInfo.audioFile;
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setDataSource(context, songUri);
				mp.prepare();
				mp.start();
				mp.setOnCompletionListener(this);

				if (isUpdateUI) {

					aartiProgressBar.setProgress(0);
					// A maximum of 100 matches the percentage that mUpdateTimeTask computes with
					// getProgressPercentage.
					aartiProgressBar.setMax(100);

					showPauseHidePlay();

					// To update seek bar based on audio time
					updateProgressBar();

					checkAndDisablePrevious(previous);
					checkAndDisableNext(next);
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "playAarti(): " + e, e);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	/**
	 * Stopping the updates while the thumb is dragged keeps the 100 ms task from pulling it back
	 * to the playback position.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * Converts the released thumb position to milliseconds with Utilities.progressToTimer against
	 * the track duration, seeks there, and then restarts the progress loop.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		try {

			// remove message Handler from updating progress bar
			mHandler.removeCallbacks(mUpdateTimeTask);
			int totalDuration = mp.getDuration();
			int currentPosition = Utilities.progressToTimer(
					seekBar.getProgress(), totalDuration);

			// forward or backward to certain seconds
			mp.seekTo(currentPosition);

			// update timer progress again
			updateProgressBar();

		} catch (Exception e) {
			Log.e(TAG, "onStopTrackingTouch(): " + e, e);
		}
	}

	/**
	 * The branch depends on whether the service instance exists. Without it, the fragment's
	 * isPlayAll and isRepeatEnabled fields decide. With it, the play-all flag and repeat option
	 * come from preferences and the service serves as Context. For example, in play-all with
	 * repeat-all, finishing the last of 5 aartis gives NO_MORE_AARTI, so index 0 plays again; with
	 * repeat off, the play button is shown and playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

		if (AudioPlayerService.audioPlayerService == null) {
			isAartiFinished = true;

			// Shown at the end of each track, before the next one is loaded.
			showInterstitialAd();

			// Repeat single (option 2) replays the current aarti even in play-all mode.
			if (isPlayAll && appPreferences.getRepeatOption() != Constants.REPEAT_SINGLE) {

				// Reads currentIndex, so the next track follows the one that just finished.
				currentIndex = getNextAartiIndex();

				if (currentIndex != Constants.NO_MORE_AARTI) {
					// Play Next Aarti
					initializeAarti(true, currentIndex, context);
				} else {

					if (isRepeatEnabled) {
						// Play List from Beginning
						currentIndex = 0;
						initializeAarti(true, currentIndex, context);
					} else {
						showPlayHidePause();
					}

				}
			} else {
				// Outside play-all both repeat options enable isRepeatEnabled, so repeat-all also
				// replays just the current aarti here.
				if (isRepeatEnabled) {
					// Repeat only current Aarti
					initializeAarti(true, currentIndex, context);
				} else {
					showPlayHidePause();
				}
			}

		} else {

			// To Play audio from Notification in background, when app is not running
			AppPreferences appPreferences = new AppPreferences(AudioPlayerService.audioPlayerService);
			// These locals shadow the fields of the same names, so the fragment's own play-all and
			// repeat state is not used on this path.
			boolean isPlayAll = appPreferences.isPlayAll();
			boolean isRepeatEnabled = false;
			int repeatOption = appPreferences.getRepeatOption();
			// Taken from the service's static index, because tracks played in the background
			// update that index and not this fragment's.
			currentIndex = AudioPlayerService.currentSelectedAartiIndex;

			// Getting whether enable repeat or not
			if (repeatOption == Constants.REPEAT_SINGLE || repeatOption == Constants.REPEAT_ALL) {
				isRepeatEnabled = true;
			}

			if (isPlayAll && repeatOption != Constants.REPEAT_SINGLE) {

				currentIndex = getNextAartiIndex();

				if (currentIndex != Constants.NO_MORE_AARTI) {
					// Play Next Aarti
					initializeAartiWhenAppInBackground(true, currentIndex, AudioPlayerService.audioPlayerService);
				} else {

					if (isRepeatEnabled) {
						// Play List from Beginning
						currentIndex = 0;
						initializeAartiWhenAppInBackground(true, currentIndex, AudioPlayerService.audioPlayerService);
					} else {
						// The list ended: the notification stays on the last aarti
						currentIndex = AudioPlayerService.currentSelectedAartiIndex;
					}

				}

				// Show Notification
				long currentPlaylistIndex = AudioPlayerService.audioPlayerService.currentSelectedPlaylistIndex;
				// The notification is refreshed only on the play-all branch, and shows the new
				// track or, when the list ended without repeat, the last one.
				Utilities.startNotificationService(AudioPlayerService.audioPlayerService, currentIndex, currentPlaylistIndex);
			} else {
				// With repeat off nothing happens, and the player stays at its end with no
				// notification change.
				if (isRepeatEnabled) {
					// Repeat only current Aarti
					initializeAartiWhenAppInBackground(true, currentIndex, AudioPlayerService.audioPlayerService);
				}
			}
		}
	}

	/**
	 * Shows the ad only when it has finished loading; otherwise the gate stays open, so a later
	 * completion can still show it.
	 */
	private void showInterstitialAd() {
		try {

			if (interstitial != null && loadIntertitialAd) {

				if (interstitial.isLoaded()) {
					interstitial.show();
					loadIntertitialAd = false;
				}

			}

		} catch (Exception e) {
			Log.d(TAG, "showInterstitialAd(): " + e, e);
		}
	}

	/**
	 * The first run comes after 100 ms; from then on the task reschedules itself for as long as mp
	 * is non-null.
	 */
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Background Runnable thread to display song time duration till end of aarti
	 * */

	private Runnable mUpdateTimeTask = new Runnable() {
		// Refreshes both time labels through Utilities.milliSecondsToTimer and sets the bar to the
		// percentage of the duration played, then queues its own next run.
		public void run() {
			try {
				// A null player ends the loop, because the task is not reposted on that path.
				if (mp != null) {
					long totalDuration = mp.getDuration();
					long currentDuration = mp.getCurrentPosition();

					// Displaying Total Duration time
					aartiTotalDurationLabel.setText(Utilities
							.milliSecondsToTimer(totalDuration));
					// Displaying time completed playing
					aartiCurrentDurationLabel.setText(Utilities
							.milliSecondsToTimer(currentDuration));

					// Updating progress bar
					int progress = Utilities.getProgressPercentage(
							currentDuration, totalDuration);

					aartiProgressBar.setProgress(progress);

					// Running this thread after 100 milliseconds
					mHandler.postDelayed(this, 100);
				}
			} catch (Exception e) {
				Log.e(TAG, "mUpdateTimeTask : run(): " + e, e);
			}
		}
	};

	/**
	 * In every branch mp is the static player. Previous and next disable their button when no
	 * neighbour exists, and repeat advances the option read from the button's tag.
	 */
	@Override
	public void onClick(View v) {

		try {

			switch (v.getId()) {

			case R.id.play:

				// A finished play-all list restarts from the first aarti. For example, after index
				// 4 of 5 has finished, play loads index 0.
				if (isPlayAll && isAartiFinished) {
					currentIndex = 0;
				}

				// A paused player just resumes; a finished one is rebuilt so it starts again from
				// the beginning.
				if (!isAartiFinished) {
					mp.start();
					showPauseHidePlay();

				} else {
					// Play the audio from the list
					initializeAarti(true, currentIndex, context);
				}

				break;

			case R.id.pause:
				mp.pause();
				showPlayHidePause();
				break;

			case R.id.previous:

				currentIndex = getPreviousAartiIndex();
				if (currentIndex != Constants.NO_MORE_AARTI) {
					initializeAarti(true, currentIndex, context);
				} else {
					previous.setEnabled(false);
				}
				break;

			case R.id.next:

				currentIndex = getNextAartiIndex();

				if (currentIndex != Constants.NO_MORE_AARTI) {
					initializeAarti(true, currentIndex, context);
				} else {
					next.setEnabled(false);
				}

				break;

			case R.id.share:

				Utilities.shareOurApp(context);

				break;

			case R.id.repeat:

				// The tag was set as an Integer by onCreateView or setRepeatOptionInUI and is
				// parsed from its string form.
				currentRepeatOption = Integer.parseInt(repeat.getTag()
						.toString());
				setRepeatOptionInUI();

				break;
			}

		} catch (Exception e) {
			Log.e(TAG, "onClick(): " + e, e);
		}
	}

	/**
	 * Cycles off to single to all and back to off. Each step updates the tag, the saved preference
	 * read by onCompletion, the icon, isRepeatEnabled and a toast. A value outside the three
	 * options changes nothing.
	 */
	private void setRepeatOptionInUI() {

		try {

			if (currentRepeatOption == Constants.REPEAT_OFF) {

				repeat.setTag(Constants.REPEAT_SINGLE); // Repeat Single
				appPreferences.saveRepeatOption(Constants.REPEAT_SINGLE);
				repeat.setImageResource(R.drawable.ic_repeat_single);
				isRepeatEnabled = true;
				Utilities.showToastMessage(context,
						R.string.repeat_single_message);

			} else if (currentRepeatOption == Constants.REPEAT_SINGLE) {

				repeat.setTag(Constants.REPEAT_ALL); // Repeat List
				appPreferences.saveRepeatOption(Constants.REPEAT_ALL);
				repeat.setImageResource(R.drawable.ic_repeat_all);
				isRepeatEnabled = true;
				Utilities.showToastMessage(context,
						R.string.repeat_all_message);

			} else if (currentRepeatOption == Constants.REPEAT_ALL) {

				repeat.setTag(Constants.REPEAT_OFF); // No Repeat
				appPreferences.saveRepeatOption(Constants.REPEAT_OFF);
				repeat.setImageResource(R.drawable.ic_repeat_normal);
				isRepeatEnabled = false;
				Utilities.showToastMessage(context,
						R.string.repeat_off_message);
			}
		} catch (Exception e) {
			Log.e(TAG, "setRepeatOptionInUI(): " + e, e);
		}
	}

	/**
	 * Only one of play and pause is visible at a time, and it reflects the next action the user
	 * can take.
	 */
	private void showPauseHidePlay() {
		pause.setVisibility(View.VISIBLE);
		play.setVisibility(View.GONE);
	}

	private void showPlayHidePause() {
		pause.setVisibility(View.GONE);
		play.setVisibility(View.VISIBLE);
	}

	/**
	 * Full screen background image for Song play screen
	 * **/
	private void showBackgroundImages(String fileName) {
		try {
			// Emptying or collecting unwanted memory
			System.gc();

			// Database images are file paths decoded with decodeFile; static images are drawable
			// names resolved through Utilities.getResourceID and read as raw streams.
			if (!isBGImagesFromSDCard) {

				InputStream inputStreamImg = getResources().openRawResource(
						Utilities.getResourceID(context, fileName, "drawable"));

				BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass reads only the image size, so inSampleSize can be chosen before the
				// full bitmap is decoded from a fresh stream (the first pass consumed this one),
				// which keeps large backgrounds within memory.
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeStream(inputStreamImg, null, options);
				// Closing the bounds-only stream before reopening releases it, because the second
				// decode reads from the start of a new stream.
				inputStreamImg.close();

				options.inSampleSize = Utilities.calculateInSampleSize(options,
						context);

				options.inJustDecodeBounds = false;
				inputStreamImg = getResources().openRawResource(
						Utilities.getResourceID(context, fileName, "drawable"));

				Bitmap bitmap = BitmapFactory.decodeStream(inputStreamImg,
						null, options);
				inputStreamImg.close();

				playScreenBGImage.setImageBitmap(bitmap);

			} else {

				BitmapFactory.Options options = new BitmapFactory.Options();
				// The same two-pass decode applies here; decodeFile opens the file afresh for each
				// pass, so no stream needs reopening.
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(fileName, options);

				options.inSampleSize = Utilities.calculateInSampleSize(options,
						context);

				options.inJustDecodeBounds = false;

				Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);

				playScreenBGImage.setImageBitmap(bitmap);
			}

		} catch (Exception e) {
			Log.e(TAG, "showBackgroundImages(): " + e.toString(), e);
		}
	}

	/**
	 * Takes a random non-negative int modulo the list size and, when there is more than one image,
	 * retries recursively until the result differs from the current index. For example, with 4
	 * images and current index 2, a draw of 10 gives 2 and is retried, while 7 gives 3 and is
	 * kept. An empty list makes the modulo throw, which is logged, and 0 is returned.
	 */
	private int getRandomBGImageIndex() {

		int index = 0;

		try {
			int totalBGImages = bgImages.size();
			Random random = new Random();
			int tempIndex = random.nextInt();

			if (tempIndex < 0) {
				tempIndex = -tempIndex;
			}

			index = tempIndex % totalBGImages;

			// Pick another image unless only one exists
			if (index == currentBGImageIndex && totalBGImages > 1) {
				index = getRandomBGImageIndex();
			}

		} catch (Exception e) {
			Log.e(TAG, "getRandomBGImageIndex(): " + e.toString(), e);
		}

		return index;
	}

	/**
	 * Enables the button exactly when a previous aarti exists; at currentIndex 0 it is disabled.
	 */
	protected void checkAndDisablePrevious(ImageView previousButton) {
		try {

			int tempAartiPos = getPreviousAartiIndex();

			if (previousButton != null) {
				if (tempAartiPos == Constants.NO_MORE_AARTI) {
					previousButton.setEnabled(false);
				} else {
					previousButton.setEnabled(true);
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "checkAndDisablePrevious(): " + e, e);
		}
	}

	/**
	 * Enables the button exactly when a next aarti exists. With 5 aartis, index 4 disables it and
	 * index 3 enables it.
	 */
	protected void checkAndDisableNext(ImageView nextButton) {
		try {

			int tempAartiPos = getNextAartiIndex();

			if (nextButton != null) {
				if (tempAartiPos == Constants.NO_MORE_AARTI) {
					nextButton.setEnabled(false);
				} else {
					nextButton.setEnabled(true);
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "checkAndDisableNext(): " + e, e);
		}
	}

	/**
	 * Returns currentIndex + 1 while that stays inside the list, and NO_MORE_AARTI otherwise,
	 * including for an empty list (0 < -1 is false). It never wraps; wrapping is left to
	 * onCompletion.
	 */
	private int getNextAartiIndex() {

		int nextAartiIndex = Constants.NO_MORE_AARTI;

		try {

			int allAarti = allAartiList.size();

			if (currentIndex < allAarti - 1) {
				nextAartiIndex = currentIndex + 1;
			}

		} catch (Exception e) {
			Log.e(TAG, "getNextAartiIndex(): " + e, e);
		}

		return nextAartiIndex;

	}

	/**
	 * Returns currentIndex - 1 when above 0, and NO_MORE_AARTI otherwise.
	 */
	private int getPreviousAartiIndex() {
		int previousAartiIndex = Constants.NO_MORE_AARTI;

		try {
			if (currentIndex > 0) {
				previousAartiIndex = currentIndex - 1;
			}
		} catch (Exception e) {
			Log.e(TAG, "getPreviousAartiIndex(): " + e, e);
		}

		return previousAartiIndex;
	}

	/**
	 * Playback passes to the notification service only while audio is playing; a paused or
	 * finished player starts no notification.
	 */
	@Override
	public void onPause() {
		try {
			super.onPause();

			// To start notification service
			if (mp != null && mp.isPlaying()) {
				Utilities.startNotificationService(getContext(), currentIndex,
						selectedPlaylistIndex);
			}

		} catch (Exception e) {
			Log.e(TAG, "onPause(): " + e, e);
		}
	}

	/**
	 * Takes playback back from the service. If the service moved to another track while the screen
	 * was away, that track is loaded with false, so the player already built for it keeps playing.
	 * With no player at all, an empty one is created and marked finished, so the play button
	 * rebuilds it through initializeAarti.
	 */
	@Override
	public void onResume() {

		try {
			super.onResume();

			if (mp != null) {

				stopAudioPlayerService();

				if (mp.isPlaying()) {

					if (AudioPlayerService.currentSelectedAartiIndex != currentIndex) {
						currentIndex = AudioPlayerService.currentSelectedAartiIndex;
						initializeAarti(false, currentIndex, context);
					}

				} else {
					showPlayHidePause();
				}
			} else {
				isAartiFinished = true;
				mp = new MediaPlayer();
				showPlayHidePause();
			}

		} catch (Exception e) {
			Log.e(TAG, "onResume(): " + e, e);
		}
	}

	/**
	 * The static reference is cleared right after stopService, so onCompletion switches to the
	 * fragment path at once, without waiting for the service to be destroyed.
	 */
	private void stopAudioPlayerService() {
		try {

			// To check whether audio is running or not
			if (AudioPlayerService.audioPlayerService != null) {

				Intent audioPlayerServiceIntent = new Intent(getContext(),
						AudioPlayerService.class);
				getContext().stopService(audioPlayerServiceIntent);
				AudioPlayerService.audioPlayerService = null;
			}

		} catch (Exception e) {
			Log.e(TAG, "stopAudioPlayerService(): " + e, e);
		}
	}

	/**
	 * Stops both repeating tasks, but the static player is not released here, so audio can keep
	 * playing after the fragment is gone.
	 */
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();

			bgImagesHandler.removeCallbacks(backgroundImagesRunnable);
			// The kill flag makes any later run return without reposting itself.
			backgroundImagesRunnable.isRunnableKilled = true;
			// The progress task reposts itself while a player exists, so it is removed here.
			mHandler.removeCallbacks(mUpdateTimeTask);

			getFragmentManager().beginTransaction().remove(this).commit();

		} catch (Exception e) {
			Log.e(TAG, "onDestroy(): " + e, e);
		}
	}

	/**
	 * Each run shows a randomly chosen image different from the current one and reposts itself
	 * BACKGROUND_IMAGE_CHANGE_TIME ms later, until the kill flag is set. It runs on the thread
	 * that owns bgImagesHandler.
	 */
	class BackgroundImagesRunnable implements Runnable {

		boolean isRunnableKilled;

		BackgroundImagesRunnable() {
			isRunnableKilled = false;
		}

		@Override
		public void run() {

			try {

				if (!isRunnableKilled) {
					currentBGImageIndex = getRandomBGImageIndex();
					Log.d(TAG, "Current BG Index: " + currentBGImageIndex);
					showBackgroundImages(bgImages.get(currentBGImageIndex));
					bgImagesHandler.postDelayed(backgroundImagesRunnable,
							BACKGROUND_IMAGE_CHANGE_TIME);
				}

			} catch (Exception e) {
				Log.e(TAG, "BackgroundImagesRunnable run(): " + e.toString(), e);
			}
		}

	}

	// ActionBar Menu Section
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// This menu appears because onCreateView calls setHasOptionsMenu(true).
		inflater.inflate(R.menu.play_screen_menus, menu);
	}

	/**
	 * Returns true only for the more-apps item; the ringtone item shows its dialog but returns
	 * false, so the event is not marked as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean menuClickHandled = false;
		try {
			int menuItemID = item.getItemId();

			if (menuItemID == R.id.action_more_apps) {
				Utilities.getMoreFreeApps(context);
				menuClickHandled = true;
			} else if (menuItemID == R.id.action_set_ringtone) {
				showRingtoneAlertDialog();
			}
		} catch (Exception e) {
			Log.e(TAG, "onOptionsItemSelected(): " + e, e);
		}

		return menuClickHandled;
	}

	/**
	 * Only the yes button continues, into the permission checks in showPermissionRequestPopup; no
	 * just closes the dialog.
	 */
	private void showRingtoneAlertDialog() {
		try {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);
			alertDialogBuilder.setMessage(R.string.set_ringtone_alert_message);
			alertDialogBuilder.setPositiveButton(R.string.yes_label,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showPermissionRequestPopup();
						}
					});

			alertDialogBuilder.setNegativeButton(R.string.no_label,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();

		} catch (Exception e) {
			Log.e(TAG, "showRingtoneAlertDialog(): " + e, e);
		}
	}

	/**
	 * On API 23 and above the ringtone task needs storage permission first and then write-settings
	 * access, checked through Settings.System.canWrite. Below API 23 it runs straight away. Each
	 * missing permission leads to its own prompt, and the task starts only when both are present.
	 */
	@SuppressLint("NewApi")
	private void showPermissionRequestPopup() {
		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				int hasWriteExternalStoragePermission = ContextCompat
						.checkSelfPermission(context,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);

				if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {

					// The popup appears until the user declines it; after that the user gets no
					// further prompt from here.
					if (!appPreferences.isStoragePermissionRequestCompleted()) {
						PermissionRequestPopup permissionRequestPopup = new PermissionRequestPopup(
								PlayFragment.this, Constants.REQUEST_CODE_FOR_ACCESS_STORAGE_PERMISSION);
						permissionRequestPopup.show();
					}

				} else {

					if (!Settings.System.canWrite(context)) {
						showChangeSystemSettingAlertDialog();
					} else {

						// SetRingtone Audio process
						new StartSetRingtoneProcess().execute();
					}
				}
			} else {
				// Marshmallow permissions not required if device version is
				// below API 23

				// SetRingtone Audio process
				new StartSetRingtoneProcess().execute();
			}

		} catch (Exception e) {
			Log.e(TAG, "showPermissionRequestPopup(): " + e.toString(), e);
		}
	}

	/**
	 * Other request codes are ignored, and an empty result array, as when the request is
	 * cancelled, leads to no action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		// The storage request code is the one passed to PermissionRequestPopup.
		if (requestCode == Constants.REQUEST_CODE_FOR_ACCESS_STORAGE_PERMISSION) {

			try {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// A grant clears the saved answer, so the popup asks again if access is
					// revoked later.
					appPreferences.saveStoragePermissionRequestStatus(false);
					// Start SetRingtone Audio process
					new StartSetRingtoneProcess().execute();

				} else if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
					Utilities.showToastMessage(context,
							R.string.permission_denied_message);
				}

			} catch (Exception e) {
				Log.e(TAG, "onRequestPermissionsResult(): " + e.toString(), e);
			}

		}
	}

	/**
	 * Proceed opens the system write-settings screen for this package. On return, onActivityResult
	 * checks canWrite again rather than relying on the result code.
	 */
	@SuppressLint("NewApi")
	private void showChangeSystemSettingAlertDialog() {
		try {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);
			alertDialogBuilder
					.setMessage(R.string.change_system_settings_alert_message);
			alertDialogBuilder.setPositiveButton(R.string.proceed_label,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:"
									+ context.getPackageName()));
							startActivityForResult(intent,
									WRITE_SYSTEM_SETTINGS_REQUEST_CODE);
						}
					});

			alertDialogBuilder.setNegativeButton(R.string.no_label,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();

		} catch (Exception e) {
			Log.e(TAG, "showChangeSystemSettingAlertDialog(): " + e, e);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {

			// The task starts only if write access was actually granted; the dialog is not shown
			// again if it was refused.
			if (requestCode == WRITE_SYSTEM_SETTINGS_REQUEST_CODE) {
				if (Settings.System.canWrite(context)) {
					// SetRingtone Audio process
					new StartSetRingtoneProcess().execute();
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "onActivityResult(): " + e.toString(), e);
		}

	}

	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground does the file and
	 * MediaStore work off it, and onPostExecute dismisses the dialog and shows the outcome. Any
	 * exception in the background step makes the result false.
	 */
	private class StartSetRingtoneProcess extends
			AsyncTask<Void, Void, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;

			try {

				String appName = context.getText(R.string.app_name).toString();
				// The target folder is a directory named after the app at the root of external
				// storage; default aartis are copied there as title plus .mp3.
				String filePath = Environment.getExternalStorageDirectory()
						+ File.separator + appName + File.separator;

				ContentResolver contentResolver = context
						.getContentResolver();
				String fileName = "";

				File audioFileObj = null;

				// Raw resources are copied to a real file, because the MediaStore row below
				// records a file path; file-based aartis use their existing path.
				if (aartiInfo.isDefaultPlaylist) {
					// This local shadows the field and reads the aarti at currentIndex, while the
					// branch itself was chosen from the field.
					AartiInfo aartiInfo = allAartiList.get(currentIndex);

					fileName = aartiInfo.title;

					Uri songUri = Uri.parse("android.resource://"
							+ context.getPackageName() + "/"
							+ Utilities.getResourceID(context, aartiInfo.audioFile, "raw"));

					audioFileObj = new File(filePath + fileName + ".mp3");

					if (!audioFileObj.exists()) {
						// File not found. So create new file

						File parent = audioFileObj.getParentFile();
						// mkdirs also returns false when the directory already exists, and mkdir
						// is then tried as a second attempt.
						if (!parent.mkdirs()) {
							parent.mkdir();
						}

						audioFileObj.createNewFile();
					}

					AssetFileDescriptor soundFile = contentResolver.openAssetFileDescriptor(songUri, "r");

					// Copies in 1024-byte chunks until read returns -1, overwriting any earlier
					// copy because append is false.
					byte[] readData = new byte[1024];
					FileInputStream fis = soundFile.createInputStream();
					FileOutputStream fos = new FileOutputStream(audioFileObj, false);
					int len = fis.read(readData);
					while (len != -1) {
						fos.write(readData, 0, len);
						len = fis.read(readData);
					}
					fos.close();
					fis.close();
					soundFile.close();

				} else {

					audioFileObj = new File(aartiInfo.audioFile);
					fileName = aartiInfo.title;
				}

				if (audioFileObj != null) {

					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, audioFileObj.getAbsolutePath());
					values.put(MediaStore.MediaColumns.TITLE, fileName);
					values.put(MediaStore.MediaColumns.MIME_TYPE,
							"audio/mp3");
					values.put(MediaStore.MediaColumns.SIZE,
							audioFileObj.length());
					values.put(MediaStore.Audio.Media.ARTIST,
							appName);
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
					values.put(MediaStore.Audio.Media.IS_MUSIC, false);

					Uri uri = MediaStore.Audio.Media.getContentUriForPath(audioFileObj.getAbsolutePath());

					// Any existing row for the same path is deleted first, so setting the same
					// aarti again does not leave duplicate rows.
					context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
							new String[] { audioFileObj.getAbsolutePath() });

					Uri newUri = contentResolver.insert(uri, values);

					// On API 23 and above this needs write-settings access, which
					// showPermissionRequestPopup or onActivityResult confirmed before starting the
					// task.
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
					result = true;
				}

			} catch (Exception e) {
				Log.e(TAG, "doInBackground(): " + e.toString(), e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {

				// progressDialog was created in onPreExecute, which always runs before this
				// method.
				progressDialog.dismiss();

				if (result) {
					Utilities.showToastMessage(context,
							R.string.set_ringtone_success_message);
				} else {
					Utilities.showToastMessage(context,
							R.string.set_ringtone_error_message);
				}

			} catch (Exception e) {
				Log.e(TAG, "onPostExecute(): " + e.toString(), e);
			}
		}

		@Override
		protected void onPreExecute() {

			progressDialog = Utilities.showProgressDialog(
					context,
					context.getText(R.string.setting_ringtone_progress_title)
							.toString(),
					context.getText(R.string.setting_ringtone_progress_message)
							.toString());
		}
	}

	// Google Interstitial Ads
	private void loadGoogleInterstitialAds() {
		// Builds and loads a new interstitial each time it is called while the gate is open; the
		// listener opens the gate again after a close, a failed load or leaving the app.
		try {

			// Load an interstitial ad unless the ad unit id is disabled
			if (!INTERSTITIAL_AD_UNIT_ID.equals("0") && loadIntertitialAd) {

				interstitial = new InterstitialAd(context);
				interstitial.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);

				AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

				AdRequest adRequest = adRequestBuilder.build();
				interstitial.loadAd(adRequest);

				interstitial.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						Log.d(TAG, "errorCode: " + errorCode);
						loadIntertitialAd = true;
					}

					@Override
					public void onAdClosed() {
						super.onAdClosed();
						loadIntertitialAd = true;
					}

					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
						loadIntertitialAd = true;
					}
				});
			}

		} catch (Exception e) {
			Log.e(TAG, "loadGoogleInterstitialAds(): " + e.toString());
		}
	}

}
