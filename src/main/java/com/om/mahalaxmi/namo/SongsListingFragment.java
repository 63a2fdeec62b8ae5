/*
 * Shows the songs of one playlist in a list and lets the user play them, delete them, or add more.
 * The default playlist is read from a JSON asset file and any other playlist comes from DBHelper;
 * either way the rows are stored in the static MainActivity.allAartiList, which the inner adapter
 * reads directly for its count and for each row. Row taps and the Play all menu item both go
 * through startPlayFragment, which decides whether to stop and drop PlayFragment.mp before opening
 * a PlayFragment. Delete mode is a flag plus a list of checked row positions: the adapter renders
 * them and deleteSongs consumes them. Adding songs or background images first passes a storage
 * permission check, which reads the menu ID saved when the item was chosen.
 */
package com.om.mahalaxmi.namo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own row click listener and its own button click listener, so onItemClick and
 * onClick below receive events from the list and from the two delete-mode buttons.
 */
public class SongsListingFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{

    private final String TAG = "SongsListingFragment";

    Context context;
    ListView aartiList;
    DBHelper dbHelper;
    AartiListAdapter aartiListAdapter;
    /**
     * Playlist shown on screen; the value Constants.DEFAULT_PALY_LIST_INDEX selects the
     * asset-backed default list, and any other value is a DBHelper playlist ID.
     */
    long selectedPlaylistIndex;
    AlertDialog aboutUsDialog;
    AppPreferences appPreferences;
    TextView emptyPlaylistMessage;
    String toolbarTitle;
    RelativeLayout deleteSongsLayout;
    Button deleteSong, cancelDeleteSong;
    CheckBox selectAllSongsCheckbox;
    /**
     * While isDeleteEnabled is true, row taps do nothing, the adapter shows checkboxes instead of
     * icons, and row highlighting is not updated.
     */
    boolean isDeleteEnabled, isNeedToRefreshList;

