/*
 * Builds sets of query parameter names from the IConstants names, through create or as the
 * prebuilt sets here; as a HashSet, each set keeps a name at most once, in no set order.
 */
package com.quatator.rest;

import java.util.HashSet;

/**
 * Collection implementation of queryParam names
 * 
 */
public class ParameterNames extends HashSet<String> {
    
    private static final long serialVersionUID = 2234178368712438291L;

    public static final ParameterNames WORK_ITEM_PARAMETER = create( 
        IConstants.WORK_ITEM_ID_QUERY_PARAM, IConstants.VERSION_PARAM );
    
    public static final ParameterNames STANDARD_WORK_ITEM_PARAMETERS = create( 
        IConstants.WORK_ITEM_ID_QUERY_PARAM, IConstants.ENTITY_ID_QUERY_PARAM, 
        IConstants.VERSION_PARAM);
    
    public static final ParameterNames VIEW_TYPE_PARAMETERS = create( 
        IConstants.VIEW_TYPE_PARAM );
    
    public static final ParameterNames RAW_PRODUCT_ARTIFACT_PARAMETERS = 
        create( IConstants.RETURN_ARTIFACT_META_DATA );
    
    /**
     * With no arguments the result is an empty set; a repeated name is kept once, so
     * create("version", "version") has size 1.
     */
    public static ParameterNames create( String ... parameterNames ) {
        
        final ParameterNames parameters = new ParameterNames();
        for ( String parameterName : parameterNames ) {
            parameters.add( parameterName );
        }
        return parameters;
    }
    
}
