package com.quatator.domXML;

import org.jdom2.Element;

/**
 * Monitors field data access.
 */
public interface IFieldAccessMonitor {   
    /**
     * Called upon the completion of a field value read.
     * <p>
     * Under some circumstances value, fieldId.getElementName() and element.getName() values may differ. The input
     * element to fill could have an alias or it could be an element that descends from a choice or rather its value 
     * could have been qualified as RuntimeType.
     * </p>
     *
     * @param dataCollection The source data collection
     * @param fieldId The data collection specific field access identifier element/position/version
     * @param element The element read from (or matching search criteria)
     * @param position The positional array of the element
     * @param value The target element's value
     * @param governingElementPath ElementPathExpression that was used to read the element, otherwise null
     */
    public void onRead(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] position, String value, ElementPathExpression governingElementPath);

    /**
     * Called upon the completion of a field value update.
     * <p>
     * Under some circumstances value, fieldId.getElementName() and element.getName() values may differ. The input
     * element to fill could have an alias or it could be an element that descends from a choice or rather its value 
     * could have been qualified as RuntimeType.
     * </p>
     *
     * @param dataCollection The source data collection
     * @param fieldId The data collection specific field access identifier element/position/version
     * @param element The element (or newly created element matching search criteria) updated
     * @param position The positional array of the element
     * @param value The update value
     * @param governingElementPath ElementPathExpression that was used to write the element, otherwise null
     */
    public void onUpdate(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] position, String value, ElementPathExpression governingElementPath);

    /**
     * Called upon the completion of a field value delete.
     *
     * @param dataCollection The source data collection
     * @param fieldId The data collection specific field access identifier element/position/version
     * @param element The element (or newly created element matching search criteria) deleted
     * @param position The positional array of the element
     */
    public void onDelete(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] position);

    /**
     * Is id attribute management supported? Some callers track data through
     * id attributes and should indicate as such.
     *
     * @return <b>true</b> if id management is supported
     */
    public boolean managesIdAttributes();
    /**
     * Returns the monitor state of the active monitor.
     * @return true if currently monitoring, otherwise false.
     */
    public boolean isActive();

    /**
     * Sets the monitor status.
     * @param isActive A value of true indicates to monitor field access, otherwise no.
     */
    public void setIsActive(boolean isActive);
}
