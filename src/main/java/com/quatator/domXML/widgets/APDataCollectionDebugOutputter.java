package com.quatator.domXML.widgets;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.IXMLConstants;
import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.FileDirectory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A utility class that writes well formed XML to disk representing the internal JDOM of an APDataCollection.  Specifically,
 * this class writes an APDataCollection's JDOM documents to disk to support debugging APDataCollection JDOM contents.
 *
 * @see APDataCollection#dump(java.io.OutputStream)
 */
public class APDataCollectionDebugOutputter {

  private static final Logger LOGGER = LoggingManager.getLogger(APDataCollectionDebugOutputter.class.getPackage().getName());
  private static final String APP_NAME_PROPERTY = "APPLICATION_NAME";
  
  private final APDataCollection data;
  private final File directory;
  private final String fileNamePrefix;
  private final String fileNameSuffix;
  /**
   * Captured once at construction, so every file this instance writes for a collection whose id is
   * -1 carries the same timestamp.
   */
  private final long currentTime = System.currentTimeMillis();
  private final Map<Integer, int[]> mergeDocumentContributors = new HashMap<Integer, int[]>();

  /**
   * Constructor.
   *
   * @param dataCollection an APDataCollection object whose JDOM contents are to be written to disk
   * @param directory the destination directory for disk file write operations
   * @param fileNameSuffix a file name suffix, which will appear at the end of the file names created for JDOM contents
   */
  public APDataCollectionDebugOutputter(APDataCollection dataCollection, File directory, String fileNameSuffix) {

    // The prefix is the APPLICATION_NAME property, or "apdata" when it is not set. With before 2
    // and after 0, merge view 3 merges views 2 and 0, and merge view 7 merges views 6 and 4.
    this(dataCollection,
         directory,
         AppProperties.getAppProperties().getStringProperty(APP_NAME_PROPERTY, "apdata"),
         fileNameSuffix,
         IXMLConstants.VIEW_ORIGINAL_DOCUMENT,
         IXMLConstants.VIEW_CURRENT_DOCUMENT);
  }

  /**
   * Constructor.
   *
   * @param dataCollection an APDataCollection object whose JDOM contents are to be written to disk
   * @param directory the destination directory for disk file write operations
   * @param fileNamePrefix a file name prefix, which will appear at the beginning of file names created for JDOM contents
   * @param fileNameSuffix a file name suffix, which will appear at the end of the file names created for JDOM contents
   * @param beforeViewType the view type for the JDOM document that is the base of a merged JDOM document
   * @param afterViewType the view type for the JDOM document that is merged with the base JDOM document
   */
  public APDataCollectionDebugOutputter(APDataCollection dataCollection,
                                        File directory,
                                        String fileNamePrefix,
                                        String fileNameSuffix,
                                        int beforeViewType,
                                        int afterViewType) {
    super();
    this.data = dataCollection;
    this.directory = directory;
    this.fileNamePrefix = fileNamePrefix;
    this.fileNameSuffix = fileNameSuffix;

    // The destination directory is prepared once here, before any view is written.
    FileDirectory.buildDirectory(this.directory, FileDirectory.IS_DIRECTORY);
    // Merge view 3 combines the before/after view types; merge view 7 combines their counterparts offset by 4.
    mergeDocumentContributors.put(IXMLConstants.VIEW_MERGED_DOCUMENT,
                                  new int[]{ beforeViewType,  afterViewType });
    mergeDocumentContributors.put(IXMLConstants.VIEW_MERGED_ACORD_STANDARD_DOCUMENT,
                                  new int[]{ beforeViewType + IXMLConstants.MAX_DOCUMENTS_IN_TARGET_TYPE,
                                             afterViewType + IXMLConstants.MAX_DOCUMENTS_IN_TARGET_TYPE });
  }

