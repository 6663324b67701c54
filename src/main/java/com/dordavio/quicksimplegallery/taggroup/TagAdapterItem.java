/*
 * Holds one tag's state for a list adapter: id, name and the checked, changed and pinned flags
 * survive Java serialization, while the transient display fields do not. assignData copies another
 * item's values into this one, and toString gives the tag name for display.
 */
package com.dordavio.quicksimplegallery.taggroup;

import java.io.Serializable;

public class TagAdapterItem implements Serializable {
	public int id;
	public String tagName;
	public boolean checked = false;
	public boolean hasChanged = false;
	public boolean isPinned = false;
	/**
	 * Transient fields skip field initializers when deserialized, so they come back as false, 0 or
	 * null; for example, visible reads false after deserialization, not true.
	 */
	public transient boolean isMixed = false;
	public transient boolean isMixedOriginally = false;
	public transient boolean isTaggedOriginally = false;
	public transient int numItems = 0;
	public transient boolean visible = true;
	public transient int userDefinedThumbnailId = 0;
	public transient String userDefinedThumbnailFullPath = null;

	public void assignData(TagAdapterItem item) {
		this.id = item.id;
		this.isPinned = item.isPinned;
		this.tagName = item.tagName;
		this.checked = item.checked;
		this.hasChanged = item.hasChanged;
		this.isMixed = item.isMixed;
		this.isMixedOriginally = item.isMixedOriginally;
		this.numItems = item.numItems;
		this.visible = item.visible;
		this.userDefinedThumbnailId = item.userDefinedThumbnailId;
		this.userDefinedThumbnailFullPath = item.userDefinedThumbnailFullPath;
	}

	@Override
	public String toString() {
		return tagName;
	}
}
