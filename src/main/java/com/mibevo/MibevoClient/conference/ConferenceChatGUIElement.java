/*
 * Runs the in-call chat panel and a banner that flags incoming messages. addOutput files each
 * incoming message into a conversation from getConversation. It refreshes the shared
 * ConferenceChatListAdapter when that conversation is on screen, and it raises the banner when the
 * panel is hidden or the message belongs to another conversation. Text sent from chatInput is
 * added to curConversation and sent through app, either to the group or to the peer uri. Tapping
 * the banner either switches the open panel to the conversation that raised it or opens the panel.
 * incrementSecCount reports true once the banner has been counted 20 times without a new message.
 */
package com.mibevo.MibevoClient.conference;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.PortalEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat panel plus a transient alert banner for incoming messages. Conversations live in a map with
 * one group conversation and one conversation per peer uri.
 */
public class ConferenceChatGUIElement extends ConferenceGUIElement {
	
	static final String TAG = "ConferenceChatGUIElement";
	
	public class ChatEntry {
		
		/**
		 * Leaves fromMe false; addOutput uses it for incoming messages.
		 */
		public ChatEntry(boolean group, String u, String n, String m) {
			groupChat = group;
			uri = u;
			name = n;
			message = m;
		}
		/**
		 * Used for the local user's own messages, with fromMe true and a null uri.
		 */
		public ChatEntry(boolean from, boolean group, String u, String n, String m) {
			fromMe = from;
			groupChat = group;
			uri = u;
			name = n;
			message = m;
		}
		boolean groupChat;
		boolean fromMe;
		String uri;
		String name;
		String message;
	}

	public class ChatConversation {
		
		public ChatConversation(boolean group, String u, String n) {
			groupChat = group;
			uri = u;
			name = n;
		}
		
		/**
		 * Compares group flag, uri and name field by field; callers here compare conversations
		 * taken from the same map, where each key holds one object, so two lookups for the same
		 * key compare equal.
		 */
		public boolean equals(ChatConversation c) {
			if (c == null)
				return false;
			if (groupChat != c.groupChat)
				return false;
			if (uri.equals(c.uri) == false)
				return false;
			if (name.equals(c.name) == false)
				return false;
			
			return true;
		}
		
		public void addEntry(ChatEntry entry) {
			list.add(entry);
		}
		
		public int getCount() {
			return list.size();
		}
		
		public ChatEntry getEntry(int i) {
			// Out-of-range indexes return null instead of throwing.
			if (i >= 0 && i < list.size())
				return list.get(i);
			else
				return null;
		}
		
		boolean groupChat;
		String uri;
		String name;
		List<ChatEntry> list = new ArrayList<ChatEntry>();
	}

    Activity activity;
    ApplicationJni app;
    Object lock = new Object();    

    private Map<String, ChatConversation> conversationList = new HashMap<String, ChatConversation>();
    /**
     * Conversation shown in the panel. It stays null until the first message or chat session, and
     * addOutput only sets it while it is still null.
     */
    private ChatConversation curConversation = null; 
    /**
     * Conversation that raised the banner; chatClickListener switches the panel to it.
     */
    private ChatConversation alertConversation = null; 
    /**
     * Reset to 0 by each message that keeps or raises the banner, and advanced only by
     * incrementSecCount while the banner is up.
     */
    private int alertSecCount = 0;
	private boolean alertShowing = false;
	
	private LinearLayout chatLayout;
	private LinearLayout chatAlertLayout;
	private Animation animationFadeIn;
    private Animation animationFadeOut;
    private ListView lv = null;
    private EditText chatInput = null;
    private ImageView chatCancel = null;
    private TextView alertText = null;
    private TextView chatHeader = null;
    private ConferenceChatListAdapter adapter = null;

