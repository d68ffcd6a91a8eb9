package com.mibevo.MibevoClient.gui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mibevo.MibevoClient.ClickTime;
import com.mibevo.MibevoClient.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a polling loop in the background and drives the progress dialog on the UI thread. Dialog
 * work happens only in onProgressUpdate, reached through publishProgress codes.
 */
public class ProgressHandler extends AsyncTask<ProgressHandler.Arguments, Integer, ProgressHandler.Arguments> {
	
	private final String TAG = "ProgressHandler";	
	
	/**
	 * Progress codes for onProgressUpdate; they must stay distinct because they select switch
	 * cases.
	 */
	private final int PROGRESS_STARTING = 100;
	private final int PROGRESS_ENABLE_CANCEL = 10;
	private final int PROGRESS_DONE = 0;
	private final int PROGRESS_FAILED = -1;
	
	public interface Callback {
		public void ProgressCancel();
		public void ProgressComplete();
	}
	
	private String progressText;
	private String failureMessage;
	private ClickTime cancelButtonTimer;
	private volatile boolean operationSucceeded = false;
	private volatile boolean rotationInProgress = false;
	private volatile boolean progressTimerExpired;
	private boolean cancelButtonEnabled = false;
	private boolean messagePending = false;
	private Timer progressTimer;
	
	private Context context;
	private CustomProgress progressDialog;
	private CustomDialog messageDialog;
	private Callback _callback;
	
	/**
	 * Runs on the Timer's own thread. It ends the minimum display time and discards the one-shot
	 * timer.
	 */
	class TimerExpiredTask extends TimerTask {
		public void run() {
			progressTimerExpired = true;
			progressTimer.cancel();
			progressTimer = null;
		}
	}
	
	public static class Arguments {
		public Context context;
		public Callback callback;
		public String progressText;
		public int progressTimerLength;
		public int cancelPauseLength;
		
		public Arguments(Context context, Callback callback, String progressText, int progressTimerLength, int cancelPauseLength) 
		{
			this.context = context;
			this.callback = callback;
			this.progressText = progressText;
			this.progressTimerLength = progressTimerLength;
			this.cancelPauseLength = cancelPauseLength;
		}
	}
	
	// Constructor
	public ProgressHandler()
	{
	}
	
	// Initialize the progress UI
	private void setupGUI() {
		
		this.progressDialog = new CustomProgress(context, this.progressText);
		
		if (this.progressDialog != null) {
		
			if (this.cancelButtonTimer != null) {
				this.progressDialog.setButton(R.string.general_cancel_button, new CustomProgress.OnClickListener()
				{
					@Override
					public void onClick() {
						publishProgress(PROGRESS_DONE);
						if (_callback != null)
							_callback.ProgressCancel();
					}
				});
			}
			
			this.progressDialog.show();
			
			// The cancel button starts disabled until the pause elapses; PROGRESS_ENABLE_CANCEL
			// turns it on later.
			if (this.cancelButtonTimer != null && !this.cancelButtonTimer.isExpired())
				this.progressDialog.buttonSetEnabled(false);		
		}
	}
	
	// Enable the cancel button
	private void setCancelButtonEnabled()
	{
		if (this.progressDialog == null)
			return;
		
		this.progressDialog.buttonSetEnabled(true);		
	}
	
	// Called when the operation succeeded
	public void processComplete()
	{
		// Success alone does not end the loop; the minimum display timer must also have expired.
		// ProgressComplete is then called from onPostExecute.
		this.operationSucceeded = true;
	}
	
	// Called when the operation failed
	public void processFailed(String reason)
	{
		this.failureMessage = reason;
		
		// Failure does not end the polling loop. The caller hears about it through ProgressCancel
		// once the user dismisses the message.
		publishProgress(PROGRESS_FAILED);
	}
	
	// Show a message dialog when an operation fails
	private void showMessageDialog()
	{
		this.messageDialog = new CustomDialog(this.context);
		this.messageDialog.setTitle(R.string.portaldialog_messagetitle);
		this.messageDialog.setMessage(this.failureMessage);	                         
		this.messageDialog.setPositiveButton(R.string.general_ok_button, new CustomDialogBase.OnClickListener() 
		{
			public void onClick() 
			{
				// Get rid of the dialog
				ProgressHandler.this.messageDialog.dismiss();
				ProgressHandler.this.messageDialog = null;
				
				// Get rid of the progress dialog
				ProgressHandler.this.publishProgress(PROGRESS_DONE);
				
				// Call the failure callback
				if (_callback != null)
					_callback.ProgressCancel();
			}			
		});
			                
		// Stay modal, the user must hit ok for the dialog to go away
		this.messageDialog.setCanceledOnTouchOutside(false);
	    this.messageDialog.show();		
	}
	
