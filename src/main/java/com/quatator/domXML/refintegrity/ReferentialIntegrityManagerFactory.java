package com.quatator.domXML.refintegrity;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;

/**
 * Factory used to create the referential integrity manager.
 * 
 */

public final class ReferentialIntegrityManagerFactory {

    private static final String CLASS_NAME_PROP_NAME_TAG = "referential_integrity_manager_class_name";

    /** private constructor in order to prevent instantiation */
    private ReferentialIntegrityManagerFactory() {
    }

    /**
     * Create the referential integrity manager, initialize it and return it for use.
     * 
     * @param variables initialization parameter
     * @return the referential integrity manager, initialized
     * @throws APException any problems, such as missing properties, incorrect property values, etc.
     */
    public static IReferentialIntegrityManager create(final ReferentialIntegrityVariables variables) throws APException {
        // The resolved name is what is passed on to GenericFactory.create. If it resolves to null,
        // no manager is created.
        String propertyName = BasicReferentialIntegrityManager.resolvePropertyName(variables, CLASS_NAME_PROP_NAME_TAG);
        if (propertyName == null) {
            return null;
        }

        IReferentialIntegrityManager referentialIntegrityMgr = (IReferentialIntegrityManager) GenericFactory.create(propertyName, (String) null);
        if (referentialIntegrityMgr != null) {
            // initialize is called right after construction, as the interface requires. A null
            // from the factory is returned as is.
            referentialIntegrityMgr.initialize(variables);
        }
        return referentialIntegrityMgr;
    }

}
