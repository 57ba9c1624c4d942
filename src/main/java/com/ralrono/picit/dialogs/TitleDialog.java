/*
 * Shows a full-screen translucent dialog for editing a TextImageView.Text with an EditText for its
 * string and a ColorPicker for its color. Each keystroke or color change writes into the Text read
 * from the arguments and then runs TextImageView.sCallback, if one is set, so the caller can
 * redraw. A tap on the root view closes the dialog.
 */
package com.ralrono.picit.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralrono.picit.R;
import com.ralrono.picit.views.ColorPicker;
import com.ralrono.picit.views.TextImageView;

public class TitleDialog extends DialogFragment{

	private ColorPicker mPicker;
	private EditText mEdit;
	private TextImageView.Text mText;
	/**
	 * Packs the Text to edit as a Serializable, plus the starting string and color, into the
	 * arguments read back in onCreateView.
	 */
	public static TitleDialog newInstance(TextImageView.Text text, String string, int color) {
		TitleDialog dlg = new TitleDialog();
		Bundle bdl = new Bundle();
		bdl.putSerializable("text", text);
		bdl.putString("string", string);
		bdl.putInt("color", color);
		dlg.setArguments(bdl);
		return dlg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_title, container, false);
		// A tap on the dialog's root view closes it; the text and color are already written, so
		// there is nothing to confirm.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		mPicker = (ColorPicker)v.findViewById(R.id.colorpicker);
		mEdit = (EditText)v.findViewById(R.id.editText);
		mPicker.setListener(new Runnable() {
			@Override
			public void run() {
				mText.color = mPicker.getColor();
				if(TextImageView.sCallback != null)
					TextImageView.sCallback.run();
			}
		});
		// Posted so that focus and the soft keyboard are requested from the message queue after
		// this method returns, not during inflation.
		mEdit.post(new Runnable() {
			@Override
			public void run() {
				mEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		mEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mText.text = s.toString();
				if(TextImageView.sCallback != null)
					TextImageView.sCallback.run();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// mText must be assigned before setText below, because setText fires onTextChanged, which
		// writes into mText.
		mText = (TextImageView.Text)getArguments().getSerializable("text");
		mEdit.setText(getArguments().getString("string"));
		mPicker.setColor(getArguments().getInt("color"));
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	    
	    // The host activity's window gets FLAG_FULLSCREEN here, and the dialog's own window gets
	    // it in onStart.
	    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // The dialog's window is taken in onStart, where getDialog already returns the dialog; the
	    // flags hide both the navigation and status bars.
	    Window w = getDialog().getWindow();
	    w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	               WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
	    w.getDecorView().setSystemUiVisibility(uiOptions);
	}
	
}
