package com.quatator.product;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.ResourceException;

import java.util.logging.Logger;

/**
 * Base common implementation for a product construction item.
 */
public abstract class BaseProductItem implements Comparable<BaseProductItem>
{
    private static final Logger LOGGER = LoggingManager.getLogger(BaseProductItem.class.getPackage().getName());

    /**
     * Always "/", regardless of the platform's file separator.
     */
    public static final String FILE_SEPARATOR = "/";

	/** Title attribute tag. */
	private static final String TITLE_TAG = "title";
	/** Description attribute tag*/
	private static final String DESCRIPTION_TAG = "description";
	protected String id;
	protected boolean dirty;
	/**
	 * 0 means unchanged and Artifact treats 2 as delete. No other values are interpreted here.
	 */
	protected int updateMode = 0;
	protected String title;
	protected String description;

	/**
	 * Gets the unique id for this product item that it was created with. This field cannot be
	 * updated after the product item is created.
	 *
	 * @return the unique key
	 */
	public String getId()
	{
		return this.id;
	}

	/**
	 * Get the update mode associated with this product item.
	 *
	 * @return the update mode
	 */
	public final int getUpdateMode()
	{
		return this.updateMode;
	}

	/**
	 * Get the update mode that we will realize given the fact that a product parent could have supplied a higher
	 * level default, and the update mode is not explicit.
	 *
	 * @param parentProduct the parent product to this product item
	 *
	 * @return the normalized update mode
	 */
	public final int getNormalizedUpdateMode(Product parentProduct)
	{
		// A Product uses its own mode. An item uses its parent's mode when that is non-zero,
		// otherwise its own. Parent 2 with item 0 gives 2; parent 0 with item 2 gives 2.
		if (this instanceof Product)
		{
			return getUpdateMode();
		}

		int parentUpdateMode = parentProduct.getUpdateMode();
		// 0 means unchanged
		if (parentUpdateMode != 0)
		{
			return parentUpdateMode;
		}

		return getUpdateMode();
	}

	/**
	 * Sets the update mode to apply while writing this product item to a {@code Product}.
	 *
	 * @param mode the update mode; any value other than 0 (unchanged) marks this item as dirty
	 */
	public void setUpdateMode(int mode)
	{
		this.updateMode = mode;
		// Setting mode 0 leaves the dirty flag as it was.
		if (mode != 0)
		{
			this.dirty = true;
		}
	}

	/**
	 * Has any changes been made to this product item?
	 *
	 * @return TRUE if there have been any changes.
	 */
	public boolean isDirty()
	{
		return this.dirty;
	}

	/**
	 * Allows setting or clearing the dirty bit. Clearing it also resets the update mode to unchanged.
	 * 
	 * @param dirty set to true marks the item as dirty and set to false, clears this value. This
	 *        value is not ored with the current value.
	 */
	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;

