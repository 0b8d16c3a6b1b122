package com.quatator.version;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class JarVersionManager is used to load version information of key
 * jar files used by this application server application.
 */
public final class JarVersionManager {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggingManager.getLogger(JarVersionManager.class.getPackage().getName());

    /** The version info repository. */
    private final Map<String, JarVersionInfo> versionInfoRepository = new LinkedHashMap<String, JarVersionInfo>();

    /** The default jar version manager */
    private final static JarVersionManager DEFAULT_VERSION_MANAGER = loadDefaultVersionManager();

    /**
     * Runs during static initialization; LOGGER is declared above DEFAULT_VERSION_MANAGER so it is
     * already set when init logs.
     */
    private static JarVersionManager loadDefaultVersionManager() {
        JarVersionManager defaultVersionMgr = new JarVersionManager();
        defaultVersionMgr.init();
        return defaultVersionMgr;
    }

    // Loads the version info repository with version info of the configured jars.
    private void init() {
        AppProperties appProps = AppProperties.getAppProperties();
        // Each listed jar, e.g. "core", reads "core.classname" and optionally
        // "core.minimum_version".
        List<String> jarFileNames = appProps.getPropertyAsTokens("application.jar_list");
        for (String jarName : jarFileNames) {

            String classNameProperty = jarName + ".classname";
            String className = appProps.getStringProperty(classNameProperty, null);
            // A jar without a class name is skipped and gets no repository entry.
            if (StringUtilities.isEmptyOnTrim(className)) {
                LOGGER.severe(String.format("Missing class name configuration at '%s' for jar name = '%s'. Version information for this jar will not be known.", classNameProperty, jarName));
                continue;
            }
            try {
                JarVersionInfo jarVersionInfo = getVersionInfo(jarName, className);
                if (jarVersionInfo != null) {
                    String minVersion = appProps.getStringProperty(jarName + ".minimum_version", null);
                    // The minimum is set on the cached instance, so later lookups and verification
                    // see it.
                    if (minVersion != null) {
                        VersionNumber minimumVersion = new VersionNumber(minVersion);
                        jarVersionInfo.setMinimumImplementationVersion(minimumVersion);
                    }
                }
            } catch (NullPointerException npe) {
                ExceptionLogger.log(npe, this.getClass(), "init");
            } catch (IOException | ClassNotFoundException | RuntimeException ex) {
                LOGGER.log(Level.INFO, "Exception encountered in attempt to get version information for jar file: '" + jarName + "'. Exception message: '" + ex.getMessage() + "', Exception type: " + ex.getClass().getName(), ex);

            }
        }
    }

    /**
     * Gets the default instance.
     * 
     * @return the default instance
     */
    public static JarVersionManager getDefaultInstance() {

        return DEFAULT_VERSION_MANAGER;
    }

    /**
     * Gets the version info.
     * 
     * @return all known version information objects
     */
    public JarVersionInfo[] getVersionInfo() {
        // Values come in insertion order, so configured jars appear in list order, followed by any
        // added later.
        synchronized (this.versionInfoRepository) {
            return ArrayHelper.copyToArray(this.versionInfoRepository.values(), JarVersionInfo.class);
        }
    }

    /**
     * Gets the version info.
     * 
     * @param jarFileName
     *            the jar name assumed to be represented by a class
     * 
     * @param className
     *            the class name assumed to be the base type representing a jar.
     * 
     * @return JarVersionInfo object
     * @throws ClassNotFoundException
     *             the class not found exception. This is thrown if there is
     *             jar name without an associated class supporting verbose
     *             versioning information.
     */
    public JarVersionInfo getVersionInfo(final String jarFileName, final String className)
            throws ClassNotFoundException, IOException {
        // The key joins jar and class with a dot, e.g. "core" and "a.b.Foo" give "core.a.b.Foo".
        final String mapKey = createRepositoryKey(jarFileName, className);
        // The lock is held across create, jar scanning included, so each key is created once and
        // concurrent lookups wait.
        synchronized (this.versionInfoRepository) {
            JarVersionInfo jarVersionInfo = this.versionInfoRepository.get(mapKey);
            if (jarVersionInfo != null) {
                return jarVersionInfo;
            }
            jarVersionInfo = JarVersionInfo.create(className, jarFileName);
            if (jarVersionInfo != null) {
                this.versionInfoRepository.put(mapKey, jarVersionInfo);
            }
            return jarVersionInfo;
        }

    }

    /**
     * Creates the repository key.
     * 
     * @param jarFileName
     *            the jar file name
     * @param className
     *            the class name
     * @return the string
     */
    private static String createRepositoryKey(final String jarFileName, final String className) {
        return jarFileName + "." + className;
    }

    /**
     * Verify minimum version requirements.
     * 
     * @param forceVerification
     *            If true will override any setting associated with appProperty.
     *            If false will look for a boolean appProperty name
     *            "verify_jar_versions" using <code>getTrueFalseBooleanProperty
     *            </code> of <code>AppProperties</code>. Only when this value is
     *            found to be true will verification proceed.
     * @return true if verification was performed and passed, false if it was skipped
     * @throws JarVersionException
     *             the jar version exception containing all detected issues
     */
    public boolean verifyMinimumVersionRequirements(boolean forceVerification) {
        boolean verify = forceVerification;
        if (!verify) {
            AppProperties appProps = AppProperties.getAppProperties();

            verify = appProps.getTrueFalseBooleanProperty("verify_jar_versions", false);
        }
        // Returns false only when verification was skipped; failures throw instead of returning.
        if (!verify) {
            return false;
        }
        List<JarVersionInfo> exceptionList = new ArrayList<JarVersionInfo>(2);

        // All entries are checked before throwing, so the exception lists every failing jar;
        // entries without a minimum always pass.
        synchronized (this.versionInfoRepository) {
            for (Map.Entry<String, JarVersionInfo> entry : this.versionInfoRepository.entrySet()) {
                JarVersionInfo jarVersionInfo = entry.getValue();
                if (!jarVersionInfo.meetsMinimumRequirements()) {
                    exceptionList.add(jarVersionInfo);
                }
            }
        }
        if (!exceptionList.isEmpty()) {
            throw new JarVersionException(exceptionList);
        }
        return true;
    }
}
