package com.quatator.logging;

import com.quatator.factory.GenericFactory;
import com.quatator.resource.FileResource;
import com.quatator.shared.APException;
import com.quatator.shared.LoggableStackTrace;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.FileDirectory;
import com.quatator.utils.NameValuePair;
import com.quatator.utils.ThreadWaitEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

//-----------------------------------------------------------------
/**
 * The Class LoggingManager is responsible for initialization of the logging subsystem as defined by the Java logging API. It is the primary entry
 * point into the java.util.logging subsystem for configuration and utility functions.
 * <p>
 * JVM-scope logging configuration is read from the files named by the logging_config_file property and handed to
 * LogManager.readConfiguration(). Application-scope logging configuration is read from the files named by the application.logging_config_file
 * property. Log file name patterns are realized through AppProperties variable substitution.
 * <p>
 * The LoggingManager installs custom formatters and handlers, sets the logging levels of the configured loggers, restores the original formatters
 * when released and monitors the configuration files for changes.
 */
public final class LoggingManager
{

    /** The Constant APP_PROPERTIES. */
    private static final AppProperties APP_PROPERTIES = AppProperties.getAppProperties();

    /** The logger name prefix. */
    private static String loggerNamePrefix;

    /** The logger name prefix read. */
    private static boolean loggerNamePrefixRead;

    /** The initialized. */
    private boolean initialized = false;

    /**
     * The names of the file handler pattern properties whose log file names are normalized.
     */
    private static final String[] LOGGING_FILE_PROPERTY_PATTERN_NAMES =
    {
        "java.util.logging.FileHandler.pattern",
        "com.quatator.logging.PortalFileHandler.pattern"
    };

    /** The Constant LOGGING_CONFIG_FILE. */
    private static final String LOGGING_CONFIG_FILE = "logging_config_file";

    /** The Constant APPLICATION_LOGGING_CONFIG_FILE. */
    private static final String APPLICATION_LOGGING_CONFIG_FILE =
        "application.logging_config_file";

    /** The Constant LOGGING_CONFIG_FILE_MONITOR. */
    private static final String LOGGING_CONFIG_FILE_MONITOR =
        "logging_config_file_monitor";

    /** The Constant NO_PREFIX. */
    private static final String NO_PREFIX = "<no-prefix>.";

    /** The Constant NO_PREFIX_LENGTH. */
    private static final int NO_PREFIX_LENGTH = NO_PREFIX.length();

    /** The logging config files (both JVM and application scope). */
    private final List<FileResource> loggingConfigFiles =
        new ArrayList<FileResource>();

    /**
     * Monitors changes to the logging configuration files (allows periodic re-reading of the configuration files as they change).
     */
    private final Monitor loggingPropertiesFileMonitor = new Monitor();

    /**
     * A map of original formatter classes used to restore formatters.
     */
    private final Map<Handler, Formatter> originalFormatters =
        new IdentityHashMap<Handler, Formatter>();

    /**
     * A map used to contain info about the custom handlers that are installed at loading time:<br>
     * {@link Logger}: {@link List} of {@link Handler}
     */
    private final Map<Logger, List<Handler>> customHandlers =
        new IdentityHashMap<Logger, List<Handler>>();

    /**
     * This is list of logger names acquired before the {@link #standardLoggerInitialization()} method is run.
     */
    private final List<String> loggerNamesAcquiredBeforeInitialization =
        new ArrayList<String>();

    /**
     * The {@link Properties} from the application logging property files.
     */
    private Properties applicationLoggingProperties;

    // This is the single instance of this class
    /** The Constant SINGLETON. */
    private final static LoggingManager SINGLETON;

    // a list of "explicitly referenced loggers" which contains
    // all loggers explicitly specified in logging files (prevents GC from
    // removing them).
    /** The explicit logger references. */
    private final List<Logger> explicitLoggerReferences =
        new ArrayList<Logger>();

    // static initializer
    static
    {
        SINGLETON = new LoggingManager();
    }

    /**
     * Instantiates a new logging manager.
     */
    private LoggingManager()
    {

    }

    /**
     * Get the LoggingManager.
     * 
     * This is the single instance of this Manager.
     * 
     * @return Singleton instance of this LoggingManager
     */
    public static LoggingManager get()
    {
        return SINGLETON;
    }

    /*
     * Loads (reads) the prefix to be applied to all logger names. This permits creation of a segregated logging subsystem environment.
     */
    /**
     * Gets the logger prefix.
     * 
     * @return the logger prefix
     */
    private static String getLoggerPrefix()
    {
        // An unset property leaves the prefix null, so names stay unprefixed. A value without a
        // trailing dot gets one, so "tenant" and "tenant." both yield "tenant.".
        String prefix =
            APP_PROPERTIES.getStringProperty("application.logger_name_prefix",
                null);
        if ((prefix != null) && (prefix.endsWith(".") == false))
        {
            prefix += ".";
        }
        // Marks the prefix as read even when it is null; from here on getLoggerInternal stops
        // recording early acquisitions.
        loggerNamePrefixRead = true;
        return prefix;
    }

    /*
     * Get the Logger using the LoggingManager class's package name. This is needed to retrieve the Logger instance that will be used for
     * LoggingManager's own purposes.
     */
    /**
     * Gets the logger used by the LoggingManager itself.
     * 
     * @return the logger for the LoggingManager
     */
    static Logger getLoggerForLogger()
    {
        return getLogger(LoggingManager.class.getPackage().getName());
    }

    /**
     * Get logger with name.
     * 
     * @param loggername the loggername
     * @return The logger.
     */
    public static Logger getLogger(final String loggername)
    {
        // SINGLETON is null only while this class is still being statically initialized. A call
        // arriving then is normalized but not recorded in the pre-initialization list.
        if (SINGLETON != null)
        {
            return SINGLETON.getLoggerInternal(loggername);
        }

        return Logger.getLogger(getNormalizedLoggerName(loggername));
    }

