/*
 * Mirrors one status across two views: a compact status bar of text and progress bar looked up in
 * the activity's layout, and a cancelable progress dialog opened by tapping the status area.
 * Progress calls update both views alike, while the long message shows only in the dialog and is
 * kept in a field so appends extend earlier text.
 */
package fr.melronor.meteolocale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Status {
	private ProgressDialog dlg = null;
	private ProgressBar statusProgressBar = null;
	private TextView statusTextView = null;
	/**
	 * Null means no long message yet; appendLongMessage treats it as empty.
	 */
	private String mLongMessage = null;
	
	/*
	 * Constructor, creates the status dialog and binds the status bar views
	 */
	public Status(Activity mainFrame){
		dlg = new ProgressDialog(mainFrame);
		dlg.setTitle("Status");
		dlg.setCancelable(true);
		dlg.setButton(ProgressDialog.BUTTON1, 
				mainFrame.getResources().getString(
						R.string.Status_dismiss), 
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dlg.cancel();
			}
		});
		statusProgressBar = (ProgressBar) 
			mainFrame.findViewById(R.id.StatusProgressBar);
		statusTextView = (TextView) 
			mainFrame.findViewById(R.id.StatusText);
		
		// Setup Onclick to show the ProgressDialog
		mainFrame.findViewById(R.id.StatusLayout).setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dlg.show();
					}
				});
		
		emptyStatus(); // Make sure the status is empty at startup
	}
	
	public void onPause() {
		if (dlg != null) dlg.dismiss();
	}
	
	public void setShortMessage(String shortMessage) {
		statusTextView.setText(shortMessage);	
	}
	
	public void setLongMessage(String longMessage) {
		mLongMessage = longMessage;
		dlg.setMessage(longMessage);
	}
	
	public void appendLongMessage(String msg) {
		// Example: setLongMessage("a") then appendLongMessage("b") shows "ab"; after emptyStatus,
		// appending "x" shows "x", not "nullx".
		mLongMessage = (mLongMessage == null ? "" : mLongMessage) + msg;
		dlg.setMessage(mLongMessage);
	}
	
	public void showDialog() {
		dlg.show();
	}
	
	public void setMax(int max) {
		dlg.setMax(max);
		statusProgressBar.setMax(max);
	}
	
	public void setProgress(int progress) {
		dlg.setProgress(progress);
		statusProgressBar.setProgress(progress);
	}
	
	public void emptyStatus() {
		mLongMessage = null;
		// Only the bar's progress resets; the dialog's progress and both maximums keep earlier
		// values.
		statusProgressBar.setProgress(0);
		statusTextView.setText("ready...");
		// This placeholder is not stored in mLongMessage, so a later append replaces it instead of
		// extending it.
		dlg.setMessage("No status information");
		dlg.dismiss();
	}

}
