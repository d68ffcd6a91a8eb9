/*
 * Carries one conference attendee's URI and display name, plus guest and selection flags, as a
 * serializable value. Constructors reset every field through portalEntityInit before applying
 * arguments. Matching compares names and URIs by string equality, and merge concatenates two
 * attendee arrays into a new one.
 */
package com.mibevo.MibevoClient.entities;

import java.io.Serializable;

public class AttendeeEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;
	private String displayName;
	private boolean isSelected;
	private boolean isGuest;
	
	/**
	 * Resets the strings to empty rather than null, so toString and the Equals methods have
	 * non-null strings unless a setter later stores null.
	 */
	public void portalEntityInit() {
		uri = "";
		displayName = "";
		isSelected = false;
		isGuest = false;
	}
	
	
	 /**
	  * Calls portalEntityInit first, so the flags start false before uri and displayName are
	  * overwritten.
	  */
	 public AttendeeEntity(final String uri,final String displayName) {
	 	portalEntityInit();
		this.uri = uri;
		this.displayName = displayName;
	 }

    public AttendeeEntity() {
    	portalEntityInit();
	 }
    
    public boolean Equals(AttendeeEntity obj)
    {
    		return ( this.displayName.equals(obj.displayName)
                	&& this.uri.equals(obj.uri) );
    }
    
    /**
     * Matches on display name only, ignoring the URI; a null argument yields false.
     */
    public boolean Equals(PortalEntity obj)
    {
    		return (obj != null && (this.displayName.equals(obj.getDisplayName())));
    }

	@Override
	public String toString() {
		return "PortalEntity [uri=" + uri + ", displayName=" + displayName + "]";
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public boolean getIsGuest(){
		return isGuest;
	}

	public void setIsGuest(boolean val){
		isGuest = val;
	}
	
	/**
	 * Builds a new array of length a.length + b.length with all of a first, then b in order; for
	 * example, a of length 2 and b of length 3 give length 5 with b[0] at c[2].
	 */
	public static AttendeeEntity[] merge(AttendeeEntity[] a, AttendeeEntity[] b) {
	    AttendeeEntity[] c = new AttendeeEntity[a.length + b.length];

	    int index = 0;
	    for (index = 0; index < a.length; index++) {
	        c[index] = a[index];
	    }

	    // Continues from index == a.length, so index - a.length walks b from 0.
	    for (;index - a.length < b.length; index++) {
	        c[index] = b[index - a.length];
	    }

	    return c;
	}

	
	
}
