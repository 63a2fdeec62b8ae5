/*
 * Lets the user pick background images from the device's photo library and stores the choice in
 * the BgImages table through DBHelper. onCreateView binds the views and starts ReadGalleryImages,
 * which loads the saved images, then walks the media store and marks each photo whose id is among
 * them. The results fill galleryList, which backs GalleryAdapter's grid. Taps toggle isSelected on
 * the shared GalleryInfo objects, and the select button runs SaveGalleryImages, which replaces all
 * stored rows with the current selection and then goes back.
 */
package com.om.mahalaxmi.namo;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class CustomGalleryFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	ImageLoader imageLoader;
	GalleryAdapter galleryAdapter;
	AdView customGalleryAdView;
	GridView gridGallery;
	LinearLayout customGalleryLoadingLayout;
	TextView customGalleryError;
	Context context;
	Button gallerySelectBtn;
	int totalItemSelected;
	DBHelper dbHelper;

	private final String TAG = "CustomGalleryFragment";

	/**
	 * Filled on the background thread by getGalleryPhotos, then read by the adapter, the click
	 * handler and the save task. getGalleryPhotos appends to it without clearing it first.
	 */
	ArrayList<GalleryInfo> galleryList = new ArrayList<GalleryInfo>();
	/**
	 * Replaced with DBHelper's stored rows before the media query so that isPresentInDB can
	 * compare ids.
	 */
	ArrayList<GalleryInfo> oldSelectedBGImages = new ArrayList<GalleryInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View customGalleryView = null;
		try {
			customGalleryView = inflater.inflate(R.layout.custom_gallery_fragment, container, false);
			context = getContext();
			dbHelper = new DBHelper(context);
			Utilities.changeToolbarTitle(getActivity(), context.getText(R.string.select_bg_images_screen_title).toString());
			
			gridGallery = (GridView) customGalleryView.findViewById(R.id.gridGallery);
			customGalleryError = (TextView) customGalleryView.findViewById(R.id.customGalleryError);
			customGalleryLoadingLayout = (LinearLayout) customGalleryView.findViewById(R.id.customGalleryLoadingLayout);
			gallerySelectBtn = (Button) customGalleryView.findViewById(R.id.gallerySelectBtn);
			customGalleryAdView = (AdView) customGalleryView.findViewById(R.id.customGalleryAdView);
			gridGallery.setOnItemClickListener(this);

			// Runs before the read task so that the loader is ready before any grid cell asks for
			// a thumbnail.
			initImageLoader();
			new ReadGalleryImages().execute();

			gallerySelectBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new SaveGalleryImages().execute();
				}
			});

			Utilities.loadGoogleBannerAds(customGalleryAdView, context);
		} catch (Exception e) {
			Log.e(TAG, "onCreateView(): " + e, e);
		}
		return customGalleryView;
	}

	private void initImageLoader() {
		try {
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		} catch (Exception e) {
			Log.e(TAG, "initImageLoader(): " + e, e);
		}
	}

	/**
	 * Queries the DATA path and _ID of external images, ordered by _ID ascending, and turns each
	 * row into a GalleryInfo. A row is marked selected when its id matches a saved background
	 * image. A null or empty cursor leaves the list unchanged, and the cursor is closed in finally
	 * on every path.
	 */
	private ArrayList<GalleryInfo> getGalleryPhotos() {
		Cursor imagecursor = null;
		try {
			String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			String orderBy = MediaStore.Images.Media._ID;
			imagecursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
			if (imagecursor != null && imagecursor.getCount() > 0) {
				while (imagecursor.moveToNext()) {
					GalleryInfo item = new GalleryInfo();
					int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
					item.filePath = imagecursor.getString(dataColumnIndex);
					item.fileID = imagecursor.getInt(imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
					item.isSelected = isPresentInDB(item.fileID);

					galleryList.add(item);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getGalleryPhotos(): " + e, e);
		} finally {
			if (imagecursor != null) {
				imagecursor.close();
			}
		}
		return galleryList;
	}

	/**
	 * This is a linear scan of oldSelectedBGImages, so n photos against m saved images cost up to
	 * n×m comparisons. For example, 2,000 photos and 50 saved images need up to 100,000 checks.
	 */
	private boolean isPresentInDB(int fileID) {
		boolean isPresent = false;
		try {
			int length = oldSelectedBGImages.size();
			for (int i = 0; i < length; i++) {
				GalleryInfo galleryInfo = oldSelectedBGImages.get(i);
				if (fileID == galleryInfo.fileID) {
					isPresent = true;
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "isPresentInDB(): " + e, e);
		}
		return isPresent;
	}

	/**
	 * onPreExecute shows only the loading layout. onPostExecute shows the grid and select button
	 * when photos were found, and the error text otherwise.
	 */
	private class ReadGalleryImages extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			customGalleryLoadingLayout.setVisibility(View.VISIBLE);
			gridGallery.setVisibility(View.GONE);
			customGalleryError.setVisibility(View.GONE);
			gallerySelectBtn.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... args) {
			// Must run before getGalleryPhotos because isPresentInDB reads this list.
			oldSelectedBGImages = dbHelper.getBackgroundImages();
			getGalleryPhotos();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				customGalleryLoadingLayout.setVisibility(View.GONE);
				if (galleryList.size() > 0) {
					gridGallery.setVisibility(View.VISIBLE);
					gallerySelectBtn.setVisibility(View.VISIBLE);
					galleryAdapter = new GalleryAdapter();
					gridGallery.setAdapter(galleryAdapter);
				} else {
					customGalleryError.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Log.e(TAG, "onPostExecute(): " + e, e);
			}
		}
	}

	/**
	 * This grid adapter reads galleryList by position. getItem and getItemId return placeholders
	 * because the fragment reads galleryList directly.
	 */
	private class GalleryAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;

		GalleryAdapter() {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return galleryList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder viewHolder;
				// A recycled cell keeps its ViewHolder as its tag, and onItemClick reads that tag
				// to update the checkbox.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = layoutInflater.inflate(
							R.layout.custom_gallery_item, null);

					viewHolder.galleryImage = (ImageView) convertView
							.findViewById(R.id.galleryImage);
					viewHolder.galleryImageCheckbox = (ImageView) convertView
							.findViewById(R.id.galleryImageCheckbox);

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				GalleryInfo galleryInfo = galleryList.get(position);
				final ViewHolder holder = viewHolder;

				// Loads the thumbnail asynchronously from a file URI built from the media store
				// path. ic_no_media is set when loading starts so that a recycled cell does not
				// keep showing the previous photo.
				imageLoader.displayImage("file://" + galleryInfo.filePath,
						viewHolder.galleryImage, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								holder.galleryImage.setImageResource(R.drawable.ic_no_media);
								super.onLoadingStarted(imageUri, view);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
							}
						});

				// The checkbox uses the view's selected state and is set from isSelected every
				// time a cell is bound, so a recycled cell shows the right mark.
				viewHolder.galleryImageCheckbox
						.setSelected(galleryInfo.isSelected);
			} catch (Exception e) {
				Log.d(TAG, "getView(): " + e, e);
			}
			return convertView;
		}
	}

	/**
	 * Flips the item's flag and updates only the tapped cell, without refreshing the adapter. The
	 * change stays in memory until SaveGalleryImages runs.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			GalleryInfo galleryInfo = galleryList.get(position);
			if (galleryInfo.isSelected) {
				galleryInfo.isSelected = false;
			} else {
				galleryInfo.isSelected = true;
			}

			((ViewHolder) view.getTag()).galleryImageCheckbox
					.setSelected(galleryInfo.isSelected);

		} catch (Exception e) {
			Log.d(TAG, "onItemClick(): " + e, e);
		}
	}

	/**
	 * Deletes every stored background image, then inserts each selected item in list order, so the
	 * table ends up matching the current selection. Unselecting everything leaves the table empty.
	 */
	private class SaveGalleryImages extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = Utilities.showProgressDialog(context, "", context.getText(R.string.saving_bg_images_progress_message).toString());
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			int totalItems = galleryList.size();
			dbHelper.deleteAllBGImages();
			for (int i = 0; i < totalItems; i++) {
				GalleryInfo galleryInfo = galleryList.get(i);
				if (galleryInfo.isSelected) {
					dbHelper.addBackgroundImage(galleryInfo);
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				progressDialog.dismiss();
				// The dialog is dismissed first so that it is not left over the previous screen
				// when the fragment is left.
				getActivity().onBackPressed();
			} catch (Exception e) {
				Log.e(TAG, " SaveGalleryImages : onPostExecute(): " + e, e);
			}
		}
	}

	/**
	 * Holds the thumbnail and checkbox views of one grid cell, stored as that cell's tag.
	 */
	private class ViewHolder {
		ImageView galleryImage, galleryImageCheckbox;
	}
}
