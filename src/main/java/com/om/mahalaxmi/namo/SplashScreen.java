package com.om.mahalaxmi.namo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * <h2 id="splash_screen" >SplashScreen</h2>
 * <p>This class is used for showing SplashScreen for a fixed time. Then after this
 * class will redirect user to MainActivity</p>
 */
@SuppressLint("NewApi")
public class SplashScreen extends AppCompatActivity {
    private final String TAG = "SplashScreen";
    private final int SPALSH_SCREEN_VISIBLE_TIME = 3000;//Time in milli seconds
    private Handler handler = new Handler();
    /**
     * This method helps for show the SplashScreen activity for some time and redirects to
     * MainActivity
     */
    private Runnable mainScreenRunnable = new Runnable() {
        public void run() {
            try {
                //Creating intent for moving next activity
                Intent mainScreenIntent = new Intent(SplashScreen.this, MainActivity.class);
                // MainActivity is started before finish() so the task never has no activity
                // between the two screens; finish() removes the splash from the back stack, so
                // Back from MainActivity does not return here.
                startActivity(mainScreenIntent);
                finish();//Closing current activity
            } catch (Exception e) {
                // Any failure to start MainActivity is only logged, leaving the splash on screen.
                Log.e(TAG,"mainScreenRunnable run()", e);
            }
        }
    };

    /**
     *<p> onCreate() method is override method, it is the first method calls when the activity
     *is created. In this method we do following operations:</p>
     * <ol>
     *     <li>Setting the splash_screen.xml as content</li>
     *     <li>After some time we will call a method from #mainScreenRunnable runnable</li>
     * </ol>
     * @param savedInstanceState provides the saved data from previous state of activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.splash_screen);
            /* Time until the splash screen to show*/
            handler.postDelayed(mainScreenRunnable, SPALSH_SCREEN_VISIBLE_TIME);
        } catch (Exception e) {
            Log.e(TAG,"onCreate()", e);
        }
    }

    /**
     * A splash left by Back or recreated by rotation drops its pending redirect, so MainActivity
     * opens once and only from the splash on screen.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            handler.removeCallbacks(mainScreenRunnable);
        } catch (Exception e) {
            Log.e(TAG,"onDestroy()", e);
        }
    }
}
