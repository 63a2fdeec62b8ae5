/*
 * Pauses audio playback when a phone call starts ringing and resumes it when the phone goes idle
 * again. It reads the call state from the broadcast and works through shared static references:
 * the player in PlayFragment, the running AudioPlayerService, and the MainActivity instance. The
 * static flag links the two phases, so a ringing broadcast must come before the idle broadcast
 * that resumes playback.
 */
package com.om.mahalaxmi.namo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingCallStateReceiver extends BroadcastReceiver
{
    private final String TAG = "IncomingCallStateReceiver";
    /**
     * Set when ringing paused playing audio; a receiver instance lives for one broadcast only, so
     * the flag is static.
     */
    private static boolean isPausedByCall;

    public IncomingCallStateReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String state = "";
        Fragment fragment = null;
        try
        {
            // A missing extras bundle or state makes the following equals call throw; the catch
            // below logs it and nothing changes. States other than ringing and idle, such as
            // off-hook, take neither branch.
            state = intent.getExtras().getString("state");
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                // The flag is set only when audio is actually playing, so a later idle state never
                // starts audio the user had already stopped.
                if (PlayFragment.mp != null && PlayFragment.mp.isPlaying())
                {
                    isPausedByCall = true;
                }
                if (AudioPlayerService.audioPlayerService == null)
                { //no service
                    // With no service, the player is paused directly, and the PlayFragment's pause
                    // control is clicked if that screen is showing so its controls match.
                    if (PlayFragment.mp != null)
                    {
                        PlayFragment.mp.pause();
                    }
                    if (MainActivity.mainActivity != null)
                    {
                        fragment = MainActivity.mainActivity.getSupportFragmentManager().findFragmentById(R.id.container_body);

                        if (fragment instanceof PlayFragment)
                        {
                            PlayFragment playAartiFragment = (PlayFragment) fragment;
                            playAartiFragment.pause.performClick();
                        }
                    }
                }
                else
                { //service is already running
                    // With the service running, the pause goes through its notification update
                    // instead of the player.
                    AudioPlayerService.audioPlayerService.updateNotification("com.innate.devotionalappbg.ACTION_PAUSE");
                }
            }
            else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && isPausedByCall)
            {
                // On idle, playback resumes only when the ringing paused it.
                isPausedByCall = false;
                if (MainActivity.mainActivity != null)
                {
                    fragment = MainActivity.mainActivity.getSupportFragmentManager().findFragmentById(R.id.container_body);

                    // When the play screen is showing, its play control resumes playback and
                    // updates the screen; otherwise the player is started directly.
                    if (fragment instanceof PlayFragment)
                    {
                        PlayFragment playAartiFragment = (PlayFragment) fragment;
                        playAartiFragment.play.performClick();
                    }
                    else
                    {
                        if (PlayFragment.mp != null)
                        {
                            PlayFragment.mp.start();
                        }
                    }
                }
                else
                {
                    if (PlayFragment.mp != null)
                    {
                        PlayFragment.mp.start();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "onReceive(): " + e, e);
        }
    }
}