	public ConferenceChatGUIElement(boolean hangupOverlayDrawn, Activity a) {
		super(CHAT_WIDGET, DO_NOT_TIMEOUT, hangupOverlayDrawn);
		
		Log.d(TAG, "Constructor begin");
		
		activity = a;
		
		chatLayout = (LinearLayout) a.findViewById(R.id.chat_layout);
		// Clearing the animation before hiding lets the panel start hidden without playing a fade.
		chatLayout.setAnimation(null);
		chatLayout.setVisibility(View.GONE);
		chatInput = (EditText)a.findViewById(R.id.chat_input);
		chatInput.setOnEditorActionListener(chatInputListener);
		chatCancel = (ImageView)a.findViewById(R.id.chat_cancel_button);
		chatCancel.setOnClickListener(cancelClickListener);
		chatHeader = (TextView)a.findViewById(R.id.chat_out_heading);
		
		chatAlertLayout = (LinearLayout) a.findViewById(R.id.chat_alert_layout);
		chatAlertLayout.setAnimation(null);
		chatAlertLayout.setVisibility(View.GONE);
		chatAlertLayout.setOnClickListener(chatClickListener);
		alertText = (TextView)a.findViewById(R.id.chat_alert_output);
		
		lv = (ListView) a.findViewById(R.id.chat_output_list);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		
		app = (ApplicationJni)activity.getApplication();
		adapter = new ConferenceChatListAdapter(activity, app);
		lv.setAdapter(adapter);

		animationFadeIn = AnimationUtils.loadAnimation(a, R.anim.incall_gui_fadein);
    	animationFadeOut = AnimationUtils.loadAnimation(a, R.anim.incall_gui_fadeout);

    	Log.d(TAG, "Constructor end");
	}
	
	@Override
	public void destroy() {
	    super.destroy();
	    activity = null;
	    app = null;
	    adapter = null;
	}
	
