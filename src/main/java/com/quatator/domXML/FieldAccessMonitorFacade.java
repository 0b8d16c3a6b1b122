/*
 * Passes each delete, read and update callback, plus the id-management and active-state queries,
 * on to an optional delegate monitor that setFieldAccessMonitor can replace at any time, so
 * callers can always notify this facade without checking for a monitor. With no delegate set, the
 * callbacks do nothing and both queries return false.
 */
package com.quatator.domXML;

import org.jdom2.Element;

/**
 * Facade for monitoring field access.
 */
public final class FieldAccessMonitorFacade implements IFieldAccessMonitor {
    
    private IFieldAccessMonitor fieldAccessMonitor;
    
    @Override
    public void onDelete(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index) {
        if (fieldAccessMonitor != null) {
            fieldAccessMonitor.onDelete(dataCollection, fieldId, element, index);
        }
    }

    @Override
    public void onRead(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index, String value, ElementPathExpression governingElementPath) {
        if (fieldAccessMonitor != null) {
            fieldAccessMonitor.onRead(dataCollection, fieldId, element, index, value, governingElementPath);
        }
    }

    @Override
    public void onUpdate(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index, String value, ElementPathExpression governingElementPath) {
        if (fieldAccessMonitor != null) {
            fieldAccessMonitor.onUpdate(dataCollection, fieldId, element, index, value, governingElementPath);
        }
    }

    @Override
    public boolean managesIdAttributes() {
        // With no delegate, callers are told that id attributes are not managed.
        if (fieldAccessMonitor != null) {
            return fieldAccessMonitor.managesIdAttributes();
        }
        return false;
    }

    public IFieldAccessMonitor getFieldAccessMonitor() {
        return fieldAccessMonitor;
    }

    /**
     * Null is accepted and turns every call into a no-op.
     */
    public void setFieldAccessMonitor(IFieldAccessMonitor fieldAccessMonitor) {
        this.fieldAccessMonitor = fieldAccessMonitor;
    }

    @Override
    public boolean isActive() {
        if (fieldAccessMonitor != null) {
            return fieldAccessMonitor.isActive();
        }
        return false;
    }

    @Override
    public void setIsActive(boolean isActive) {
        // With no delegate the requested state is dropped rather than stored, so a delegate set
        // later keeps its own state.
        if (fieldAccessMonitor != null) {
            fieldAccessMonitor.setIsActive(isActive);
        }
    }

}
