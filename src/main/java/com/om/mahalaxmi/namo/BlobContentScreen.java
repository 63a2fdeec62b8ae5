/*
 * Shows one downloaded piece of content, either an image or an HTML page, full screen, and sends
 * the user to MainActivity when it is dismissed or cannot be shown. onCreate reads the launching
 * extras, inflates the layout and calls showBlobImage, which reads the blob id, content type and
 * file path stored in AppPreferences. A cached file is shown directly. Otherwise
 * downloadBlobContent fetches the blob's info and file on a worker thread, stores the type and
 * path, and hands the file to loadFileAndShow or loadHtmlAndShow on the UI thread. The
 * startCustomInterstitial flag decides whether close, tap and back just finish or go through
 * closeThisAndStartMainActivity.
 */
package com.om.mahalaxmi.namo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivofen.icm.BlobInfo;
import com.brivofen.icm.IcmServicesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class BlobContentScreen extends Activity implements View.OnClickListener {

	private final String TAG = "CustomInterstitialAdScreen";
	ImageView interstitialAdView, crossImage;
	ProgressBar progessIndicator;
	private String adClickURL;
	/**
	 * Stays true unless the launching intent carries a non-empty value under
	 * NOTIFICATION_CLICK_URL_BUNDLE_TAG. When true, close and back just finish, and tapping the
	 * content opens adClickURL. When false, every exit restarts MainActivity.
	 */
	boolean startCustomInterstitial = true;

	protected static final String AD_CLICK_URL = "Ad_Click_URL";
	
	/**
	 * Written by the download thread and read in its UI-thread callback. It is set only for image
	 * or HTML types, so for any other type it keeps its previous value, which is empty on a fresh
	 * screen.
	 */
	private String filePath = "";
	WebView blobWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Bundle notificationBundle = getIntent().getExtras();
			if (notificationBundle != null) {
				adClickURL = notificationBundle.getString(AD_CLICK_URL);
				String blobID = notificationBundle
						.getString(Constants.NOTIFICATION_CLICK_URL_BUNDLE_TAG);
				if (!TextUtils.isEmpty(blobID)) {
					startCustomInterstitial = false;
					try {
						// The theme is switched before setContentView so that it applies to the
						// inflated layout. A failure here is ignored so that the screen still
						// opens.
						setTheme(android.R.style.Theme_DeviceDefault);
					} catch (Exception e) {

					}
				}
			}

			setContentView(R.layout.blob_content_screen);
			interstitialAdView = (ImageView) findViewById(R.id.blobImage);
			crossImage = (ImageView) findViewById(R.id.adCloseButton);
			progessIndicator = (ProgressBar) findViewById(R.id.progessIndicator);
			blobWebview = (WebView) findViewById(R.id.blobWebview);

			crossImage.setOnClickListener(this);
			interstitialAdView.setOnClickListener(this);

			// Runs after the views are bound because its display and download paths use them.
			showBlobImage();
		} catch (Exception e) {
			Log.e(TAG, "onCreate(): " + e.toString());
		}
	}

	private void showBlobImage() {
		try {
			AppPreferences appPreferences = new AppPreferences(BlobContentScreen.this);
			int blobID = appPreferences.getBlobID();
			if (blobID == AppPreferences.NO_BLOB) {
				closeThisAndStartMainActivity();
			} else {
				String contentType = appPreferences.getBlobContentType();
				String blobFilePath = appPreferences.getBlobFilePath();
				
				// Use the cached file if one was already downloaded and is still there, otherwise
				// fetch it
				if (!TextUtils.isEmpty(blobFilePath) && new File(blobFilePath).exists()) {
					// The stored type is compared as saved; downloadBlobContent saves it in lower
					// case. A cached file whose type is neither image nor HTML falls through both
					// branches, and nothing is shown.
					if (contentType.startsWith(Constants.IMAGE_CONTENT_TYPE)) {
						loadFileAndShow(blobFilePath);
					} else if (contentType.equals(Constants.HTML_CONTENT_TYPE)) {
						// Cached HTML is only loaded when its canonical path lies inside the app's
						// files directory. Any other path is replaced by a fresh download, which
						// writes the HTML under getFilesDir().
						if (isInFilesDir(blobFilePath)) {
							loadHtmlAndShow(blobFilePath);
						} else {
							downloadBlobContent(blobID, appPreferences);
						}
					}
				} else {
					downloadBlobContent(blobID, appPreferences);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "showBlobImage(): " + e.toString());
		}
	}

	/**
	 * Fetches the blob's metadata with MainActivity's API credentials and saves the file on a new
	 * thread while the progress bar shows. For example, type "Image/PNG" lowercases to
	 * "image/png", matches the "image/" prefix, and is written to <external storage>/<app
	 * name>/BlobImage.png, while "text/html" goes to the files directory. The path is stored and
	 * the content shown only after a successful save; a failed save or an unknown type returns to
	 * MainActivity.
	 */
	private void downloadBlobContent(final int blobID, final AppPreferences appPreferences) {
		try {
			progessIndicator.setVisibility(View.VISIBLE);

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						IcmServicesHelper icmServicesHelper = new IcmServicesHelper();
						final BlobInfo blobInfo = icmServicesHelper.getBlobInfo(MainActivity.ApiID, MainActivity.ApiKey, MainActivity.ApiSecret, blobID);
						final String blobContentType = blobInfo.getFileType();
						
						if (blobContentType.toLowerCase(Locale.ENGLISH).startsWith(Constants.IMAGE_CONTENT_TYPE)) {
							filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getText(R.string.app_name).toString() + File.separator + Constants.BLOB_IMAGE_FILE_NAME;
							appPreferences.saveBlobContentType(blobContentType.toLowerCase(Locale.ENGLISH));
						} else if (blobContentType.toLowerCase(Locale.ENGLISH).equals(Constants.HTML_CONTENT_TYPE)) {
							filePath = getFilesDir().getAbsolutePath() + File.separator + Constants.BLOB_HTML_FILE_NAME;
							appPreferences.saveBlobContentType(blobContentType.toLowerCase(Locale.ENGLISH));
						}
						
						final boolean result = icmServicesHelper.downloadAndSave(blobInfo.getFileURL(), filePath);
						// View updates must run on the main thread, so the result is handled
						// through runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progessIndicator.setVisibility(View.GONE);
								if (result) {
                                    appPreferences.saveBlobFilePath(filePath);

									if (blobContentType.toLowerCase(Locale.ENGLISH).startsWith(Constants.IMAGE_CONTENT_TYPE)) {
										loadFileAndShow(filePath);
									} else if (blobContentType.toLowerCase(Locale.ENGLISH).equals(Constants.HTML_CONTENT_TYPE)) {
										loadHtmlAndShow(filePath);
									} else {
										closeThisAndStartMainActivity();
									}
								} else {
									closeThisAndStartMainActivity();
								}
							}
						});
					} catch (Exception e) {
						Log.e(TAG, "downloadBlobContent() run(): " + e.toString(), e);
						// closeThisAndStartMainActivity posts its work to the UI thread, so
						// calling it from this worker thread is allowed.
						closeThisAndStartMainActivity();
					}
				}
			});

			t.start();
		} catch (Exception e) {
			Log.e(TAG, "downloadBlobContent(): " + e.toString(), e);
		}
	}

	/**
	 * Decodes the whole file into one Bitmap and shows it in the image view, hiding the web view.
	 */
	private void loadFileAndShow(String filePath) {
		try {
			interstitialAdView.setVisibility(View.VISIBLE);
			blobWebview.setVisibility(View.GONE);
			FileInputStream fis = new FileInputStream(filePath);
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			interstitialAdView.setImageBitmap(bitmap);
		} catch (Exception e) {
			Log.e(TAG, "loadFileAndShow(): " + e.toString());
		}
	}
	
	private void loadHtmlAndShow(String filePath) {
		try {
		    // An initial scale of 1 together with overview mode and a wide viewport makes the page
		    // open zoomed out to fit the screen width. File URLs are blocked from reaching other
		    // files or origins on API 16 and above, where those settings exist.
		    blobWebview.setInitialScale(1);
			interstitialAdView.setVisibility(View.GONE);
			blobWebview.setVisibility(View.VISIBLE);
			WebSettings webSettings = blobWebview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webSettings.setAllowFileAccessFromFileURLs(false);
				webSettings.setAllowUniversalAccessFromFileURLs(false);
			}
			blobWebview.loadUrl("file://" + filePath);
		} catch (Exception e) {
			Log.e(TAG, "loadHtmlAndShow(): " + e.toString());
		}
	}

	/**
	 * Compares canonical paths so that ".." segments or symbolic links are resolved before the
	 * prefix check. The trailing separator stops a sibling folder such as "files2" from matching
	 * "files". Any I/O error counts as outside.
	 */
	private boolean isInFilesDir(String path) {
		try {
			String base = getFilesDir().getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		try {
			int viewID = v.getId();
			if (viewID == R.id.adCloseButton) {
				if (startCustomInterstitial) {
					finish();
				} else {
					closeThisAndStartMainActivity();
				}
			} else if (viewID == R.id.blobImage) {
				if (startCustomInterstitial) {
					Utilities.openURLInBrowser(adClickURL, this);
					finish();
				} else {
					closeThisAndStartMainActivity();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "onClick(): " + e.toString());
		}
	}

	/**
	 * Posts to the UI thread so that it can be called from the download thread. It clears the web
	 * view's history and cache, starts MainActivity, and then finishes this screen.
	 */
	private void closeThisAndStartMainActivity() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (blobWebview != null) {
						blobWebview.clearHistory();
						blobWebview.clearCache(true);
					}
					Intent mainIntent = new Intent(BlobContentScreen.this, MainActivity.class);
					startActivity(mainIntent);
					finish();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "closeThisAndStartMainActivity(): " + e.toString());
		}
	}
	
	/**
	 * When opened from a notification, back goes to MainActivity instead of using the default back
	 * behaviour.
	 */
	@Override
	public void onBackPressed() {
		if (startCustomInterstitial) {
			super.onBackPressed();
		} else {
			closeThisAndStartMainActivity();
		}
	}
}
