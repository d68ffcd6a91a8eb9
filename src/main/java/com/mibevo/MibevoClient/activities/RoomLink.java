/*
 * Shows a share dialog for a room's link and sends that link or an invitation by clipboard, email,
 * text message or a calendar event. showPopUp builds the dialog and wires the buttons. The copy
 * and text-message buttons use roomLink, which is set only when validateRoomLink accepts the room
 * URL. The email button needs messageContent, which may arrive later through updateSettings. Until
 * it does, showProgress keeps a ProgressHandler open, and its completion callback checks the
 * content again. The save and restore methods carry a visible error message and the progress flag
 * across recreation, and destroy tears everything down.
 */
package com.mibevo.MibevoClient.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.MessageDialog;
import com.mibevo.MibevoClient.gui.ProgressHandler;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class RoomLink {

	private final String TAG = "RoomLink"; /**< The TAG used in logs */

	/**
	 * True while the share dialog is on screen. showPopUp sets it, and every path that hides or
	 * dismisses the dialog clears it, so callers can check it.
	 */
	public  boolean isActive    = false;
	public  boolean isInitial   = false;
	/**
	 * The validated room URL, or null when the room URL failed validation. The copy and
	 * text-message handlers show an error instead of acting on null or empty.
	 */
	public  String  roomLink    = null;

	private PortalEntity  room  = null;

	private Context       context          = null;
	private Dialog		  linkDialog	   = null;

	private String messageLocation = null;
	private String messageContent = null;
	/**
	 * Separates two states of a null messageContent. False means the content has not arrived yet,
	 * so the code waits with progress. True means retrieving it failed, so the code shows an
	 * error.
	 */
	private boolean messageContentFailed = false;
	/**
	 * Filled from a string resource only when still null. A value passed to setSubject beforehand
	 * is therefore kept.
	 */
	private String emailSubject = null;
	private String emailChooserTitle = null;

	private ProgressHandler progress = null;
	private MessageDialog msgDialog = null;
	/**
	 * Error text recovered by onRestoreInstanceState. It is held until showPopUp has shown the
	 * main dialog, then shown once and cleared.
	 */
	private String        msgDialogText = null;

    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    final String STATE_MSGDIALOGVISIBLE   = "RoomLinkMsgVisible";
    final String STATE_MSGDIALOGTEXT   = "RoomLinkMsgText";
    final String STATE_PROGRESSACTIVE         = "RoomLinkProgressActive";
    
	private ApplicationJni app = null;

	/**
	 * Class constructor, handles initialization of class variables.
	 * 
	 * @param context Parent Context.
	 * @param app The application.
	 * @param room Current Room.
	 * @param messageContent The body of text to be sent in the room link.
	 * @param messageContentFailed Whether retrieving the message content failed.
	 */
	public RoomLink(Context context, ApplicationJni app, 
			PortalEntity room, String messageContent, boolean messageContentFailed) {
		this.context = context;
		this.app = app;
		this.room = room;
		this.messageContent = messageContent;
		this.messageContentFailed = messageContentFailed;
		// Only updateSettings changes the location afterwards. doRoomLinkViaCalendar uses it as
		// the event location.
		this.messageLocation = null;
	}

	/**
	 * Validates the room link to ensure that it exposes a valid GUID.
	 * 
	 * @param urlString The room link string to be validated.
	 * 
	 * @return True if the room link is valid, otherwise false.
	 */
	public static boolean validateRoomLink (String urlString) {
		if (urlString == null) {
			return false;
		}

		try {
			// Any link containing "/join/" is accepted without further checks.
			if (urlString.contains("/join/")) {
				return true;
			}
			else if ( urlString.contains("roomdirect") && urlString.contains("key=")) {
				// The text after the last "key=" must be non-empty. For example,
				// "x/roomdirect?key=AbC" yields "AbC", which is valid. "x/roomdirect?key=" yields
				// "", which is rejected. Any exception makes the method return false.
				String GUIDString = urlString.substring(urlString.lastIndexOf("key=")+4);
				if (GUIDString == null || GUIDString.length() == 0) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
		catch (Exception e) { 
			return false;
		}
	}

	/**
	 * Creates the room link portion of Room Settings.
	 */
	public void showPopUp() {
		// Both fields are needed to build the dialog. Without them nothing is shown and isActive
		// stays false.
		if (this.room == null || this.context == null) {
			Log.e(TAG, "No room link set before calling RoomLink dialog!");
			return;
		}
		
		isActive = true;

		linkDialog = new Dialog(context, R.style.RoomSettingsDialog);
		linkDialog.setContentView( R.layout.share_roomlink);
		linkDialog.setCanceledOnTouchOutside(true);

		LinearLayout back_layout = (LinearLayout) linkDialog.findViewById(R.id.back_layout);		
		back_layout.setOnClickListener( new View.OnClickListener() {								//handles a click event for the back button
			public void onClick( View v ) {
				// hide keeps the Dialog object so the same instance can be dismissed later by
				// destroy.
				linkDialog.hide();
				isActive = false;
			}
		});

		LinearLayout copy_button_layout = (LinearLayout) linkDialog.findViewById(R.id.layout_copy_button);		
		copy_button_layout.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				if( roomLink != null && roomLink.length() != 0 ) {
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(roomLink);

					// The dialog closes and a toast confirms only after the text is on the
					// clipboard.
					linkDialog.hide();
					Toast.makeText( context, context.getString( R.string.shareroomlink_copy_status ), Toast.LENGTH_LONG ).show();
					isActive = false;
				} else {
					showErrorMessage(R.string.shareroomlink_invalid_roomlink_msg);
				}					
			}
		});

		// The link is re-read and re-validated each time the popup opens. An invalid URL leaves
		// roomLink null, so the copy and text-message buttons report an invalid link.
		if(validateRoomLink(room.getRoomUrl())) {
			roomLink = room.getRoomUrl();
		} else {
			roomLink = null;
		}
		
        if (emailSubject == null) {
			emailSubject = context.getString( R.string.shareroomlink_email_subject );
			if(emailSubject == null) {
				emailSubject = "";
			}
        }
        
        // Unlike the subject, the chooser title is reloaded on every popup.
        emailChooserTitle = context.getString( R.string.shareroomlink_emailselection_title );
        if(emailChooserTitle == null) {
        	emailChooserTitle = "";
		}

		LinearLayout email_button_layout = (LinearLayout) linkDialog.findViewById(R.id.layout_email_invite_button);		
		email_button_layout.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
                // There are three cases. If the content is missing and retrieval failed, an error
                // is shown. If it is missing and not failed, a progress indicator waits for
                // updateSettings. If the content is present, the email is sent immediately.
                if (messageContent == null) {
                	if (messageContentFailed) {
                		RoomLink.this.showErrorMessage(R.string.shareroomlink_email_invitecontent_notfound);
                	} else {
                		RoomLink.this.showProgress();
                	}
            	} else {
               		doRoomLinkViaEmail();
            	}
			}
		});

		LinearLayout textmsg_button_layout = (LinearLayout) linkDialog.findViewById(R.id.layout_invite_textmsg);
		// On devices without telephony the text-message button is removed from the layout.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			textmsg_button_layout.setOnClickListener( new View.OnClickListener() {
				
				@TargetApi ( 19 )
				public void onClick( View v ) {
					if( roomLink != null && roomLink.length() != 0 ) {						
						// Backgrounding is allowed before leaving the app. It is reset below only
						// if no activity accepts the intent.
						app.setTemporaryBackgroundingAllowed(true);

						Intent intent;
						// On KitKat and later a plain-text ACTION_SEND is used, aimed at the
						// default SMS app when one is set and otherwise at any matching target.
						// Older releases use the mms-sms view type with the sms_body extra.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						     String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
						     intent = new Intent(Intent.ACTION_SEND);
						     intent.setType("text/plain");
						     intent.putExtra(Intent.EXTRA_TEXT, roomLink);
						     if (defaultSmsPackageName != null) {
						          intent.setPackage(defaultSmsPackageName);
						     }
						} else {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setType("vnd.android-dir/mms-sms");
							intent.putExtra("sms_body", roomLink);
						}

						try {
							context.startActivity(intent);
						} catch(ActivityNotFoundException e) {
							Toast.makeText(context, context.getString(R.string.message_error_nosms), Toast.LENGTH_LONG).show();
							app.setTemporaryBackgroundingAllowed(false);
						}

						// The dialog closes whether or not the launch succeeded.
						linkDialog.hide();
						isActive = false;
					} else {
						showErrorMessage(R.string.shareroomlink_invalid_roomlink_msg);
					}
				}
			});
		} else {
			textmsg_button_layout.setVisibility(View.GONE);
		}

		linkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				linkDialog.hide();
				isActive = false;
			}
		});

		linkDialog.show();

        // This covers only a message restored by onRestoreInstanceState, which creates the dialog
        // but does not show it. Clearing the text stops it from reappearing on the next popup.
        if (msgDialog != null && !msgDialog.isVisible && msgDialogText != null) {
            msgDialog.showDialog(msgDialogText);
            msgDialogText = null;
        }

	}	
	
	/**
	 * Unlike the button handlers, this dismisses the dialog rather than hiding it. It also cancels
	 * any pending progress without interrupting it and drops the reference.
	 */
	public void destroy() {
		Log.d(TAG, "destroy Begin");
		if (linkDialog != null) {
			linkDialog.dismiss();
		}
		isActive = false;
		if (msgDialog != null && msgDialog.isVisible) {
			msgDialog.dismiss();
			msgDialog = null;
		}
        if (progress != null) {
			progress.cancel(false);
            progress.processComplete();
            progress = null;
        }
		Log.d(TAG, "destroy End");
	}
	
	/**
	 * Stores the message dialog and progress state.
	 * 
	 * @param outState Bundle for storing objects.
	 */
	public void onSaveInstanceState(Bundle outState) {	
		Log.d(TAG, "onSaveInstanceState Begin");
		// Only a visible error dialog is saved, together with its text. A running progress is told
		// that rotation is starting.
		if( msgDialog != null && msgDialog.isVisible ) {
            outState.putBoolean(STATE_MSGDIALOGVISIBLE, true);
            outState.putString(STATE_MSGDIALOGTEXT, msgDialog.getDialogText());
		} else {
			outState.putBoolean(STATE_MSGDIALOGVISIBLE, false);
		}
		if( progress != null ) {
            outState.putBoolean(STATE_PROGRESSACTIVE, true);
            progress.onRotationStart();
		} else {
			outState.putBoolean(STATE_PROGRESSACTIVE, false);
		}
		Log.d(TAG, "onSaveInstanceState End");
	}
	
	/**
	 * Restores the message dialog and progress state.
	 * 
	 * @param savedInstanceState Bundle of objects stored by onSaveInstanceState.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// The dialog is rebuilt but not shown here. showPopUp shows it after the share dialog
		// appears.
		if( savedInstanceState.getBoolean(STATE_MSGDIALOGVISIBLE )) {
            msgDialogText = savedInstanceState.getString(STATE_MSGDIALOGTEXT);
            if (msgDialogText != null) {
	            msgDialog = new MessageDialog( context );
		        msgDialog.setCancelable( true );
            }
		}
		// A restored progress is a new indicator, and it again waits for updateSettings to
		// complete it.
		if( savedInstanceState.getBoolean(STATE_PROGRESSACTIVE, false) ) {
			showProgress();
		}
	}
	
	/**
	 * Sends messageContent with the subject through a chooser. The subject and title are filled
	 * here as well because this can run without showPopUp, for example from the progress callback.
	 */
	public void doRoomLinkViaEmail() {	
		app.setTemporaryBackgroundingAllowed(true);

        if (emailChooserTitle == null) {
			emailChooserTitle = context.getString( R.string.shareroomlink_emailselection_title );
			if(emailChooserTitle == null) {
				emailChooserTitle = "";
			}
        }
        
        if (emailSubject == null) {
			emailSubject = context.getString( R.string.shareroomlink_email_subject );
			if(emailSubject == null) {
				emailSubject = "";
			}
        }

        Intent emailIntent = new Intent( Intent.ACTION_SEND );
		emailIntent.setType( "text/plain" );
		emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, emailSubject );                                		
		emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, messageContent );

		try {
			context.startActivity( Intent.createChooser( emailIntent, emailChooserTitle ));
		} finally {
			Log.e(TAG, "Error thrown");
		}

		// linkDialog is null if showPopUp never ran.
		if (linkDialog != null) {
			linkDialog.hide();
		}
		isActive = false;
	}	
	
	public void doRoomLinkViaCalendar() {
		if(emailSubject == null) {
			emailSubject = context.getString( R.string.shareroomlink_email_subject );
			if(emailSubject == null) {
				emailSubject = "";
			}
		}
		
		// The event starts now and ends one hour later: 60*60*1000 = 3,600,000 ms.
		Calendar calendarEvent = Calendar.getInstance();
		Intent calendarIntent = new Intent(Intent.ACTION_EDIT);  
		calendarIntent.setType("vnd.android.cursor.item/event");  
		calendarIntent.putExtra("beginTime", calendarEvent.getTimeInMillis());  
		calendarIntent.putExtra("allDay", false);  
		calendarIntent.putExtra("endTime", calendarEvent.getTimeInMillis()+60*60*1000);
		calendarIntent.putExtra("title", emailSubject);   
		calendarIntent.putExtra("eventLocation", messageLocation);
		calendarIntent.putExtra("description", messageContent);
		
		try {
			context.startActivity(calendarIntent);
			// Backgrounding is allowed only after the calendar activity has launched.
			app.setTemporaryBackgroundingAllowed(true);
		} catch(ActivityNotFoundException e) {
			Log.e(TAG, "No activity found for calendar event");
		}
		
		if (linkDialog != null) {
			linkDialog.hide();
		}
		isActive = false;
	}
	
    private void showErrorMessage(int message) {
        // Any earlier message dialog is dismissed, so only one is tracked at a time.
        if( msgDialog != null ) {
            msgDialog.dismiss();
        }
        msgDialog = new MessageDialog( context );
        if( msgDialog != null ) {
	        msgDialog.setCancelable( true );
	        msgDialog.showDialog(context.getResources().getString(message));
        }
    }

    ProgressHandler.Callback progressCallbacks = new ProgressHandler.Callback() {
		// Runs when the user cancels the wait: the task is interrupted and the reference dropped.
		public void ProgressCancel() {
            if (progress != null) {
                progress.cancel( true );
            }
            progress = null;
		}
		// Repeats the email button's decision. If the content is still null and not marked failed,
		// nothing is sent.
		public void ProgressComplete() {
            if (messageContent == null) {
            	if (messageContentFailed) {
            		RoomLink.this.showErrorMessage(R.string.shareroomlink_email_invitecontent_notfound);
            	}
        	} else {
           		doRoomLinkViaEmail();
        	}
            progress = null;
		}
    };

    private void showProgress() {
        String progressText = context.getString(R.string.shareroomlink_email_invitecontent_progress);
    	progress = (ProgressHandler) new ProgressHandler().execute(
        		new ProgressHandler.Arguments(context, progressCallbacks, 
        				progressText,
        				1,
        				1
        		));
    }

    /**
     * Passes "" rather than null, so the location becomes empty instead of falling back to the
     * room URL.
     */
    public void updateSettings(String messageContent, boolean failed) {
    	updateSettings("", messageContent, failed);
    }
    
    public void updateSettings(String messageLocation, String messageContent, boolean failed) {
    	// A null location falls back to the room URL when a room is known. For example,
    	// updateSettings(null, body, false) sets the location to room.getRoomUrl().
    	if (messageLocation == null && this.room != null) {
    		this.messageLocation = room.getRoomUrl();
    	} else {
    		this.messageLocation = messageLocation;
    	}
		this.messageContent = messageContent;
		this.messageContentFailed = failed;
		// Completing a pending progress makes progressCallbacks act on the content just stored.
		if (progress != null) {
			progress.processComplete();
		}
    }
    
    public void setSubject(String subject) {
    	// Null is stored as "", so the lazy resource lookup will not replace a subject the caller
    	// set.
    	if (subject != null) {
    		emailSubject = subject;
    	} else {
    		emailSubject = "";
    	}
    }
}