    /**
     * Item IDs passed to menu.add and compared in onOptionsItemSelected, so each ID must stay
     * distinct.
     */
    int PLAY_ALL_MENU_ID = 1;
    int DELETE_SONGS_MENU_ID = 100;
    int CREATE_NEW_PLAYLIST_MENU_ID = 2;
    int ADD_SONGS_IN_PLAYLIST_MENU_ID = 3;
    int RATE_US_MENU_ID = 4;
    int ABOUT_US_MENU_ID = 5;
    int ADD_BG_IMAGES_MENU_ID = 6;
    /**
     * Saved on every menu selection because the storage permission flow finishes later, and it
     * reads this value to decide which screen to open.
     */
    private int currentSelectedMenuItemID;
    /**
     * Row positions, not song IDs, of the rows checked in delete mode; deleteSongs maps each one
     * to a song through MainActivity.allAartiList.
     */
    ArrayList<Integer> selectedCheckboxIndexes = new ArrayList<>();
    AdView listAdView;
    /**
     * Row drawn with the selected background; the default of -1 matches no position, so no row is
     * highlighted.
     */
    private int currentSelectedSongIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        try {
            view = inflater.inflate(R.layout.songs_listing_fragment, container, false);
            context = this.getContext();

            dbHelper = new DBHelper(context);
            appPreferences = new AppPreferences(context);
            setHasOptionsMenu(true);

            // The shared list is emptied before initializeList replaces it, so nothing from an
            // earlier playlist stays visible if loading fails.
            MainActivity.allAartiList.clear();
            Bundle bundle = getArguments();
            selectedPlaylistIndex = bundle.getLong("SelectedPlayListItemIndex");
            toolbarTitle = bundle.getString("SelectedPlayListItemName");

            // The highlighted row carries over through the arguments; without that key it stays
            // -1.
            currentSelectedSongIndex = bundle.getInt("OldSelectedListItemIndex", -1);
            // When this key is present, the fragment opens the player for that row at once, with
            // isFromNotification set to true.
            if (bundle.containsKey("SelectedListItemIndex")) {
                startPlayFragment(bundle.getInt("SelectedListItemIndex"), true);
            }

            Utilities.changeToolbarForPlaylistScreen(getActivity(), toolbarTitle);

            deleteSongsLayout = (RelativeLayout)view.findViewById(R.id.deleteSongsLayout);
            deleteSongsLayout.setVisibility(View.GONE);

            aartiList = (ListView)view.findViewById(R.id.aartiList);
            deleteSong = (Button)view.findViewById(R.id.deleteSong);
            cancelDeleteSong = (Button)view.findViewById(R.id.cancelDeleteSong);
            emptyPlaylistMessage = (TextView)view.findViewById(R.id.emptyPlaylistMessage);
            selectAllSongsCheckbox =  (CheckBox)view.findViewById(R.id.selectAllSongsCheckbox);

            aartiList.setOnItemClickListener(this);

            deleteSong.setOnClickListener(this);
            cancelDeleteSong.setOnClickListener(this);

            listAdView = (AdView)view.findViewById(R.id.listAdView);

            // Runs only after the list view and the empty-message view are found, because it
            // switches the visibility of both.
            initializeList();

            selectAllSongsCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    selectAllSongsForDelete(cb.isChecked());
                }
            });

            Utilities.loadGoogleBannerAds(listAdView, context);
        } catch (Exception e) {
            Log.e(TAG, "onCreateView(): " + e, e);
        }

        return view;
    }

    /**
     * Loads the rows for selectedPlaylistIndex into MainActivity.allAartiList and replaces
     * toolbarTitle with the default playlist's string or the name stored in the database. An
     * adapter is created only when there is at least one row; with zero rows, the list is hidden
     * and the empty message is shown instead.
     */
    private void initializeList() {
        try {
            if (selectedPlaylistIndex == Constants.DEFAULT_PALY_LIST_INDEX) {
                MainActivity.allAartiList = readAssetsJsonFileForDefaultAudios();
                toolbarTitle = context.getText(R.string.default_playlist_name).toString();
            } else {
                toolbarTitle = dbHelper.getPlaylistName(selectedPlaylistIndex);
                MainActivity.allAartiList = dbHelper.getPlaylistFileInfo(selectedPlaylistIndex, toolbarTitle);
            }

            if (MainActivity.allAartiList.size() > 0) {
                aartiListAdapter = new AartiListAdapter(getContext());
                aartiList.setAdapter(aartiListAdapter);

                aartiList.setVisibility(View.VISIBLE);
                emptyPlaylistMessage.setVisibility(View.GONE);
            } else {
                aartiList.setVisibility(View.GONE);
                emptyPlaylistMessage.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "initializeList(): " + e, e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try
        {
            // Taps are ignored in delete mode, so a tap meant for a checkbox row cannot start
            // playback.
            if(!isDeleteEnabled) {
                Log.d(TAG, "Item click");
                currentSelectedSongIndex = position;
                startPlayFragment(position, false);
                // Redraws the rows so the highlight moves to the tapped position now stored in
                // currentSelectedSongIndex.
                aartiListAdapter.notifyDataSetChanged();

                ((App)context.getApplicationContext()).setCurrentSelectedSongIndex(currentSelectedSongIndex);
            }
        }catch (Exception e) {
            Log.e(TAG, "onItemClick(): "+ e, e);
        }
    }

    /**
     * Builds the menu from the current state. Play all needs at least one row; Delete songs needs
     * a non-default playlist with at least one row; Add songs needs a non-default playlist; the
     * other items are always added.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            // supportInvalidateOptionsMenu calls this method again after a delete or a playlist
            // switch, so clearing first prevents duplicate items.
            menu.clear();
            if(MainActivity.allAartiList.size()>0) {
                menu.add(Menu.NONE, PLAY_ALL_MENU_ID, Menu.NONE, R.string.play_all_label);
            }

            if(selectedPlaylistIndex!=Constants.DEFAULT_PALY_LIST_INDEX && MainActivity.allAartiList.size()>0) {
                menu.add(Menu.NONE, DELETE_SONGS_MENU_ID, Menu.NONE, R.string.delete_songs_label);
            }
            menu.add(Menu.NONE, ADD_BG_IMAGES_MENU_ID, Menu.NONE, R.string.add_bg_images_label);
            menu.add(Menu.NONE, CREATE_NEW_PLAYLIST_MENU_ID, Menu.NONE, R.string.create_new_playlist_label);

            if(selectedPlaylistIndex!=Constants.DEFAULT_PALY_LIST_INDEX) {
                menu.add(Menu.NONE, ADD_SONGS_IN_PLAYLIST_MENU_ID, Menu.NONE, R.string.add_songs_in_playlist_label);
            }

            menu.add(Menu.NONE, RATE_US_MENU_ID, Menu.NONE, R.string.rate_us_label);
            menu.add(Menu.NONE, ABOUT_US_MENU_ID, Menu.NONE, R.string.about_us_label);
        } catch (Exception e) {
            Log.e(TAG, "onCreateOptionsMenu(): " + e, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Play all, Rate us and About us return true; the other branches leave the value
        // false.
        boolean menuClickHandled = false;

        try {
            int menuItemID = item.getItemId();
            currentSelectedMenuItemID = menuItemID;

            if(menuItemID == PLAY_ALL_MENU_ID) {
                // PLAY_ALL_AARTI is passed as the item index for "play all" rather than a real
                // row. It never equals a row position, so the player is reset unless the service
                // index already holds this same value.
                startPlayFragment(Constants.PLAY_ALL_AARTI, false);
                menuClickHandled = true;
            } else if(menuItemID == DELETE_SONGS_MENU_ID) {
                // Each time delete mode is entered, it starts with no rows checked.
                selectedCheckboxIndexes.clear();

                isDeleteEnabled = true;
                deleteSongsLayout.setVisibility(View.VISIBLE);
                aartiListAdapter.notifyDataSetChanged();
            } else if(menuItemID == CREATE_NEW_PLAYLIST_MENU_ID) {
                AddPlaylistPopup addPlaylistPopup = new AddPlaylistPopup(this);
                addPlaylistPopup.showAddPlaylistPopup();
            } else if(menuItemID == ADD_SONGS_IN_PLAYLIST_MENU_ID) {
                // This item and Add background images both go through the permission check, which
                // tells them apart by currentSelectedMenuItemID.
                showPermissionRequestPopup();
            } else if(menuItemID == RATE_US_MENU_ID) {
                Utilities.rateOurApp(getContext());
                menuClickHandled = true;
            } else if(menuItemID == ABOUT_US_MENU_ID) {
                showAboutUs();
                menuClickHandled = true;
            } else if(menuItemID == ADD_BG_IMAGES_MENU_ID) {
                showPermissionRequestPopup();
            }
        } catch (Exception e) {
            Log.e(TAG, "onOptionsItemSelected(): " + e, e);
        }

        return menuClickHandled;
    }

    /**
     * Leaves delete mode. It unticks the select-all box and redraws the rows, so icons come back
     * and checkboxes are hidden; the checked positions stay in selectedCheckboxIndexes until the
     * next clear.
     */
    private void hideDeleteLayout() {
        try {
            isDeleteEnabled = false;
            deleteSongsLayout.setVisibility(View.GONE);
            selectAllSongsCheckbox.setChecked(false);
            aartiListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "hideDeleteLayout(): " + e.toString(), e);
        }
    }

    /**
     * Opens the song picker with the current playlist ID in its arguments, so the picked songs can
     * be tied to this playlist.
     */
    private void startMultiSelectAudioFiles(boolean isStateLoss) {
        try {
            Fragment multiSelectAudioFilesFragment = new MultiSelectAudioFilesFragment();

            Bundle bundle = new Bundle();
            bundle.putLong("SelectedPlayListItemIndex", selectedPlaylistIndex);
            multiSelectAudioFilesFragment.setArguments(bundle);

            Utilities.addFragment(getActivity().getSupportFragmentManager(), multiSelectAudioFilesFragment, "MultiSelectAudioFilesFragment", this, isStateLoss);
        } catch (Exception e) {
            Log.e(TAG, "startMultiSelectAudioFiles(): " + e, e);
        }
    }

    /**
     * Opens the background image gallery; unlike the song picker, it gets no arguments.
     */
    private void startAddBGImagesScreen(boolean isStateLoss) {
        try {
            Fragment customGalleryFragment = new CustomGalleryFragment();
            Utilities.addFragment(getActivity().getSupportFragmentManager(), customGalleryFragment, "CustomGalleryFragment", this, isStateLoss);
        } catch (Exception e) {
            Log.e(TAG, "startAddBGImagesScreen(): " + e, e);
        }
    }

    /**
     * Opens a PlayFragment for a row index or for Constants.PLAY_ALL_AARTI. If the app's current
     * playlist differs from this one, or the index differs from
     * AudioPlayerService.currentSelectedAartiIndex, PlayFragment.mp is stopped, released and set
     * to null first. It then records this playlist as the app's current playlist.
     */
    private void startPlayFragment(int index, boolean isFromNotification) {
        try {
            Fragment playFragment = new PlayFragment();

            boolean resetMediaPlayer = false;
            // Example: if the app's playlist equals this one and both the tapped row and the
            // service index are 3, nothing is reset and PlayFragment.mp is kept as it is; a tap on
            // row 4 would reset it.
            if(((App)context.getApplicationContext()).getCurrentPlaylistIndex() != selectedPlaylistIndex) {
                resetMediaPlayer = true;
            } else {
                if(index != AudioPlayerService.currentSelectedAartiIndex) {
                    resetMediaPlayer = true;
                }
            }

            if(resetMediaPlayer) {
                if (PlayFragment.mp != null) {
                    try {
                        PlayFragment.mp.stop();
                    } catch (Exception e) {
                        Log.e(TAG, "startPlayFragment(): " + e, e);
                    }
                    // A player in a state where stop throws is still released and dropped.
                    PlayFragment.mp.release();
                    // Setting mp to null tells the PlayFragment it has to build a new player.
                    PlayFragment.mp = null;
                }
            }

            // PlayFragment gets the row index, the playlist ID and the notification flag through
            // its arguments.
            Bundle playFragmentBundle = new Bundle();
            playFragmentBundle.putInt("SelectedListItemIndex", index);
            playFragmentBundle.putLong("SelectedPlayListItemIndex", selectedPlaylistIndex);
            playFragmentBundle.putBoolean("IsFromNotification", isFromNotification);
            playFragment.setArguments(playFragmentBundle);

            ((App)context.getApplicationContext()).setCurrentPlaylistIndex(selectedPlaylistIndex);
            Utilities.addFragment(getActivity().getSupportFragmentManager(), playFragment, "PlayFragment", this, false);
        } catch (Exception e) {
            Log.e(TAG, "startPlayFragment(): " + e, e);
        }
    }

    private void showAboutUs() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View aboutUsView = layoutInflater.inflate(R.layout.about_us_popup, null);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setView(aboutUsView);

            TextView aboutVersion = (TextView)aboutUsView.findViewById(R.id.aboutVersion);
            TextView copyrightText = (TextView)aboutUsView.findViewById(R.id.copyrightText);
            TextView buildVersionText = (TextView)aboutUsView.findViewById(R.id.buildVersionText);
            TextView okText = (TextView)aboutUsView.findViewById(R.id.okText);

            // If the package lookup below throws, both strings stay empty and the dialog still
            // opens with blank version parts.
            String versionName = "";
            String versionCode = "";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode + "";
            } catch (Exception e) {
                Log.e(TAG, "showAboutUs(): " + e, e);
            }

            Resources res = context.getResources();
            // The version label shows only the version code; the build text further down joins the
            // name and the code, so name "1.2" with code 5 gives "1.2/5".
            aboutVersion.setText(String.format(res.getString(R.string.version_label), versionCode));

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            copyrightText.setText(String.format(res.getString(R.string.copyright_text), year + ""));
            buildVersionText.setText(String.format(res.getString(R.string.build_version_text), versionName + "/" + versionCode));

            okText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(aboutUsDialog!=null) {
                        aboutUsDialog.dismiss();
                    }
                }
            });

            // The OK listener reads aboutUsDialog only when it is clicked, which happens after
            // this assignment, so the field is set by then.
            aboutUsDialog = alertBuilder.create();
            // Touching outside the dialog does not close it; the OK text dismisses it.
            aboutUsDialog.setCanceledOnTouchOutside(false);
            aboutUsDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showAboutUs(): " + e, e);
        }
    }

    /**
     * Reads the asset Info.json, which is expected to hold an object whose "list" array has
     * entries with title, description, icon and audio_file. If anything fails, it returns the
     * entries parsed up to that point, possibly none; it never returns null.
     */
    private ArrayList<AartiInfo> readAssetsJsonFileForDefaultAudios() {
        ArrayList<AartiInfo> filesList = new ArrayList<>();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("Info.json")));
            StringBuffer buffer = new StringBuffer();
            String mLine;

            while ((mLine = reader.readLine()) != null) {
                // Lines are joined without separators, which the JSON parser accepts because line
                // breaks are only whitespace between tokens.
                buffer.append(mLine);
            }

            String response = buffer.toString();

            if(!TextUtils.isEmpty(response)) {
                JSONObject result = new JSONObject(response);
                // optJSONArray gives null when "list" is missing, so the length call throws; the
                // catch below then returns an empty list.
                JSONArray list = result.optJSONArray("list");

                int listArraySize = list.length();
                for(int i=0; i < listArraySize; i++) {
                    JSONObject listItem = list.getJSONObject(i);
                    AartiInfo aartiInfo = new AartiInfo();
                    // optString returns an empty string for a missing key, so an entry without an
                    // icon later gets the default playlist icon in getView.
                    aartiInfo.title = listItem.optString("title");
                    aartiInfo.description = listItem.optString("description");
                    aartiInfo.icon = listItem.optString("icon");
                    aartiInfo.audioFile = listItem.optString("audio_file");
                    // This flag makes the adapter use the title-plus-description row layout for
                    // these songs.
                    aartiInfo.isDefaultPlaylist = true;
                    filesList.add(aartiInfo);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readAssetsJsonFileForDefaultAudios(): " + e, e);
        } finally {
            // The reader is closed on every path, including after a parse failure.
            try { if (reader != null) reader.close(); } catch (IOException ignored) { }
        }

        return filesList;
    }

    /**
     * Opens the screen chosen in the menu directly when storage access is already granted or the
     * OS is older than 6.0; otherwise it shows the request popup, but only while the preference
     * says the request is not yet completed.
     */
    private void showPermissionRequestPopup() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android 6.0 and later, write storage access has to be granted at run time. If
                // it is missing and the user declined the popup, nothing happens and no screen
                // opens.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if(!appPreferences.isStoragePermissionRequestCompleted()) {
                        // The request code that onRequestPermissionsResult checks for.
                        PermissionRequestPopup permissionRequestPopup = new PermissionRequestPopup(this, Constants.REQUEST_CODE_FOR_ACCESS_STORAGE_PERMISSION);
                        permissionRequestPopup.show();
                    }
                }else {
                    // With the permission already held, the choice between the two screens uses
                    // the menu ID saved in onOptionsItemSelected.
                    if(currentSelectedMenuItemID == ADD_SONGS_IN_PLAYLIST_MENU_ID) {
                        startMultiSelectAudioFiles(false);
                    } else if(currentSelectedMenuItemID == ADD_BG_IMAGES_MENU_ID) {
                        startAddBGImagesScreen(false);
                    }
                }
            } else {
                // Below Android 6.0, storage access is granted at install time, so no check is
                // made.
                if (currentSelectedMenuItemID == ADD_SONGS_IN_PLAYLIST_MENU_ID) {
                    startMultiSelectAudioFiles(false);
                } else if (currentSelectedMenuItemID == ADD_BG_IMAGES_MENU_ID) {
                    startAddBGImagesScreen(false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "showPermissionRequestPopup(): " + e.toString(), e);
        }
    }

    /**
     * Handles only the storage request code. On a grant, it opens the screen for the saved menu
     * ID; on a denial, it shows a toast. An empty result array, as when the request is
     * interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Constants.REQUEST_CODE_FOR_ACCESS_STORAGE_PERMISSION:
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // A grant clears the saved answer, so the popup asks again if access is
                        // revoked later.
                        appPreferences.saveStoragePermissionRequestStatus(false);

                        if(currentSelectedMenuItemID == ADD_SONGS_IN_PLAYLIST_MENU_ID) {
                            // These calls come from a callback instead of a menu tap, and they
                            // pass true for isStateLoss where the direct paths in
                            // showPermissionRequestPopup pass false.
                            startMultiSelectAudioFiles(true);
                        } else if(currentSelectedMenuItemID == ADD_BG_IMAGES_MENU_ID) {
                            startAddBGImagesScreen(true);
                        }
                    } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Utilities.showToastMessage(context, R.string.permission_denied_message);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onRequestPermissionsResult(): " + e.toString(), e);
                }
                break;
        }
    }

    /**
     * Reloads the rows for the current selectedPlaylistIndex and clears the isNeedToRefreshList
     * flag first.
     */
    protected void refreshList() {
        try {
            isNeedToRefreshList = false;
            initializeList();
        } catch (Exception e) {
            Log.e(TAG, "refreshList(): " + e.toString(), e);
        }
    }

    /**
     * Switches the screen to another playlist: it updates the ID and the title, reloads the rows,
     * and rebuilds the menu.
     */
    protected void refresListWithNewPlaylist(long newPlaylistID, String newPlaylistName) {
        try {
            selectedPlaylistIndex = newPlaylistID;
            toolbarTitle = newPlaylistName;
            Utilities.changeToolbarForPlaylistScreen(getActivity(), toolbarTitle);
            refreshList();
            // The menu items depend on selectedPlaylistIndex and the row count, so the menu must
            // be rebuilt after the switch.
            getActivity().supportInvalidateOptionsMenu();

            FragmentActivity fragmentActivity = getActivity();
            // Sets the flag only when the host is MainActivity; with any other host activity, the
            // switch still happens without it.
            if(fragmentActivity instanceof  MainActivity) {
                ((MainActivity)fragmentActivity).isRefreshList = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "refresListWithNewPlaylist(): " + e.toString(), e);
        }
    }

    @Override
    public void onClick(View v) {
        try
        {
            int viewID = v.getId();

            if(viewID == R.id.deleteSong) {
                showDeleteSongConfirmationDialog();
            } else if(viewID == R.id.cancelDeleteSong) {
                hideDeleteLayout();
            }
        } catch (Exception e) {
            Log.e(TAG, "onClick(): " + e.toString(), e);
        }
    }

    /**
     * Checking select-all fills the list with every position from 0 to size-1, so 3 rows give [0,
     * 1, 2]; unchecking leaves it empty. Either way the rows are redrawn so their checkboxes
     * match.
     */
    private void selectAllSongsForDelete(boolean isSelected) {
        try
        {
            selectedCheckboxIndexes.clear();

            if(isSelected) {
                int allItems = MainActivity.allAartiList.size();
                for(int i=0; i<allItems; i++) {
                    selectedCheckboxIndexes.add(i);
                }
            }

            aartiListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "selectAllSongsForDelete(): " + e.toString(), e);
        }
    }

    /**
     * Asks before deleting. Only Yes calls deleteSongs, and No just closes the dialog, so delete
     * mode stays on.
     */
    private void showDeleteSongConfirmationDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setMessage(R.string.delete_songs_alert_message);
            alertDialogBuilder.setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    deleteSongs();
                }
            });

            alertDialogBuilder.setNegativeButton(R.string.no_label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(dialog!=null) {
                        dialog.dismiss();
                    }
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showDeleteSongConfirmationDialog(): " + e, e);
        }
    }

    /**
     * Deletes every checked row from the current playlist in the database, then reloads the list,
     * updates the empty-state views and the menu, and leaves delete mode.
     */
    private void deleteSongs() {
        try
        {
            int totalSelectedFiles = selectedCheckboxIndexes.size();
            AartiInfo tempAartiInfo;
            // All IDs are looked up before the list is reloaded, so each stored position still
            // points at the row the user checked. For example, [2, 0] deletes the songs at rows 2
            // and 0 by their IDs.
            for(int i=0; i<totalSelectedFiles; i++) {
                tempAartiInfo = MainActivity.allAartiList.get(selectedCheckboxIndexes.get(i));
                dbHelper.deleteSong(selectedPlaylistIndex, tempAartiInfo.id);
            }

            // The adapter reads MainActivity.allAartiList on every call, so replacing the list
            // here is enough; hideDeleteLayout below does the redraw.
            MainActivity.allAartiList = dbHelper.getPlaylistFileInfo(selectedPlaylistIndex, toolbarTitle);

            if(MainActivity.allAartiList.size()==0) {
                aartiList.setVisibility(View.GONE);
                emptyPlaylistMessage.setVisibility(View.VISIBLE);
            } else {
                aartiList.setVisibility(View.VISIBLE);
                emptyPlaylistMessage.setVisibility(View.GONE);
            }

            // Rebuilds the menu so Play all and Delete songs disappear if the playlist became
            // empty.
            getActivity().supportInvalidateOptionsMenu();
            hideDeleteLayout();
        } catch (Exception e) {
            Log.e(TAG, "deleteSongs(): " + e.toString(), e);
        }
    }

    /**
     * Reads rows straight from the static MainActivity.allAartiList, so it always reflects the
     * list currently stored there and needs only notifyDataSetChanged after a change.
     */
    private class AartiListAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;

        AartiListAdapter(Context _context) {
            try {
                context = _context;
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
                Log.e(TAG, "AartiListAdapter(): " + e, e);
            }
        }

        @Override
        public int getCount() {
            // The count is read live, so a replaced or cleared shared list changes the row count
            // at the next redraw.
            return MainActivity.allAartiList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are unused here, because the click handler and delete code
            // look up rows by position in the shared list.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder viewHolder;
                // A fresh row view caches its child views in a ViewHolder stored as the tag; a
                // recycled view gets them back from the tag.
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.image = (ImageView)convertView.findViewById(R.id.image);
                    viewHolder.songsCheckbox = (CheckBox)convertView.findViewById(R.id.songsCheckbox);
                    viewHolder.titleLayoutForDefaultPlatlist = (LinearLayout) convertView.findViewById(R.id.titleLayoutForDefaultPlatlist);
                    viewHolder.titleForOtherPlatlist = (TextView) convertView.findViewById(R.id.titleForOtherPlatlist);
                    viewHolder.title = (TextView)convertView.findViewById(R.id.title);
                    viewHolder.description = (TextView)convertView.findViewById(R.id.description);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder)convertView.getTag();
                }

                AartiInfo aartiInfo = MainActivity.allAartiList.get(position);

                // Both branches set every visibility explicitly, because a recycled row may still
                // carry the layout of the other playlist type.
                if(aartiInfo.isDefaultPlaylist) {
                    viewHolder.titleForOtherPlatlist.setVisibility(View.GONE);
                    viewHolder.titleLayoutForDefaultPlatlist.setVisibility(View.VISIBLE);
                    viewHolder.title.setText(aartiInfo.title);
                    viewHolder.description.setText(aartiInfo.description);
                    viewHolder.description.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.titleForOtherPlatlist.setVisibility(View.VISIBLE);
                    viewHolder.titleLayoutForDefaultPlatlist.setVisibility(View.GONE);
                    viewHolder.description.setVisibility(View.GONE);
                    viewHolder.titleForOtherPlatlist.setText(aartiInfo.title);
                }

                // The icon string is resolved as a drawable name; an empty icon gets the default
                // song logo, and a name that resolves to -1 leaves the image unchanged.
                if(!TextUtils.isEmpty(aartiInfo.icon)) {
                    int imageResourceID = Utilities.getResourceID(context, aartiInfo.icon, "drawable");
                    if (imageResourceID != -1) {
                        viewHolder.image.setImageResource(imageResourceID);
                    }
                } else {
                    viewHolder.image.setImageResource(R.drawable.ic_playlist_song_logo);
                }

                if(isDeleteEnabled) {
                    viewHolder.image.setVisibility(View.INVISIBLE);
                    viewHolder.songsCheckbox.setVisibility(View.VISIBLE);
                    // The position is stored in the checkbox tag so that the shared click listener
                    // knows which row it belongs to.
                    viewHolder.songsCheckbox.setTag(position);

                    // A new listener is attached on every bind, so a recycled checkbox always
                    // reports the position from its latest bind.
                    viewHolder.songsCheckbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox cb = (CheckBox) v;
                            Integer id = Integer.valueOf(cb.getTag().toString());

                            if (cb.isChecked()) {
                                selectedCheckboxIndexes.add(id);
                            } else {
                                // The id is an Integer, so remove(Object) drops that position
                                // value; an int would instead remove the element at that index.
                                selectedCheckboxIndexes.remove(id);
                            }
                        }
                    });

                    // The checked state is taken from the selection list on each bind, since a
                    // recycled checkbox may still show the previous row's state.
                    if(selectedCheckboxIndexes.contains(position)) {
                        viewHolder.songsCheckbox.setChecked(true);
                    } else {
                        viewHolder.songsCheckbox.setChecked(false);
                    }
                } else {
                    viewHolder.image.setVisibility(View.VISIBLE);
                    viewHolder.songsCheckbox.setVisibility(View.GONE);
                }

                // Only outside delete mode, the row at currentSelectedSongIndex gets the selected
                // background with black text, and every other row gets a transparent background
                // with white text.
                if(!isDeleteEnabled) {
                    if(position == currentSelectedSongIndex) {
                        convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.selectedListItemBG));
                        viewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.black));
                        viewHolder.description.setTextColor(ContextCompat.getColor(context, R.color.black));
                        viewHolder.titleForOtherPlatlist.setTextColor(ContextCompat.getColor(context, R.color.black));
                    } else {
                        convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                        viewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.white));
                        viewHolder.description.setTextColor(ContextCompat.getColor(context, R.color.white));
                        viewHolder.titleForOtherPlatlist.setTextColor(ContextCompat.getColor(context, R.color.white));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getView(): " + e, e);
            }

            return convertView;
        }

        /**
         * Holds the child views of one row, so getView does not call findViewById again when it
         * reuses a row.
         */
        private class ViewHolder {
            ImageView image;
            CheckBox songsCheckbox;
            LinearLayout titleLayoutForDefaultPlatlist;
            TextView title, description, titleForOtherPlatlist;
        }
    }
}
