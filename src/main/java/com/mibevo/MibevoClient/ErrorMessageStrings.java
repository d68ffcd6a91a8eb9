/*
 * Looks up a localized message for an integer message id with a switch over private id constants.
 * The one-argument form uses the stored context and falls back to the two-argument form. The
 * two-argument form takes its context per call.
 */
package com.mibevo.MibevoClient;

import android.content.Context;

/**
 * Turns numeric MibevoClient message ids into localized error text from the app's string resources.
 */
public class ErrorMessageStrings {

	private Context m_context = null;
	
	/**
	 * Leaves m_context null, so only the two-argument conversion gives text for objects made this
	 * way.
	 */
	public ErrorMessageStrings() {
		
	}
	
	public ErrorMessageStrings(Context context) {
		super();
		m_context = context;
	}

	/**
	 * Construct error message string
	 * @param message_id Message id
	 * @return	error message string
	 */
	public String convertMessageIDToString(int message_id) {
		// With no stored context this returns an empty string rather than throwing.
		if (m_context == null) 
			return "";
		
		return convertMessageIDToString(m_context, message_id);
	}
	
	/**
	 * Works without a stored context, so it serves objects made with either constructor.
	 */
	public String convertMessageIDToString(Context context, int message_id) {
		switch(message_id) {
		case MibevoClientMessageIDNotLicensed:
			return context.getString(R.string.message_error_notlicensed);
		case MibevoClientMessageIDRoomLocked:
			return context.getString(R.string.message_join_error_roomlocked);
		case MibevoClientMessageIDUserNotFound:
			return context.getString(R.string.message_error_usernotfound);
		case MibevoClientMessageIDEndpointNotFound:
			return context.getString(R.string.message_error_endpointnotfound);
		case MibevoClientMessageIDMemberNotOnline:
			return context.getString(R.string.message_error_membernotonline);
		case MibevoClientMessageIDFailedToPlaceDirectCall:
			return context.getString(R.string.message_error_failedplacedirectcall);
		case MibevoClientMessageIDSeatLicenseExpired:
			return context.getString(R.string.message_error_seatlicenseexpired);
		case MibevoClientMessageIDLicenseExpired:
			return context.getString(R.string.message_error_licenseexpired);
		case MibevoClientMessageIDRoomDisabled:
			return context.getString(R.string.message_join_error_roomdisabled);
		case MibevoClientMessageIDNotOwnerOfRoom:
			return context.getString(R.string.message_error_notownerofroom);
		// Ids 2 and 15 share the same protocol-mismatch message.
		case MibevoClientMessageIDCallFailedProtocolMismatch:
		case MibevoClientMessageIDCallFailedProtocolMismatch2:
			return context.getString(R.string.message_error_vidyoportalprotocol);
		case MibevoClientMessageIDCallFailedIPCNotAllowedPortal:
			return context.getString(R.string.message_error_ipcnotallowed);
		case MibevoClientMessageIDCallFailedNoLineAvailable:
			return context.getString(R.string.message_error_alllinesinuse);
		// Any id without a case gets the general failure text. Example: 4 and 7 have no constant,
		// so both land here, and so do negative ids.
		default:
			return context.getString(R.string.message_error_generalfailure);
		}
	}
	 
	// MibevoClient messages
	private static final int MibevoClientMessageIDNotLicensed 	 	=  3;
	/**
	 * The ids are not in numeric order: 2 is declared with the protocol-mismatch pair, further
	 * down.
	 */
	private static final int MibevoClientMessageIDRoomLocked 	 	=  5;
	private static final int MibevoClientMessageIDLicenseExpired 	=  6;
	private static final int MibevoClientMessageIDUserNotFound 	 	=  8;
	private static final int MibevoClientMessageIDEndpointNotFound	=  9;
	private static final int MibevoClientMessageIDMemberNotOnline	= 10;
	private static final int MibevoClientMessageIDFailedToPlaceDirectCall= 11;
	private static final int MibevoClientMessageIDSeatLicenseExpired 	= 12;
	private static final int MibevoClientMessageIDRoomDisabled 	 	= 13;
	private static final int MibevoClientMessageIDNotOwnerOfRoom 	= 14;
	private static final int MibevoClientMessageIDCallFailedProtocolMismatch  = 2;
	private static final int MibevoClientMessageIDCallFailedProtocolMismatch2 = 15;
	private static final int MibevoClientMessageIDCallFailedIPCNotAllowedPortal = 16;
	private static final int MibevoClientMessageIDCallFailedNoLineAvailable = 17;

}