    /**
     * Gets the logger internal.
     * 
     * @param loggername the loggername
     * @return the logger internal
     */
    private Logger getLoggerInternal(final String loggername)
    {
        // Names obtained before getLoggerPrefix has run are recorded so that initializeSelf can
        // warn about them. Such loggers were created while the prefix was still unset, so when a
        // prefix is configured they live under the unprefixed name.
        if (loggerNamePrefixRead == false)
        {
            synchronized (loggerNamesAcquiredBeforeInitialization)
            {
                loggerNamesAcquiredBeforeInitialization.add(loggername);
            }
        }
        return Logger.getLogger(getNormalizedLoggerName(loggername));
    }

    /**
     * Normalizes a logger name. Used internally by {@link #getLogger(String)}.
     * 
     * @param loggername the loggername.
     * @return normalized logger name.
     */
    public static String getNormalizedLoggerName(final String loggername)
    {
        // With a prefix set, every name gets it, unless the name starts with "<no-prefix>.", in
        // which case that marker is stripped instead. Example, prefix "tenant.":
        // "com.quatator.web" becomes "tenant.com.quatator.web", and
        // "<no-prefix>.com.quatator.web" becomes "com.quatator.web". Without a prefix, names
        // pass through unchanged, marker included. A null name fails here when a prefix is set.
        if (loggerNamePrefix != null)
        {
            if (loggername.startsWith(NO_PREFIX) == false)
            {
                return loggerNamePrefix + loggername;
            }
            else
            {
                return loggername.substring(NO_PREFIX_LENGTH);
            }
        }
        return loggername;
    }

    /**
     * Sets the logger name prefix. Used internally by {@link #initialize()}.
     * 
     * @param prefix the prefix
     */
    private static void setLoggerNamePrefix(final String prefix)
    {
        loggerNamePrefix = prefix;
    }

    /**
     * Initialize self.
     * 
     * @throws APException the AP exception
     */
    public void initializeSelf()
            throws APException
    {
        // Ensure that the logging system is only initialized once.
        if (initialized)
        {
            return;
        }

        // The prefix has to be in place before any logger below is obtained, including this
        // class's own, or those loggers would be created under unprefixed names.
        setLoggerNamePrefix(getLoggerPrefix());

        boolean deferLoggingInitialization =
            APP_PROPERTIES.getTrueFalseBooleanProperty(
                "defer_logging_initialization", false);

        // Deferred mode reads no configuration files, starts no monitor and leaves the
        // early-acquisition list unreported. INFO is forced on this class's logger only so that
        // the deferral notice is not filtered out.
        if (deferLoggingInitialization)
        {
            Logger logger = getLoggerForLogger();
            if (logger.isLoggable(Level.INFO) == false)
            {
                logger.setLevel(Level.INFO);
            }
            logger.info("All framework logging initialization has been deferred due to application configuration.");
        }
        else
        {

            // The monitor starts only when some configuration file was named and loaded. When
            // neither property is set this returns false, and since initialized is still set
            // below, nothing is retried later.
            if (standardLoggerInitialization())
            {
                if (APP_PROPERTIES.getTrueFalseBooleanProperty(LOGGING_CONFIG_FILE_MONITOR,
                    true))
                {
                    loggingPropertiesFileMonitor.start();
                }
                Logger myLogger = getLoggerForLogger();

                // Each logger acquired before the prefix was read is reported once, and then the
                // list is emptied.
                synchronized (loggerNamesAcquiredBeforeInitialization)
                {
                    // if any logger acquisitions occurred before the property file was read, log a issue about it.
                    for (String loggerNameAcquiredBeforeInitialization : loggerNamesAcquiredBeforeInitialization)
                    {
                        myLogger.warning("Logger named '"
                            + loggerNameAcquiredBeforeInitialization
                            + "' was acquired before LoggingManager initialization was run. This logger will not be behave as expected."
                            + " Please consider deferring the acquisition of this logger until it is needed.");
                    }
                    loggerNamesAcquiredBeforeInitialization.clear();
                }
            }

        }

        // Set on every path, including deferred and skipped initialization, so later calls return
        // at once; release() does not clear it.
        initialized = true;
    }

    /**
     * A utility routine to perform early initialization of the logging subsystem.
     * 
     * @throws APException the AP exception
     */
    public static void initialize()
            throws APException
    {
        SINGLETON.initializeSelf();
    }

    //
    // Helper methods - subclass inspection
    //

    /**
     * Search all registered {@link Handler}s for an instance of a specific {@link Class}.<br>
     * Also looks in super-classes
     * 
     * @param searchLogger {@link Logger} containing {@link Handler}s
     * @param searchClass {@link Class} to search for
     * @return {@link Handler}s found or <code>null</code>
     */
    public static Handler findHandler(
            final Logger searchLogger,
            final Class<?> searchClass)
    {
        // Classes are compared by name, not identity, so a handler loaded by another class loader
        // still matches. Each handler's superclass chain is walked (interfaces are not), then the
        // parent loggers, and the first hit nearest the given logger is returned.
        String searchName = searchClass.getName();

        Logger logger = searchLogger;

        do
        {
            Handler[] handlers = logger.getHandlers();

            for (int handlerIndex = 0; handlerIndex < handlers.length;
                    handlerIndex++)
            {
                Class<?> handlerClass = handlers[handlerIndex].getClass();
                do
                {
                    if (handlerClass.getName().equals(searchName))
                    {
                        return handlers[handlerIndex];
                    }
                    handlerClass = handlerClass.getSuperclass();
                }
                while (handlerClass != null);
            }
            logger = logger.getParent();
        }
        while (logger != null);

        return null;
    }

