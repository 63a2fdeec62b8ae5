/*
 * Binds PlaylistInfo rows to a ListView in three styles. The main list uses white text and
 * highlights one row. The popup list uses smaller black text. Delete mode adds a checkbox to every
 * row except the default playlist. Checkbox clicks change selectedCheckboxIndexes, a list owned by
 * the caller, so the caller reads the chosen positions straight from it. Recycled rows keep their
 * child views in a ViewHolder, and every style is set again on each bind.
 */
package com.om.mahalaxmi.namo;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * <p/>
 * This adapter is used to populate all playlist item on screen related to playlist.
 */

public class PlaylistAdapter extends BaseAdapter {
    private final String TAG = "PlaylistAdapter";

    Context context;
    LayoutInflater inflate;

    /**
     * The caller's list is used as is, and rows are read by position.
     */
    ArrayList<PlaylistInfo> allPlaylist;
    boolean isMainList, isDeletePlaylist;
    /**
     * Holds row positions into allPlaylist, not database ids. It is read only in delete mode, so
     * callers may pass null otherwise.
     */
    ArrayList<Integer> selectedCheckboxIndexes;
    /**
     * Row position to highlight in the main list. Callers pass -2 when no row should be
     * highlighted, because no position matches it.
     */
    int currentSelectedIndex;

    PlaylistAdapter(Context ctx, ArrayList<PlaylistInfo> _allPlaylist, boolean _isMainList, boolean _isDeletePlaylist, ArrayList<Integer> _selectedCheckboxIndexes, int _currentSelectedIndex) {
        context = ctx;
        allPlaylist = _allPlaylist;
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        isMainList = _isMainList;
        isDeletePlaylist = _isDeletePlaylist;
        selectedCheckboxIndexes = _selectedCheckboxIndexes;
        currentSelectedIndex = _currentSelectedIndex;
    }

    @Override
    public int getCount() {
        return allPlaylist.size();
    }

    /**
     * getItem and getItemId carry no data here; callers read the playlist by position from their
     * own list or from the row's tag.
     */
    @Override
    public Object getItem(int position) {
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
            // A recycled row already has a ViewHolder in its tag, which saves the findViewById
            // lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflate.inflate(R.layout.playlist_item_layout, null);

                viewHolder.playlistItem = (TextView) convertView.findViewById(R.id.playlistItem);
                viewHolder.playlistCheckbox = (CheckBox) convertView.findViewById(R.id.playlistCheckbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PlaylistInfo playlistInfo = allPlaylist.get(position);
            String playListItem = playlistInfo.playListName;

            viewHolder.playlistItem.setText(playListItem);
            // The playlist's database id is stored on the TextView, and
            // PlaylistFragment.onItemClick reads it back to open that playlist.
            viewHolder.playlistItem.setTag(playlistInfo.id);

            // Size and colour are set on every bind because a recycled row may still carry the
            // style of an earlier row.
            if (isMainList) {
                // getDimension returns pixels, so the size is set in pixels.
                viewHolder.playlistItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.playlist_item_text_size_for_main));
                viewHolder.playlistItem.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                viewHolder.playlistItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.playlist_item_text_size_for_popup));
                viewHolder.playlistItem.setTextColor(ContextCompat.getColor(context, R.color.black));
            }

            // In delete mode the default playlist's row gets no checkbox, so it can't be ticked
            // from its own row.
            if (isDeletePlaylist && playlistInfo.id != Constants.DEFAULT_PALY_LIST_INDEX) {
                viewHolder.playlistCheckbox.setVisibility(View.VISIBLE);
                // The tag holds the position, so the listener records positions that index
                // allPlaylist.
                viewHolder.playlistCheckbox.setTag(position);

                viewHolder.playlistCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // Because id is an Integer object, remove(Object) is called and removes
                        // the value, not an index. For example, unticking row 3 in [3, 5] leaves
                        // [5]; an int argument would remove the element at index 3.
                        Integer id = Integer.valueOf(cb.getTag().toString());

                        if (cb.isChecked()) {
                            selectedCheckboxIndexes.add(id);
                        } else {
                            selectedCheckboxIndexes.remove(id);
                        }
                    }
                });

                // A recycled checkbox is set from the shared list so that it does not keep the
                // ticked state of the row it showed before.
                if (selectedCheckboxIndexes.contains(position)) {
                    viewHolder.playlistCheckbox.setChecked(true);
                } else {
                    viewHolder.playlistCheckbox.setChecked(false);
                }
            } else {
                viewHolder.playlistCheckbox.setVisibility(View.GONE);

                // In the main list outside delete mode, the highlight overrides the colour set
                // above. With currentSelectedIndex 0, row 0 gets the selected background and black
                // text, and every other row is transparent with white text.
                if (isMainList) {
                    if (position == currentSelectedIndex || position == -1) {
                        convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.selectedListItemBG));
                        viewHolder.playlistItem.setTextColor(ContextCompat.getColor(context, R.color.black));
                    } else {
                        convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                        viewHolder.playlistItem.setTextColor(ContextCompat.getColor(context, R.color.white));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getView(): " + e.toString(), e);
        }

        return convertView;
    }

    class ViewHolder {
        TextView playlistItem;
        CheckBox playlistCheckbox;
    }
}
