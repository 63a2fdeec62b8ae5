package com.om.mahalaxmi.namo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brivofen.icm.IcmServicesHelper;

import java.io.File;
import java.lang.reflect.Field;

/**
 * <h2 id="utilities" >Utilities</h2>
 * <p>Utilities class is used for writing common methods which are used by multiple classes</p>
 */
public class Utilities {
    private final static String TAG = "Utilities";

    /**
     * <p>getResourceID() method is used to obtain the id of resources like drawable or raw
     * resources.</p>
     * @param ctx to obtain the resources
     * @param resourceName is name of the resource
     * @param resourcesFolderName is directory name of the resource can located
     * @return resource id for specified resource
     */
    protected static int getResourceID(Context ctx, String resourceName,
                                       String resourcesFolderName){
        int resID = 0;
        try {
            resID = ctx.getResources().getIdentifier(resourceName, resourcesFolderName,
                    ctx.getPackageName());
        } catch (Exception e) {
            Log.e(TAG, "getResourceID(): " + e, e);
            // The reflection fallback runs only when getIdentifier throws; a name that is simply
            // not found returns 0 from getIdentifier, and that 0 is returned unchanged.
            resID = secondMethodToGetResourceID(resourceName, resourcesFolderName);
        }
        return resID;
    }

    /**
     * <p>secondMethodToGetResourceID() method is helpful when we get error for resource id
     * from #getResourceID()</p>
     * @param resourceName is name of the resource
     * @param resourcesFolderName is directory name of the resource can located
     * @return resource id for specified resource
     */
    protected static int secondMethodToGetResourceID(String resourceName,
                                       String resourcesFolderName){
        // -1 is returned when the field lookup fails, whereas getResourceID reports a plain miss
        // as 0, so callers checking for a missing resource must handle both values.
        int drawableId = -1;
        try {
            Field field;
            Class res = null;
            if (resourcesFolderName.equals("drawable")){
                res = R.drawable.class;
            } else if (resourcesFolderName.equals("raw")){
                res = R.raw.class;
            }
            // If the folder name is neither "drawable" nor "raw", res stays null and this throws;
            // the catch then leaves the result at -1.
            field = res.getField(resourceName);
            drawableId = field.getInt(null);
        } catch (Exception e) {
            Log.e(TAG, "secondMethodToGetResourceID(): " + e, e);
        }
        return drawableId;
    }

