package com.quatator.rest;

import com.quatator.utils.AppProperties;

/**
 * constant definition for http resources
 *
 */
public interface IResourceConstants {
  
    /**
     * The base URI path for the REST service.
     * This property can be overridden via the application properties (Key: application.rest_api_uri,
     * default value: /api).
     * 
     * Note that this value is NOT the complete base URI for REST. It is prepended
     * to other paths.
     */
    public static final String API_PATH = AppProperties.getAppProperties().
        getStringProperty( "application.rest_api_uri", "/api" );
    
    /**
     * The base URI path component prepended to the REST element paths.
     * 
     * If this is defined to be something other than the
     * empty string, it should begin with '/' and should NOT end with '/'. 
     * I.e. if prepended to other elements, it should make a 'proper' URI
     */
    public static final String API_BASE_PATH = "";
    
    /**
     * Workitem sub path
     */
    public static final String WORKITEM_PATH = "/workitems";
    
    /**
     * Account sub path
     */
    public static final String ACCOUNT_PATH = "/accounts";
    
    /**
     * Path to access workitems
     */
    public static final String WORKITEM_API_PATH = API_BASE_PATH + "/workitems";
    
    /**
     * Product sub path.  The product part of the REST Service uri
     */
    public static final String PRODUCT_PATH = "/products";
    
    /**
     * Path to access product metadata.  Does NOT include the main
     * service URI (use API_PATH in front of this if you want the whole thing)
     */
    public static final String PRODUCT_API_PATH = API_BASE_PATH + PRODUCT_PATH;
    
    /**
     * rawproduct sub path.  The raw product part of the REST Service uri
     */
    public static final String RAWPRODUCT_PATH = "/resources";
    
    /**
     * Path to access rawproduct metadata.  Does NOT include the main
     * service URI (use API_PATH in front of this if you want the whole thing)
     */
    public static final String RAWPRODUCT_API_PATH = API_BASE_PATH + RAWPRODUCT_PATH;
    
    /**
     * Worklist sub path
     */
    public static final String WORKLIST_PATH = "/worklists";
    
    /**
     * Path to access worklists
     */
    public static final String WORKLIST_API_PATH = API_BASE_PATH + WORKLIST_PATH;
    
    /**
     * Lookup sub path
     */
    public static final String LOOKUP_PATH = "/lookups";
    
    /**
     * Path to access Base Lookup
     */
    public static final String LOOKUP_API_PATH = API_BASE_PATH + LOOKUP_PATH;
    
    /**
     * Workitem assistant sub path
     */
    public static final String WORKITEMASSISTANT_PATH = "/workitemassistants";
    
    /**
     * PDF sub path
     */
    public static final String PDF_PATH = "/pdfs";
    
    /**
     * uploadwriter sub path
     */
    public static final String UPLOAD_WRITER = "/uploadwriter";

}
