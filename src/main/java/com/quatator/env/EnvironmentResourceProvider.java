package com.quatator.env;

import com.quatator.logging.ConsoleAppLogger;
import com.quatator.utils.text.StringUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * A provider of multiple InputStreams for a resource name based on a number of
 * environment prefixes. This provider effectively concatenates all InputStreams found
 * for a resource name, first as a file and otherwise on the classpath. Each candidate
 * name is the resource name itself followed by each configured prefix joined to the
 * resource name with a '.'.
 * Each available stream is followed by a line separator in the consolidated stream.
 * </p>
 * <p>
 * Usage:
 * 
 * <pre>
 * <code>
 * InputStream is = EnvironmentResourceProvider.getDefaultInstance().openResource(&quot;AP_en_custom.xml&quot;, true);
 * if (is != null)
 * {
 *   Document parsedDocument = DocumentHelper.parseText(StreamUtil.getString(is));
 * }
 * </code>
 * </pre>
 * 
 * </p>
 *  
 */
public final class EnvironmentResourceProvider {
  
  /**
   * This is the copy buffer size in bytes and does not limit resource size.
   */
  private static final int BUFFER_SIZE = 8192;
  /**
   * Separators come from the platform, so the consolidated bytes differ between operating systems.
   */
  private static final String LINE_BREAK = System.getProperty("line.separator");
  /**
   * The list starts with the empty prefix, so the bare resource name is tried before any
   * environment prefix.
   */
  private final List<String> envFilePrefixes = allocateNoPrefixList();
  /**
   * This is shared by every instance for lookups without prefixes. It is never modified.
   */
  private final static List<String> NO_PREFIXES = allocateNoPrefixList();
  /**
   * It is built at class initialization, so environment prefixes are fixed by the system
   * properties at first use of this class.
   */
  private final static EnvironmentResourceProvider DEFAULT_ENVIRONMENT_RESOURCE_PROVIDER = new EnvironmentResourceProvider();

  /**
   * @return a cached EnvironmentResourceProvider instance
   */
  public static EnvironmentResourceProvider getDefaultInstance() {
    return DEFAULT_ENVIRONMENT_RESOURCE_PROVIDER;
  }

  /**
   * Retrieves a new instance of the EnvironmentResourceProvider with custom filename
   * prefixes
   * 
   * @param prefixes
   * @return a new instance of the EnvironmentResourceProvider with custom filename
   *         prefixes for filename generation of consolidated resources
   * 
   */
  public static EnvironmentResourceProvider getInstance(String... prefixes) {
    // Every call builds and logs a new provider. With no arguments, only the bare name is tried.
    return new EnvironmentResourceProvider(prefixes);
  }

  /**
   * @return A list holding only the empty prefix, for resources which should not use
   *         environment based filenames
   */
  private static List<String> allocateNoPrefixList() {
    List<String> noPrefixes = new ArrayList<String>();
    noPrefixes.add("");
    return noPrefixes;
  }

  /**
   * Constructor that obtains the environment prefix names from the internal
   * environment context
   */
  private EnvironmentResourceProvider() {
    // Resolves the ${...} precedence templates from EnvironmentContext at this moment.
    this(EnvironmentContext.getInternalEnvironmentResourcePrefixes().toArray(new String[0]));
  }

  /**
   * Constructor that obtains the environment prefix names from passed array.
   * 
   * @param prefixes
   */
  private EnvironmentResourceProvider(String... prefixes) {
    // Added after the empty prefix, so prefixed variants come later and their content follows the
    // base content.
    envFilePrefixes.addAll(Arrays.asList(prefixes));
    ConsoleAppLogger.INFO.print(this.toString());
  }

  /**
   * Obtains the local 'prefixes' member variable that may be used when it's desired to
   * filter resource names using the configurable naming standard
   * 
   * @return the local 'prefixes' member variable
   */
  public List<String> getPrefixes() {
    // Returns the live list, so changes made through it alter later lookups of this instance.
    return envFilePrefixes;
  }

