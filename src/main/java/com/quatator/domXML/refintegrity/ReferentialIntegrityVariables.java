package com.quatator.domXML.refintegrity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.widgets.LOBCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class containing variables leveraged in <code>ValidationActions</code>
 *
 * @see <code>ValidationAction</code>
 *
 */

public class ReferentialIntegrityVariables {
    /**
     * Every value lives in this one map under the name constants below, and each getter casts what
     * it finds. A getter for a value that was never added returns null, except getDataAccessType.
     */
    private Map<String, Object> variables = new HashMap<String, Object>();

    private static final String LOBCODE_NAME = "LOBCODE";

    private static final String DATAMANAGER_NAME = "DATAMANAGER";

    private static final String DATAACCESS_TYPE_NAME = "DATAACCESS_TYPE";

    private static final String APDATACOLLECTION_NAME = "APDATACOLLECTION";


    /**
     * @return the <code>LOBCODE</code> variable passed along that pertains to the <code>ValidationAction</code>
     */

    public LOBCode getLOBCode() {
        return (LOBCode) variables.get(LOBCODE_NAME);
    }


    public void addLOBCode(LOBCode lobCode) {
        variables.put(LOBCODE_NAME, lobCode);
    }

    /**
     * Returns any business function library specified by the <code>ValidationAction</code>
     * @see Business Function
     * @return the business function library, if any, specified by the <code>ValidationAction</code>
     */

    public Object getDataManager() {
        return variables.get(DATAMANAGER_NAME);
    }


    public void addDataManager(Object dataManager) {
        variables.put(DATAMANAGER_NAME, dataManager);
    }



    public void addDataAccessType(int dataAccessType) {
        variables.put(DATAACCESS_TYPE_NAME, dataAccessType);
    }

    /**
     * @return the data access type required by the <code>ValidationAction</code>
     */

    public int getDataAccessType() {
        // The value is unboxed here, so this throws NullPointerException if addDataAccessType was
        // never called.
        return (Integer) variables.get(DATAACCESS_TYPE_NAME);
    }

    public void addAPDataCollection(APDataCollection apDataCollection) {
        variables.put(APDATACOLLECTION_NAME, apDataCollection);
    }

    public APDataCollection getAPDataCollection() {
        return (APDataCollection) variables.get(APDATACOLLECTION_NAME);
    }

    public boolean policyChangeManagementIsInEffect() {
        // This throws NullPointerException when no APDataCollection has been added.
        return getAPDataCollection().hasOriginalDocument();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */

    @Override
    public String toString() {
        return variables.toString();
    }
}