    /**
     * <p>addFragment() method is to change the fragment. We create fragments to swap views on
     * activities so it is much easy to maintain and reduce the coding</p>
     * <p>In this method we create a transaction with FragmentManager, for this transaction
     * we pass fragmentLabel as key for obtaining the fragment. If we pass allowStateLoss as
     * <code>true</code> then we call <code>commitAllowingStateLoss()</code> otherwise we
     * call <code>commit()</code></p>
     * @param manager
     * @param fragment
     * @param fragmentLabel
     * @param currentFragment
     * @param allowStateLoss
     */
    protected static void addFragment(FragmentManager manager, Fragment fragment,
                                      String fragmentLabel, Fragment currentFragment,
                                      boolean allowStateLoss) {
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            // Both branches use the fragment label as the tag and as the back stack entry name;
            // the current fragment is hidden, not removed, so Back shows it again with its views
            // kept.
            if (currentFragment != null) {
                fragmentTransaction.add(R.id.container_body, fragment, fragmentLabel)
                        .hide(currentFragment)
                        .addToBackStack(fragmentLabel);
            } else {
                fragmentTransaction.add(R.id.container_body, fragment, fragmentLabel)
                        .addToBackStack(fragmentLabel);
            }
            if (allowStateLoss) {
                // commitAllowingStateLoss lets the transaction run after the activity has saved
                // its state, but the change is lost if that state is later restored; commit()
                // would throw in that case instead.
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "addFragment(): " + e.toString(), e);
        }

    }
    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     * */
    static String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        try {
            String secondsString = "";

            // Convert total duration into time
            int hours = (int)(milliseconds / (1000*60*60));
            // The remainder after whole hours is cast to int before dividing, so minutes stay in
            // 0..59; for 3723000 ms this gives 1 hour, 2 minutes, 3 seconds.
            int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
            int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);

            // Add hours if there
            if(hours > 0){
                // Hours appear only when nonzero, so 3723000 ms becomes "1:2:03" and 125000 ms
                // becomes "2:05"; minutes are never zero padded, only seconds.
                finalTimerString = hours + ":";
            }

            // Prepending 0 to seconds if it is one digit
            if(seconds < 10){
                secondsString = "0" + seconds;
            }else{
                secondsString = "" + seconds;
            }

            finalTimerString = finalTimerString + minutes + ":" + secondsString;
        } catch (Exception e) {
            Log.e(TAG, "milliSecondsToTimer(): " + e.toString(), e);
        }
        return finalTimerString;
    }

    /**
     * Function to get Progress percentage
     * @param currentDuration
     * @param totalDuration
     * */
    static int getProgressPercentage(long currentDuration, long totalDuration){
        double percentage = 0;
        try {
            // Both durations are truncated to whole seconds before dividing, so 1999 ms of 4000 ms
            // counts as 1 of 4 seconds, giving 25.
            long currentSeconds = (int) (currentDuration / 1000);
            long totalSeconds = (int) (totalDuration / 1000);

            // calculating percentage
            percentage =(((double)currentSeconds)/totalSeconds)*100;
        } catch (Exception e) {
            Log.e(TAG, "getProgressPercentage(): " + e.toString(), e);
        }
        return (int) percentage;
    }

    /**
     * Function to change progress to timer
     * @param progress -
     * @param totalDuration
     * returns current duration in milliseconds
     * */
    static int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        // The total is truncated to whole seconds and the result is rounded down to whole seconds
        // again; progress 50 of 125500 ms gives 125 s, then 62 s, returning 62000.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * <p>We use this method to programmatically calculate the inSampleSize for decoding a
     * bitmap. For this we calculate maximum dimension of image based on device
     * resolution
     * </p>
     * @param options object from BitmapFactory
     * @param ctx context
     * @return inSampleSize value
     */
    protected static int calculateInSampleSize(BitmapFactory.Options options, Context ctx) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        DisplayMetrics displaymetrics = ctx.getResources().getDisplayMetrics();
        int reqHeight = displaymetrics.heightPixels;
        int reqWidth = displaymetrics.widthPixels;
        // Calculate the sample ( in-size ) here
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // The factor doubles while half the image, divided by the factor, still exceeds the
            // screen in both dimensions; a 4000x3000 image on a 1080x1920 screen stays at 1,
            // because half the width divided by 1 is 1500, which is already below 1920.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    protected static void shareOurApp(Context ctx) {
        try {
            String shareBody = "Share message " + "https://play.google.com/store/apps/details?id="
                    + ctx.getPackageName() + "&hl=en";
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getText(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            ctx.startActivity(Intent.createChooser(sharingIntent,
                    ctx.getText(R.string.share_title).toString()));
        } catch (Exception e) {
            Log.e(TAG, "shareOurApp(): " + e.toString(), e);
        }
    }

    protected static void changeToolbarTitle(FragmentActivity fragmentActivity, String titleToDisplay) {
        try {
            // The toolbar helpers change nothing unless the host is MainActivity.
            if (fragmentActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) fragmentActivity;
                mainActivity.listCollapse.setVisibility(View.GONE);
                mainActivity.listExpand.setVisibility(View.GONE);
                mainActivity.toolbarTitle.setText(titleToDisplay);
            }
        } catch (Exception e) {
            Log.e(TAG, "changeToolbarTitle(): " + e.toString(), e);
        }
    }
    protected static void changeToolbarForPlaylistScreen(FragmentActivity fragmentActivity,
                                                         String playlistName) {
        try {
            if (fragmentActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) fragmentActivity;
                mainActivity.listCollapse.setVisibility(View.VISIBLE);
                mainActivity.listExpand.setVisibility(View.GONE);
                mainActivity.toolbarTitle.setText(playlistName);
            }
        } catch (Exception e) {
            Log.e(TAG, "changeToolbarForPlaylistScreen(): " + e.toString(), e);
        }
    }

    protected static void changeToolbarForPlayScreen(FragmentActivity fragmentActivity,
                                                     String toolbarTitle) {
        try {
            if (fragmentActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) fragmentActivity;
                mainActivity.listCollapse.setVisibility(View.GONE);
                mainActivity.listExpand.setVisibility(View.VISIBLE);
                mainActivity.toolbarTitle.setText(toolbarTitle);
            }
        } catch (Exception e) {
            Log.e(TAG, "changeToolbarForPlayScreen(): " + e.toString(), e);
        }
    }

    protected static void rateOurApp(Context ctx) {
        try {
            String appPackageName = ctx.getPackageName();
            try {
                // The store app is tried first through the market scheme; if no activity handles
                // it, the web address of the same listing is opened instead.
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id="
                                + appPackageName)));
            }
        } catch (Exception e) {
            Log.e(TAG, "rateOurApp(): " + e.toString(), e);
        }
    }

    protected static boolean isNetworkAvailable(Context ctx) {
        boolean result = false;
        try {
            ConnectivityManager cm
                    = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A null NetworkInfo means no active network, so the result stays false.
            if (netInfo != null) {
                result = netInfo.isConnected();
            }
        } catch (Exception e) {
            Log.e(TAG, "isNetworkAvailable(): " + e.toString(), e);
        }
        return result;
    }
    protected static void loadGoogleBannerAds(AdView adView, Context ctx) {
        try {
            // Load banner ads
            if (isNetworkAvailable(ctx)) {
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                AdRequest adRequest = adRequestBuilder.build();
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            } else {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG,"loadGoogleBannerAds(): " + e.toString());
        }
    }
    protected static void showToastMessage(Context context, int stringResourceID) {
        try {
            Toast.makeText(context, stringResourceID, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "showToastMessage(): " + e, e);
        }
    }
    protected static void startNotificationService(Context ctx, int currentPlayIndex,
                                                  long playlistID) {
        try {
            //This intent is for passing data from current activity to service.
            Intent audioPlayerServiceIntent = new Intent(ctx,
                    AudioPlayerService.class);
            audioPlayerServiceIntent.putExtra("SelectedListItemIndex",
                    currentPlayIndex);
            audioPlayerServiceIntent.putExtra("SelectedPlayListItemIndex",
                    playlistID);
            ctx.startService(audioPlayerServiceIntent);
        } catch (Exception e) {
            Log.e(TAG, "startNotificationService(): " + e.toString(), e);
        }
    }

    protected static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        boolean isRunning = false;
        try {
            ActivityManager manager
                    = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE removes any cap on the number of running services returned, so the
            // match is checked against every one.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isMyServiceRunning(): " + e.toString(), e);
        }
        return isRunning;
    }

    /**
     * We will call this method when you want to get permission for reading external file storage,
     * get device IF and..etc.
     * @param act context of the activity
     * @param permissionName is the permission to be get
     */
    protected static void startPermissionRequestProcess(Activity act, String permissionName,
                                                        int requestCode) {
        try {
        /*
         * If you have taken the permissions while installing then you have to check with
         * ContextCompat.checkSelfPermission() but if you don't have then you have to take the
         * permissions while running the app with
         * ActivityCompat.requestPermissions(
         */
            ActivityCompat.requestPermissions(act, new String[] {permissionName},
                    requestCode);
        } catch (Exception e) {
            Log.e(TAG, "startPermissionRequestProcess(): " + e.toString(), e);
        }
    }
    /**
     * We will call this method when you want to get permission for reading external file storage,
     * get device IF and..etc.
     * @param fragment from where you want to initiate the request
     * @param permissionName is the permission to be get
     */
    protected static void startPermissionRequestProcessFromFragment(Fragment fragment,
                                                 String permissionName, int permissionRequestCode) {
        try {
        /*
         * If you have taken the permissions while installing then you have to check with
         * ContextCompat.checkSelfPermission() but if you don't have then you have to take the
         * permissions while running the app with
         * ActivityCompat.requestPermissions(
         */
            fragment.requestPermissions(new String[]{permissionName},
                    permissionRequestCode);
        } catch (Exception e) {
            Log.e(TAG, "startPermissionRequestProcessFromFragment(): " + e.toString(), e);
        }
    }
    protected static void getMoreFreeApps(Context ctx) {
        try {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=" + ctx.getText(R.string.google_play_dev_name).toString())));
            } catch (android.content.ActivityNotFoundException anfe) {
                String developerLink = "https://play.google.com/store/search?q=" + ctx.getText(R.string.google_play_dev_name).toString();
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(developerLink)));
            }
        } catch (Exception e) {
            Log.e(TAG, "getMoreFreeApps(): " + e.toString(), e);
        }
    }

    protected static void getGCMRegistrationToken(final Context ctx) {
        try {
            // Registration runs on a separate thread because it is a network call and must stay
            // off the UI thread; failures there are only logged.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String uniqueDeviceID = Utilities.getUniqueDeviceID(ctx);
                        IcmServicesHelper icmServicesHelper = new IcmServicesHelper();
                        //senderId, channelId, apiKey, secretKey, regId
                        int responseCode = icmServicesHelper.registerForGcm(
                                MainActivity.GCM_SENDER_ID,
                                MainActivity.ApiID,
                                MainActivity.ApiKey,
                                MainActivity.ApiSecret, uniqueDeviceID);
                        Log.d(TAG, "Response code: "+responseCode);
                        // The sent flag is stored only for response code 100, so any other code
                        // leaves the key marked as not sent.
                        if (responseCode == 100) {
                            AppPreferences appPreferences = new AppPreferences(ctx);
                            appPreferences.setGCMKeySentToServer();
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "getGCMRegistrationToken(): " + e.toString(), e);
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            Log.e(TAG, "getGCMRegistrationToken(): " + e.toString(), e);
        }
    }
    protected static String getUniqueDeviceID(Context ctx) {
        String uniqueDeviceID = "";
        boolean getDeviceId = false;
        try {
            // Build.SERIAL is used first; ANDROID_ID is read only when the serial is empty or the
            // platform's "unknown" placeholder, and if both lookups fail an empty string is returned.
            uniqueDeviceID = Build.SERIAL;
            if (TextUtils.isEmpty(uniqueDeviceID) || Build.UNKNOWN.equals(uniqueDeviceID)) {
                getDeviceId = true;
            }
            if (getDeviceId) {
                uniqueDeviceID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure
                        .ANDROID_ID);
            }
        } catch (Exception e) {
            Log.e(TAG, "getUniqueDeviceID(): "+e.toString(), e);
        }
        return uniqueDeviceID;
    }
    protected static void showNotification(Context ctx, String notificationTitle,
                                           String notificationDesc, String notificationClickURL,
                                           Class handleNotificationClick) {
        try {
            // prepare intent which is triggered if the notification is selected
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_media_player_notification_lollipop);
            } else {
                builder.setSmallIcon(R.drawable.ic_media_player_notification_pre_lollipop);
            }
            builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),
                    R.drawable.ic_launcher));
            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationDesc);
            Intent notificationIntent = new Intent(ctx, handleNotificationClick);
            notificationIntent.putExtra("NotificationClickURL",
                    notificationClickURL);
            PendingIntent contentIntent
                    = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            //Adding default notification sound
            Uri soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundURI != null) {
                builder.setSound(soundURI);
            }
            // Adding intent to Notification builder
            builder.setContentIntent(contentIntent);
            //build a notification object
            Notification notification = builder.build();
            // hide the notification after its selected
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 1 is fixed, so each new notification replaces the one already shown.
            notificationManager.notify(1, notification);
        } catch( Exception e ){
            Log.e(TAG, "showNotification(): "+e, e);
        }
    }
    protected static void openURLInBrowser(String URL, Context ctx) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
            ctx.startActivity(browserIntent);
        } catch (Exception e) {
            Log.e(TAG, "openURLInBrowser(): "+e.toString());
        }
    }
    protected static ProgressDialog showProgressDialog(Context ctx, String title, String message) {
        ProgressDialog progressDialog = null;
        try {
            progressDialog = new ProgressDialog(ctx);
            if(!TextUtils.isEmpty(title)) {
                progressDialog.setTitle(title);
            }
            if(!TextUtils.isEmpty(message)) {
                progressDialog.setMessage(message);
            }
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // Touching outside the dialog does not dismiss it, but Back still does; the caller
            // receives null if building the dialog failed.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
        } catch (Exception e) {
            Log.e(TAG, "showProgressDialog(): "+e.toString(), e);
        }
        return progressDialog;
    }
    /**
     * This method will give us the file name only by removing path and file extension
     * @param directoryName
     * @return
     */
    protected static String getFileNameFromPath(String directoryName) {
        String fileName = "";
        try {
            if (!TextUtils.isEmpty(directoryName)) {
                int lastSlash = directoryName.lastIndexOf(File.separator);
                // The slash must come after index 0, so a bare name without any path returns an
                // empty string; "/x/song.mp3" gives "song", and a name starting with a dot keeps
                // that dot.
                if (lastSlash > 0) {
                    String tempName = directoryName.substring(lastSlash + 1);
                    int dotIndex = tempName.lastIndexOf(".");
                    if (dotIndex > 0) {
                        fileName = tempName.substring(0, dotIndex);
                    } else {
                        fileName = tempName;
                    }
                }
            }
        } catch (Exception e){
            Log.e(TAG, "getFileNameFromPath(): "+e.toString(), e);
        }
        return fileName;
    }

    /**
     * <p>This method will help to get the scaled image after it will get image width and height</p>
     * @param filePath is image file local directory
     * @param reqWidth
     * @param reqHeight
     * @return bitmap image
     */
    protected static Bitmap getScaledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // These out fields are decode results that decodeFile overwrites, so the file is
            // decoded at full size and the requested size comes only from the scaling matrix
            // below.
            options.outWidth = reqWidth;
            options.outHeight = reqHeight;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filePath, options);
            // Compute a matrix to resize the image
            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF outRect = new RectF(0, 0, reqWidth, reqHeight);
            // FILL scales each axis separately; values[0] and values[4] are the x and y scale
            // factors, so a 400x200 bitmap scaled to 100x100 uses 0.25 and 0.5.
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.FILL);
            float[] values = new float[9];
            m.getValues(values);
            // Resize the bitmap using the matrix
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * values[0]),
                    (int) (bitmap.getHeight() * values[4]),
                    true);
        } catch (Exception e){
            Log.e(TAG, "getScaledBitmapFromFile(): "+e.toString(), e);
        }
        return bitmap;
    }
}
