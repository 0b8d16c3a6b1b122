package com.quatator.utils;

import com.quatator.env.EnvironmentResourceProvider;
import com.quatator.logging.ConsoleAppLogger;
import com.quatator.logging.ExceptionLogger;
import com.quatator.resource.FileResource;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.text.CoreVariableSubstitutor;
import com.quatator.utils.text.StringUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The AppProperties class manages the set of application properties that are loaded from .properties text files.
 * 
 * <p>
 * A single instance exists, available through {@link #getAppProperties()}. It registers itself with the application
 * shutdown officer so that its content is released on shutdown.
 * </p>
 */
public final class AppProperties implements IResourceDestroyer {

    public static final String LINE_BREAK = System.getProperty("line.separator");
    /**
     * The default value of something that is not specified
     */
    public static final String DEFAULT = "default";
    private static final String EXT_PROPERTIES = ".properties";
    public static final String START_MARKER = "${";
    public static final String END_MARKER = "}";
    /**
     * Property name for the context path of the application
     */
    public static final String CONTEXT_PATH = "context_path";
    private static final AppProperties APP_PROPERTIES = new AppProperties();
    private Properties privateProperties = new Properties();
    private java.io.File mainApplicationProperties;

    /**
     * Both collections are changed only under the AppProperties.class lock, apart from release.
     * The map keeps each named file's raw lines.
     */
    private static final List<String> RESOLVED_AND_LOADED_PROPERTIES = new LinkedList<>();
    private static final Map<java.io.File, List<String>> ORIGINAL_CONTENT_MAP = new HashMap<>();

    private static final String ADDITIONAL_PROPERTIES_TO_LOAD = "additional_properties_to_load";
    private static final String TRANSACTION_FILE_MANAGER_MODE = "transaction_file_manager_mode";
    private static final String RESOURCE_REPOSITORY_MODE = "resource_repository_mode";

    private volatile EnvironmentResourceProvider envResourceProvider;

    private AppProperties() {
        // Registering with the shutdown officer lets it call release on shutdown.
        ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
        shutdownOfficer.register(this);
    }

    /**
     * <p>
     * Sets the EnvironmentResourceProvider for this environment
     * </p>
     * 
     * @param environmentResourceProvider
     *            for this environment.
     */
    public void setEnvironmentResourceProvider(EnvironmentResourceProvider environmentResourceProvider) {
        this.envResourceProvider = environmentResourceProvider;
    }

    /**
     * <p>
     * Returns the EnvironmentResourceProvider for this environment.
     * </p>
     * 
     * @return EnvironmentResourceProvider for this environment.
     */
    public EnvironmentResourceProvider getEnvironmentResourceProvider() {
        // With no provider set, the default instance is fetched and kept for later calls.
        if (envResourceProvider == null) {
            envResourceProvider = EnvironmentResourceProvider.getDefaultInstance();
        }
        return envResourceProvider;
    }

    /**
     * Loads a properties file into the application properties, printing error messages on failure.
     * 
     * @param fullPathFileName
     *            The fully qualifed path to the properties file
     * @return The newly loaded application properties.
     * @throws IOException
     *             If the configuration file could not be read.
     */
    public static AppProperties loadApplicationPropertiesFile(String fullPathFileName) throws IOException {
        return loadApplicationPropertiesFile(fullPathFileName, true);
    }

    /**
     * A convenience method to load the application properties from the specified name from the class path specified by
     * the class loader. Only loads one file as opposed to the more robust method of the function of the same name.
     * 
     * @param fileToLoad
     *            The fully qualifed path to the properties file
     * @param appClassLoader
     *            the application to load the class loader from.
     * @return If the file was successfully loaded.
     */
    public static boolean loadApplicationPropertiesFileFromClassPath(String fileToLoad, ClassLoader appClassLoader) {

        boolean loadedFile = false;
        ClassLoader derivedAppClassLoader = appClassLoader;

        if (derivedAppClassLoader == null) {
            derivedAppClassLoader = AppProperties.class.getClassLoader();
        }
        if (derivedAppClassLoader == null) {
            derivedAppClassLoader = ClassLoader.getSystemClassLoader();
        }

        // A missing resource returns false without logging. Load failures are logged and also
        // return false.
        URL url = derivedAppClassLoader.getResource(fileToLoad);

        if (url != null) {
            try {
                // The URL path is used as a file path, and only %20 is decoded. A resource already
                // loaded still returns true, because the load call returns without error.
                String path = url.getPath();
                path = examinePath(path);
                loadApplicationPropertiesFile(path);
                loadedFile = true;
            } catch (Exception ex) {
                ConsoleAppLogger.ERROR.print("Failed to load properties: '" + fileToLoad + "' from Java class path");
                ConsoleAppLogger.ERROR.print(ex);
            }
        }

        return loadedFile;
    }

    /**
     * <p>
     * Looks for the additional_properties_to_load property and, if specified, loads each of the semicolon separated
     * property resources it names.
     * </p>
     * 
     * @throws ResourceException
     *             problem resolving resource
     */
    public static void loadAdditionalApplicationProperties() throws ResourceException {
        String additionalProperties = APP_PROPERTIES.getStringProperty(ADDITIONAL_PROPERTIES_TO_LOAD, null);

        if (additionalProperties != null) {
            // The list is read once, before any loading starts. An additional_properties_to_load
            // set by one of these files is therefore not followed.
            List<String> loadProperties = APP_PROPERTIES.getPropertyAsTokens(ADDITIONAL_PROPERTIES_TO_LOAD);
            FileResource[] loadPropertyResources = FileResource.getFileResources(loadProperties, null);
            for (FileResource appPropertyResource : loadPropertyResources) {
                load(appPropertyResource);
            }
        }
    }

    /**
     * <p>
     * Load the specified properties resource.
     * </p>
     * 
     * @param propertyResource
     *            the resource to load.
     * @throws ResourceException
     *             if the resource could not be loaded
     */
    public static void load(Resource propertyResource) throws ResourceException {
        try {
            InputStream ios = null;
            List<String> laterFiles = new ArrayList<>();
            // File-system resources go through the environment provider, using the file name and
            // parent directory. Other resources are opened directly. In both cases the stream is
            // closed by the loader.
            if (Resource.LoadMethod.FROM_FILE_SYSTEM.equals(propertyResource.getLoadMethod())) {
                java.io.File parsedFileName = new java.io.File(propertyResource.getResourceId());
                // A file changed since it was loaded is read again, so its new values apply; the
                // time stamp taken here is what isStale compares against. The files loaded after it
                // are taken back with it, newest first, and read again after it, so the values they
                // set or appended keep their order.
                if (propertyResource.isStale()) {
                    synchronized (AppProperties.class) {
                        int at = 0;
                        while (at < RESOLVED_AND_LOADED_PROPERTIES.size()
                                && !RESOLVED_AND_LOADED_PROPERTIES.get(at).equalsIgnoreCase(propertyResource.getResourceId())) {
                            at++;
                        }
                        while (RESOLVED_AND_LOADED_PROPERTIES.size() > at) {
                            String loaded = RESOLVED_AND_LOADED_PROPERTIES.remove(RESOLVED_AND_LOADED_PROPERTIES.size() - 1);
                            java.io.File loadedFile = new java.io.File(loaded);
                            removeAppendedValues(ORIGINAL_CONTENT_MAP.getOrDefault(loadedFile, Collections.emptyList()));
                            if (RESOLVED_AND_LOADED_PROPERTIES.size() > at && ORIGINAL_CONTENT_MAP.containsKey(loadedFile)) {
                                laterFiles.add(0, loaded);
                            }
                        }
                    }
                }
                propertyResource.setResourceTimeStamp(parsedFileName.lastModified());
                ios = APP_PROPERTIES.getEnvironmentResourceProvider()
                        .openResource(parsedFileName.getName(), true, parsedFileName.getParent());
            } else {
                ios = propertyResource.open();
                ConsoleAppLogger.INFO
                        .print("Loaded additional application properties: '" + propertyResource.getResourceId() + "'");
            }
            loadApplicationPropertiesFile(ios, true, propertyResource.getResourceId());
            for (String laterFile : laterFiles) {
                String laterContent = String.join(LINE_BREAK, ORIGINAL_CONTENT_MAP.get(new java.io.File(laterFile)));
                loadApplicationPropertiesFile(new ByteArrayInputStream(laterContent.getBytes()), true, laterFile);
            }
        } catch (IOException ex) {
            throw new ResourceException("Could not load application property resource", ex);
        }
    }

    /**
     * <p>
     * Loads a properties file into the application properties. The file is opened through the environment resource
     * provider; the .properties extension is added if missing.
     * </p>
     * 
     * @param fullPathFileNameIn
     *            The fully qualifed path to the properties file
     * @param emitErrorMessage
     *            if true, error messages are printed when the file cannot be opened.
     * @return The newly loaded application properties.
     * @throws IOException
     *             If the configuration file could not be read.
     */
    public static AppProperties loadApplicationPropertiesFile(String fullPathFileNameIn, boolean emitErrorMessage)
            throws IOException {
        InputStream in = null;
        String fullPathFileName = fullPathFileNameIn;

        // ensure we have the proper extension
        if (-1 == fullPathFileName.indexOf(EXT_PROPERTIES)) {
            fullPathFileName += EXT_PROPERTIES;
        }

        // The class lock serializes opening and loading. The nested synchronized block in the
        // stream overload re-enters the same lock.
        synchronized (AppProperties.class) {
            try {
                java.io.File fullPath = new java.io.File(fullPathFileName);
                in = APP_PROPERTIES.getEnvironmentResourceProvider().openResource(fullPath.getName(), true,
                        fullPath.getParent());
            } catch (Exception ex) {
                if (emitErrorMessage) {
                    ConsoleAppLogger.ERROR.print("ERROR loading application properties located at '" + fullPathFileName
                            + "' msg: '" + ex.getMessage() + "'");
                    ConsoleAppLogger.ERROR.print(ex);
                }
                throw ex;
            }

            if (loadApplicationPropertiesFile(in, true, fullPathFileName)) {
                ConsoleAppLogger.INFO.print(String.format(
                        "Loaded: '%s' and all related environment property file content into application properties.",
                        fullPathFileName));

                // if not set, set it.
                if (null == APP_PROPERTIES.mainApplicationProperties) {
                    // Only the first successful load sets the main file; later loads never replace
                    // it.
                    APP_PROPERTIES.mainApplicationProperties = new java.io.File(fullPathFileName);
                }
            }
        }

        return APP_PROPERTIES;
    }

    /**
     * Takes back, last line first, the values that the earlier content of a reloaded file appended
     * with "+=", so that reading the file again does not append them a second time.
     */
    private static void removeAppendedValues(List<String> earlierContent) {
        for (int ix = earlierContent.size() - 1; ix >= 0; ix--) {
            String entry = earlierContent.get(ix).trim();
            int equalPos = entry.indexOf('=');
            if (!ignoreLine(entry) && equalPos > 0 && entry.charAt(equalPos - 1) == '+') {
                String name = entry.substring(0, equalPos - 1).trim();
                String value = entry.substring(equalPos + 1).trim();
                String existingValue = APP_PROPERTIES.privateProperties.getProperty(name);
                if (value.equals(existingValue)) {
                    APP_PROPERTIES.removeProperty(name);
                } else if (existingValue != null && existingValue.endsWith(";" + value)) {
                    APP_PROPERTIES.privateProperties.put(name, existingValue.substring(0, existingValue.length() - value.length() - 1));
                }
            }
        }
    }

    private static boolean ignoreLine(String line) {
        return line.length() == 0 || line.charAt(0) == '#';
    }

    private static int lineContinuationAt(String line) {
        // A trailing backslash continues the line unless it is itself escaped by a preceding
        // backslash. For example, "a=x\" returns 3, while "a=x\\" returns -1 and the line stands
        // on its own. The line arrives already trimmed, so spaces after the backslash do not stop
        // it counting.
        int continuationPos = line.lastIndexOf('\\');

        // Only the very last character counts, so a backslash in the middle of a value, as in
        // "c:\dir", is never a continuation.
        if (continuationPos == line.length() - 1
                && (continuationPos == 0 || line.charAt(continuationPos - 1) != '\\')) {
            return continuationPos;
        }

        return -1;
    }

    private void loadProperty(StringBuilder property) {
        boolean concatMode = false;

        if (property.length() == 0) {
            return;
        }

        // The name/value split is on the first '=' only, so "url=a=b" stores "a=b" under "url". No
        // ':' or whitespace separator and no escape handling apply here, unlike
        // java.util.Properties.load.
        int equalPos = property.indexOf("=");

        if (equalPos > -1) {
            int concatPos = equalPos;

            // A '+' right before the '=' switches to append mode. For example, "list+=c" with an
            // existing "a;b" leaves "a;b;c".
            if (equalPos > 0 && property.charAt(equalPos - 1) == '+') {
                concatPos = equalPos - 1;
                concatMode = true;
            }

            String name = property.substring(0, concatPos).trim();
            String value = property.substring(equalPos + 1).trim();
            setProperty(name, value, concatMode);
        }

        // The buffer is always emptied, even when the text held no '=' and so was dropped without
        // notice, so the next line starts a fresh property.
        property.delete(0, property.length());
    }

    /**
     * Set a property within within this AppProperties instance.
     * 
     * 
     * @param name
     *            the name of the property
     * @param value
     *            the value
     * @param append
     *            whether to append the value to an existing one, separated by a semicolon
     */
    public void setProperty(String name, String value, boolean append) {
        setProperty(privateProperties, name, value, append);
    }

    /**
     * Set a property within the given property list.
     * 
     * 
     * @param props
     *            the properties to add/append to
     * @param name
     *            the name of the property
     * @param value
     *            the value
     * @param append
     *            whether to append the value to an existing one, separated by a semicolon
     */
    private static void setProperty(Properties props, String name, String value, boolean append) {
        // A null value leaves the existing entry untouched, so this cannot be used to remove a
        // property.
        if (value == null) {
            return;
        }

        String updateValue = value;

        // Append only joins when an earlier value exists; otherwise the value is stored as is.
        // Values are stored raw, and substitution happens only when they are read.
        if (append) {
            String existingValue = props.getProperty(name, null);

            if (existingValue != null) {
                String combineValue = existingValue + ";" + value;
                updateValue = combineValue;
            }
        }

        props.put(name, updateValue);
    }

    /**
     * Loads the parameters from an input stream and stores them into the application properties.
     * 
     * @param inputStream
     *            the input stream representing the properties
     * @param immediateCloseStream
     *            a true value immediate closes the stream upon completion of the logic of this method.
     * @param relatedFileName
     *            the related file name (if any). This will not be loaded, it is simply used for programmatic metadata
     *            about what is loaded
     * @return true if the properties were loaded, and false if the properties were already loaded (based on the name).
     * @throws IOException
     *             generic IO exceptions are thrown up
     */
    public static boolean loadApplicationPropertiesFile(InputStream inputStream, boolean immediateCloseStream,
            String relatedFileName) throws IOException {
        // A resource that was not found, or found empty, arrives as null.
        if (inputStream == null) {
            throw new FileNotFoundException("No properties content found for: '" + relatedFileName + "'");
        }
        try {

            synchronized (AppProperties.class) {

                // don't load the properties twice .
                if (alreadyLoaded(relatedFileName)) {
                    return false;
                }

                List<String> originalContent = APP_PROPERTIES.loadProperties(inputStream, immediateCloseStream);

                if (relatedFileName != null) {
                    RESOLVED_AND_LOADED_PROPERTIES.add(relatedFileName);
                    ORIGINAL_CONTENT_MAP.put(new java.io.File(relatedFileName), originalContent);
                } else {
                    RESOLVED_AND_LOADED_PROPERTIES.add("Stream with unknown name");
                }
            }

            return true;
        } catch (IOException ex) {
            ConsoleAppLogger.ERROR.print("ERROR loading application input streamproperties ==> " + ex.getMessage());
            ConsoleAppLogger.ERROR.print(ex);
            throw ex;
        } finally {
            // The stream is closed here even when loading was skipped as a duplicate or failed.
            if (immediateCloseStream) {
                inputStream.close();
            }
        }
    }

    /**
     * Returns a reference to the list of all resolved properties which have been loaded
     * 
     * @return a reference to the list of all resolved properties which have been loaded
     */
    public static List<String> getResolvedAndLoadedPropertiesReference() {
        // Callers get the live list, which grows on each load and empties on release.
        return RESOLVED_AND_LOADED_PROPERTIES;
    }

    /**
     * Returns true if this property file name has already been loaded, and false otherwise.
     * 
     * @param searchFileNameIn
     *            the property file name to search for
     * @return true if this property file name has already been loaded, and false otherwise.
     */
    public static boolean alreadyLoaded(String searchFileNameIn) {
        if (searchFileNameIn == null) {
            return false;
        }

        String searchFileName = searchFileNameIn;
        if (!searchFileName.endsWith(EXT_PROPERTIES)) {
            searchFileName += EXT_PROPERTIES;
        }

        synchronized (AppProperties.class) {
            // Matching ignores case.
            for (String propertyFile : RESOLVED_AND_LOADED_PROPERTIES) {
                if (propertyFile.equalsIgnoreCase(searchFileName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets the context path of for the application.
     * 
     * @param path
     *            the context path
     */
    public static void setContextPath(String path) {
        // Properties.setProperty rejects a null value, so path must not be null.
        APP_PROPERTIES.privateProperties.setProperty(CONTEXT_PATH, path);
    }

    /**
     * Gets the context path of for the application.
     * 
     * @return the context path
     */
    public static String getContextPath() {
        return APP_PROPERTIES.privateProperties.getProperty(CONTEXT_PATH);
    }

    /**
     * Provides access to the AP Properties.
     * 
     * @return The whole list of AP Properties instance
     */
    public static AppProperties getAppProperties() {
        return APP_PROPERTIES;
    }

    /**
     * Gives a string value for the property in the AP Properties. Performs a variable substitutions in the value for
     * property defined in the AP Properties.
     * 
     * @param property
     *            the name of the property being searched for.
     * @return The String value associated with the property and "default" if no property found.
     */
    public String getStringProperty(String property) {
        // A missing property yields "default". An ALERT is printed both then and when the stored
        // value is itself "" or "default".
        String value = getStringProperty(property, DEFAULT);
        if (checkForDefaultValue(value)) {
            ConsoleAppLogger.ERROR
                    .print("ALERT Using a default value of " + value + " for property => " + property + " - check properties file.");
        }
        return value;
    }

    /**
     * Gives a string value for the property in the AP Properties. Performs a variable substitutions in the value for
     * property defined in the AP Properties.
     * 
     * @param property
     *            the name of the property being searched for.
     * @param defaultValue
     *            The default String value if the property cannot be found.
     * @return The String value associated with the property and defaultValue if no property found.
     */
    public String getStringProperty(String property, String defaultValue) {
        String value = null;
        // If an APException is raised, it is logged and null is returned instead of the default.
        try {
            value = getStringProperty(property, false, defaultValue);
        } catch (APException ex) {
            ExceptionLogger.log(ex, getClass(), "getStringProperty");
        }
        return value;
    }

    public static String checkForSubstitutions(String propValue, Properties props) {
        return CoreVariableSubstitutor.getStandardVariableSubstitor().applyVariableSubstitutions(propValue, props);
    }

    public String checkForSubstitutions(String propValue) {
        return checkForSubstitutions(propValue, privateProperties);
    }

    /**
     * A method to access values in the application properties.
     * 
     * @param name
     *            the name of the property to get
     * @param throwExceptionOnError
     *            a true value will cause the method call to throw an exception in the case an exception needs to be
     *            thrown
     * @param defaultValueIfNotFound
     *            the default value that will be used in case of not finding the value.
     * @return the property value. defaultValueIfNotFound will be returned in case of not finding the value.
     * @throws APException
     *             thrown if the exception could not find the value and throwExceptionOnError is true.
     */
    public String getStringProperty(String name, boolean throwExceptionOnError, String defaultValueIfNotFound)
            throws APException {
        String retVal = null;

        retVal = privateProperties.getProperty(name, null);

        if (null == retVal) {
            if (throwExceptionOnError) {
                throw new APException("Could not find property named: '" + name + "'");
            } else {
                retVal = defaultValueIfNotFound;
            }
        }

        // A null default is returned as is; any non-null value, including the default, goes
        // through substitution.
        if (null == retVal) {
            return retVal;
        }

        retVal = checkForSubstitutions(retVal);
        return retVal;
    }

    /**
     * Does we same as {@link #getPropertyAsTokens(String, String, boolean, String...)} except without preceding
     * propertyPrefixes.
     * 
     * @param property
     *            the property to parse into tokens
     * @return the list of parsed tokens.
     */
    public List<String> getPropertyAsTokens(String property) {
        return getPropertyAsTokens(property, null, true);
    }

    /**
     * Does we same as {@link #getPropertyAsTokens(String, String, boolean, String...)} except without preceding
     * propertyPrefixes.
     * 
     * @param property
     *            the property to parse into tokens
     * @param defaultValue
     *            the value to tokenize if the property is not found; if null nothing will be tokenized.
     * 
     * @param addDefaultEntryToTokenListIfEmpty
     *            if there is no value to parse, we populate the list of tokens with the {@link #DEFAULT} value.
     * @return the list of tokens; items are separated by a semicolon.
     */
    public List<String> getPropertyAsTokens(String property, String defaultValue,
            boolean addDefaultEntryToTokenListIfEmpty) {
        return getPropertyAsTokens(property, defaultValue, addDefaultEntryToTokenListIfEmpty, new String[0]);
    }

    /**
     * <p>
     * Retrieves a property value and splits it into semicolon separated tokens. Each prefix in propertyPrefixes is tried
     * in order as 'prefix.property' (or just 'property' for an empty prefix) until a non-blank value is found. If none
     * is found, the unprefixed property is used, falling back to defaultValue.
     * </p>
     * <p>
     * Variable substitutions are applied to each token, as if {@link #checkForSubstitutions(String)} were called upon
     * it. Empty tokens are skipped.
     * </p>
     * 
     * @param property
     *            the property to parse into tokens
     * @param defaultValue
     *            the value to tokenize if the property is not found; if null nothing will be tokenized.
     * 
     * @param addDefaultEntryToTokenListIfEmpty
     *            if there is no value to parse, we populate the list of tokens with the {@link #DEFAULT} value.
     * @param propertyPrefixes
     *            a filter prepended to the front of property name we are trying to fetch.
     * @return the list of tokens; items are separated by a semicolon.
     */
    public List<String> getPropertyAsTokens(String property, String defaultValue,
            boolean addDefaultEntryToTokenListIfEmpty, String... propertyPrefixes) {

        String entries = null;

        // Prefixes are tried in order, and an empty prefix means the plain name. A blank value at
        // one prefix falls through to the next one.
        for (String prefix : propertyPrefixes) {
            StringBuilder wholeName = new StringBuilder(prefix);
            if (!StringUtilities.isEmpty(prefix)) {
                wholeName.append('.');
            }
            wholeName.append(property);

            entries = privateProperties.getProperty(wholeName.toString(), null);
            if (!StringUtilities.isEmptyOnTrim(entries)) {
                break;
            }
        }

        // The unprefixed lookup uses isEmptyOnTrim, but the check below uses isEmpty, so a
        // whitespace-only value is tokenized rather than treated as missing.
        if (StringUtilities.isEmptyOnTrim(entries)) {
            entries = privateProperties.getProperty(property, defaultValue);
        }

        List<String> results = new ArrayList<>();

        if (StringUtilities.isEmpty(entries)) {
            if (addDefaultEntryToTokenListIfEmpty) {
                results.add(DEFAULT);
            }
            return results;
        }

        // Splitting happens before substitution, so a ';' produced by a substituted variable stays
        // inside one token. Empty pieces are skipped and tokens are not trimmed. For example,
        // "a;;b; c;" gives "a", "b", " c".
        do {
            int separatorPos = entries.indexOf(';');
            String entry;

            if (separatorPos < 0) {
                entry = entries;
                entries = "";
            } else {
                entry = entries.substring(0, separatorPos);
                entries = entries.substring(separatorPos + 1);
            }

            if (0 != entry.length()) {
                results.add(checkForSubstitutions(entry));
            }
        } while (0 != entries.length());

        return results;
    }

    /**
     * Checks for default value "" or "default".
     * 
     * @param name
     *            The value to check
     * @return The flag to indicate whether the value is a default value
     */
    private static boolean checkForDefaultValue(String name) {
        if (("".equals(name)) || (DEFAULT.equals(name))) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves an int property with a default of 0.
     * 
     * @param property
     *            the property to get the int value of
     * @return the default value or the int property, 0 if no value found or an error
     * @see #getIntProperty(String, int)
     */
    public int getIntProperty(String property) {
        return getIntProperty(property, 0);
    }

    /**
     * Provides the int value of named property.
     * 
     * @param property
     *            name of property
     * @param defaultValue
     *            default value if property not found
     * @return int value of property if, otherwise the default value
     */
    public int getIntProperty(String property, int defaultValue) {
        // A value that cannot be parsed gives 0, not defaultValue, because only the not-found path
        // returns the default.
        int value = 0;
        try {
            value = getIntProperty(property, false, defaultValue);
        } catch (APException apEx) {
            ExceptionLogger.log(apEx, getClass(), "getIntProperty");
        } catch (NumberFormatException nfx) {
            ConsoleAppLogger.ERROR.print("ALERT - Number Format Exception caught - " + property + " - will use value 0");
        }
        return value;
    }

    /**
     * A method to access int property values in the application properties.
     * 
     * @param name
     *            the name of the property to get
     * @param throwExceptionOnError
     *            a true value will cause the method call to throw an exception in the case an exception needs to be
     *            thrown
     * @param defaultValueIfNotFound
     *            the default value that will be used in case of not finding the value.
     * @return the property value. defaultValueIfNotFound will be returned in case of not finding the value.
     * @throws APException
     *             thrown if the exception could not find the value and throwExceptionOnError is true.
     */
    public int getIntProperty(String name, boolean throwExceptionOnError, int defaultValueIfNotFound)
            throws APException {
        int retVal = 0;

        String strValue = getStringProperty(name, throwExceptionOnError, null);

        if (null == strValue) {
            retVal = defaultValueIfNotFound;
        } else {
            retVal = Integer.parseInt(strValue);
        }

        return retVal;
    }

    /**
     * Provides the boolean property value in the AP Properties. Any value other than "NO" counts as true; a missing
     * property counts as "NO".
     * 
     * @param property
     *            the name of the property.
     * @return The boolean value associated with the property or false if no value.
     */
    public boolean getBooleanProperty(String property) {
        // This reads the raw value without substitution. Only the exact, case-sensitive "NO" is
        // false, so "no", "false" or "" all count as true, and a missing property counts as false.
        String boolString = privateProperties.getProperty(property, "NO");
        return determineBooleanValue(boolString);
    }

    /**
     * Determines the boolean value for a string (could be null)
     * 
     * @param value
     *            NO or YES
     * @return true UNLESS it is set to "NO"
     */
    private static boolean determineBooleanValue(String value) {
        boolean answer = false;
        if ("NO".equals(value)) {
            answer = false;
        } else {
            answer = true;
        }
        return answer;
    }

    /**
     * Need a variant since there are so many older properties that defaults to "NO" or genuinely true/false.
     * 
     * @param property
     *            The property name to locate
     * @param throwExceptionOnError
     *            a true value will cause the method call to throw an exception in the case an exception needs to be
     *            thrown
     * @param defaultValueIfNotFound
     *            a default boolean value to use if the property is not found
     * @return the boolean value of the property
     * @throws APException
     *             thrown if the exception could not find the value and throwExceptionOnError is true.
     */
    public boolean getTrueFalseBooleanProperty(String property, boolean throwExceptionOnError,
            boolean defaultValueIfNotFound) throws APException {
        String strValue = getStringProperty(property, throwExceptionOnError, null);
        return determineTrueFalseValue(strValue, defaultValueIfNotFound);
    }

    /**
     * Need a variant since there are so many older properties that defaults to "NO" or genuinely true/false.
     * 
     * @param property
     *            The property name to locate.
     * @param defaultValueIfNotFound
     *            a default boolean value to use if the property is not found (or to return as the default value if an
     *            exception is encountered in the method for whatever reason).
     * @return the boolean value of the property
     */
    public boolean getTrueFalseBooleanProperty(String property, boolean defaultValueIfNotFound) {
        boolean value = defaultValueIfNotFound;
        try {
            value = getTrueFalseBooleanProperty(property, false, defaultValueIfNotFound);
        } catch (APException apException) {
            ExceptionLogger.log(apException, this.getClass(), "getTrueFalseBooleanProperty");
        }
        return value;
    }

    /**
     * Remove a property from the map of properties in question.
     * 
     * @param name
     *            of the property to remove
     */
    public void removeProperty(String name) {
        if (null != privateProperties) {
            if (privateProperties.containsKey(name)) {
                privateProperties.remove(name);
            }
        }
    }

    /**
     * Remove properties from the map of properties that start with a certain name.
     * 
     * @param startsWith
     *            to search for.
     */
    public void removeProperties(String startsWith) {
        if (null != startsWith) {
            // Removal goes through the iterator so the entry set can change during the walk. Every
            // key is assumed to be a String.
            Iterator<Map.Entry<Object, Object>> it = privateProperties.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Object> entry = it.next();
                String key = (String) entry.getKey();
                if (key.startsWith(startsWith)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Utility function used to determine whether a string value matches TRUE, returning a default for a null value.
     * 
     * @param booleanValueAsString
     *            true or false
     * @param defaultValueIfNullValue
     *            the default if the passed in string is a null string
     * @return true if the word "true" is found (not case sensitive); false otherwise.
     */
    public static boolean determineTrueFalseValue(String booleanValueAsString, boolean defaultValueIfNullValue) {
        if (null == booleanValueAsString) {
            return defaultValueIfNullValue;
        }

        // Only "true" in any case gives true. For example, "YES" and "1" give false.
        return "true".equalsIgnoreCase(booleanValueAsString);

    }

    /**
     * Replaces encoded spaces ("%20") in a path taken from a class loader URL.
     * 
     * @param pathIn
     *            the path from the ClassLoader
     * @return the proper processed path.
     */
    private static String examinePath(String pathIn) {
        // Other percent escapes are left as they are.
        int index = pathIn.indexOf("%20");
        if (-1 == index) {
            return pathIn;
        }

        return pathIn.replace("%20", " ");
    }

    @Override
    public String toString() {
        StringBuilder resolvedProperties = new StringBuilder(privateProperties.size() * 50);
        NameValuePair<String, String>[] nvPairs = getContent(true);
        for (int ix = 0; ix < nvPairs.length; ix++) {
            resolvedProperties.append(nvPairs[ix]);
            resolvedProperties.append(LINE_BREAK);
        }

        return resolvedProperties.toString();
    }

    /**
     * The contents of the AP properties in NameValuePair<String, String> form, with variable substitutions applied to
     * the values.
     * 
     * @param sortByPropertyName
     *            a true value will result in the returned array being sorted by property name.
     * @return the contents of AppProperties in array form.
     */
    public NameValuePair<String, String>[] getContent(boolean sortByPropertyName) {
        List<NameValuePair<String, String>> contents = new ArrayList<>(privateProperties.size());

        for (Map.Entry<Object, Object> entry : privateProperties.entrySet()) {
            String propertyName = (String) entry.getKey();
            // This goes through getStringProperty(String), so every property whose value is "" or
            // "default" prints an ALERT while the content is built.
            String normalizedValue = getStringProperty(propertyName);

            NameValuePair<String, String> nvPair = new NameValuePair<>(propertyName, normalizedValue);
            contents.add(nvPair);
        }

        if (sortByPropertyName) {
            Collections.sort(contents);
        }

        return ArrayHelper.copyToArray(contents, NameValuePair.class);
    }

    @Override
    public void release() throws APException {
        // After release, alreadyLoaded returns false for every name, so the same files can be
        // loaded again. The main file and the environment provider are kept.
        privateProperties.clear();
        RESOLVED_AND_LOADED_PROPERTIES.clear();
        ORIGINAL_CONTENT_MAP.clear();
    }

    private List<String> loadProperties(InputStream inputStream, boolean immediateCloseStream) throws IOException {
        List<String> originalContent = new ArrayList<>();
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(inputStream));
        StringBuilder property = new StringBuilder();
        String line;

        // Lines are joined into one property until a line without a continuation is read. The
        // blank-or-'#' check runs before the continuation check, so a blank or comment line also
        // ends a pending continuation and stores what was gathered so far.
        while ((line = reader.readLine()) != null) {
            // The raw, untrimmed line is what gets recorded, so the original content keeps
            // comments, blank lines and indentation exactly as read.
            originalContent.add(line);
            // Each line is trimmed before joining. Continuation text is appended with no
            // separator, so "a=x \" followed by "   y" gives "a=x y": the space before the
            // backslash survives, and the indent of the next line does not.
            line = line.trim();
            if (ignoreLine(line)) {
                loadProperty(property);
            } else {
                int continuationPos = lineContinuationAt(line);

                if (continuationPos != -1) {
                    property.append(line.substring(0, continuationPos));
                } else {
                    property.append(line);
                    loadProperty(property);
                }
            }
        }

        // This flushes a property left pending when the input ends on a continuation line.
        loadProperty(property);
        if (immediateCloseStream) {
            reader.close();
        }

        return originalContent;
    }

    /**
     * Determines whether or not the process should be watching for stale resources.
     * 
     * @param property
     *            the property to check in instead of or in addition to
     *            {@link AppProperties#TRANSACTION_FILE_MANAGER_MODE}.
     * 
     * @return true if the resolved mode is "dynamic".
     */
    public boolean shouldWatchForResourceStaleness(String property) {
        // Precedence runs from the given property, to resource_repository_mode, to
        // transaction_file_manager_mode, to "cache". The match against "dynamic" is
        // case-sensitive.
        String mode = getStringProperty(TRANSACTION_FILE_MANAGER_MODE, "cache");
        mode = getStringProperty(RESOURCE_REPOSITORY_MODE, mode);
        if (property != null) {
            mode = getStringProperty(property, mode);
        }
        return "dynamic".equals(mode);
    }

    /**
     * Determines whether or not the process should be watching for stale resources. This is process wide mode set up in
     * the properties file.
     * 
     * @return true if the resolved mode is "dynamic".
     */
    public boolean shouldWatchForResourceStaleness() {
        return shouldWatchForResourceStaleness(null);
    }

    /**
     * <p>
     * Resolves a property name against a list of prefixes. For each prefix in order, 'prefix.basePropertyName' is
     * checked; the first such name that has a value is returned.
     * </p>
     * 
     * <p>
     * If no prefixed name has a value, or the list is empty, basePropertyName is returned unchanged.
     * </p>
     * 
     * @param prefixes
     *            list of prefixes to try, in order
     * @param basePropertyName
     *            the name the prefixes are prepended to.
     * @return the prefixed name if it was resolved, or basePropertyName if it wasn't.
     */
    public String resolvePropertyName(List<String> prefixes, String basePropertyName) {
        String newName = basePropertyName;

        StringBuilder prefixedPropertyName = new StringBuilder();

        // Any non-null value wins here, including an empty one. This differs from the prefixed
        // getStringProperty and getPropertyAsTokens, which skip blank values. An empty prefix also
        // yields ".name" here, not "name".
        for (String prefix : prefixes) {
            prefixedPropertyName.delete(0, prefixedPropertyName.length());
            prefixedPropertyName.append(prefix);
            prefixedPropertyName.append('.');
            prefixedPropertyName.append(basePropertyName);

            String value = getStringProperty(prefixedPropertyName.toString(), null);

            // the first prefixed name that has a value wins
            if (value != null) {
                newName = prefixedPropertyName.toString();
                break;
            }
        }

        return newName;
    }

    /**
     * <p>
     * This method is just a convenience method to the other resolvePropertyName via constructing a list of prefixes,
     * consisting of a single prefix and calling the other method.
     * </p>
     * 
     * @param prefix
     *            the prefix
     * @param basePropertyName
     *            the property name
     * @return the resolved property name
     * 
     * @see #resolvePropertyName(List, String)
     */
    public String resolvePropertyName(String prefix, String basePropertyName) {
        List<String> prefixes = new ArrayList<>(1);
        prefixes.add(prefix);
        return resolvePropertyName(prefixes, basePropertyName);
    }

    /**
     * <p>
     * Retrieves a string property, trying each prefix in propertyPrefixes in order as 'prefix.basePropertyName' (or
     * just 'basePropertyName' for an empty prefix) and returning the first non-blank value. Otherwise the unprefixed
     * property is returned, falling back to defaultValue.
     * </p>
     * 
     * @param basePropertyName
     *            the base property name to build on
     * @param defaultValue
     *            the default value
     * @param propertyPrefixes
     *            a filter prepended to the front of property name we are trying to fetch.
     * @return the resolved property value
     */
    public String getStringProperty(String basePropertyName, String defaultValue, String... propertyPrefixes) {

        String value = null;

        for (String prefix : propertyPrefixes) {
            StringBuilder wholeName = new StringBuilder(prefix);
            if (!StringUtilities.isEmpty(prefix)) {
                wholeName.append('.');
            }
            wholeName.append(basePropertyName);

            // The non-blank test runs on the value after substitution.
            value = getStringProperty(wholeName.toString(), null);
            if (!StringUtilities.isEmptyOnTrim(value)) {
                return value;
            }
        }

        value = getStringProperty(basePropertyName, defaultValue);

        return value;
    }

}
