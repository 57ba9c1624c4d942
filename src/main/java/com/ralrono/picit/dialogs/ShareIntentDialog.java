/*
 * Saves a bitmap passed in as an argument as a JPEG under the public DCIM directory, then either
 * shares it through an app the user picks or only reports it saved. onCreateView queries the
 * activities that accept an ACTION_SEND of image/jpeg, sorts them by label and puts a null entry
 * first to mean save only; LaunchableAdapter draws that list in a grid. onItemClick writes the
 * file, asks the media scanner to index it, and then sends the same intent, bound to the chosen
 * component, with the file as its stream.
 */
package com.ralrono.picit.dialogs;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrono.picit.MainActivity;
import com.ralrono.picit.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ShareIntentDialog extends DialogFragment implements 
	AdapterView.OnItemClickListener{

	/**
	 * The bitmap and capture time go into the arguments Bundle so they are still there when
	 * onCreateView and onItemClick read them back.
	 */
	public static ShareIntentDialog newInstance(Bitmap bmp, long currentTime) {
		ShareIntentDialog f = new ShareIntentDialog();
		Bundle args = new Bundle();
		args.putParcelable("bmp", bmp);
		args.putLong("currentTime", currentTime);
		f.setArguments(args);
		return f;
	}
	
	private Bitmap mBmp;
	private Intent mIntent;
	private PackageManager mPackageMan;
	private LaunchableAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
	    ((MainActivity)getActivity()).showFullScreenAd();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.dialog_share, container, false);
	    
	    GridView grid = (GridView)v.findViewById(R.id.gridView);

	    mBmp = getArguments().getParcelable("bmp");
		
		// The intent is kept in a field because onItemClick reuses it, adding the component and
		// stream before starting it.
		mIntent = new Intent();
		mIntent.setAction(Intent.ACTION_SEND);
		mIntent.setType("image/jpeg");
		mPackageMan = getActivity().getPackageManager();
		List<ResolveInfo> launchables = mPackageMan.queryIntentActivities(mIntent, 0);
		// The list is sorted before the null entry is inserted, so the comparator never sees null
		// and the save entry stays at position 0.
		Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(mPackageMan));
		//the first item (null) is "save to gallery"
		launchables.add(0, null);
		
	    mAdapter = new LaunchableAdapter(launchables);
	    grid.setAdapter(mAdapter);
	    grid.setOnItemClickListener(this);
	    
	    return v;
	}
	
	@Override
	public  void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 gives the null entry, which means save without sharing.
		ResolveInfo launchable = mAdapter.getItem(position);
		
		long time = getArguments().getLong("currentTime");
		// mkdir makes only this last folder, so if its parent is missing the FileOutputStream
		// below throws, saved stays false and the not-saved path runs.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getString(R.string.app_name));
		if(!folder.exists())
			folder.mkdir();
		// "HH" is the 24-hour clock, so frames twelve hours apart get names of their own.
		String file = folder.getAbsolutePath() + "/" + DateFormat.format("yyyy-MM-dd HH.mm.ss", new Date(time)) +".jpg";
		
		FileOutputStream out = null;
		// Stays false both when compress reports failure and when opening or writing throws, since
		// the exception is caught before it is set.
		boolean saved = false;
		try {
			out = new FileOutputStream(file);
			saved = mBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					// Closed in finally so the stream is released even when compress throws.
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A file that was not written is neither scanned nor shared.
		if(!saved){
			((MainActivity)getActivity()).makeToast(R.string.notSaved);
			dismiss();
			return;
		}
		
		// The broadcast lets the media scanner index the new file so other apps can see it.
		scanMedia(file);

		if(launchable != null){
			ActivityInfo activity = launchable.activityInfo;
			ComponentName name = new ComponentName(activity.applicationInfo.packageName,
					activity.name);
			// Setting the component sends the intent straight to the chosen activity instead of
			// letting the system pick one.
			mIntent.setComponent(name);
			mIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
			startActivity(mIntent);
		}
		else{
			((MainActivity)getActivity()).makeToast(R.string.savedToGalery);
		}
		dismiss();
	}
	
	/**
	 * Sends ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI built from the saved path.
	 */
	private void scanMedia(String path) {
	    File file = new File(path);
	    Uri uri = Uri.fromFile(file);
	    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
	    getActivity().sendBroadcast(scanFileIntent);
	}
	
	public class LaunchableAdapter extends ArrayAdapter<ResolveInfo>{

		public LaunchableAdapter(List<ResolveInfo> items){
			// The resource id is 0 because getView always inflates dialog_share_item itself.
			super(getActivity(), 0, items);
		}
		
		/**
		 * Returns the holder stored as the view's tag, or else builds a new one by looking up the
		 * text and image views.
		 */
		ViewHolder getViewHolder(View v) {
			ViewHolder holder = null;
			Object tag = v.getTag();
			if (!(tag instanceof ViewHolder)) {
				holder = new ViewHolder();
				holder.txt = (TextView) v.findViewById(R.id.textView);
				holder.img = (ImageView) v.findViewById(R.id.imageView);
			} else {
				holder = (ViewHolder) tag;
			}
			return holder;
		}
		
		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			if(v == null){
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.dialog_share_item, parent, false);
			}
			ViewHolder holder = getViewHolder(v);
			ResolveInfo launchable = this.getItem(pos);
			// The null entry is drawn as the save item in bold; the other branch resets the
			// typeface, since a reused row may still be bold.
			if(launchable == null){
				holder.img.setImageResource(R.drawable.ic_save);
				holder.txt.setText(R.string.saveToGalery);
				holder.txt.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else{
				holder.img.setImageDrawable(launchable.loadIcon(mPackageMan));
				holder.txt.setText(launchable.loadLabel(mPackageMan));
				holder.txt.setTypeface(Typeface.DEFAULT);
			}
			return v;
		}
		
		class ViewHolder {
			TextView txt;
			ImageView img;
		}
		
	}
}
