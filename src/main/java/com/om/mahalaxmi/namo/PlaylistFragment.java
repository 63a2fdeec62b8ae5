/*
 * Shows the playlists stored by DBHelper, opens SongsListingFragment for the playlist the user
 * taps, and handles adding and deleting playlists from the options menu. onCreateView must run
 * first, because every other method uses the context, dbHelper, playlistLV and allPlaylist it sets
 * up. Each change of mode or selection builds a new PlaylistAdapter over allPlaylist. In delete
 * mode the adapter also shares selectedCheckboxIndexes with this fragment. Deletion goes from
 * showDeletePlaylistLayout through the Delete button and a confirmation dialog to
 * deletePlaylistFromDB, which reloads the list, leaves delete mode and rebuilds the menu.
 */
package com.om.mahalaxmi.namo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * <p/>
 * On this screen fragment , all related to playlist can be done like add playlist, delete playlist,
 * list of all playlist on this screen.
 */

public class PlaylistFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private final String TAG = "PlaylistFragment";

    AppPreferences appPreferences;
    DBHelper dbHelper;
    Context context;

    ListView playlistLV;
    ArrayList<PlaylistInfo> allPlaylist;

    AdView playlistScreenAdView;

    /**
     * While this is true, onItemClick ignores row taps, so in delete mode only the checkboxes
     * respond.
     */
    boolean isDeleteLayoutVisible;
    RelativeLayout deletePlaylistLayout;
    Button deletePlaylist, cancelDeletePlaylist;
    CheckBox selectAllPlaylistCheckbox;

    /**
     * Song position received in the arguments, where -1 means none. startSongsListFragment
     * forwards it once and then resets it.
     */
    int selectedAudioIndex = -1;

    /**
     * The same list object is handed to the adapter in delete mode. It holds positions into
     * allPlaylist, so it is only meaningful until allPlaylist is reloaded.
     */
    ArrayList<Integer> selectedCheckboxIndexes = new ArrayList<>();

    /**
     * -2 means no row is highlighted. It becomes 0 when there is only one playlist, which is
     * opened straight away.
     */
    int currentSelectedPlaylistIndex = -2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View playlistView = null;
        try {
            playlistView = inflater.inflate(R.layout.playlist_fragment, container, false);

            context = getContext();

            Utilities.changeToolbarTitle(getActivity(), context.getText(R.string.app_name).toString());

            appPreferences = new AppPreferences(context);
            dbHelper = new DBHelper(context);

            // Without this call, onCreateOptionsMenu is never called for this fragment.
            setHasOptionsMenu(true);

            playlistLV = (ListView) playlistView.findViewById(R.id.playlistLV);

            deletePlaylistLayout = (RelativeLayout) playlistView.findViewById(R.id.deletePlaylistLayout);
            selectAllPlaylistCheckbox = (CheckBox) playlistView.findViewById(R.id.selectAllPlaylistCheckbox);

            deletePlaylist = (Button) playlistView.findViewById(R.id.deletePlaylist);
            cancelDeletePlaylist = (Button) playlistView.findViewById(R.id.cancelDeletePlaylist);

            deletePlaylist.setOnClickListener(this);
            cancelDeletePlaylist.setOnClickListener(this);

            deletePlaylistLayout.setVisibility(View.GONE);

            selectAllPlaylistCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    selectAllPlaylistForDelete(cb.isChecked());
                }
            });

            playlistScreenAdView = (AdView) playlistView.findViewById(R.id.playlistScreenAdView);

            // This runs before the arguments are handled. It loads allPlaylist and may already
            // open the default playlist when there is only one.
            initializeMainPlaylist();

            Bundle bundle = getArguments();
            if (bundle != null) {
                // The playlist id is required, and the song index is read from a different key; if
                // that key is absent, Bundle.getInt returns 0.
                if (bundle.containsKey("SelectedPlayListItemIndex")) {

                    selectedAudioIndex = bundle.getInt("SelectedListItemIndex");

                    // selectedAudioIndex is set before this call so that startSongsListFragment
                    // passes it on to the songs screen.
                    startSongsListFragment(bundle.getLong("SelectedPlayListItemIndex"), selectedAudioIndex);
                }
            }

            playlistLV.setOnItemClickListener(this);

            Utilities.loadGoogleBannerAds(playlistScreenAdView, getContext());
        } catch (Exception e) {
            Log.e(TAG, "onCreateView(): " + e.toString(), e);
        }

        return playlistView;
    }

    /**
     * Select-all fills in every position, so three playlists give [0, 1, 2]. The adapter is then
     * rebuilt so that every checkbox is drawn again from the list.
     */
    private void selectAllPlaylistForDelete(boolean isSelected) {
        try {
            selectedCheckboxIndexes.clear();
            if (isSelected) {
                int allItems = allPlaylist.size();
                for (int i = 0; i < allItems; i++) {
                    selectedCheckboxIndexes.add(i);
                }
            }

            PlaylistAdapter playlistAdapter = new PlaylistAdapter(context, allPlaylist, true, true, selectedCheckboxIndexes, -2);
            playlistLV.setAdapter(playlistAdapter);
        } catch (Exception e) {
            Log.e(TAG, "selectAllPlaylistForDelete(): " + e.toString(), e);
        }
    }

    /**
     * method to show all playlist on screen from db.
     */

    protected void initializeMainPlaylist() {
        try {
            allPlaylist = dbHelper.getAllPlaylistName();

            // When exactly one playlist exists, its songs open immediately and row 0 is
            // highlighted; otherwise no row is highlighted.
            if (allPlaylist.size() == 1) {
                startSongsListFragment(Constants.DEFAULT_PALY_LIST_INDEX, -1);
                currentSelectedPlaylistIndex = 0;
            } else {
                currentSelectedPlaylistIndex = -2;
            }

            playlistLV.setVisibility(View.VISIBLE);
            // null is acceptable for the selection list because the adapter reads it only in
            // delete mode.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(context, allPlaylist, true, false, null, currentSelectedPlaylistIndex);
            playlistLV.setAdapter(playlistAdapter);
        } catch (Exception e) {
            Log.e(TAG, "initializeMainPlaylist(): " + e.toString(), e);
        }
    }

    /**
     * method to show menu item(Add,Delete playlist) in actionbar for playlist listing screen.
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.add_playlist, menu);

            MenuItem item = menu.findItem(R.id.action_delete);
            // The Delete item is shown only when more than one playlist exists.
            // deletePlaylistFromDB invalidates the menu so this check runs again after the count
            // changes.
            if (allPlaylist.size() > 1) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreateOptionsMenu(): " + e.toString(), e);
        }
    }

    /**
     * method to handle click listeners for action items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int menuItemID = item.getItemId();

            if (menuItemID == R.id.action_add) {
                new AddPlaylistPopup(this).showAddPlaylistPopup();
            } else if (menuItemID == R.id.action_delete) {
                showDeletePlaylistLayout();
            } else {
                // Returning false lets other handlers process menu items this fragment does not
                // own.
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "onOptionsItemSelected(): " + e.toString(), e);
            return false;
        }
    }

    /**
     * method to display layout where can select particular playlist and delete it.
     */
    private void showDeletePlaylistLayout() {
        try {
            isDeleteLayoutVisible = true;
            // Each delete session starts with nothing ticked, and the adapter receives this same
            // list so that its checkbox clicks fill it.
            selectedCheckboxIndexes.clear();
            deletePlaylistLayout.setVisibility(View.VISIBLE);

            PlaylistAdapter playlistAdapter = new PlaylistAdapter(context, allPlaylist, true, true, selectedCheckboxIndexes, -2);
            playlistLV.setAdapter(playlistAdapter);
        } catch (Exception e) {
            Log.e(TAG, "showDeletePlaylistLayout(): " + e.toString(), e);
        }
    }

    /**
     * method to hide delete layout.
     */
    private void hideDeleteLayout() {
        try {
            isDeleteLayoutVisible = false;
            deletePlaylistLayout.setVisibility(View.GONE);

            // The select-all box is reset so the next delete session starts unticked.
            selectAllPlaylistCheckbox.setChecked(false);

            PlaylistAdapter playlistAdapter = new PlaylistAdapter(context, allPlaylist, true, false, null, -2);
            playlistLV.setAdapter(playlistAdapter);
        } catch (Exception e) {
            Log.e(TAG, "hideDeleteLayout(): " + e.toString(), e);
        }
    }

    /**
     * method to handle click listeners for items in playlist.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Taps are handled only for this list, and only outside delete mode.
            if (parent.getId() == R.id.playlistLV && !isDeleteLayoutVisible) {
                int playlistID;

                // The default playlist is recognised by its display name. Every other row's id
                // comes from the tag PlaylistAdapter sets on the TextView, which has to stay the
                // row layout's second child.
                if (allPlaylist.get(position).playListName.equals(context.getText(R.string.default_playlist_name).toString())) {
                    playlistID = Constants.DEFAULT_PALY_LIST_INDEX;
                } else {
                    TextView listItem = (TextView) ((LinearLayout) view).getChildAt(1);
                    playlistID = Integer.parseInt(listItem.getTag().toString());
                }

                // If the tapped playlist is the one App reports as current, the current song index
                // is passed on so it stays highlighted; otherwise -1 is passed.
                currentSelectedPlaylistIndex = (int) ((App) context.getApplicationContext()).getCurrentPlaylistIndex();

                int oldSelectedSongIndex;
                if (currentSelectedPlaylistIndex != playlistID) {
                    oldSelectedSongIndex = -1;
                } else {
                    oldSelectedSongIndex = ((App) context.getApplicationContext()).getCurrentSelectedSongIndex();
                }

                startSongsListFragment(playlistID, oldSelectedSongIndex);

                // The adapter is rebuilt with the tapped position so that this row is highlighted.
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(context, allPlaylist, true, false, selectedCheckboxIndexes, position);
                playlistLV.setAdapter(playlistAdapter);
            }
        } catch (Exception e) {
            Log.e(TAG, "onItemClick(): " + e.toString(), e);
        }
    }

    /**
     * method is used to invoke/open screen where all songs related to particular playlist are populated.
     */

    protected void startSongsListFragment(long playlistID, int oldSelectedIndex) {
        try {
            String playlistName;

            // The default playlist's name comes from resources, and every other name comes from
            // the database.
            if (playlistID == Constants.DEFAULT_PALY_LIST_INDEX) {
                playlistName = context.getText(R.string.default_playlist_name).toString();
            } else {
                playlistName = dbHelper.getPlaylistName(playlistID);
            }

            Fragment songsListFragment = new SongsListingFragment();

            Bundle songsListFragmentBundle = new Bundle();
            // The song index is put into the bundle only when one was received, so that the key is
            // absent otherwise.
            if (selectedAudioIndex != -1) {
                songsListFragmentBundle.putInt("SelectedListItemIndex", selectedAudioIndex);
            }

            songsListFragmentBundle.putLong("SelectedPlayListItemIndex", playlistID);
            songsListFragmentBundle.putString("SelectedPlayListItemName", playlistName);
            songsListFragmentBundle.putInt("OldSelectedListItemIndex", oldSelectedIndex);
            songsListFragment.setArguments(songsListFragmentBundle);

            Utilities.addFragment(getActivity().getSupportFragmentManager(), songsListFragment, "SongsListingFragment", this, false);

            // The index is cleared so that later opens do not reuse a song position from the
            // arguments.
            selectedAudioIndex = -1;
        } catch (Exception e) {
            Log.e(TAG, "startSongsListFragment(): " + e.toString(), e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int viewID = v.getId();

            if (viewID == R.id.deletePlaylist) {
                int selectedPlaylistCount = selectedCheckboxIndexes.size();
                // With nothing ticked, a toast is shown instead of the confirmation dialog.
                if (selectedPlaylistCount > 0) {
                    showDeleteConfirmationDialog();
                } else {
                    Utilities.showToastMessage(context, R.string.empty_delete_list_message);
                }
            } else if (viewID == R.id.cancelDeletePlaylist) {
                hideDeleteLayout();
            }
        } catch (Exception e) {
            Log.e(TAG, "onClick(): " + e.toString(), e);
        }
    }

    /**
     * method to show dialog for confirmation related to delete playlist.
     */
    private void showDeleteConfirmationDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setMessage(R.string.delete_playlist_alert_message);
            alertDialogBuilder.setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deletePlaylistFromDB();
                }
            });

            alertDialogBuilder.setNegativeButton(R.string.no_label, new DialogInterface.OnClickListener() {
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
            Log.e(TAG, "showDeleteConfirmationDialog(): " + e, e);
        }
    }

    /**
     * Method to delete selected playlist from db.
     */

    private void deletePlaylistFromDB() {
        try {
            int selectedPlaylistCount = selectedCheckboxIndexes.size();
            PlaylistInfo tempPlaylistInfo;

            // Each position is resolved against the current allPlaylist before the list is
            // reloaded, because after the reload the positions no longer match.
            for (int i = 0; i < selectedPlaylistCount; i++) {
                tempPlaylistInfo = allPlaylist.get(selectedCheckboxIndexes.get(i));

                dbHelper.deletePlaylist(tempPlaylistInfo.id);
            }

            // The list is replaced with a fresh copy from the database before hideDeleteLayout
            // builds the adapter from it.
            allPlaylist.clear();
            allPlaylist = dbHelper.getAllPlaylistName();

            hideDeleteLayout();

            // The menu is rebuilt so the Delete item's visibility matches the new playlist count.
            getActivity().supportInvalidateOptionsMenu();
        } catch (Exception e) {
            Log.e(TAG, "deletePlaylistFromDB(): " + e, e);
        }
    }

    /**
     * Method to refresh the playlist content.
     */

    protected void invalidateList() {
        try {
            // The highlight is reset to none and the list is reloaded from the database, for use
            // after playlists change elsewhere.
            currentSelectedPlaylistIndex = -2;
            allPlaylist.clear();
            allPlaylist = dbHelper.getAllPlaylistName();

            PlaylistAdapter playlistAdapter = new PlaylistAdapter(context, allPlaylist, true, false, null, -2);
            playlistLV.setAdapter(playlistAdapter);
        } catch (Exception e) {
            Log.e(TAG, "invalidateList(): " + e, e);
        }
    }
}
