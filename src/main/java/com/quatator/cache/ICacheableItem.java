package com.quatator.cache;

import com.quatator.version.VersionNumber;

import java.io.Serializable;

/**
 * Cacheable item interface
 */
public interface ICacheableItem extends Serializable {
	
	/**
	 * Gets the Id of this item
	 * 
	 * @return ID of the item
	 */
	public String getId();

	/** 
	 * Gets the {@link VersionNumber version} of this item; the version is used as a discriminator when storing
	 * multiple versions pertaining to a single id
	 * 
	 * @return the version
	 */
	public VersionNumber getVersion();
	
	
	/**
	 * returns true if the item has ever been written to disk (saved).
	 * @return <CODE>True</CODE> if the item exists on disk, <CODE>false</CODE> otherwise.
	 */
	public boolean isPersisted();

	
	/**
	 * Sets a flag indicating disk persistence state.
	 * 
	 * @param persisted set to reflect disk persistence state
	 * 
	 */
	public void setIsPersisted(boolean persisted);

}
