/*
 * Builds and shows a long-press menu for one portal entity, choosing its items from the entity's
 * kind and state and wiring each item to a call, join or contact action on ApplicationJni. show()
 * first checks connectivity, then takes the dialog from create() and stores it in a field; the
 * item and back-key handlers dismiss that field, so they rely on show() having run. create()
 * tests, in order, the user's own room, a member that is not the default room, a room, the
 * default-room flag, then a legacy entity. It returns null when no case fits or when a locked
 * default room leaves nothing to offer.
 */
package com.mibevo.MibevoClient;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.CustomDialogList;
import com.mibevo.MibevoClient.gui.MessageDialog;

public class LongClickDialog {
	private PortalEntity    pe;
    private ApplicationJni  app;
    private Activity		activity;
    private CustomDialogList	listDialog;
    private MessageDialog		msgDialog;
    private ApplicationJni.ActivityType	actType;
    private boolean         isDefaultRoom = false;

    /**
     * Leaves isDefaultRoom false, so member entities get the member menu.
     */
    public LongClickDialog(Activity activity, ApplicationJni app, ApplicationJni.ActivityType actType, PortalEntity pe) {
    	this.activity           = activity;
        this.app                = app;
        this.actType            = actType;
        this.pe                 = pe;
    }

    /**
     * With isDefaultRoom true, a member entity skips the member menu and falls to the default-room
     * branch; a ROOM-typed entity still takes the room branch because that test comes first.
     */
    public LongClickDialog(Activity activity, ApplicationJni app, ApplicationJni.ActivityType actType, PortalEntity pe, boolean isDefaultRoom) {
        this.activity           = activity;
        this.app                = app;
        this.actType            = actType;
        this.pe                 = pe;
        this.isDefaultRoom      = isDefaultRoom;
    }

   	public void show() {

   		// Without a connected network nothing is built or shown, and the caller gets no feedback
   		// from this method.
   		if (!NetworkConnection.checkInternetConnection(app.getApplicationContext()))
			return;

   		// Kept in the field because every item handler and the back-key handler dismiss
   		// LongClickDialog.this.listDialog, not the local built in create().
   		listDialog = create();
   		if (listDialog!=null)
   			listDialog.show();
   	}

