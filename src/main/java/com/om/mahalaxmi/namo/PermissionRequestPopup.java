/*
 * Shows a non-cancelable dialog that explains why the app needs the phone-state or storage
 * permission before the system prompt appears. A caller builds it from an Activity or a Fragment,
 * together with a request code, and calls show(). onCreate inflates and sizes the window, and
 * initializeViews picks the explanation text for that code. Proceed dismisses the popup and starts
 * the matching permission request through Utilities. No dismisses it and saves a true status for
 * that permission in AppPreferences.
 */
package com.om.mahalaxmi.namo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * <p/>
 * On this popup user can allow/disallow permission for the app. All the permission related details mentioned
 * on this screen with respect to requested permissions.
 */

public class PermissionRequestPopup extends Dialog implements View.OnClickListener {
    private final String TAG = "PermissionRequestPopup";
    /**
     * Set only by the Activity constructor, and passed to Utilities on the phone-permission path;
     * the Fragment constructor leaves it unset.
     */
    private Activity act;
    private Context ctx;
    View permissionRequest;
    /**
     * Set only by the Fragment constructor, and passed to Utilities on the storage-permission
     * path.
     */
    Fragment parentFragment;

    TextView permissionRequestInfo;
    Button permissionRequestProceedButton, permissionRequestNoButton;

    /**
     * Selects both the explanation text and the permission to request. A code other than the two
     * known ones leaves the layout's default text, and both buttons then only dismiss the popup.
     */
    int permissionReqCode;

    /**
     * Both constructors set ctx, so the inflater and AppPreferences work whichever one is used.
     */
    public PermissionRequestPopup(Activity _act, int permissionRequestCode) {
        super(_act);
        act = _act;
        ctx = act;
        permissionReqCode = permissionRequestCode;
    }

    public PermissionRequestPopup(Fragment fragment, int permissionRequestCode) {
        super(fragment.getContext());
        parentFragment = fragment;
        ctx = parentFragment.getContext();
        permissionReqCode = permissionRequestCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The view is kept in a field because initializeViews looks up its children from it
            // after setContentView.
            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            permissionRequest = li.inflate(R.layout.permission_request_popup, null);

            Window permissionRequestWindow = getWindow();
            // requestFeature must run before setContentView, otherwise Android throws; this is why
            // the window is set up before the content.
            permissionRequestWindow.requestFeature(Window.FEATURE_NO_TITLE);
            permissionRequestWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The transparent background shows the layout's own background instead of the default
            // dialog frame.
            permissionRequestWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With both flags off, neither the back key nor a tap outside closes the popup, so the
            // user has to press one of the two buttons.
            setCanceledOnTouchOutside(false);
            setCancelable(false);

            setContentView(permissionRequest);

            // The current attributes are copied first so that only width and height change and the
            // rest of the window setup is kept.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(permissionRequestWindow.getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            permissionRequestWindow.setAttributes(lp);

            // This must run after setContentView, because it needs the inflated permissionRequest
            // view.
            initializeViews();
        } catch (Exception e) {
            Log.e(TAG, "onCreate(): " + e.toString(), e);
        }
    }

    /**
     * method to initialize views and set click listeners.
     */
    private void initializeViews() {
        try {
            permissionRequestInfo = (TextView) permissionRequest.findViewById(R.id.permissionRequestInfo);
            permissionRequestProceedButton = (Button) permissionRequest.findViewById(R.id.permissionRequestProceedButton);
            permissionRequestNoButton = (Button) permissionRequest.findViewById(R.id.permissionRequestNoButton);
            // A null transformation method turns off the default all-caps styling of buttons, so
            // the labels show exactly as written.
            permissionRequestProceedButton.setTransformationMethod(null);
            permissionRequestNoButton.setTransformationMethod(null);

            permissionRequestProceedButton.setOnClickListener(this);
            permissionRequestNoButton.setOnClickListener(this);

            if (permissionReqCode == Constants.REQUEST_CODE_FOR_PHONE_PERMISSION) {
                permissionRequestInfo.setText(R.string.phone_permission_request_text);
            } else if (permissionReqCode == Constants.REQUEST_CODE_FOR_ACCESS_STORAGE_PERMISSION) {
                permissionRequestInfo.setText(R.string.storage_permission_request_text);
            }
        } catch (Exception e) {
            Log.e(TAG, "initializeViews(): " + e.toString(), e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int viewID = v.getId();
            if (viewID == R.id.permissionRequestProceedButton) {
                // The popup is dismissed first so that it does not stay open behind the system
                // permission prompt.
                dismiss();
                if (permissionReqCode == Constants.REQUEST_CODE_FOR_PHONE_PERMISSION) {
                    Utilities.startPermissionRequestProcess(act, Manifest.permission.READ_PHONE_STATE, permissionReqCode);
                } else if (permissionReqCode == Constants.REQUEST_CODE_FOR_ACCESS_STORAGE_PERMISSION) {
                    Utilities.startPermissionRequestProcessFromFragment(parentFragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionReqCode);
                }
            } else if (viewID == R.id.permissionRequestNoButton) {
                dismiss();

                // The saved flag lets other code know the user already turned this explanation
                // down.
                AppPreferences appPreferences = new AppPreferences(ctx);

                if (permissionReqCode == Constants.REQUEST_CODE_FOR_PHONE_PERMISSION) {
                    appPreferences.savePhonePermissionRequestStatus(true);
                } else if (permissionReqCode == Constants.REQUEST_CODE_FOR_ACCESS_STORAGE_PERMISSION) {
                    appPreferences.saveStoragePermissionRequestStatus(true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onClick(): " + e.toString(), e);
        }
    }
}
