/*
 * Extends PortalEntity with a detailType marking an entry as a member, default room or room. Only
 * the copy constructor sets it; the other constructors leave it null.
 */
package com.mibevo.MibevoClient.entities;

public class MemberDetailsEntity extends PortalEntity {

	private static final long serialVersionUID = 1L;
	public enum MemberDetailEntityType {MEMBER, DEFAULTROOM, ROOM};
	public MemberDetailEntityType detailType;

	public MemberDetailsEntity() {
	}
	
	/**
	 * Copies the given entity through the parent's copy constructor, then tags it.
	 */
	public MemberDetailsEntity(PortalEntity entity, MemberDetailEntityType detailType) {
		super(entity);
		this.detailType = detailType;
	}

	public MemberDetailsEntity(String name, String type, String displayName, String tenant, String extension, String memberStatus, String icon) {
		super(name, type, displayName, tenant, extension, memberStatus, icon);
	}

	public MemberDetailsEntity(String name, Type type, String displayName, String tenant, String extension, String memberStatus, String icon) {
		super(name, type, displayName, tenant, extension, memberStatus, icon);
	}
}
