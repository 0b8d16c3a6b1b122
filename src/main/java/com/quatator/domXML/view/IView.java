package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.shared.APException;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * An interface used to enable access/modification of data directly on the DOM Tree.
 * <p>
 * The View interface defines the basic view of data on the DOM Tree. A view of data enables data
 * to be searched and updated on the DOM tree to facilitate the update of the data with new values.
 * 
 * Classes might implement this interface to specify how to search for different classes of data
 * stored in the DOM tree (i.e. there could be an aggregate view, radio button view, checkbox view,
 * etc).
 * 
 */
public interface IView extends Serializable{

	/**
	 * Initialization method. Used to parse a view definition into a view object that is used to
	 * parse, load and store data in a data collection.
	 * 
	 * @param viewElement
	 *            The configuration definition representation (a parsed view file/viewElement) the
	 *            the data collection to structure the view.
	 * @throws APException
	 *             Thrown if the View object can not be created.
	 */
	void init( Element viewElement) throws APException;

	/**
	 * Update data on the DOM Tree.
	 * 
	 * @param apData
	 *            The APDataCollection which is used for information about the data that needs
	 *            to be updated.
	 * @param idArray
	 *            A single dimensional array of ID's about the element to be checked
	 * @param value
	 *            The value that needs to be updated for this view. The behavior of this update
	 *            is view specific. 
	 *            
	 * @param associatedElementPath 		the element path to be used to build the fields in the view
	 *            
	 */
	void update( APDataCollection apData, int[] idArray, String value, String associatedElementPath);

	/**
	 * Retrieves the data for this view.
	 * 
	 * @param apData
	 *            The APDataCollection, which is used for information about the data that needs
	 *            to be read.
	 * @param idArray
	 *            A single dimensional array of ID's about the element to be checked
	 * @param defaultValueIn
	 *            The default value to perform the read operations on.
	 * @param associatedElementPath 		the element path to be used to build the fields in the view
  
	 * @return The found field data
	 * @throws APException
	 *             Thrown if the data can not be read.
	 */
	String read( APDataCollection apData, int[] idArray, String defaultValueIn, String associatedElementPath) throws APException;

	/**
	 * A interface delete method which provides a view specific method for removing data from the DOM Tree.
	 * 
	 * @param apData
	 *            The APDataCollection, which is used for information about the data that needs
	 *            to be deleted.
	 * @param idArray
	 *            A single dimensional array of ID's about the element to be checked
	 * @param associatedElementPath 		the element path to be used to build the fields in the view
  
	 */
	void delete(APDataCollection apData, int[] idArray, String associatedElementPath);
	
	/**
	 * Get the identification of this view.
	 * 
	 * @return Returns the identification of this view.
	 **/
	String getId();

	/**
	 * Returns an element path expression for a given element path.
	 * 
	 * @param apData
	 *            The APDataCollection, which is used for information about the data that needs
	 *            to be read.
 	 * @param associatedElementPath 		the element path to be used to build the fields in the view
	 * @return element path expression based on the element Path 
	 */
	ElementPathExpression getElementPath( APDataCollection apData, String associatedElementPath);

	/**
	 * Get the view title.
	 * 
	 * @return Returns the view title.
	 */
	String getTitle();

	/**
	 * Determine if the given value is empty for this view.
	 *
	 * @param  valueToCheck    The value to check for emptiness.
	 * @return <code>true</code> if the value is empty for this view
	 */
	boolean isEmptyValue( String valueToCheck);

}
