/*
 * Runs as a started foreground service that keeps an ongoing notification for the item playing in
 * PlayFragment's shared player. onStartCommand reads the list index and playlist ID from the
 * intent and looks the item up in MainActivity.allAartiList. It then builds either a custom
 * RemoteViews notification or, below Honeycomb, a standard one. updateNotification is called from
 * outside with an action string to pause, to close, or otherwise to post the notification again.
 * Close stops and releases the player, stops the service and clears the static instance. The
 * static instance and index let other classes reach the service without binding.
 */
package com.om.mahalaxmi.namo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

public class AudioPlayerService extends Service {
    AartiInfo aartiInfo;
    /**
     * Set in onStartCommand and cleared on close, so it is null before the first start and after
     * close.
     */
    static AudioPlayerService audioPlayerService;
    //Current selected array list index
    static int currentSelectedAartiIndex;
    //Current selected playlist from database
    long currentSelectedPlaylistIndex;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder builder;
	private Notification notification;
	private RemoteViews notificationView;
    private final String TAG="AudioPlayerService";
    @Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and is only started.
		return null;
	}
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)  { 
		// A sticky restart after the process was killed brings no intent, and the player died with
		// the process, so there is nothing to show.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		 audioPlayerService=this;
		 Bundle extras=intent.getExtras();
	     // Bundle.getInt and getLong return 0 when a key is missing.
	     currentSelectedAartiIndex = extras.getInt("SelectedListItemIndex");
         currentSelectedPlaylistIndex=extras.getLong("SelectedPlayListItemIndex");
        // Below API 11 a standard title, text and large-icon notification is built; from API 11 a
        // custom layout is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setUpNotificationPreHoneycomb();
        } else {
    		setUpNotification();
        }
	       
	    // START_STICKY asks the system to restart the service after a kill, which arrives with the
	    // null intent handled above.
	    return START_STICKY; 
    }
	private void setUpNotification() {
		try {
            String title,description,iconName;
            title="";
            description="";
            iconName="";
            // An index outside the list throws here; it is only logged and no foreground
            // notification is posted.
            aartiInfo=MainActivity.allAartiList.get(currentSelectedAartiIndex);
            //Setting title and description according to default or non default playlist
            if(!aartiInfo.isDefaultPlaylist) {
                //For non default playlist(title,description)=(description from db,title from db)
                title=aartiInfo.description;
                description=aartiInfo.title;
                // Non-default entries use the launcher icon instead of a stored icon name.
                iconName="ic_launcher";
            } else {
                //For default playlist(title,description)=(title, description)
                title=aartiInfo.title;
                description=aartiInfo.description;
                iconName=aartiInfo.icon;
            }

			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			builder = new NotificationCompat.Builder(this);

			// From Lollipop a separate small icon drawable is used.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				builder.setSmallIcon(R.drawable.ic_media_player_notification_lollipop);
			} else {
				builder.setSmallIcon(R.drawable.ic_media_player_notification_pre_lollipop);
			}

			// The notification is built first and its contentView and contentIntent fields are
			// then set directly on the object.
			notification= builder.build();
			notificationView = new RemoteViews(getPackageName(),R.layout.notification_layout);
            // iconName is looked up as a drawable resource name.
            notificationView.setImageViewResource(R.id.aartiIconNotification,Utilities.getResourceID(this, iconName, "drawable"));
			notificationView.setTextViewText(R.id.aartiTitleNotification, title);
			notificationView.setTextViewText(R.id.aartiDescriptionNotification, description);
			
			//Clicking notification
			Intent notificationIntent = new Intent(this, MainActivity.class);
			// The same extra keys read in onStartCommand, so MainActivity receives the current
			// item and playlist.
			notificationIntent.putExtra("SelectedListItemIndex", currentSelectedAartiIndex);
            notificationIntent.putExtra("SelectedPlayListItemIndex", currentSelectedPlaylistIndex);
            // FLAG_UPDATE_CURRENT puts the newest extras into any existing PendingIntent with
            // request code 0, so the latest item wins.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView = notificationView;
			notification.contentIntent= pendingNotificationIntent;
			// The PendingIntent to launch our activity if the user selects
			// this notification

			notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        
	      //Close button for notification control
	        Intent closeIntent= new Intent("com.innate.devotionalappbg.ACTION_CLOSE");
	        // Its own broadcast request code keeps this intent apart from the activity intent, which
	        // uses 0.
	        PendingIntent closeSwitchIntent= PendingIntent.getBroadcast(this, Constants.NOTIFICATION_CLOSE_INTENT_ID, closeIntent, 0);
	        // Tapping the close control sends a broadcast with the ACTION_CLOSE action.
	        notificationView.setOnClickPendingIntent(R.id.closeNotification, closeSwitchIntent);
	        
	        // The same ID is used by the notify() call in updateNotification so the same
	        // notification is replaced.
	        startForeground(Constants.NOTIFICATION_ID,notification);
		} catch(Exception e) {
            Log.e(TAG,"setUpNotification(): " + e.toString(),e);
		}
	}

    private void setUpNotificationPreHoneycomb() {
        try {
            String title,description,iconName;
            title="";
            description="";
            iconName="";
            // This local variable hides the aartiInfo field, so the field is not updated on this
            // path.
            AartiInfo aartiInfo=MainActivity.allAartiList.get(currentSelectedAartiIndex);
            //Setting title and description according to default or non default playlist
            if(!aartiInfo.isDefaultPlaylist) {
                //For non default playlist(title,description)=(description from db,title from db)
                title=aartiInfo.description;
                description=aartiInfo.title;
                iconName="ic_launcher";
            } else {
                //For default playlist(title,description)=(title, description)
                title=aartiInfo.title;
                description=aartiInfo.description;
                iconName=aartiInfo.icon;
            }

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_app_logo);
            // The item's icon becomes the large icon, decoded as a bitmap.
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),Utilities.getResourceID(this, iconName, "drawable")));
            builder.setContentTitle(title);
            builder.setContentText(description);
            notification= builder.build();
            //Clicking notification
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("SelectedListItemIndex", currentSelectedAartiIndex);
            notificationIntent.putExtra("SelectedPlayListItemIndex", currentSelectedPlaylistIndex);
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent= pendingNotificationIntent;
            // The PendingIntent to launch our activity if the user selects
            // this notification

            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Uses the same ID as the custom path, so either kind of notification is replaced by
            // notify() in updateNotification.
            startForeground(Constants.NOTIFICATION_ID,notification);
        } catch(Exception e) {
            Log.e(TAG,"setUpNotificationPreHoneycomb(): " + e.toString(),e);
        }
    }
	
	/**
	 * action must not be null, or the equals call throws and the error is only logged.
	 */
	protected void updateNotification(String action) {
		try {
			// notificationView is only set by the custom-layout path, so below Honeycomb, or after
			// a failed setup, every action just pauses.
			if(notificationView!=null) {
				// Pause is not a close, so after pausing, the flow reaches the else branch below
				// and posts the notification again.
				if(action.equals("com.innate.devotionalappbg.ACTION_PAUSE")) {
					if(PlayFragment.mp!=null) {
						PlayFragment.mp.pause();
					}
				}
				if(action.equals("com.innate.devotionalappbg.ACTION_CLOSE")) {
					if(PlayFragment.mp!=null) {
                        // This inner try lets stopSelf still run even if stop or release throws.
                        try {
                            PlayFragment.mp.stop();
                            PlayFragment.mp.release();
                            // Nulling the shared player tells other code that nothing is loaded.
                            PlayFragment.mp = null;
                            currentSelectedPlaylistIndex=-1;
                        } catch (Exception e) {
                            Log.e(TAG,"updateNotification(): " +  e.toString(), e);
                        }
					}
					 // Stopping the service also removes its foreground notification.
					 stopSelf();
					 audioPlayerService=null;
				} else {
					// Any action other than close posts the same notification object again under
					// the shared ID.
					mNotificationManager.notify(Constants.NOTIFICATION_ID, notification);
				}
			} else {
				if(PlayFragment.mp!=null) {
					PlayFragment.mp.pause();
				}
			}  
		} catch(Exception e) {
            Log.e(TAG,"updateNotification(): " +  e.toString(), e);
		}
	}

}
