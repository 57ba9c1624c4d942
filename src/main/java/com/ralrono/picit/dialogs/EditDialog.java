/*
 * Shows a dialog built from the dialog_effects layout whose two buttons hand a tap to the hosting
 * activity and then close it; the host must be a MainActivity, or the casts in onClick throw
 * ClassCastException.
 */
package com.ralrono.picit.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrono.picit.MainActivity;
import com.ralrono.picit.R;

public class EditDialog extends DialogFragment implements android.view.View.OnClickListener{
	
	private Button mBuyPro;
	private Button mRestorePro;

	public static EditDialog newInstance() {
		return new EditDialog();
	}
	
	public EditDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.dialog_effects, container, false);
	    
	    // The layout's text is read back and parsed with Html.fromHtml, so any markup written in
	    // that text shows as formatting.
	    TextView text = (TextView)v.findViewById(R.id.textView1);
	    String html = text.getText().toString();
	    text.setText(Html.fromHtml(html));
	    
	    mBuyPro = (Button)v.findViewById(R.id.getPro);
	    mRestorePro = (Button)v.findViewById(R.id.restorePro);
	    mBuyPro.setOnClickListener(this);
	    mRestorePro.setOnClickListener(this);
	    
	    return v;
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity with the two stored buttons, so a click from any other
		// view only dismisses.
		if(v == mBuyPro){
			((MainActivity)getActivity()).buyPro();
		}
		else if(v == mRestorePro){
			((MainActivity)getActivity()).restorePro();
		}
		// Runs after either branch, so the dialog closes whichever button was pressed.
		dismiss();
	}
}
