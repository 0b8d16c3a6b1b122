package com.quatator.rest;

import javax.ws.rs.core.MediaType;

/**
 * Delineates application specific static constants
 * 
 */
public interface IConstants {
    
    /**
     * Standard HTTP header acceptable response media type
     */
    public static final String ACCEPT_HEADER_NAME = "Accept";
    
    /**
     * Standard HTTP header describing the media type of a post request
     */
    public static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";

    /**
     * standard query param for work item id used in work item based http requests
     */
    public final static String WORK_ITEM_ID_QUERY_PARAM = "work_item_id";
    
    /**
     * view type request parameter
     */
    public final static String VIEW_TYPE_PARAM = "view_type";
    
    /**
     * section id param
     */
    public final static String SECTION_ID_PARAM = "section_id";
    
    /**
     * section type param
     */
    public final static String SECTION_TYPE_PARAM = "section_type";

    /**
     * version parameter for products and work items
     */
    public final static String VERSION_PARAM = "version";
    
    /**
     * string equivalent of zip media type
     */
    public static final String ZIP_MEDIA = "application/zip";
    
    /**
     * Zip media type
     */
    public static final MediaType ZIP_MEDIA_TYPE = new MediaType( "application", "zip" );

    /**
     * product id for rest urls
     */
    public static final String PRODUCT_ID = "productid";
    
    /**
     * products path element
     */
    public static final String PRODUCTS_PATH =  "/products";

    /**
     * products path element with product id parameter which indicates the 
     * unique product identifier
     */
    public static final String PRODUCT_PATH =  PRODUCTS_PATH + "/{" + PRODUCT_ID + "}";

    /**
     * true if the raw product rest should return artifact meta data
     */
    public static final String RETURN_ARTIFACT_META_DATA = "return_artifact_meta_data";
    
    /**
     * artifacts path element of the product
     */
    public static final String ARTIFACT_PATH_NO_ID = PRODUCT_PATH + "/artifacts";
    
    /**
     * artifact id for rest urls
     */
    public static final String ARTIFACT_ID = "artifactid";
    
    /**
     * artifacts path element of the product with the parameter for the artifacts product id
     */
    public static final String ARTIFACT_PATH_WITH_ID = PRODUCT_PATH + "/artifacts/{" +
        ARTIFACT_ID + "}";

    /**
     * dependencies path element of the product
     */
    public static final String DEPENDENCY_PATH_NO_ID = PRODUCT_PATH + "/dependencies";
    
    /**
     * dependency id for rest urls
     */
    public static final String DEPENDENCY_ID = "dependencyid";
    
    /**
     * dependencies path element of the product with the parameter for the depencies product id
     */
    public static final String DEPENDENCY_PATH_WITH_ID = PRODUCT_PATH + "/dependencies/{" +
        DEPENDENCY_ID + "}";

    /**
     * entity name query parameter
     */
    public final static String ENTITY_NAME_QUERY_PARAM = "entity_name";

    /**
     * entity id query parameter
     */
    public final static String ENTITY_ID_QUERY_PARAM = "entity_id";

    /**
     * transaction id query parameter
     */
    public final static String TRANSACTION_ID_QUERY_PARAM = "transaction_id";

    /**
     * standard query param for page id used in work item based http requests
     */
    public final static String PAGE_ID_QUERY_PARAM = "page_id";
    
    /**
     * standard query param for field id used in work item based http requests
     */
    public final static String FIELD_ID_QUERY_PARAM = "field_id";
    
    /**
     * transaction id for rest urls
     */
    public static final String TRAN_ID = "tranid";
    
    /**
     * page id for rest urls
     */
    public static final String PAGE_ID = "pageid";
    
    /**
     * section id for rest urls
     */
    public static final String SECTION_ID = "sectionid";
    
    /**
     * field id for rest urls
     */
    public static final String FIELD_ID = "fieldid";
    
    /**
     * option list id for rest urls
     */
    public static final String OPTION_LIST_ID = "listid";
    
    /**
     * option list paths element
     */
    public static final String OPTIONS_LIST_PATH = "/optionlistids";
    
    /**
     * option list path element with the parameter for the unique option list definition identifier
     */
    public static final String OPTION_LIST_PATH = OPTIONS_LIST_PATH + "/{" + 
        OPTION_LIST_ID + "}";
    
    /**
     * transaction paths element
     */
    public static final String TRANSACTIONS_PATH = "/transactions";
    
