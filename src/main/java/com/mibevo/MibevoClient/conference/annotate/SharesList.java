package com.mibevo.MibevoClient.conference.annotate;

import com.mibevo.MibevoClient.ApplicationJni;

import java.util.ArrayList;

public class SharesList {
	private ApplicationJni vshareApplication; 
	private MibevoHandler mibevoHandler;
	
	private ArrayList<Share> _sharesList = new ArrayList<Share>();	 // Shares list 
	/**
	 * Holds ids only (name null), newest last; getLIFO scans from the end.
	 */
	private ArrayList<Share> _sharesLIFO = new ArrayList<Share>();	 // Shares LIFO	
	
	// Stores information for one share (name and id)
	static class Share {
		private String name = null;
		private String id = null;

		public Share(String name, String id) {
			this.name = name;
			this.id = id;
		}
		
		public Share(String uri) {
			this(null, uri);
		}		
		
		/**
		 * Expects at least three ':'-separated fields; fewer throws
		 * ArrayIndexOutOfBoundsException. The id keeps the first two and the name the third, so
		 * "p1:s7:Board" gives id "p1:s7" and name "Board". A fourth field and anything after it
		 * are dropped.
		 */
		public static Share getInstance(String keyAndName) {
			String key;
        	String tokenKeys[] = keyAndName.split(":");            	
        	key = tokenKeys[0] + ":" + tokenKeys[1];
        	String name = tokenKeys[2];
        	return new Share(name, key);
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getId() {
			return this.id;
		}		
	}

	/**
	 *  Constructor creates list of shares from startup data
	 */
	public SharesList(ApplicationJni vshareApplication, MibevoHandler mibevoHandler) {
		this.vshareApplication = vshareApplication;
		this.mibevoHandler = mibevoHandler;
		
		_sharesList.clear();
		
        // Displaying startup shares - if exists 
        String[] shares = vshareApplication.GetActiveShares();
        
        for (String share : shares) {
        	Share shareItem = Share.getInstance(share);
        	_sharesList.add(shareItem);
        	// Seeded in server order, so the last active share counts as the newest.
        	_sharesLIFO.add(new Share(shareItem.id));
        }
	}

	/**
	 *  Refresh list from server
	 */          
	public void refreshListFromServer() {
		_sharesList.clear();
		
        String[] shares = vshareApplication.GetActiveShares();
        
        for (String share : shares) {
        	Share shareItem = Share.getInstance(share);
        	_sharesList.add(shareItem);        	
        }		
	}	
	
	/**
	 *  Add share to the LIFO array list 
	 */
	public void addLIFO(String sid) {		
		_sharesLIFO.add(new Share(sid));
	}
	
	/**
	 *  Compares participant Ids 
	 */
	private boolean pidCompare(String uri1, String uri2) {
		String items[] = uri1.split(";");
		String myItems[] = uri2.split(";");
		if (items[0].equals(myItems[0])) {
			return true;
		}
		return false;
	}
	
	/**
	 *  Clear client's share from the LIFO array list 
	 */
	public void removeLIFO(String sid) {
		for (int i = 0; i < _sharesLIFO.size(); ++i) {
			if (pidCompare(_sharesLIFO.get(i).getId(), sid)) {
				_sharesLIFO.remove(i--);
			}
		}
	}
	
	/**
	 *  Get the latest share in the LIFO that is not this client's own
	 */
	public String getLIFO() {
		for (int i = _sharesLIFO.size() - 1; i >= 0; --i) {
			if (!pidCompare(_sharesLIFO.get(i).getId(), vshareApplication.GetMyPID())) {
				return _sharesLIFO.get(i).getId();
			}
		}
		return null;
	}
	
	public ArrayList<String> getNamesList() {
		// Refreshes on every call, so positions used later with getUriByPosition refer to this
		// refresh.
		refreshListFromServer();
		
		ArrayList<String> _sharesNamesList = new ArrayList<String>();	 // Shares list		
		
        for (int i = 0; i < _sharesList.size(); ++i) {
        	_sharesNamesList.add(_sharesList.get(i).getName());        	
        }	
        
		return _sharesNamesList;
	}
	
	/**
	 *  Return shares list size
	 */
	public int size() {
		return _sharesList.size();
	}

	/**
	 *  Clear
	 */
	public void clear() {
		_sharesList.clear();
		_sharesLIFO.clear();
	}
	
	/**
	 *  Return participant ID by position 
	 */
	public String getUriByPosition(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list.
		return _sharesList.get(position).getId();
	}
	
	/**
	 *  Return position for participant
	 */
	public int getSharePosition(String id) {
		for (int i = 0; i < _sharesList.size(); ++i) {
			if (pidCompare(_sharesList.get(i).getId(), id)) {
				return i;
			}
		}
		// -1 means no share matches the prefix.
		return -1;
	}	
	
	/**
	 *  Return share name by share Id
	 */
	public String getShareName(String id) {
		refreshListFromServer();
		
		for (int i = 0; i < _sharesList.size(); ++i) {
			if (pidCompare(_sharesList.get(i).getId(), id)) {
				return _sharesList.get(i).getName();
			}
		} 
		
		return null;
	}
}
