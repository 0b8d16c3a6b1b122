package com.quatator.domXML.view;

import com.quatator.resource.IResourceVersionProvider;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceVersionProviderStore;
import com.quatator.version.VersionNumber;

/**
 * Key into a View object in a ViewStore.
 *
 *
 */
public final class ViewKey extends ResourceEntityKey {
   private static final long serialVersionUID = 16091872L;

   /**
    * Create key to reference an object in a ViewStore
    *
    * @param viewKey key string that references a View (fileId:viewId), optionally followed by
    * a version part. If no version part is present, the version is taken from the resource
    * version provider or the default version.
    */
   public ViewKey(String viewKey) {
      // The string is split into parts. A third part, when present, is the version.
      super(viewKey, null);

      if (this.getPartCount() > 2) {
         // The version text is removed and re-added at the end as a VersionNumber.
         String versionValue = (String)removePart(2);
         addPart(new VersionNumber(versionValue));
      } else {
         IResourceVersionProvider resourceVersionProvider = ResourceVersionProviderStore.getResourceVersionProvider();
         VersionNumber version = null;
         if (resourceVersionProvider != null) {
            // The version is looked up per file id. The provider may be absent.
            version = resourceVersionProvider.getVersionForResource(getFileId());
         }
         if (version == null) {
            // Used when no provider exists or it has no version for this file.
            version = VersionNumber.getDefaultVersion();
         }
         addPart(version);
      }
   }

   /**
    * Create key to reference an object in a ViewStore
    *
    * @param fileId key part fileId
    * @param viewId key part viewId
    */
   public ViewKey(String fileId, String viewId) {
      // Unlike the string constructor, this adds no version part.
      addPart(fileId);
      addPart(viewId);
   }

   /**
    * Create key to reference an object in a ViewStore
    *
    * @param fileId key part fileId
    * @param viewId key part viewId
    * @param versionNumber key part versionNumber
    */
   public ViewKey(String fileId, String viewId, VersionNumber versionNumber) {
      addPart(fileId);
      addPart(viewId);
      addPart(versionNumber);
   }

   /**
    * Get the File ID.
    *
    * @return fileId
    */
   public String getFileId() {
      return getPart(0);
   }

   /**
    * Set the File ID.
    *
    * @param fileId
    */
   public void setFileId(String fileId) {
      setPart(fileId, 0);
   }

   /**
    * Get the View ID.
    *
    * @return viewId
    */
   public String getViewId() {
      return getPart(1);
   }

   /**
    * Set the View ID.
    *
    * @param viewId
    */
   public void setViewId(String viewId) {
      setPart(viewId, 1);
   }
   
   /**
    * Checks if the Id is in "View ID Format", which means is the Id not just a View Element Id.
    * 
    * @param viewId The Id to be tested
    * @return True if in View Id format, false otherwise
    */
   public static boolean isViewIdFormat(String viewId) {
      // Only checks for a colon. A null id throws NullPointerException.
      return viewId.contains(":");
   }
}
