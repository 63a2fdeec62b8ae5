/*
 * Shows a dialog that lists the saved playlists and lets the user create a new named one. The
 * constructor keeps the owning fragment and opens a DBHelper on its context, and
 * showAddPlaylistPopup then inflates the layout, fills the list and wires both buttons. Adding a
 * name checks that it is not empty and not a duplicate before inserting it. The new row ID is then
 * handed back to whichever of PlaylistFragment or SongsListingFragment opened the dialog. Rejected
 * input is reported by toast, and exceptions are logged and swallowed.
 */
package com.om.mahalaxmi.namo;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

class AddPlaylistPopup {
	Context context;
	Fragment parentFragment;
	AlertDialog addPlaylistDialog;
	DBHelper dbHelper;
	/**
	 * Row ID returned by the last insert; -1 means the insert failed.
	 */
	long currentSelectedPlaylistID;
	private final String TAG="AddPlaylistPopup";
    /**
     * If anything here throws, the error is only logged and context or dbHelper stay null, so a
     * later showAddPlaylistPopup fails inside its own try and just logs.
     */
    AddPlaylistPopup(Fragment parentFragment) {
        try {
            this.parentFragment= parentFragment;
            context=parentFragment.getContext();
            //Intializing database class
            dbHelper= new DBHelper(context);
        } catch(Exception e) {
            Log.e(TAG,"AddPlaylistPopup(): " +  e.toString(), e);
        }
    }

    protected void showAddPlaylistPopup() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null root means the layout's own root layout params are not applied; the dialog
            // supplies the parent through setView.
            View addPlaylistView = layoutInflater.inflate(R.layout.add_playlist_popup, null);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle(R.string.add_palylist_label);

            alertBuilder.setView(addPlaylistView);

            final EditText playlistEditText = (EditText) addPlaylistView.findViewById(R.id.playlistEditText);
            ListView recentPlaylist = (ListView) addPlaylistView.findViewById(R.id.recentPlaylist);
            final TextView noRecentPlaylistLabel = (TextView) addPlaylistView.findViewById(R.id.noRecentPlaylistLabel);
            final Button addPlaylistButton = (Button) addPlaylistView.findViewById(R.id.addPlaylistButton);
            Button cancelPlaylistButton = (Button) addPlaylistView.findViewById(R.id.cancelPlaylistButton);
            // Remove Transformation method from button
            addPlaylistButton.setTransformationMethod(null);
            cancelPlaylistButton.setTransformationMethod(null);

            // Get all playlist name and setting adapter
            ArrayList<PlaylistInfo> allPlaylist=dbHelper.getAllPlaylistName();
            // With no saved playlists, the "none" label replaces the list.
            if(allPlaylist.size()>0) {
                noRecentPlaylistLabel.setVisibility(View.GONE);
                recentPlaylist.setVisibility(View.VISIBLE);
                // No item-click listener is attached to this list, so it only shows the names that
                // already exist.
                PlaylistAdapter playlistAdapter= new PlaylistAdapter(context, allPlaylist,false,false,null,-1);
                recentPlaylist.setAdapter(playlistAdapter);
            } else {
                noRecentPlaylistLabel.setVisibility(View.VISIBLE);
                recentPlaylist.setVisibility(View.GONE);
            }

            // Checks run in order: empty name, then duplicate name, then insert, and each failure
            // shows its own toast and keeps the dialog open.
            addPlaylistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is used exactly as typed; TextUtils.isEmpty only rejects a
                    // zero-length string, so a name of spaces passes.
                    String playlistName=playlistEditText.getText().toString();
                    if(!TextUtils.isEmpty(playlistName)) {
                        boolean isAlreadyExist= dbHelper.isPlaylistAlreadyExist(playlistName);
                        if(!isAlreadyExist){
                            currentSelectedPlaylistID=dbHelper.insertPlaylistName(playlistName);
                            // If the parent is neither fragment type, the row is still saved but
                            // the dialog stays open.
                            if(currentSelectedPlaylistID!=-1) {
                                //Check if created from PlyLIstFragment or SongListingFragement
                                if(parentFragment instanceof PlaylistFragment) {
                                    PlaylistFragment tempPlaylistFragment= (PlaylistFragment) parentFragment;
                                    //Changing main playlist list is created from Playlist listing fragment
                                    tempPlaylistFragment.initializeMainPlaylist();
                                    // addPlaylistDialog is assigned before show() further down, so
                                    // it is set by the time any click can reach here.
                                    addPlaylistDialog.dismiss();
                                    tempPlaylistFragment.startSongsListFragment(currentSelectedPlaylistID, -1);
                                } else if(parentFragment instanceof SongsListingFragment) {
                                    SongsListingFragment tempSongsListingFragment= (SongsListingFragment) parentFragment;
                                    // The dialog is closed before the new ID and name are passed
                                    // to the songs list.
                                    addPlaylistDialog.dismiss();
                                    tempSongsListingFragment.refresListWithNewPlaylist(currentSelectedPlaylistID, playlistName);
                                }

                            } else {
                                Utilities.showToastMessage(context, R.string.playlist_create_error_message);
                            }
                        } else {
                            Utilities.showToastMessage(context, R.string.duplicate_playlist_error_message);
                        }
                    } else {
                        Utilities.showToastMessage(context, R.string.empty_playlist_name_error_message);
                    }

                }
            });

            // Cancel only closes the dialog; nothing is written.
            cancelPlaylistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Dismissing dialog
                    addPlaylistDialog.dismiss();
                }
            });

            // create alert dialog
            addPlaylistDialog = alertBuilder.create();
            // A touch outside the dialog does not close it; only the buttons or the back key do.
            addPlaylistDialog.setCanceledOnTouchOutside(false);
            // show it
            addPlaylistDialog.show();
        } catch(Exception e) {
            // Failures while building the dialog are logged and no dialog is shown.
            Log.e(TAG,"showAddPlaylistPopup(): " +  e.toString(), e);
        }

    }
}