	@Override
	public void setVisibility(boolean newVisible, int gravity) {
		super.setVisibility(newVisible, gravity);

		if (newVisible) {
			chatLayout.setAnimation(animationFadeIn);
			chatLayout.setVisibility(View.VISIBLE);
			updateDimensions();
		} else {
			// While the banner is up, hiding only takes down the banner and leaves the panel
			// layout as it is; the base class state has already been set to hidden above.
			if (alertShowing) {
				hideAlert();
			} else {
				chatLayout.setAnimation(animationFadeOut);
				chatLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void orientationChanged() {
		if (visible) {
			updateDimensions();
		}
	}
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Banner first, then panel, then the soft keyboard, which is closed using the input
			// field's window token.
			hideAlert();
			setVisibility(false, ANIMTYPE_NORMAL);
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
		}
	};

	private View.OnClickListener chatClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideAlert();
			// Banner tapped with the panel open: switch to the conversation that raised it. With
			// the panel closed it just opens on curConversation as it was.
			if (visible) {
				adapter.update(alertConversation);
				curConversation = alertConversation;
				updateHeader(curConversation.groupChat, curConversation.name);
			} else {
				setVisibility(true, ANIMTYPE_NORMAL);
			}
		}
	};

	TextView.OnEditorActionListener chatInputListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Log.d(TAG, "chatInputListener: actionId=" + actionId);
			
			// Only the keyboard's send action sends anything; the method returns true in every
			// case so the event is consumed, and blank input is dropped.
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				String msg = v.getText().toString().trim();
				if (msg.length() == 0)
					return true;
				PortalEntity mine = app.GetMyEntity();
				// The message is echoed into the panel right away with the local display name,
				// before it is handed to the native send call.
				ChatEntry entry = new ChatEntry(true, curConversation.groupChat, null, mine.getDisplayName(), msg);
				curConversation.addEntry(entry);
				adapter.update(curConversation);
				v.setText("");
				if (curConversation.groupChat) {
					app.LmiAndroidJniSendGroupChatMsg(msg);					
				} else {
					// A one-to-one conversation without a uri keeps the local entry but sends
					// nothing.
					if (curConversation.uri != null) {
						app.LmiAndroidJniSendChatMsg(curConversation.uri, msg);
					}
				}
			}
			return true;
		}
	};
    
    private void updateDimensions() {
        // Width and height percentages come from integer resources and are applied to
        // chat_layout_main by the base class.
        int percentW = activity.getResources().getInteger(R.integer.incall_chat_percent_width_with_keyboard);
        int percentH = activity.getResources().getInteger(R.integer.incall_chat_percent_height_with_keyboard);
        updateDimensions(activity, R.id.chat_layout_main, percentW, percentH);
	}
    
    private void hideAlert() {
		// The guard makes the fade-out run only once per banner.
		if (alertShowing) {
			chatAlertLayout.setAnimation(animationFadeOut);
			chatAlertLayout.setVisibility(View.GONE);
			alertShowing = false;
		}
    }
    
    private void updateHeader(boolean group, String name) {
    	if (chatHeader != null) { 
    		if (group == true) {
    			chatHeader.setText(activity.getResources().getString(R.string.chat_group_heading));
    		} else {
    			chatHeader.setText(name);
    		}
    	}
    }
    
    public void addOutput(boolean group, String uri, String name, String msg) {
    	
    	ChatConversation c = getConversation(group, uri, name);
    	// The first conversation that ever receives a message becomes the shown one and sets the
    	// header.
    	if (curConversation == null) {
    		curConversation = c;
    		updateHeader(group, name);
    	}

    	ChatEntry entry = new ChatEntry(group, uri, name, msg);
    	c.addEntry(entry);

    	// The adapter reads straight from the conversation's list, so refreshing is needed only
    	// when the new entry belongs to the shown conversation.
    	if (c.equals(curConversation)) {
	    	adapter.update(curConversation);
    	}
    	
    	// Example: the panel is open on group chat and Bob sends a private message, so the banner
    	// shows "Bob: hi" because the conversations differ.
    	if (!visible || !c.equals(curConversation)) {
    		if (alertText != null) {
	    		// Name and message are HTML-encoded so any markup in them shows as plain text;
	    		// only the "name:" part is bold, and a null name or message becomes "".
	    		alertText.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(name == null ? "" : name) + ":</b> "
	    				+ TextUtils.htmlEncode(msg == null ? "" : msg)));
	    		// If the banner is already up, only its text changes and alertConversation keeps
	    		// the conversation that first raised it.
	    		if (chatAlertLayout.getVisibility() != View.VISIBLE) {
	    			chatAlertLayout.setAnimation(animationFadeIn);
	    			chatAlertLayout.setVisibility(View.VISIBLE);
	    			alertShowing = true;
	    			alertConversation = c;
	   	        }
	   	        alertSecCount = 0;
    		}
    	}
    }
    
    @Override
    public boolean incrementSecCount() {
    	boolean time = false;
    	if (alertShowing) {
            alertSecCount++;
            // Example: 20 calls with no new message make this return true, and it keeps returning
            // true on later calls because the count only resets in addOutput.
            if (alertSecCount >= 20) {
                time = true;
            }
    	}
    	return time;
    }
    
    public void startChatSession(String uri, String name) {
    	ChatConversation c = getConversation(false, uri, name);
    	if (curConversation == null) {
    		curConversation = c;
    		updateHeader(false, name);
    	}
    	if (!c.equals(curConversation)) {
    		curConversation = c;
    		adapter.update(curConversation);
    		updateHeader(false, name);
    	}
    	if (!visible) {
    		setVisibility(true, View.VISIBLE);
    	}
    }
    
    /**
     * Group chat uses the fixed key "groupChat" and others use the peer uri, so peers with the
     * same display name keep separate conversations.
     */
    private ChatConversation getConversation(boolean group, String uri, String name) {
    	String key;
    	
    	// The name stored for a conversation is the one passed when it was first created; later
    	// calls with another name for the same key do not change it.
    	if (group)
    		key = "groupChat";
    	else
    		key = uri;
    	
    	ChatConversation c = conversationList.get(key);
    	if (c == null) {
    		c = new ChatConversation(group, uri, name);
    		conversationList.put(key, c);
    	}
    	return c;
    }
}