  /**
   * Transfers data continuously from the source input stream to the target output
   * stream by exhausting the source stream
   * 
   * @param source
   * @param target
   * @return the number of bytes transferred
   * @throws IOException
   */
  private int transferData(InputStream source, OutputStream target) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    int bytesRead;
    int bytesTransferred = 0;
    // Stops at end of stream. A read returning 0 also ends the copy.
    while ((bytesRead = source.read(buffer)) > 0) {
      target.write(buffer, 0, bytesRead);
      bytesTransferred += bytesRead;
    }
    return bytesTransferred;
  }

  /**
   * Opens all streams found for <b>resourceName</b>.
   * 
   * @param resourceName
   * @param applyPrefixes
   * @param pathsToSearch
   * @return a List of InputStreams for the passed resourceName.
   * @throws IOException
   */
  public List<InputStream> openAll(String resourceName, boolean applyPrefixes, List<String> pathsToSearch) throws IOException {
    // The null entry looks up the resource without a path before the passed paths
    List<String> searchPaths = new ArrayList<String>();
    // The null path means the lookup without a directory.
    searchPaths.add(null);
    // Outer loop over paths, inner loop over prefixes. With paths [conf] and prefixes ["", "dev"],
    // the order is AP.xml, dev.AP.xml, conf/AP.xml, conf/dev.AP.xml.
    if (pathsToSearch != null && pathsToSearch.isEmpty() == false) {
      searchPaths.addAll(pathsToSearch);
    }

    List<String> prefixes = applyPrefixes ? envFilePrefixes : NO_PREFIXES;

    List<InputStream> streams = new ArrayList<InputStream>();
    // A resource reached twice, by its bare name and through its directory, is read once.
    Set<String> found = new HashSet<String>();
    for (String searchPath : searchPaths) {
      for (String prefix : prefixes) {
        try {
          URL url = internalOpenResource(prefix, resourceName, searchPath);

          if (url != null && found.add(url.toString())) {
            ConsoleAppLogger.INFO.print("Loading contents of resource file : " + url);
            streams.add(url.openStream());
          }
        }
        catch (IOException ioException) {
          // Ensure the streams are closed before leaking resources
          // and passing back up the stack
          closeAll(streams);
          // Already opened streams are closed before the failure propagates, so callers get no
          // half-filled list.
          throw ioException;
        }
      }
    }
    return streams;
  }

  /**
   * Closes the passed list of InputStreams
   * 
   * @param streams
   * @throws IOException
   */
  public void closeAll(List<InputStream> streams) throws IOException {
    // The caller owns the streams returned by openAll and must close them through here or
    // directly.
    for (InputStream is : streams) {
      is.close();
    }
  }

  /**
   * Consolidates the contents of all resources found for resourceName into one
   * InputStream. Without a path the resource is looked up first, then each path in
   * pathsToSearch; for each location the resource name is tried as is and, when
   * applyPrefixes is true, with each environment prefix followed by '.'.
   * 
   * @param resourceName
   *          The configuration name for which all available environment overriden
   *          resources will be consolidated into one InputStream.
   * @param applyPrefixes
   *          determines whether the environment prefixes will be combined with the
   *          passed resourceName during the resource lookup.
   * @param pathsToSearch
   *          additional paths in which to look up the requested resource(s)
   * @return A consolidated InputStream for the environment resource overrides, or null
   *         when no data was found.
   * @throws IOException
   *           thrown when one of the streams fails to open or while reading bytes into
   *           the consolidated stream.
   */
  public InputStream openResource(String resourceName, boolean applyPrefixes, List<String> pathsToSearch) throws IOException {
    int totalDataStreamSize = 0;

    ByteArrayOutputStream consolidatedOutputStream = new ByteArrayOutputStream();

    final List<InputStream> streams = openAll(resourceName, applyPrefixes, pathsToSearch);
    for (InputStream is : streams) {
      try {
        int dataSize = transferData(is, consolidatedOutputStream);
        totalDataStreamSize += dataSize;

        // The separator follows only non-empty streams, so empty resources add no blank lines.
        if (dataSize > 0) {
          consolidatedOutputStream.write(LINE_BREAK.getBytes());
        }
      }
      catch (IOException ioException) {
        // Ensure the streams are closed before leaking resources
        // and passing back up the stack
        consolidatedOutputStream.close();
        closeAll(streams);

        throw ioException;
      }
    }
    // Every source is closed before returning. The result holds an in-memory copy.
    closeAll(streams);

    // Returns null both when nothing was found and when every found resource was empty.
    if (totalDataStreamSize > 0) {
      InputStream consolidatedStream = new ByteArrayInputStream(consolidatedOutputStream.toByteArray());
      consolidatedOutputStream.close();

      return consolidatedStream;
    }

    consolidatedOutputStream.close();
    return null;
  }

  /**
   * Consolidates the contents of all resources found for resourceName into one
   * InputStream. See {@link #openResource(String, boolean, List)}.
   * 
   * @param resourceName
   *          The configuration name for which all available environment overriden
   *          resources will be consolidated into one InputStream.
   * @param applyPrefixes
   *          determines whether the environment prefixes will be combined with the
   *          passed resourceName during the resource lookup.
   * @param pathsToSearch
   *          additional paths in which to look up the requested resource(s)
   * @return A consolidated InputStream for the environment resource overrides, or null
   *         when no data was found.
   * @throws IOException
   *           thrown when one of the streams fails to open or while reading bytes into
   *           the consolidated stream.
   */
  public InputStream openResource(String resourceName, boolean applyPrefixes, String... pathsToSearch) throws IOException {
    // With no paths this gives an empty list, and only the lookup without a path runs.
    return openResource(resourceName, applyPrefixes, Arrays.asList(pathsToSearch));
  }

  /**
   * Locates the resource, first as a file and otherwise through the
   * class loader.
   * 
   * @param resourceName
   *          the name of the resource to open.
   * @param resourcePath
   *          the path of the resource, or null
   * @return the URL of the resource, or null when the resource was not found
   * @throws IOException
   *           when an exception occurs opening the stream
   */
  private static URL internalOpenResource(String resourceName, String resourcePath) throws IOException {
    // A file system match wins over the classpath for the same name.
    if (resourcePath != null) {
      File file = new File(resourcePath, resourceName);
      if (file.exists()) {
        return file.toURI().toURL();
      }
    }
    else {
      // A relative name is resolved against the process working directory.
      File file = new File(resourceName);
      if (file.exists()) {
        return file.toURI().toURL();
      }
    }

    ClassLoader referenceClassLoader = EnvironmentResourceProvider.class.getClassLoader();

    // A null class loader means the bootstrap loader, which cannot see application resources.
    if (referenceClassLoader == null) {
      referenceClassLoader = ClassLoader.getSystemClassLoader();
    }

    // Classpath names always use '/', independent of the platform file separator.
    return resourcePath != null ? referenceClassLoader.getResource(resourcePath + '/' + resourceName) : referenceClassLoader.getResource(resourceName);
  }

  /**
   * Locates the resource name, joined to the prefix with a '.' when
   * the prefix is not empty.
   * 
   * @param prefix
   *          the environment prefix, may be empty
   * @param resourceName
   *          the name of the resource to open
   * @param resourcePath
   *          the path of the resource, or null
   * @return the URL of the resource, or null when the resource was not found
   * @throws IOException
   */
  private static URL internalOpenResource(String prefix, String resourceName, String resourcePath) throws IOException {
    String fullResourceName;
    // Null or empty prefixes yield the bare name. With "dev" and "AP_en_custom.xml" the name is
    // "dev.AP_en_custom.xml".
    if (StringUtilities.isEmpty(prefix)) {

      fullResourceName = resourceName;
    }
    else {
      fullResourceName = prefix + "." + resourceName;
    }

    return internalOpenResource(fullResourceName, resourcePath);
  }

  @Override
  public String toString() {
    return "EnvironmentResourceProvider [envFilePrefixes=" + envFilePrefixes + "]";
  }
}