		// Clearing the dirty flag also forgets the update mode, so a committed change is not
		// applied again.
		if (!this.dirty)
		{
			this.updateMode = 0;
		}
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// hashCode, equals and compareTo all depend only on id, so id must be non-null. Items of
		// different subclasses with the same id are equal.
		return this.id.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object another)
	{

		if (another instanceof BaseProductItem)
		{
			if (another == this)
			{
				return true;
			}
			return compareTo((BaseProductItem) another) == 0;
		}
		return false;
	}

    /**
     * Compare this base product item to another base product item by id.
     * 
     * @param compare compare this base product item by id to another base product item
     * @return <ul><li>&lt;0 if $id is less than the id of the item being compared</li>
     *             <li>0 if $id is equal to the id of the item being compared</li>
     *             <li>&gt;0 if $id is greater than the id of the item being compared</li></ul>
     */
	@Override
    public int compareTo(BaseProductItem compare)
    {
        return this.id.compareTo(compare.id);
    }
	
	/**
	 * Get the description for this productItem.
	 *
	 * @return the description
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Set the description for this productItem.
	 *
	 * @param description the description
	 */
	public void setDescription(String description)
	{
		this.description = description;
		setDirty(true);
	}

	/**
	 * Get the title for this product construction item.
	 *
	 * @return the title
	 */
	public String getTitle()
	{
		return this.title;
	}

	/**
	 * Sets the title for this product construction item. The title value is intended to serve as a
	 * suitable text heading to this product item.
	 *
	 * @param title title value
	 *
	 * <p>
	 * Changes as a result of this call alone cause this product instance to be marked as dirty.
	 */
	public void setTitle(String title)
	{
		this.title = title;
		setDirty(true);
	}

	/**
	 * Verify that the values are minimally not null.
	 *
	 * @throws ResourceException standard
	 */
	abstract void verify() throws ResourceException;

	/**
	 * Copy the last updates to the underlying database.
	 *
	 * @param commitAll whether the external meta data is written as well
	 *
	 * @throws ResourceException standard
	 */
	abstract void commit(boolean commitAll) throws ResourceException;

	/**
	 * Be sure that the value is not null.
	 *
	 * @param dataItem the data item value to validate
	 * @param dataItemName the name of the data item
	 *
	 * @throws ResourceException standard
	 */
	protected void validateDataItem(Object dataItem, String dataItemName) throws ResourceException
	{
		boolean isValid = true;

		if (dataItem != null)
		{
			if (dataItem instanceof String)
			{
				// An empty string fails like null. Any other non-null type passes.
				isValid = ((String) dataItem).length() > 0;
			}
		}
		else
		{
			isValid = false;
		}

		if (!isValid)
		{
			throw new ResourceException(getClass().getName() + "." + dataItemName
			  + " is null or is a string that is empty. Verification failed on product item id: " + getId());
		}
	}

	/**
	 * Copy the title and description from the source product item into this product item and mark it as dirty.
	 *
	 * @param sourceProductItem the source product item
	 *
	 * @throws ResourceException standard
	 */
	protected void copy(BaseProductItem sourceProductItem) throws ResourceException
	{
		setDescription(sourceProductItem.getDescription());
		setTitle(sourceProductItem.getTitle());
		setDirty(true);
	}

	/**
	 * Write the standard attributes to the product database.
	 *
	 * @param productDatabase a reference to the memory resident product database
	 * @param elementPath the xPathExpression to the element that will contain the attributes for this artifact
	 */
	protected void write(APDataCollection productDatabase, ElementPathExpression elementPath)
	{
		// Presence is checked once, before any attribute is written.
		boolean elementPresent = (productDatabase.getCount(elementPath.getExpressionWithAllPredicates()) > 0) ?
		  true : false;

		// A null description removes the stored attribute, but only when the element already
		// exists.
		if (description != null)
		{
			productDatabase.setAttributeText(elementPath.getExpressionWithAllPredicates(), DESCRIPTION_TAG, description);
		}
		// if the element path does not exist, then there is nothing to remove so ignore this situation
		else if (elementPresent)
		{
			productDatabase.deleteAttribute(elementPath.getExpressionWithAllPredicates(), DESCRIPTION_TAG);
		}
		// Title follows the same rule as description: null removes the attribute if the element
		// exists.
		if (this.title != null)
		{
			productDatabase.setAttributeText(elementPath.getExpressionWithAllPredicates(), TITLE_TAG, this.title);
		}
		// if the element path does not exist, then there is nothing to remove so ignore this situation
		else if (elementPresent)
		{
			productDatabase.deleteAttribute(elementPath.getExpressionWithAllPredicates(), TITLE_TAG);
		}
	}

	/**
	 * Read the standard attributes into memory.
	 *
	 * @param productDatabase a reference to the memory resident product database
	 * @param elementPath the xpathexpression to the element that will contain the attributes for this artifact
	 */
	protected void read(APDataCollection productDatabase, ElementPathExpression elementPath)
	{
		// Fields are assigned directly rather than through the setters, so reading does not mark
		// the item dirty. Absent attributes come back as null.
		description = productDatabase.getAttributeText(elementPath.getExpressionWithAllPredicates(), DESCRIPTION_TAG);
		title = productDatabase.getAttributeText(elementPath.getExpressionWithAllPredicates(), TITLE_TAG);
	}
}