    /**
     * Gets the all of the handlers currently registered on the {@link Logger}.
     * 
     * @param logger the logger
     * @return the all registered handlers
     */
    private List<Handler> getAllRegisteredHandlers(Logger logger)
    {
        // Handlers are gathered from the logger up to the root, nearest first. A handler attached
        // at more than one level appears once per level.
        List<Handler> existingHandlers = new ArrayList<Handler>();

        Logger theLogger = logger;

        do
        {
            Handler[] handlers = theLogger.getHandlers();
            if (handlers.length > 0)
            {
                ArrayHelper.copyToList(handlers, 0, existingHandlers);
            }

            theLogger = theLogger.getParent();
        }
        while (theLogger != null);

        return existingHandlers;
    }

    /**
     * Loads application-specific logger settings. Called during (re)initialization.
     * 
     * @param applicationLoggingPropertyFileNames the application logging propetry file names.
     * @param allLogFiles a {@link StringBuilder} to return names of all logging configuration files used
     * @return The {@link Properties} loaded
     * @throws IOException in case of IO-inspired irregularities
     */
    private Properties loadApplicationLoggingConfiguration(final List<String> applicationLoggingPropertyFileNames,
            final StringBuilder allLogFiles)
            throws IOException
    {
        // Every file is loaded into one Properties object, so a key repeated in a later file
        // replaces the earlier value. A file that cannot be read is reported on the console and
        // skipped, but it is still listed and registered in loggingConfigFiles, so the monitor
        // keeps checking it. An IOException from close() is not caught and aborts the whole load.
        Properties appLoggingProperties = new Properties();

        for (String applicationLoggingConfigurationFileName : applicationLoggingPropertyFileNames)
        {
            FileResource applicationLoggingResource =
                new FileResource(applicationLoggingConfigurationFileName);

            InputStream inputStream = null;
            try
            {
                inputStream = applicationLoggingResource.open();
                appLoggingProperties.load(inputStream);
            }
            catch (IOException ioException)
            {
                ConsoleAppLogger.ERROR.print(LoggableStackTrace.getStackTrace(ioException));
                ConsoleAppLogger.ERROR.print(ioException);
            }
            finally
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }

            allLogFiles.append("[").append(applicationLoggingResource.getResourceId()).append(" (app scope)").append("] ");

            loggingConfigFiles.add(applicationLoggingResource);
        }

