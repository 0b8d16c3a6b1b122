package com.quatator.locale;

/**
 * Names of the resource bundles, resource bundle properties and related application properties used by the application.
 */
public interface ILocaleConstants {
    /**
     * The name of the bundle which contains prompts used for screens.
     */
    ResourceBundleName CORE_PROMPTS_BUNDLE = new ResourceBundleName("core_prompts");
    /**
     * The name of the bundle which contains validation info.
     */
    ResourceBundleName VALIDATION_INFO_BUNDLE = new ResourceBundleName("validation_info");
    /**
     * The name of the bundle which contains the default messages, e.g., there are no unverified items on this page to
     * verify.
     */
    ResourceBundleName DEFAULTS_MSGS_BUNDLE = new ResourceBundleName("defaults_msgs");
    /**
     * The name of the bundle which contains the prompts used for generating policy summaries.
     */
    ResourceBundleName POLICY_SUMMARY_BUNDLE = new ResourceBundleName("policy_summary");
    /**
     * The name of the bundle which contains the exception and error message text.
     */
    ResourceBundleName EXCEPTION_MSGS_BUNDLE = new ResourceBundleName("exception_msgs");
    /**
     * The name of the bundle which contains the format information for fields, e.g., date display format is mm/dd/yy.
     */
    ResourceBundleName FORMAT_INFO_BUNDLE = new ResourceBundleName("format_info");
    /**
     * The name of the bundle which contains up load file information.
     */
    ResourceBundleName UPLOAD_INFO_BUNDLE = new ResourceBundleName("upload_info");
    /**
     * The name of the bundle which contains the dashboard configuration strings.
     */
    ResourceBundleName DASHBOARD_BUNDLE = new ResourceBundleName("dashboard");
    /**
     * The name of the bundle which contains the worklist configuration and prompt strings.
     */
    ResourceBundleName WORKLIST_BUNDLE = new ResourceBundleName("worklist");
    /**
     * The name of the bundle which contains the email message strings.
     */
    ResourceBundleName EMAIL_BUNDLE = new ResourceBundleName("email_msgs");
    /**
     * The name of the bundle which contains the work item assistant service titles.
     */
    ResourceBundleName WORKITEM_ASSISTANT_BUNDLE = new ResourceBundleName("workitem_assistant");
    /**
     * The name of the bundle which contains the timeline strings.
     */
    ResourceBundleName TIMELINE_BUNDLE = new ResourceBundleName("timeline");
    /**
     * The name of the bundle which contains the strings used by the account management functionality.
     */
    ResourceBundleName ACCOUNT_MANAGEMENT_BUNDLE = new ResourceBundleName("account_management");
    /**
     * The name of the bundle which contains the strings used by the message center functionality.
     */
    ResourceBundleName MESSAGE_CENTER_BUNDLE = new ResourceBundleName("message_center");
    /**
     * The name of the bundle which contains the installer strings.
     */
    ResourceBundleName INSTALLER_BUNDLE = new ResourceBundleName("installer");
    /**
     * The name of the bundle which contains the strings used by the security reference functionality.
     */
    ResourceBundleName SECURITY_REFERENCE_BUNDLE = new ResourceBundleName("security_reference");

    /**
     * Database backed bundle providing titles for workitem status codes.<br />
     */
    ResourceBundleName STATUS_CODE_TITLES_BUNDLE = new ResourceBundleName("status_code_titles", ResourceBundleName.DataSourceType.DATABASE,
            "com.quatator.workitem.impl.WorkItemStatusManager");

    /**
     * Database backed bundle providing titles for transaction types.<br />
     */
    ResourceBundleName TRANSACTION_TYPE_BUNDLE = new ResourceBundleName("transaction_types", ResourceBundleName.DataSourceType.DATABASE,
            "com.quatator.trandef.TransactionTypeProvider");

    /**
     * Database backed bundle providing titles for lob info.<br />
     */
    ResourceBundleName LOB_INFO_BUNDLE = new ResourceBundleName("lob_info", ResourceBundleName.DataSourceType.DATABASE,
            "com.quatator.domXML.widgets.LOBCodeProvider");

    /**
     * A property that provides default rules used for datetime display.
     */
    ResourceBundleProperty DATETIME_FORMAT_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE, "default_display.datetime_format");

    /**
     * A property that provides default rules used for datetime display without seconds.
     */
    ResourceBundleProperty DATETIME_NOSECONDS_FORMAT_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE,
            "default_display.datetime_format_noseconds");

    /**
     * A property that provides default rules used for time display.
     */
    ResourceBundleProperty TIME_FORMAT_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE, "default_display.time_format");

    /**
     * A property that provides information format masks.
     */
    ResourceBundleProperty TIME_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE, "default_display.time_format_mask");

    /**
     * A property that provides information format masks.
     */
    ResourceBundleProperty DATE_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE, "default_display.date_format_mask");

    /**
     * A property that provides default rules used for date display.
     */
    ResourceBundleProperty DATE_FORMAT_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE, "default_display.date_format");

    /**
     * A property that provides information format masks.
     */
    ResourceBundleProperty POSTAL_CODE_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE,
            "default_display.postalCode_format_mask");

    /**
     * A property that provides information format masks.
     */
    ResourceBundleProperty PHONE_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE, "default_display.phone_format_mask");

    /**
     * A property that provides information format masks.
     */
    ResourceBundleProperty DECIMAL_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE, "default_display.decimal_format_mask");

    /**
     * A property that provides information format masks.
     */
    ResourceBundleProperty INTEGER_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE, "default_display.integer_format_mask");

    /**
     * A property that provides information format masks.
     */
    ResourceBundleProperty CURRENCY_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(ILocaleConstants.FORMAT_INFO_BUNDLE, "default_display.currency_format_mask");
    
    /**
     * The name of the bundle which contains common Solr keys.
     */
    ResourceBundleName SOLR_BUNDLE = new ResourceBundleName("solr");
    
    /**
     * The name of the application property which specifies the maximum age in minutes of resource bundles contained in the cache.
     */
    String RESOURCE_BUNDLE_CACHE_AGE_IN_MINUTES_APPLICATION_PROPERTY = "resource_bundle_cache_age_in_minutes";

    /**
     * The name of the application property which specifies the maximum number of resource bundles contained in the cache.
     */
    String RESOURCE_BUNDLE_CACHE_MAX_SIZE_APPLICATION_PROPERTY = "resource_bundle_cache_max_size";

}
