/*
 * Lets the user pick device audio files to add to one playlist, whose ID arrives in the
 * SelectedPlayListItemIndex argument. A background task queries MediaStore external audio, skips
 * IDs the database already holds for that playlist and fills audioList, after which onPostExecute
 * attaches the adapter. Checkbox clicks record row positions in selectedCheckboxIndexes. The
 * select button inserts those entries into the playlist, flags the SongsListingFragment to refresh
 * and goes back.
 */
package com.om.mahalaxmi.namo;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class MultiSelectAudioFilesFragment extends Fragment {

	ListView audioFilesList;
	private AudioFilesAdapter audioFilesAdapter;
	Context context;
	/**
	 * Number of rows the MediaStore query returned, including audio already in the playlist;
	 * onPostExecute attaches the adapter only when it is positive.
	 */
	private int count;
	DBHelper dbHelper;
	long playlistID;
	Button selectButton;
	AdView multiSelectAudioAdView;
	int[] alreadyInsertedAudios = null;
	private final String TAG = "MultiSelectAudioFilesFragment";
	/**
	 * Holds positions in audioList, not MediaStore IDs; each row's checkbox uses its position as
	 * view ID so the two match.
	 */
	ArrayList<Integer> selectedCheckboxIndexes = new ArrayList<Integer>();
	ArrayList<AudioFileInfo> audioList = new ArrayList<AudioFileInfo>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View multiSelectAudioView = null;
		try {
			multiSelectAudioView = inflater.inflate(R.layout.multi_select_audio_files_fragment, container, false);
			context = getContext();
			dbHelper = new DBHelper(context);
			// getLong yields 0 when the key is absent; with no arguments at all, the exception is
			// logged and the partly set up view is returned.
			playlistID = getArguments().getLong("SelectedPlayListItemIndex");
			audioFilesList = (ListView) multiSelectAudioView.findViewById(R.id.audioFilesList);
			selectButton = (Button)multiSelectAudioView.findViewById(R.id.selectButton);
			selectButton.setTransformationMethod(null);
			multiSelectAudioAdView = (AdView) multiSelectAudioView.findViewById(R.id.multiSelectAudioAdView);
			// The task starts before the list has an adapter; onPostExecute sets it once audioList
			// is filled.
			new StartReadingFiles().execute();
			Utilities.loadGoogleBannerAds(multiSelectAudioAdView, context);
			selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Inserts follow the order in which boxes were ticked: ticking row 3, then
						// row 1, inserts audioList[3] first.
						int totalSelectedIDs = selectedCheckboxIndexes.size();
						for(int i = 0; i < totalSelectedIDs; i++) {
							AudioFileInfo audioFileInfo = audioList.get(selectedCheckboxIndexes.get(i));
							dbHelper.insertPlaylistInfo(playlistID, 
									audioFileInfo.ID , audioFileInfo.name, audioFileInfo.path);
						}
						// Back is pressed only when the songs screen exists to be refreshed;
						// otherwise the inserts still happen and this screen stays open.
						Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("SongsListingFragment");
						if(currentFragment != null) {
							((SongsListingFragment)currentFragment).isNeedToRefreshList = true;
							getActivity().onBackPressed();
						}
					} catch (Exception e) {
						Log.e(TAG, "onCreateView() : onClick(): " + e,e);
					}
				}

			});
		} catch (Exception e) {
			Log.e(TAG,"onCreateView(): " + e, e);
		}
		return multiSelectAudioView;
	}

	public class AudioFilesAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public AudioFilesAdapter() {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() {
			// only audios not yet in the playlist are listed
			return audioList.size();
		}

		/**
		 * Returns the position itself rather than the AudioFileInfo at that position.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.audio_gallery_item, null);
				holder.audioItemLayout = (LinearLayout)convertView.findViewById(R.id.audioItemLayout);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.audioFileCheckbox);
				holder.txtview = (TextView) convertView.findViewById(R.id.audioFileName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Using the position as view ID lets the click listener know which row was toggled,
			// even after the view is recycled for another row.
			holder.checkbox.setId(position);
			holder.txtview.setText(audioList.get(position).name);
			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					Integer id = cb.getId();					
					if (cb.isChecked()) {
						selectedCheckboxIndexes.add(id);	
					} else {
						// id is a boxed Integer, so remove(Object) deletes that value; an int
						// would call remove(int) and drop the element at that index.
						selectedCheckboxIndexes.remove(id);
					}
				}
			});
			// Checked state is set from the list on every bind, because a recycled view still
			// carries the previous row's state.
			if (selectedCheckboxIndexes.contains(position)) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
			return convertView;
		}
	}

	class ViewHolder {
		CheckBox checkbox;
		TextView txtview;
		LinearLayout audioItemLayout;
	}
	
	private class StartReadingFiles extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progressDialog;
	
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean response;
			Cursor audioCursor = null;
			try {
				// Loaded first so each MediaStore row can be checked against the playlist's stored
				// IDs.
				alreadyInsertedAudios = dbHelper.getAllAudioSystemIDs(playlistID);
				String columns[] = new String[] { Media.DATA, Media._ID };
				// Sorting by _ID makes audioList follow ascending MediaStore IDs.
				audioCursor =  context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, columns, null, null, Media._ID );
				count = audioCursor.getCount();
				int idColumnIndex = audioCursor.getColumnIndex(Media._ID);
				for (int index = 0; index < count; index++) {
					audioCursor.moveToPosition(index);
					int id = audioCursor.getInt(idColumnIndex);
					if(!isAudioAlreadyPresent(alreadyInsertedAudios, id)) {
						AudioFileInfo audioFileInfo = new AudioFileInfo();
						int dataColumnIndex = audioCursor.getColumnIndex(Media.DATA);
						audioFileInfo.ID = id;
						audioFileInfo.path = audioCursor.getString(dataColumnIndex);
						audioFileInfo.name = Utilities.getFileNameFromPath(audioFileInfo.path);
						audioList.add(audioFileInfo);
					}
				}
				response = true;
			} catch (Exception e) {
				Log.e(TAG,"doInBackground(): " + e, e);
				response = false;
			} finally {
				if (audioCursor != null) {
					audioCursor.close();
				}
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// The dialog created in onPreExecute is dismissed whether or not the query
				// succeeded.
				progressDialog.dismiss();
				if(count > 0) {
					audioFilesAdapter = new AudioFilesAdapter();
					audioFilesList.setAdapter(audioFilesAdapter);
				}
			} catch (Exception e) {
				Log.e(TAG,"onPostExecute(): " + e, e);
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = Utilities.showProgressDialog(context, "", context.getText(R.string.mutli_select_loading_message).toString());
		}
	}
	
	/**
	 * Linear scan that stops at the first match; a null array throws inside the try, and the
	 * exception is logged and reported as not present.
	 */
	private boolean isAudioAlreadyPresent(int[] alreadyInsertedAudios, int searchID) {
		boolean isAlreadyPresent =false;
		try {
			for(int i = 0; i < alreadyInsertedAudios.length; i++) {
				if(alreadyInsertedAudios[i] == searchID) {
					isAlreadyPresent = true;
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG,"isAudioAlreadyPresent(): " + e, e);
		}
		return isAlreadyPresent;
	}
	
	private class AudioFileInfo {
		int ID;
		String name;
		String path;
	}
}