  /**
   * Leaves the collection switched to the requested view; the public callers restore the previous
   * view. Returns null when the view is unavailable, a listed runtime exception occurs, or the
   * dump fails.
   */
  private File internalWriteView(int viewType) {

    try {

      boolean useMergeView = false;
      // A merge view is built only when both contributor documents exist. Otherwise the plain view
      // switch below is tried, and its IllegalArgumentException is the "not available" case.
      if ((viewType == IXMLConstants.VIEW_MERGED_DOCUMENT) ||
          (viewType == IXMLConstants.VIEW_MERGED_ACORD_STANDARD_DOCUMENT)) {

        int[] contributors = mergeDocumentContributors.get(viewType);
        if (contributors != null && data.isDocumentAvailable(contributors[0]) && data.isDocumentAvailable(contributors[1])) {

          MergeManager mergeManager = data.createMergeManager(contributors[0], contributors[1]);
          data.changeMergeViewType(mergeManager, viewType);
          useMergeView = true;
        }
      }

      if (!useMergeView) {
        data.changeViewType(viewType);
      }
    }
    catch (IllegalArgumentException viewNotAvailable) {

      // Logged at info level because a missing view is routine when every view type is written.
      LOGGER.info("No document available for view type: " + APDataCollection.getViewTypeDescription(viewType));
      return null;
    }
    catch (IndexOutOfBoundsException | IllegalStateException runtimeException) {

      LOGGER.severe(String.format("Runtime exception for view type of %d", viewType));
      ExceptionLogger.log(runtimeException, getClass(), "internalWriteView");
      return null;
    }

    StringBuilder fileName = new StringBuilder();
    // Example: prefix "apdata", id 42, suffix "dbg" gives "apdata_42_<view description>_dbg.xml".
    // The description is read after the view switch, so a merge view gets its own name.
    int id = data.getId();

    fileName.append(fileNamePrefix);
    fileName.append('_');
    // An id of -1 is replaced by the construction timestamp so the name still has a value in this
    // position.
    if (id == IXMLConstants.WORKITEM_ID_NOT_SET) {

      fileName.append(currentTime);
    }
    else {

      fileName.append(id);
    }
    fileName.append('_');
    fileName.append(data.getViewTypeDescription());
    // A null suffix drops the trailing underscore as well.
    if (fileNameSuffix != null) {

      fileName.append('_');
      fileName.append(fileNameSuffix);
    }
    fileName.append(".xml");

    File outputFile = new File(directory, fileName.toString());
    FileOutputStream fos = null;
    try {

      // An existing file with the same name is overwritten, so writing the same view twice for the
      // same id keeps only the last dump.
      fos = new FileOutputStream(outputFile);
      data.dump(fos);
      return outputFile;
    } catch (IOException ioException) {

      LOGGER.warning(ioException.getMessage());
    } catch (APException apException) {

      LOGGER.warning(apException.getMessage());
    } finally {

      // Closed even when the dump fails. In that case null is returned, although the file created
      // above may remain on disk.
      safeClose(fos);
    }

    return null;
  }

  /**
   * Accepts null. A close failure is logged rather than thrown, so it cannot replace the method's
   * return value.
   */
  private static void safeClose(Closeable stream) {
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (IOException ioException) {

      LOGGER.log(Level.WARNING, ioException.getMessage(), ioException);
    }
  }

  /**
   * Writes the JDOM contents for the specified view type.
   *
   * @param viewType the view type for the JDOM document that is to be written to disk
   * @return a File handle for the resulting disk file, or null if the JDOM document for the view type is not available
   *    in the previously specified APDataCollection object or could not be written
   */
  public File writeView(int viewType) {

    // The view in effect before the call is restored even if writing throws.
    int saveType = data.getViewType();
    try {

      return internalWriteView(viewType);
    } finally {

      data.changeViewType(saveType);
    }
  }

  /**
   * Writes all available JDOM contents, for each view type for which a JDOM document is available in the previously
   * specified APDataCollection object.
   *
   * @return a List of File handles, one for each JDOM disk file that was written.
   *
   * @see IXMLConstants#ALL_VIEWS
   */
  public List<File> writeAllViews() {

    int saveType = data.getViewType();
    List<File> outputFiles = new ArrayList<File>(IXMLConstants.ALL_VIEWS.size());

    try {

      // Unavailable or failed views are skipped, so the list holds only files actually written and
      // may be empty.
      for (int viewType : IXMLConstants.ALL_VIEWS) {

        File outputFile = internalWriteView(viewType);
        if (outputFile != null) {
          outputFiles.add(outputFile);
        }
      }
      return outputFiles;
    } finally {

      data.changeViewType(saveType);
    }
  }
}
