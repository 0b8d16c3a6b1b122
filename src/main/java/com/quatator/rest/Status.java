package com.quatator.rest;

import com.quatator.type.ExtensibleEnum;

/**
 * APIService status codes.
 */
public class Status extends ExtensibleEnum<Status>
{

   /**
    * Represents succesful completion of a call.
    */
   public static final Status SUCCESS = new Status("SUCCESS", 0);

   /**
    * Represents failed completion of a call due to schema verification failure.
    * This is an example of a "pre-processing" error, as the request cannot be handed off
    * to the service until completion of schema verification.
    */
   public static final Status REQUEST_VERIFICATION_FAILURE = new Status("REQUEST_VERIFICATION_FAILURE", -100);

   /**
    * Authentication of a request failed.
    */
   public static final Status AUTHENTICATION_FAILURE = new Status("AUTHENTICATION_FAILURE", -101, true);

   /**
    * Authorization of a request failed.
    */
   public static final Status AUTHORIZATION_FAILURE = new Status("AUTHORIZATION_FAILURE", -102, true);

   /**
    * To capture other security-specific errors which do not fall into the above categories.
    */
   public static final Status OTHER_SECURITY_FAILURE = new Status("OTHER_SECURITY_FAILURE", -103, true);

   /**
    * Some type of product definition problem occurred which runtime service did not handle gracefully resulting in unanticipated
    * errors.
    */
   public static final Status PRODUCT_DEFINITION_ISSUE = new Status("PRODUCT_DEFINITION_ISSUE", -104);

   /**
    * Some type of workitem related problem occurred which runtime service did not handle gracefully resulting in unanticipated
    * errors.
    */
   public static final Status WORKITEM_ISSUE = new Status("WORKITEM_ISSUE", -105);

   /**
    * Errors occurred during validation of a workitem. These may be referential or result from the
    * application of fine-grained business rules as defined in a workitem.
    */
   public static final Status WORKITEM_VALIDATION_ERRORS = new Status("WORKITEM_VALIDATION_ERRORS", -106);

   /**
    * Indicates an invalid view type was used in an infocollect call.
    */
   public static final Status INVALID_VIEW_TYPE = new Status("INVALID_VIEW_TYPE", -107);

   /**
    * Generic workitem related issues that result from resources invoked by the runtime service that internally run into issues
    * when called.
    */
   public static final Status WORKITEM_ASSISTANT_ISSUE = new Status("WORKITEM_ASSISTANT_ISSUE", -108);

   /**
    * Generic dashboard related issues that may result from resources invoked by the runtime service.
    */
   public static final Status DASHBOARD_ISSUE = new Status("DASHBOARD_ISSUE", -109);

   /**
    * Indicates that no dashboard data is available.
    */
   public static final Status DASHBOARD_NO_DATA = new Status("DASHBOARD_NO_DATA", -110);

   /**
    * Occurs when resources invoked to move a workitem abort due to errors.
    */
   public static final Status MOVE_WORKITEM_ISSUE = new Status("MOVE_WORKITEM_ISSUE", -111);

   /**
    * Errors related to retrieving a filter file.
    */
   public static final Status FILTER_ACCESS_ISSUE = new Status("FILTER_ACCESS_ISSUE", -112);

   /**
    * Errors related to retrieving a sort info file that might be corrupted on disk.
    */
   public static final Status SORT_INFO_ACCESS_ISSUE = new Status("SORT_INFO_ACCESS_ISSUE", -113);

   /**
    * Errors related to retrieving a query info file that might be corrupted on disk.
    */
   public static final Status QUERY_INFO_ACCESS_ISSUE = new Status("QUERY_INFO_ACCESS_ISSUE", -114);

   /**
    * Errors related to saving or retrieving a view file.
    */
   public static final Status VIEW_ACCESS_ISSUE = new Status("VIEW_ACCESS_ISSUE", -115);

   /**
    * Indicates an error related to a query. Most likely a case of an invalid query id passed in as a path parameter.
    */
   public static final Status QUERY_ISSUE = new Status("QUERY_ISSUE", -116);

   /**
    * Errors related to retrieving the saved searches.
    */
   public static final Status SAVED_SEARCHES_ACCESS_ISSUE = new Status("SAVED_SEARCHES_ACCESS_ISSUE", -117);

   /**
    * Errors related to accessing and caching lookup data.
    */
   public static final Status LOOKUP_ACCESS_ISSUE = new Status("LOOKUP_ACCESS_ISSUE", -118);

   /**
    * Indicates an error the size of the file resources.
    */
   public static final Status FILE_SIZE_ISSUE = new Status("FILE_SIZE_ISSUE", -119);

   /**
    * Indicates an error with file resources.
    */
   public static final Status FILE_INVALID_ISSUE = new Status("FILE_INVALID_ISSUE", -120);

   /**
    * Immutable member storing the status value.
    */
   private final int status;

   /**
    * True only for statuses built with the three-argument constructor and a true flag; among the
    * constants above, that is AUTHENTICATION_FAILURE, AUTHORIZATION_FAILURE and
    * OTHER_SECURITY_FAILURE (-101 to -103). Assigned only in the constructor.
    */
   private boolean isSecurityVoilation;

   /**
    * Constructs a <code>Status</code> object given its name and the status value represented by
    * that authStatus.
    *
    * @param statusName
    *           Name of the resource represented by this object.
    * @param statusValue
    *           Status value of the object to be represented by this authStatus.
    */
   public Status(final String statusName, final int statusValue)
   {
      // Statuses built this way never count as security errors.
      this(statusName, statusValue, false);
   }

   /**
    * Constructs a <code>Status</code> object given its name and the status value represented by
    * that authStatus.
    *
    * @param statusName
    *           Name of the resource represented by this object.
    * @param statusValue
    *           Status value of the object to be represented by this authStatus.
    * @param securityError
    *           Whether this status represents a security error.
    */
   public Status(final String statusName, final int statusValue, boolean securityError)
   {
      // Passing Status.class ties this constant to the same class that valueOf searches, so
      // constants are found by name through Status.valueOf.
      super(statusName, Status.class);
      status = statusValue;
      isSecurityVoilation = securityError;
   }

   /**
    * @return The value represented by this status authStatus.
    */
   public int getStatusValue()
   {
      // SUCCESS is 0; every failure constant defined here is negative, from -100 down to -120.
      return status;
   }

   /**
    * Callers can use this to tell the security failures apart from other negative statuses without
    * checking specific values.
    */
   public boolean isSecurityError()
   {
      return isSecurityVoilation;
   }
   /**
    * {@inheritDoc}
    *
    * Falls back to comparing the status values when the base comparison finds both equal.
    */
   @Override
   public int compareTo( final Status other )
   {
      int compareValue = super.compareTo( other );

      if ( compareValue == 0 )
      {
         // Ties are broken by value. For example, SUCCESS (0) against REQUEST_VERIFICATION_FAILURE
         // (-100) gives 0 - (-100) = 100, so the more negative status sorts first. The subtraction
         // keeps the correct sign only while the two values differ by less than 2^31.
         compareValue = status - other.status;
      }
      return compareValue;
   }

   /**
    * Converts the string to an object of type <code>Status</code>.
    *
    * @param name
    *           Name associated with the object that need to be returned.
    * @return the object with the specified name.
    */
   public static Status valueOf( final String name )
   {
      return ExtensibleEnum.<Status> valueOf( name, Status.class );
   }
}