    /**
     * transaction path element with the parameter for the unique transaction definition identifier
     */
    public static final String TRANSACTION_PATH = TRANSACTIONS_PATH + "/{" + 
        TRAN_ID + "}";
    
    /**
     * pages paths element
     */
    public static final String PAGES_PATH = TRANSACTION_PATH + "/pages";
    
    /**
     * page path element with the parameter for the unique page definition identifier
     */
    public static final String PAGE_PATH = PAGES_PATH + "/{" + 
        PAGE_ID + "}";
    
    /**
     * filter info elements
     */
    public static final String FILTERS_PATH = "/filter_infos";

    /**
     * name of the filter path parameter
     */
    public final static String FILTER_NAME = "filter_name";
    
    /**
     * filter path element with the parameter for the filter name
     */
    public static final String FILTER_PATH = FILTERS_PATH + "/{" + 
        FILTER_NAME + "}";
    
    /**
     * sort info path
     */
    public static final String SORT_INFO_PATH = "/sort_info";
    
    /**
     * query info path
     */
    public static final String QUERY_INFO_PATH = "/query_info";

    /**
     * standard query param for work item type used in work item based http requests
     */
    public final static String WORK_ITEM_TYPE = "work_item_type";
    
    /**
     * standard query param for worklist type used in worklist http requests
     */
    public final static String WORK_LIST_TYPE = "worklistType";
    
    /**
     * standard query param for the name of the view to return
     */
    public final static String VIEW_NAME = "view_name";
    
    /**
     * workitem work list views path
     */
    public static final String VIEWS_PATH = "/views";
    
    /**
     * workitem view path element with the parameter for the unique view definition 
     * parameter
     */
    public static final String VIEW_PATH = VIEWS_PATH + "/{" + 
        VIEW_NAME + "}";
    
    /**
     * operators info path
     */
    public static final String OPERATORS_INFO_PATH = "/operator_infos";
    
    /**
     * saved searches information path
     */
    public static final String SAVED_SEARCHES_PATH = "/saved_searches";
    
    /**
     * parameter of the saved search identifier of an affected resource
     */
    public final static String SAVED_SEARCH_ID = "saved_search_id";
    
    /**
     * name of the 'realm' parameter in a standard code list lookup
     */
    public static final String LOOKUP_REALM = "realm";
    
    /**
     * name of the 'name' parameter in a standard code list lookup
     */
    public static final String LOOKUP_NAME = "name";
    
    /**
     * generic lookup realm resource path
     */
    public static final String LOOKUP_REALM_PATH = "/{" + LOOKUP_REALM +  "}";
    
    /**
     * generic lookup codelist resource path
     */
    public static final String LOOKUP_CODELIST_PATH = LOOKUP_REALM_PATH + "/{" + LOOKUP_NAME +  "}";

    /**
     * Path for the listing of WorkItem attachments, comments and logs.
     */
    public final static String LIST_WORKITEM_ASSISTANT_PATH = "data/";
    
    /**
     * Section-specific path for deleting a WorkItem comment
     */
    public final static String DELETE_WORKITEM_ASSISTANT_COMMENT_PATH = "pages/{" + PAGE_ID + "}/sections/{" + SECTION_ID + "}/comments";
    
    /**
     * Section-specific path for adding a comment to a WorkItem
     */
    public final static String ADD_WORKITEM_ASSISTANT_COMMENT_PATH = "pages/{" + PAGE_ID + "}/sections/{" + SECTION_ID + "}/comments/contents";
    
    /**
     * Section-specific path for deleting a WorkItem file attachment
     */
    public final static String DELETE_WORKITEM_ASSISTANT_FILE_PATH = "pages/{" + PAGE_ID + "}/sections/{" + SECTION_ID + "}/fileattachments";
    
    /**
     * Section-specific path for updating WorkItem file attachment names
     */
    public final static String UPDATE_WORKITEM_ASSISTANT_FILE_PATH = "pages/{" + PAGE_ID + "}/sections/{" + SECTION_ID + "}/fileattachments/filenames";
    
    /**
     * Section-specific path for uploading WorkItem file attachments
     */
    public final static String UPLOAD_WORKITEM_ASSISTANT_FILE_PATH = "pages/{" + PAGE_ID + "}/sections/{" + SECTION_ID + "}/fileattachments/files";
    
}