	@Override
	protected void onPreExecute()
	{

	}
	
	@Override
	protected Arguments doInBackground(Arguments... params) 
	{
		Log.i(TAG, "doInBackground Begin");        
		
		// Set up
		Arguments arg =	params[0];
		this.context = arg.context;
		this._callback = arg.callback;
		// The pause is given in seconds, e.g. 3 becomes 3000 ms. A value of 0 or less means no
		// cancel button at all.
		if ( arg.cancelPauseLength > 0)
			this.cancelButtonTimer = new ClickTime(arg.cancelPauseLength*1000);
		else
			this.cancelButtonTimer = null;
		this.progressText = arg.progressText;
		
		// Setup the progress screen
		this.publishProgress(PROGRESS_STARTING);
		
		// Start the progress timer (if defined)
		if (arg.progressTimerLength > 0)
		{
			// The timer length is in seconds, e.g. 5 gives at least 5000 ms on screen. A value of
			// 0 or less sets no minimum, so it counts as already expired.
			this.progressTimerExpired = false;
			this.progressTimer = new Timer();
			this.progressTimer.schedule(new TimerExpiredTask(), arg.progressTimerLength*1000);			        
		}
		else
			this.progressTimerExpired = true;
		
		// Loop until the task is cancelled, or the operation has succeeded and the timer has expired
		while (false == isCancelled() && (false == this.operationSucceeded || false == this.progressTimerExpired))
		{
			//Sleep for 1/10th of a second
			try {
				// Polls every 100 ms; an interrupt is ignored because the loop condition checks
				// isCancelled.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			// If the screen is being rotated, don't bother with a cancel button
			if (false == this.rotationInProgress)
			{
				// Check to see if progress has been going on long enough to have a usable cancel button
				if ( this.cancelButtonTimer != null && !this.cancelButtonEnabled && this.cancelButtonTimer.isExpired())
				{
					// Setting the flag makes the enable message go out only once.
					this.publishProgress(PROGRESS_ENABLE_CANCEL);
					this.cancelButtonEnabled = true;
				}				
			}
		}
		
		// Clear the progress screen if it hasn't been cancelled
		if (false == isCancelled())
			this.publishProgress(PROGRESS_DONE);
		
		Log.i(TAG, "doInBackground End");
		
		// A non-null result lets onPostExecute report success.
		return arg;
	}

	@Override
	protected void onProgressUpdate(Integer... values) 
	{
		// Process the different progress messages being sent back
		switch(values[0])
		{
		case PROGRESS_STARTING:
			this.setupGUI();
			break;
		case PROGRESS_ENABLE_CANCEL:
			this.setCancelButtonEnabled();
			break;
		case PROGRESS_DONE:
			if (this.progressDialog != null)
			{
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
			break;
		case PROGRESS_FAILED:
			if (this.progressDialog != null)
			{
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
			this.showMessageDialog();
			break;
		}
	}        
	
	/**
	 * AsyncTask skips onPostExecute after cancellation, so ProgressComplete never fires on this
	 * path.
	 */
	@Override
	protected void onCancelled() 
	{
		// Get rid of the progress dialog
		if (this.progressDialog != null)
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}	
	}
	
	@Override
	protected void onPostExecute(Arguments arg) 
	{        
		if (arg == null)
			return;
		
		// Check for success
		if (_callback != null && this.operationSucceeded)
			_callback.ProgressComplete();       
		
		Log.i(TAG,"onPostExecute End");
	}
	
	// Inform the task that the screen is being rotated and it shouldn't show a cancel 
	// button
	public void onRotationStart()
	{
		// While rotating, the loop leaves cancelButtonTimer untouched. setupGUI in
		// onRotationFinish then rebuilds the button from its state.
		this.rotationInProgress = true;
		
		// Null out the context as the activity is being destroyed
		this.context = null;
		
		// Get rid of the current progress dialog
		if (this.progressDialog != null)
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		
		// Get rid of the message dialog, it is shown again after the rotation
		if (this.messageDialog != null)
		{
			this.messageDialog.dismiss();
			this.messageDialog = null;
			this.messagePending = true;
		}
	}
	
	// Called when the rotation finished so a new dialog can be spawned
	public void onRotationFinish(Context context, Callback callback)
	{
		this.rotationInProgress = false;
		
		// Set up the new context
		this.context = context;
		this._callback = callback;
		
		if (this.messagePending)
		{
			this.messagePending = false;
			this.showMessageDialog();
		}
		else
			this.setupGUI();
	}
}
