package com.quatator.domXML.refintegrity;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

/**
 * Behavior for an entity used to oversee the (post change management) referential integrity of the data collection at hand.
 * 
 * <p>
 * Implementations must have a zero-arg constructor.
 * </p>
 *
 */

public interface IReferentialIntegrityManager {

    /**
     * Initialize the implementation. This method is to be called immediately after construction!
     * 
     * @param variables command object holding system governing parameters
     * 
     */
    void initialize(ReferentialIntegrityVariables variables);

    /**
     * Apply referential checking and cleansing to the data collection
     * 
     * @param dataCollection the target data collection
     * @throws APException if something severe goes wrong
     */
    void apply(APDataCollection dataCollection) throws APException;


}
