/*
 * Holds one attendee's state as an untyped entity reference plus status flags; every flag starts
 * false, and delete stays at the Java default false.
 */
package com.mibevo.MibevoClient.conference;

class AttendeeDetails
{
    /**
     * Typed as Object, so any reader must cast it back to its concrete type.
     */
    Object entity;
    boolean updated;
    boolean invited;
    boolean connected;
    boolean expanded;
    boolean pinned;
    boolean loudest;
    boolean micMuted;
    boolean cameraMuted;
    boolean delete;

    public AttendeeDetails(Object entity)
    {
        this.entity = entity;
        updated = false;
        invited = false;
        connected = false;
        expanded = false;
        pinned = false;
        loudest = false;
        micMuted = false;
        cameraMuted = false;
    }
}