        return appLoggingProperties;
    }

    /**
     * Standard logger initialization.
     * 
     * @return true, if successful
     * @throws APException the AP exception
     */
    public boolean standardLoggerInitialization()
            throws APException
    {
        ConsoleAppLogger.INFO.print("standardLoggerInitialization...");

        List<String> loggingPropertyFileNames =
            APP_PROPERTIES.getPropertyAsTokens(LOGGING_CONFIG_FILE, null, false);

        ConsoleAppLogger.INFO.print("standardLoggerInitialization: " +
            LOGGING_CONFIG_FILE + "=" + loggingPropertyFileNames);

        // When application.logging_config_file is unset, the value of custom_logging_config_file
        // serves as its default.
        List<String> applicationLoggingPropertyFileNames =
            APP_PROPERTIES.getPropertyAsTokens(
                APPLICATION_LOGGING_CONFIG_FILE,
                APP_PROPERTIES.getStringProperty(
                    "custom_logging_config_file",
                    null),
                false);

        ConsoleAppLogger.INFO.print("standardLoggerInitialization: " +
            APPLICATION_LOGGING_CONFIG_FILE + "=" +
            applicationLoggingPropertyFileNames);

        // If neither log configuration file was set, skip initialization.
        if (loggingPropertyFileNames.isEmpty() && applicationLoggingPropertyFileNames.isEmpty())
        {
            ConsoleAppLogger.INFO.print("...standardLoggerInitialization skipped");
            return false;
        }

        try
        {
            StringBuilder messages = new StringBuilder();

            // StringBuilder used to aggregate the JVM and application log file names
            StringBuilder allLogFiles = new StringBuilder();
            // clear ALL registered logging config files (both at JVM & app scope)
            loggingConfigFiles.clear();

            // JVM-scope logging configuration file (handled by the JVM Logging framework)
            if (loggingPropertyFileNames.isEmpty() == false)
            {

                // All JVM-scope files are normalized into this single buffer, one after another.
                // Where two files set the same key, the later file wins when the merged text is
                // parsed.
                ByteArrayOutputStream loggingPropertiesStream =
                    new ByteArrayOutputStream();

                // cycle through each logging property file
                for (String loggingPropertyFile : loggingPropertyFileNames)
                {
                    allLogFiles.append("[").append(loggingPropertyFile).append(" (JVM scope)").append("] ");

                    FileResource logFile =
                        new FileResource(loggingPropertyFile);

                    String infoMessage =
                        normalizeLoggingPropertiesFile(
                            logFile,
                            loggingPropertiesStream);
                    messages.append(infoMessage);
                    messages.append(' ');
                    // register the resource for further monitoring
                    loggingConfigFiles.add(logFile);
                }

                byte[] loggingPropertiesByteArray =
                    loggingPropertiesStream.toByteArray();

                ByteArrayInputStream byteInputStream =
                    new ByteArrayInputStream(loggingPropertiesByteArray);

                LogManager jdkLogManager = LogManager.getLogManager();

                // readConfiguration resets the whole LogManager: every logger loses its handlers
                // and level settings, and the handlers being reset are closed. That is why custom
                // formatters, custom handlers and logger levels are all installed again after this
                // call. It is also why every JVM-scope file is merged into one stream first;
                // reading the files one at a time would leave only the last one in effect.
                jdkLogManager.readConfiguration(byteInputStream);
                // closing a ByteArrayOutputStream is a no-op
                loggingPropertiesStream.close();

            }

            // Application-scope logging configuration file (handled by this framework)
            if (applicationLoggingPropertyFileNames.isEmpty() == false)
            {
                // Set to null when no application files are named. That makes installLoggers a
                // no-op and makes getPropertyValue read LogManager properties only.
                this.applicationLoggingProperties =
                    loadApplicationLoggingConfiguration(applicationLoggingPropertyFileNames,
                        allLogFiles);
            }
            else
            {
                // No application-scope configuration files to monitor
                this.applicationLoggingProperties = null;
            }

            // Order matters here. Formatters are swapped first, so that only handlers already
            // registered from the JVM-scope configuration have their originals recorded. The
            // custom handlers installed next get their formatter through verifyFormatter and are
            // discarded, not restored, on reload.
            installCustomFormattersAndHandlers();

            installLoggers();

            String loaded =
                "Logging properties file(s) " + allLogFiles.toString() +
                    " successfully loaded into logging subsystem.";
            ConsoleAppLogger.INFO.print(loaded);
            Logger logger = getLoggerForLogger();
            logger.config(loaded);
            logger.config(messages.toString());
            printRegisteredFrameworkLoggers();
            ConsoleAppLogger.INFO.print("...standardLoggerInitialization complete");
            return true;
        }
        catch (IOException ioException)
        {
            // Only IOExceptions are wrapped; an APException from normalization or handler creation
            // propagates as is. A failure part way through leaves loggingConfigFiles holding only
            // the files registered so far.
            throw new APException(ioException);
        }
    }

    /**
     * Install loggers:<br>
     * their use of parent handlers and their logging levels.
     */
    private void installLoggers()
    {

        // nothing to install without application logging properties
        if (applicationLoggingProperties == null)
        {
            return;
        }

        // First see which of the properties are about {@link Logger#getUseParentHandlers()}.
        final String useParentHandlersSuffix = ".useParentHandlers";

        // Keys of the form "<logger>.useParentHandlers" set that flag on the prefixed logger.
        // Boolean.parseBoolean makes any value other than a case-insensitive "true" mean false, so
        // "useParentHandlers=no" disables parent handlers.
        for (Map.Entry<Object, Object> property : applicationLoggingProperties.entrySet())
        {

            String propertyName = property.getKey().toString();

            if (propertyName.endsWith(useParentHandlersSuffix))
            {

                int useParentHandlerSuffixStart =
                    propertyName.lastIndexOf(useParentHandlersSuffix);
                String loggerName =
                    propertyName.substring(0, useParentHandlerSuffixStart);
                Logger logger = getLogger(loggerName);

                // set the setting
                logger.setUseParentHandlers(Boolean.parseBoolean(property.getValue()
                    .toString()));
            }

        }

        // read in the logging level overrides
        Collection<NameValuePair<String, Level>> configuredLoggingLevels =
            getConfiguredLoggingLevels();

        // this will hold references to any loggers created during
        // configuration so that the level settings stay.
        explicitLoggerReferences.clear();

        //
        // Loggers that were explicitly referenced in the loggers file get their configured logging levels attached to them.
        //
        for (NameValuePair<String, Level> loggingLevel : configuredLoggingLevels)
        {
            // The clear above drops references from the previous load, so loggers that are no
            // longer configured can be collected.
            Logger logger = getLogger(loggingLevel.getName());
            logger.setLevel(loggingLevel.getValue());
            explicitLoggerReferences.add(logger); // Add a reference so its level will not be cleared by the GC
        }

        //
        // For each root logger read in all of its child loggers.
        // Then apply best-fit configuration rule based on the configured logger names.
        //

        // The level of the root logger itself is determined first; it is the default for its child loggers.
        // If we have a configured level for the root logger, use that. Otherwise use INFO.
        for (String rootLoggerName : getRootLoggers())
        {

            // Set the level for the logger at the top of the tree
            Logger rootLogger = getLogger(rootLoggerName);
            // Configured names match the full, prefixed logger name by substring, not by prefix,
            // and the longest contained name wins. Example: with prefix "app.", logger
            // "app.com.quatator.web" and configured levels com.quatator=FINE and
            // com.quatator.web=WARNING, the logger gets WARNING. A root with no contained name
            // gets INFO.
            Level rootLoggerLevel =
                getBestFitLoggingLevelForLogger(
                    rootLogger,
                    configuredLoggingLevels,
                    Level.INFO);

            // Find logger and its children among the loggers registered with the LogManager
            Collection<Logger> loggers =
                getLoggers(getNormalizedLoggerName(rootLoggerName));

            // Add the root if we didn't find it.
            if (loggers.isEmpty())
            {
                loggers.add(rootLogger);
            }

            // Every registered logger whose name starts with the normalized root name is leveled
            // again, which overwrites the explicit levels set above with the best-fit result. For
            // an explicitly configured logger, that result is normally its own configured level.
            // Matching is a plain startsWith, so "app.com.quatator" also catches
            // "app.com.agencyportal.x".
            for (Logger logger : loggers)
            {
                Level level =
                    getBestFitLoggingLevelForLogger(
                        logger,
                        configuredLoggingLevels,
                        rootLoggerLevel);
                logger.setLevel(level);
            }
        }

    }

    /**
     * Gets the logging levels configured per logger name.
     * 
     * @return the configured logging levels
     */
    private Collection<NameValuePair<String, Level>> getConfiguredLoggingLevels()
    {
        Collection<NameValuePair<String, Level>> configuredLevels =
            new ArrayList<NameValuePair<String, Level>>();

        final String levelSuffix = ".level";

        for (Map.Entry<Object, Object> property : applicationLoggingProperties.entrySet())
        {

            String propertyName = property.getKey().toString();

            if (propertyName.endsWith(levelSuffix))
            {

                int levelSuffixStart = propertyName.lastIndexOf(levelSuffix);
                String loggerName = propertyName.substring(0, levelSuffixStart);

                // Level.parse accepts level names such as FINE or integer values such as 500.
                // Anything else throws IllegalArgumentException, which is not caught here and
                // escapes standardLoggerInitialization unwrapped.
                Level level = Level.parse(property.getValue().toString());

                NameValuePair<String, Level> loggerLevel =
                    new NameValuePair<String, Level>(loggerName, level);

                configuredLevels.add(loggerLevel);
            }

        }
        return configuredLevels;
    }

    /**
     * Gets the Level from the Levels list that best fits this Logger. Performs a naive best-fit based on:
     * <ol>
     * <li>If a configured name is contained in the Logger name, use the longest such name
     * <li>Else use the defaultLevel.
     * </ol>
     * 
     * @param logger the {@link Logger}.
     * @param levelsByLoggerName the levels by logger name.
     * @param defaultLevel default logging level.
     * @return the {@link Level} (level) to be used by the Logger.
     */
    private Level getBestFitLoggingLevelForLogger(
            final Logger logger,
            final Collection<NameValuePair<String, Level>> levelsByLoggerName,
            final Level defaultLevel)
    {
        String searchLoggerName = logger.getName();
        NameValuePair<String, Level> bestFit = null;

        // Among matches of equal length, the first in Properties iteration order is kept, and that
        // order is not file order.
        for (NameValuePair<String, Level> candidate : levelsByLoggerName)
        {
            if (searchLoggerName.contains(candidate.getName()))
            {
                if (bestFit == null)
                {
                    bestFit = candidate;
                }
                else if (candidate.getName().length() > bestFit.getName()
                    .length())
                {
                    bestFit = candidate;
                }
            }
        }

        if (bestFit == null)
        {
            return defaultLevel;
        }
        else
        {
            return bestFit.getValue();
        }
    }

    //
    // Helper methods override JDK Custom Formatters
    // The methods described here use the 'handlerClassName.formatter' and 'handlerClassName.restore.formatter' properties and keep track of
    // the original formatters.
    //

    /**
     * Install custom formatters on the registered handlers and remember the formatters to restore later.
     * 
     * @throws APException
     */
    private void installCustomFormatters()
            throws APException
    {
        // remove existing formatters
        uninstallCustomFormatters();

        // Only handlers on this class's logger and its ancestors are inspected; handlers attached
        // elsewhere keep their formatter. A handler listed twice is harmless: the second pass
        // finds its formatter already of the desired type, so the recorded original is not
        // overwritten.
        Logger logger = getLoggerForLogger();
        List<Handler> handlers = getAllRegisteredHandlers(logger);
        for (Handler handler : handlers)
        {

            // Captured before verifyFormatter replaces it. This is the formatter restored later,
            // unless a ".restore.formatter" class is configured.
            Formatter originalFormatter = handler.getFormatter();

            if (verifyFormatter(handler))
            {
                // a new formatter was set -- now check to see if an explicit formatter to restore
                // was configured.
                String handlerClassName = handler.getClass().getName();

                String restoreLoggingPropertyFormatterClassNameProperty =
                    handlerClassName + ".restore.formatter";
                String restoreFormatterClassName =
                    getPropertyValue(
                        restoreLoggingPropertyFormatterClassNameProperty,
                        null);

                // if the user defined a ".restore.formatter" and this is
                // not our current formatter/type then make this the original formatter
                // for this handler
                if (restoreFormatterClassName != null)
                {
                    try
                    {
                        // When the configured restore class differs from the current original, a
                        // new instance of that class is what gets restored. If it cannot be
                        // created, the warning is logged and the current original is kept.
                        if ((originalFormatter.getClass().getName()
                            .equals(restoreFormatterClassName)) == false)
                        {
                            originalFormatter =
                                (Formatter) GenericFactory.create(
                                    restoreFormatterClassName);
                        }
                    }
                    catch (APException couldNotCreateRestoreFormatter)
                    {
                        logger.log(
                            Level.WARNING,
                            couldNotCreateRestoreFormatter.getMessage(),
                            couldNotCreateRestoreFormatter);
                    }
                }

                // save the restored formatter in a map to reset them later
                originalFormatters.put(handler, originalFormatter);
            }
        }
    }

    /**
     * Return true if the inputs are both non-null and are the same type. This can be used to help detect a replacement was attempted on
     * two formatters.
     * 
     * @param formatter1 one formatter to compare.
     * @param formatter2 another formatter to compare to the first.
     * @return true if the formatter classes are the same.
     */
    private static boolean formattersAreSameType(
            final Formatter formatter1,
            final Formatter formatter2)
    {
        // A missing formatter on either side counts as different, so a handler without a formatter
        // always receives the configured one.
        if ((formatter1 == null) || (formatter2 == null))
        {
            return false;
        }

        return formatter1.getClass().getName()
            .equals(formatter2.getClass().getName());

    }

    /**
     * This method looks up the formatter property for the handler class, e.g. com.quatator.logging.Handler.formatter, and installs that
     * formatter if the handler's current formatter is of a different type.
     * 
     * @param handler the handler.
     * @return true, if formatter/handler assignment has changed.
     * @throws APException the AP exception
     */
    private boolean verifyFormatter(
            final Handler handler)
            throws APException
    {
        // Looked up under the handler's exact runtime class, e.g.
        // "java.util.logging.ConsoleHandler.formatter"; a subclass does not pick up its parent
        // class's setting. The new formatter is created even when it ends up unused, and a failure
        // to create it propagates as APException.
        String handlerClassName = handler.getClass().getName();

        String loggingPropertyFormatterClassNameProperty =
            handlerClassName + ".formatter";
        String desiredFormatterClassName =
            getPropertyValue(
                loggingPropertyFormatterClassNameProperty,
                null);

        if (desiredFormatterClassName == null)
        {
            return false;
        }

        // Create the formatter using the class name we retrieved
        Formatter newFormatter =
            (Formatter) GenericFactory.create(desiredFormatterClassName);

        Formatter oldFormatter = handler.getFormatter();

        // if new and old formatters are same type (class) nothing changes
        if (formattersAreSameType(oldFormatter, newFormatter))
        {
            return false;
        }

        handler.setFormatter(newFormatter);

        return true;
    }

    /**
     * Uninstall custom formatters.
     */
    private void uninstallCustomFormatters()
    {
        // resetting the formatters is harmless even if they did not change.
        for (Map.Entry<Handler, Formatter> entry : originalFormatters.entrySet())
        {
            Handler handler = entry.getKey();
            Formatter oldFormatter = originalFormatters.get(entry.getKey());

            handler.setFormatter(oldFormatter);
        }
        originalFormatters.clear();
    }

    /**
     * These root loggers are used to initialize the appropriate set of named loggers.
     * 
     * @return a String array containing root loggers.
     */
    private String[] getRootLoggers()
    {
        // Defaults to "com.quatator". The value is a comma-separated list with each entry
        // trimmed, so " a, b " yields "a" and "b".
        String rootLoggers =
            getPropertyValue("com.quatator.portal.loggers",
                "com.quatator");

        // split array into array split on commas
        String[] rootLoggersList = rootLoggers.split(",");
        for (int i = 0; i < rootLoggersList.length; i++)
        {
            rootLoggersList[i] = rootLoggersList[i].trim();
        }
        return rootLoggersList;

    }

    /**
     * Instantiates the configured custom handlers and installs them on the root loggers.
     * 
     * @throws APException
     */
    private void installCustomHandlers()
            throws APException
    {
        // remove previously used handlers
        uninstallCustomHandlers();

        // Read in the names of handlers to instantiate.
        String configuredCustomHandlers =
            getPropertyValue("com.quatator.portal.handlers",
                null);

        // Previous custom handlers are already removed at this point, so deleting the property
        // drops them on the next reload.
        if (configuredCustomHandlers == null)
        {
            return;
        }

        // split array into tokens (commas)
        String[] customHandlerList = configuredCustomHandlers.split(",");

        // Get the root loggers into which the handlers will be installed
        String[] rootLoggers = getRootLoggers();

        // Cycle through all the custom handlers and instantiate them from their class name
        // They must be installed into the top of the logger tree
        for (String customHandlerClassName : customHandlerList)
        {
            String className = customHandlerClassName.trim();
            // The directory for a "<class>.pattern" value is created before the handler is
            // constructed, since a file handler may open its file in its constructor.
            String logFileName =
                getPropertyValue(className, ".pattern", null);
            if (logFileName != null)
            {
                File targetLogFile = new File(logFileName);
                ensureLoggingDirectoryPresent(targetLogFile);
            }
            // One handler instance is shared by all root loggers and recorded under each of them.
            // Its level comes from "<class>.level" and defaults to ALL.
            Handler handler = (Handler) GenericFactory.create(className);
            verifyFormatter(handler);

            for (String rootLogger : rootLoggers)
            {
                Logger logger =
                    getLogger(rootLogger);

                List<Handler> registeredHandlers =
                    customHandlers.get(logger);

                if (registeredHandlers == null)
                {
                    registeredHandlers =
                        new ArrayList<Handler>();
                    customHandlers.put(logger, registeredHandlers);
                }

                registeredHandlers.add(handler);

                logger.addHandler(handler);

                // set level
                Level level =
                    Level.parse(getPropertyValue(
                        handler.getClass(),
                        ".level",
                        Level.ALL.getName()));
                handler.setLevel(level);
            }

        }

    }

    /**
     * Uninstall custom handlers.
     */
    private void uninstallCustomHandlers()
    {
        // Remove any registered custom handlers.
        //
        for (Map.Entry<Logger, List<Handler>> entry : customHandlers.entrySet())
        {
            Logger logger = entry.getKey();
            for (Handler handler : entry.getValue())
            {
                // A shared handler is closed once for each logger it was attached to.
                handler.close();
                logger.removeHandler(handler);
            }
        }
        customHandlers.clear();
    }

    /**
     * Install custom formatters and handlers.
     * 
     * @throws APException
     */
    private void installCustomFormattersAndHandlers()
            throws APException
    {
        // uninstallCustomFormattersAndHandlers undoes these in reverse order: handlers are removed
        // first, then formatters are restored.
        installCustomFormatters();
        installCustomHandlers();
    }

    /**
     * Uninstall custom formatters and handlers.
     */
    private void uninstallCustomFormattersAndHandlers()
    {
        // remove handlers
        uninstallCustomHandlers();

        // restore formatters
        uninstallCustomFormatters();

    }

    //
    // Helper functions for Log File manipulation:
    //

    /**
     * This method reads through the loaded properties and ensures that all log file locations are realized through AppProperties variable
     * substitution and then re-saved back to the stream.
     * 
     * @param loggingPropertiesFile the logging properties file.
     * @param loggingPropertiesStream the logging properties stream.
     * @return String: An empty String if no normalization is performed, or a String containing information about the normalization that occurred.
     * @throws APException the AP exception
     * @throws IOException in case of IO-inspired irregularities in reading/writing property files
     */
    private String normalizeLoggingPropertiesFile(
            final FileResource loggingPropertiesFile,
            final ByteArrayOutputStream loggingPropertiesStream)
            throws APException,
                IOException
    {
        // Only the keys in LOGGING_FILE_PROPERTY_PATTERN_NAMES are rewritten; every other key is
        // copied through unchanged. An exception from open or load propagates to the caller.
        Properties props = new Properties();
        InputStream inputStream = loggingPropertiesFile.open();

        StringBuilder infoMessage = new StringBuilder();

        props.load(inputStream);
        try
        {
            // Modify the file properties for JDK and Portal logging
            for (String fileHandlerPatternPropertyName : LOGGING_FILE_PROPERTY_PATTERN_NAMES)
            {

                String fileHandlerPattern =
                    props.getProperty(fileHandlerPatternPropertyName, null);
                if (fileHandlerPattern != null)
                {

                    /*
                     * AppProperties is used to normalize and substitute properties in the logging properties file.
                     */
                    APP_PROPERTIES.setProperty(
                        fileHandlerPatternPropertyName,
                        fileHandlerPattern,
                        false);

                    // The raw pattern was stored in the shared AppProperties under its own key so
                    // that it can be read back with substitution; it stays there after this call.
                    String realizedLogFileName = APP_PROPERTIES.getStringProperty(fileHandlerPatternPropertyName, true, null);

                    props.setProperty(
                        fileHandlerPatternPropertyName,
                        realizedLogFileName);

                    // Any "${" left after substitution aborts the whole initialization, and
                    // nothing from this file has been written to the stream yet.
                    if (realizedLogFileName.indexOf("${") > -1)
                    {
                        throw new APException(
                            "Log file name could not be realized. Missing variable substitution in log file name: '"
                                + realizedLogFileName +
                                "'");
                    }
                    File logFile = new File(realizedLogFileName);

                    infoMessage.append(" The JDK "
                        + fileHandlerPatternPropertyName + " property value: '"
                        + fileHandlerPattern + " was normalized to '"
                        + realizedLogFileName + "'.");

                    // The directory is built from the realized name, so it exists before any
                    // handler opens the file.
                    ensureLoggingDirectoryPresent(logFile);
                }
            }

        }
        finally
        {
            // always close the input stream, even if there's an APException thrown
            inputStream.close();
        }

        // put the final version of the logging properties into an (in-memory)
        // stream that will be fed directly to the JDK configuration parser
        // comments are stripped during this process.
        props.store(loggingPropertiesStream, null);

        return infoMessage.toString();
    }

    /**
     * Ensure logging directory exists. This routine creates the directories all the way down the path required by the log file name
     * passed in.
     * 
     * @param targetLogFile the target log file.
     * @throws APException the AP exception
     */
    private void ensureLoggingDirectoryPresent(final File targetLogFile)
            throws APException
    {

        // A bare file name has no parent and needs no directory. Otherwise the whole path is
        // built, and a failure aborts initialization.
        String parentPath = targetLogFile.getParent();
        // A log file name without a directory needs no directory to be built
        if (parentPath == null)
        {
            return;
        }
        File logFileDirectory = new File(parentPath);
        // Failed to build the directory path
        if (FileDirectory.buildDirectory(
            logFileDirectory,
            2) == false)
        {
            throw new APException(
                "Unable to create logging output path : '" +
                    logFileDirectory + "'");
        }
    }

    /**
     * Prints registered framework loggers.
     */
    public static void printRegisteredFrameworkLoggers()
    {
        printRegisteredLoggers(getNormalizedLoggerName("com.quatator"));
    }

    /**
     * Gets the loggers.
     * 
     * @param filter the filter
     * @return the loggers
     */
    private static Collection<Logger> getLoggers(
            final String filter)
    {
        Collection<Logger> loggers = new ArrayList<Logger>();
        LogManager logManager = LogManager.getLogManager();
        Enumeration<String> loggerNames = logManager.getLoggerNames();
        while (loggerNames.hasMoreElements())
        {
            String loggerName = loggerNames.nextElement();
            // The empty name is the root logger and is never returned. LogManager holds loggers
            // weakly, so a name can outlive its logger; those null lookups are skipped. A null
            // filter returns every logger.
            if (loggerName.length() != 0)
            {
                if ((filter == null) || (loggerName.startsWith(filter)))
                {
                    Logger logger = logManager.getLogger(loggerName);
                    if (logger != null)
                    {
                        loggers.add(logger);
                    }
                }
            }
        }

        return loggers;
    }

    /**
     * Prints the registered loggers.
     * 
     * @param filter the filter
     */
    private static void printRegisteredLoggers(final String filter)
    {
        Logger logger = getLoggerForLogger();
        Collection<Logger> loggers = getLoggers(filter);
        for (Logger testLogger : loggers)
        {
            logger.config(dumpLoggerState(testLogger));
        }
    }

    /**
     * Prints all logger names.
     */
    public static void printAllRegisteredLoggers()
    {
        printRegisteredLoggers(null);
    }

    /**
     * Dump logger state to a String.
     * 
     * @param logger the logger.
     * @return String containing a dump of the current logger state.
     */
    private static String dumpLoggerState(final Logger logger)
    {
        StringBuilder loggerState = new StringBuilder();

        // Get logger name but remove the prefix
        String name = logger.getName();
        loggerState.append("Logger name: ");
        // The prefix is stripped only for display.
        if ((loggerNamePrefix != null) && name.startsWith(loggerNamePrefix))
        {
            name = name.substring(loggerNamePrefix.length());
        }
        loggerState.append(name);

        // Get the logger level if it exists
        Level level = logger.getLevel();
        if (level != null)
        {
            loggerState.append(", logging level: ");
            loggerState.append(logger.getLevel());
        }

        // Print all the handlers defined for this Logger
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers)
        {
            loggerState.append(", ");
            loggerState.append(dumpHandler(handler));
        }

        return loggerState.toString();
    }

    /**
     * Dump handler state.
     * 
     * @param handler the handler.
     * @return String containing a dump of the Handler state.
     */
    private static String dumpHandler(final Handler handler)
    {
        String handlerClassName = handler.getClass().getName();
        String formatterClassName = null;

        Formatter formatter = handler.getFormatter();
        if (formatter != null)
        {
            formatterClassName = formatter.getClass().getName();
        }
        Level level = handler.getLevel();

        // Dump the state
        StringBuilder handlerState = new StringBuilder();

        handlerState.append("Handler class name: ");
        handlerState.append(handlerClassName);
        handlerState.append(", Formatter class name: ");
        handlerState.append(formatterClassName);
        if (level != null)
        {
            handlerState.append(", Handler logging level: ");
            handlerState.append(level);
        }

        return handlerState.toString();
    }

    /**
     * Release.
     */
    public void release()
    {
        // The monitor is signalled first so that it stops checking for stale files. shutdown()
        // does not wait for the thread, so a reload already in progress may still finish. Since
        // initialized stays true, initializeSelf does not bring logging back after this.
        loggingPropertiesFileMonitor.shutdown();
        uninstallCustomFormattersAndHandlers();

        explicitLoggerReferences.clear();
    }

    /**
     * Gets the property value from the application logging properties, falling back to the LogManager properties.
     * 
     * @param propertyName String containing name of logging manager property to retrieve.
     * @param defaultValue String containing default value.
     * @return String containing property value obtained or defaultValue if there is no value corresponding to the name.
     */
    public String getPropertyValue(
            final String propertyName,
            final String defaultValue)
    {

        String propertyValue = null;
        if (this.applicationLoggingProperties != null)
        {
            // check for variable substitutions in the logging property
            propertyValue = applicationLoggingProperties.getProperty(
                    propertyName, null);
            propertyValue = AppProperties.getAppProperties()
                    .checkForSubstitutions(propertyValue);
        }

        if (propertyValue == null)
        {
            propertyValue =
                LogManager.getLogManager().getProperty(propertyName);
        }

        // Application properties take precedence over LogManager properties. An empty value counts
        // as missing and yields the default, while a whitespace-only value is trimmed to "" and
        // returned as is.
        if ((propertyValue == null) || (propertyValue.length() < 1))
        {
            return defaultValue;
        }
        else
        {
            return propertyValue.trim();
        }
    }

    /**
     * Utility method that looks up a property named after a class.
     * 
     * @param theClass Class instance from which the Class name should be extracted.
     * @param propertySuffix String containing a suffix to append to the class name.
     * @param defaultValue String containing a default value.
     * @return String containing the value found or defaultValue if no entry in properties file can be found.
     */
    public String getPropertyValue(
            final Class<?> theClass,
            final String propertySuffix,
            final String defaultValue)
    {
        // Uses the runtime class name, so the property for a subclass is looked up under the
        // subclass's own name.
        return getPropertyValue(theClass.getName(), propertySuffix,
            defaultValue);
    }

    /**
     * Utility method that looks up a property named after a class.
     * 
     * @param className String containing the Class name to which the property suffix should be appended.
     * @param propertySuffix String containing the property suffix.
     * @param defaultValue String containing the default value.
     * @return String containing the value found or defaultValue if no entry in properties file can be found.
     */
    private String getPropertyValue(
            final String className,
            final String propertySuffix,
            final String defaultValue)
    {
        return getPropertyValue(className + propertySuffix, defaultValue);
    }

    /**
     * Thread to monitor logging configuration files for changes.
     * 
     * <p>
     * If a change is detected the logging subsystem is initialized again.
     */

    private static class Monitor extends Thread
    {
        /**
         * The default logging monitor check interval in milliseconds.
         */
        private static final int MONITOR_CHECK_INTEVAL_DEFAULT = 10000;
        /**
         * The logging monitor check interval in milliseconds.
         */
        private final int monitorCheckInterval =
            APP_PROPERTIES.getIntProperty(
                "logging_config_file_monitor_interval_milliseconds",
                MONITOR_CHECK_INTEVAL_DEFAULT);
        /** Thread Wait Event for this thread. */
        private final ThreadWaitEvent monitorThreadWaitEvent =
            new ThreadWaitEvent(monitorCheckInterval);

        /**
         * Instantiates a new monitor.
         */
        public Monitor()
        {
            // Constructed while SINGLETON is created during class initialization, so the check
            // interval is read at that point and the daemon status is inherited from that thread.
            // Unless that thread is a daemon, the started monitor keeps the JVM alive until
            // release() is called.
            super();
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        @Override
        public void run()
        {
            Logger logger = getLoggerForLogger();
            logger.info("Logging properties file monitor has started; checking every "
                + monitorCheckInterval + "ms");

            for (;;)
            {
                try
                {
                    // Returns true once shutdown() has been signalled; otherwise the check runs
                    // once per interval, 10000 ms (10 s) by default.
                    if (monitorThreadWaitEvent.waitTillTimeoutOrShutdown())
                    {
                        break;
                    }

                    if (SINGLETON != null)
                    {
                        // check to see if any of the logging config files changed
                        boolean isStale = false;

                        // Every file is checked, and any stale one triggers a full reload of both
                        // the JVM and the application scope.
                        for (FileResource loggingPropertiesFile : SINGLETON.loggingConfigFiles)
                        {
                            if (loggingPropertiesFile.isStale())
                            {
                                // rebuild all logging structures
                                isStale = true;
                            }
                        }

                        if (isStale)
                        {
                            SINGLETON.standardLoggerInitialization();
                        }
                    }
                }
                catch (Exception exception)
                {
                    // Any failure during a check or reload is logged and the loop keeps running,
                    // so a broken edit does not end monitoring.
                    logger.log(Level.WARNING, exception.getMessage(), exception);
                }
            }

            logger.info("Logging properties file monitor has ended normally");

            ThreadLocalStorage.clearAll();
        }

        /**
         * This will shutdown the logging monitor thread.
         */
        public void shutdown()
        {
            monitorThreadWaitEvent.shutdown();
        }
    }

}