   	public CustomDialogList create() {

   		String addRemPO;
   		String contactInfo;
   		// This local shadows the field of the same name; it reaches the field only when show()
   		// assigns the return value.
   		CustomDialogList	listDialog = new CustomDialogList(activity);
   		// Final so the anonymous handlers can capture it; it is read once, so both the label and
   		// the add or remove action chosen on click reflect contact status at creation time.
   		final boolean isContact = app.IsAContact(pe);

   		listDialog.setTitle(pe.getDisplayName());

   		if (isContact) {
   			contactInfo = activity.getString(R.string.general_removecontact_button);
   		}
   		else {
   			contactInfo = activity.getString(R.string.general_addtocontacts_button);
   		}

   		// Checked first, so the user's own room gets only Join, even if it is locked or would
   		// match a later type test.
   		if (app.IsMyRoom(pe)) {

   			addRemPO = activity.getString(R.string.general_joinroom_button);

   			listDialog.setItems(new String[] { addRemPO },
   					new CustomDialogList.OnClickListener() {

						public void onClick(int index) {
							if (index ==  0) {
								//Join button is pressed
								if(pe.getRoomStatus() == PortalEntity.RoomStatus.FULL) {
									// A full room gets a message instead of a call attempt, and
									// the list is still dismissed below.
									msgDialog = new MessageDialog (activity, R.string.message_roomstatus_isfull);
								}
								else {
									// Join items pass false here, while the direct-call items pass
									// true.
									app.callUser(pe, false, actType);
								}
							}

							// Runs for every index, so any tap closes the menu.
							LongClickDialog.this.listDialog.dismiss();
						}
					});
   		}
   		else if (pe.getType() == PortalEntity.Type.MEMBER && !isDefaultRoom) {

            // Online members get [Call, contact] and others get only [contact], so the contact
            // item is at index 1 or 0 depending on this test.
            if(pe.getMemberStatus() == PortalEntity.MemberStatus.ONLINE) {
                String dialDirect = activity.getString(R.string.general_calldirect_button);
                listDialog.setItems(new String[] { dialDirect, contactInfo },
                        new CustomDialogList.OnClickListener() {

                            public void onClick(int index) {
                                if (index ==  0) {
                                    //Call button is pressed
                                    app.callUser(pe, true, actType);

                                }
                                else if (index == 1) {
                                    //Add/remove contact button is pressed
                                    if (isContact)
                                        app.performRemoveContact(pe);
                                    else
                                        app.performAddContact(pe);
                                }

                                LongClickDialog.this.listDialog.dismiss();
                            }
                        });
            }
            else {
                listDialog.setItems(new String[] { contactInfo },
                        new CustomDialogList.OnClickListener() {

                            public void onClick(int index) {
                                if (index ==  0) {
                                    //Add/remove contact button is pressed
                                    if (isContact)
                                        app.performRemoveContact(pe);
                                    else
                                        app.performAddContact(pe);
                                }

                                LongClickDialog.this.listDialog.dismiss();
                            }
                        });
            }
   		}
   		else if (pe.getType() == PortalEntity.Type.ROOM) {

   			// A locked room offers only the contact item; an unlocked one offers [Join, contact].
   			if (pe.isLocked()) {
   				listDialog.setItems(new String[] { contactInfo },
	   					new CustomDialogList.OnClickListener() {

							public void onClick(int index) {
								if (index == 0) {
									//Add/remove contact button is pressed
									if (isContact)
										app.performRemoveContact(pe);
									else
										app.performAddContact(pe);
								}

								LongClickDialog.this.listDialog.dismiss();
							}
						});
   			}
   			else {
   				addRemPO = activity.getString(R.string.general_joinroom_button);
   				listDialog.setItems(new String[] { addRemPO , contactInfo },
	   					new CustomDialogList.OnClickListener() {

							public void onClick(int index) {
								if (index ==  0) {
									//Join button is pressed
									if(pe.getRoomStatus() == PortalEntity.RoomStatus.FULL) {
										msgDialog = new MessageDialog (activity, R.string.message_roomstatus_isfull);
									}
									else {
										app.callUser(pe, false, actType);
									}

								}
								else if (index == 1) {
									//Add/remove contact button is pressed
									if (isContact)
										app.performRemoveContact(pe);
									else
										app.performAddContact(pe);
								}

								LongClickDialog.this.listDialog.dismiss();
							}
						});
   			}
   		}
   		else if (isDefaultRoom) {

            // Reached only for entities that are neither the user's room nor ROOM-typed, for
            // example a member with isDefaultRoom true; if locked, create() returns null and
            // show() displays nothing.
            if (pe.isLocked()) {
                return null;
            } else {
                addRemPO = activity.getString(R.string.general_joinroom_button);
                listDialog.setItems(new String[] {addRemPO},
                        new CustomDialogList.OnClickListener() {

                            public void onClick(int index) {
                                if(index ==  0) {
                                    //Join button is pressed
                                    if(pe.getRoomStatus() == PortalEntity.RoomStatus.FULL) {
                                        msgDialog = new MessageDialog (activity, R.string.message_roomstatus_isfull);
                                    }
                                    else {
                                        app.callUser(pe, false, actType);
                                    }

                                }

                                LongClickDialog.this.listDialog.dismiss();
                            }
                        });
            }
        } else if (pe.getType() == PortalEntity.Type.LEGACY) {

            // Legacy entities always get [Call, contact], with no online check, unlike members.
            String dialDirect = activity.getString(R.string.general_calldirect_button);
            listDialog.setItems(new String[] { dialDirect, contactInfo },
                        new CustomDialogList.OnClickListener() {

                            public void onClick(int index) {
                                if (index ==  0) {
                                //Call button is pressed
                                    app.callUser(pe, true, actType);

                                }
                                else if (index == 1) {
                                //Add/remove contact button is pressed
                                    if (isContact)
                                        app.performRemoveContact(pe);
                                    else
                                        app.performAddContact(pe);
                                }

                                LongClickDialog.this.listDialog.dismiss();
                            }
                        });
        }
        else {
   			// Any other entity type gets no menu.
   			return null;
   		}

   		listDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back dismisses the stored dialog; returning false leaves the key event
				// unconsumed, so the dialog's own key handling still runs.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					LongClickDialog.this.listDialog.dismiss();
				return false;
			}
		});

   		// A back press or a touch outside the list closes it without choosing an item.
   		listDialog.setCancelable(true);
   		listDialog.setCanceledOnTouchOutside(true);

   		return listDialog;
   	}
}
