package com.quatator.cache;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.utils.AppProperties;
import com.quatator.utils.FileDirectory;
import com.quatator.utils.ReadWriteMap;
import com.quatator.utils.ThreadWaitEvent;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages a directory that is intended to be used for caching purposes only.  The directory may be cleaned up on a schedule.
 */
public final class CacheDirectory {

    private static final Logger LOGGER = LoggingManager.getLogger(CacheDirectory.class.getPackage().getName());

    private final File directory;

    /**
     * This can be used as the <em>lifeSpanOfFilesInMinutes</em> value when creating an instance that
     * does is not registered with the Monitor.
     */
    public static final long LIFE_SPAN_FOREVER = -1;

    // value is in milliseconds; zero will cause files to be removed after the next monitor clean up
    private final long lifeSpanOfFilesInMilliseconds;

    /**
     * Accepts every entry. Used by clear() and by the shutdown purge, which ignores file age.
     */
    private static class AllFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return true;
        }
    }

    /**
     * Reads the clock once at construction, so every file in one pass is compared against the same
     * instant.
     */
    private static final class LifeSpanDependentFilter implements FileFilter {

        private final long lifeSpanOfFilesInMilliseconds;

        private final long currentTime;

        private LifeSpanDependentFilter(long lifeSpanOfFilesInMilliseconds) {
            this.currentTime = System.currentTimeMillis();
            this.lifeSpanOfFilesInMilliseconds = lifeSpanOfFilesInMilliseconds;
        }

        @Override
        public boolean accept(File file) {
            if (lifeSpanOfFilesInMilliseconds < 0) {
                return false;
            }
            // Strict comparison: with a 5 minute span (300000 ms), a file modified at T is deleted
            // only once the captured time is past T + 300000.
            return file.lastModified() + lifeSpanOfFilesInMilliseconds < currentTime;
        }

    }

    private static final FileFilter ALL_FILES = new AllFileFilter();

    /**
     * Holds only instances with a limited life span. The monitor cleans only the directories
     * listed here.
     */
    private static final ReadWriteMap<File, CacheDirectory> MONITORED_INSTANCES = new ReadWriteMap<File, CacheDirectory>();

    /**
     * Class initialization starts the monitor thread and registers it for shutdown, before any
     * instance exists.
     */
    private static final Monitor MONITOR = Monitor.createAndStart();

    /**
     * Throws IllegalArgumentException if the directory cannot be built. Minutes become
     * milliseconds: 30 minutes gives 1800000.
     */
    private CacheDirectory(File directory, long lifeSpanOfFilesInMinutes) {
        if (!FileDirectory.buildDirectory(directory, FileDirectory.IS_DIRECTORY)) {
            throw new IllegalArgumentException("Unable to create cache directory: " + directory);
        }
        this.directory = directory;
        // Any negative value is kept unconverted, so the filter never expires files for it.
        if (lifeSpanOfFilesInMinutes < 0) {
            lifeSpanOfFilesInMilliseconds = lifeSpanOfFilesInMinutes;
        }
        else {
            lifeSpanOfFilesInMilliseconds = lifeSpanOfFilesInMinutes * 60 * 1000;
        }
    }

    /**
     * Creates a cache directory that is subject to clean up by a monitor thread. If the directory already exists
     * it will be re-used.
     *
     * @param cacheDirectoryProperty
     *            - name to use to look up the property name that maybe used to override the cache directory name
     * @param defaultDirectoryName
     *            - directory name to use when the cache directory is not explicitly specified
     *
     * @return cache directory
     */
    public static CacheDirectory acquire(String cacheDirectoryProperty, String defaultDirectoryName) {
        // Default is no automatic cleanup
        return acquire(cacheDirectoryProperty, defaultDirectoryName, LIFE_SPAN_FOREVER);
    }

    /**
     * Equivalent to {@link #acquire(String, String)}.
     */
    public static CacheDirectory create(String cacheDirectoryProperty, String defaultDirectoryName) {
        return acquire(cacheDirectoryProperty, defaultDirectoryName);
    }

    /**
     * Creates a cache directory that is subject to clean up by a monitor thread. If the directory already exists
     * it will be re-used.
     *
     * @param cacheDirectoryProperty
     *            - name to use to look up the property name that maybe used to override the cache directory name
     * @param defaultDirectoryName
     *            - directory name to use when the cache directory is not explicitly specified
     * @param lifeSpanOfFilesInMinutes
     *            - maximum age of files allowed in the cache directory
     *
     * @return cache directory
     */
    public static CacheDirectory acquire(String cacheDirectoryProperty, String defaultDirectoryName, long lifeSpanOfFilesInMinutes) {
        String cacheDirectoryName = null;
        if (null != cacheDirectoryProperty) {
            AppProperties oProperties = AppProperties.getAppProperties();
            cacheDirectoryName = oProperties.getStringProperty(cacheDirectoryProperty, "");
        }

        File directory = null;
        // A missing property name or an empty property value both fall back to the default
        // location.
        if (cacheDirectoryName != null && cacheDirectoryName.length() > 0) {
            directory = new File(cacheDirectoryName);
        }
        else {
            // Default the cache directory to a subfolder under WEB-INF
            final String parentDirectory = AppProperties.getAppProperties().getStringProperty("context_path", "./");
            final File webInfDir = new File(parentDirectory, "WEB-INF");
            // With the default context_path "./", this gives ./WEB-INF/<defaultDirectoryName> if
            // WEB-INF exists, otherwise ./<defaultDirectoryName>.
            if (webInfDir.exists()) {
                directory = new File(webInfDir, defaultDirectoryName);
            }
            else {
                directory = new File(parentDirectory, defaultDirectoryName);
            }
        }

        return acquire(directory, lifeSpanOfFilesInMinutes);
    }

    /**
     * Creates a cache directory that is subject to clean up by a monitor thread. If the directory already exists
     * it will be re-used.
     *
     * @param directory
     * @param lifeSpanOfFilesInMinutes
     *            - maximum age of files allowed in the cache directory
     *
     * @return cache directory
     */
    public static synchronized CacheDirectory acquire(File directory, long lifeSpanOfFilesInMinutes) {
        // Only registered instances are found. LIFE_SPAN_FOREVER requests get a fresh instance on
        // every call, and a found instance keeps its original life span whatever is passed now.
        CacheDirectory cacheDirectory = MONITORED_INSTANCES.get(directory);
        if (cacheDirectory == null) {
            // the new instance is registered with the Monitor only when it has a limited life span; otherwise the
            // Monitor's cleanup process will not delete any files created by this instance
            cacheDirectory = new CacheDirectory(directory, lifeSpanOfFilesInMinutes);
            // A negative value other than LIFE_SPAN_FOREVER is registered. Scheduled passes delete
            // nothing for it, but the shutdown purge still empties it.
            if (lifeSpanOfFilesInMinutes != LIFE_SPAN_FOREVER) {
                MONITORED_INSTANCES.put(directory, cacheDirectory);
            }
        }

        LOGGER.info("Created cache directory: " + cacheDirectory);
        return cacheDirectory;
    }

    /**
     * Removes all files from the cache directory.
     */
    public void clear() {
        clear(ALL_FILES);
    }

    public void clear(FileFilter fileFilter) {
        File[] files = FileDirectory.read(directory.getAbsolutePath(), false, false, null, null);
        // A null listing means there is nothing to delete.
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (fileFilter.accept(file)) {
                // Skips entries that disappeared after the listing was taken.
                if (file.exists()) {
                    LOGGER.info("Deleting file: " + file + " from cache directory: " + directory);
                    boolean deleted = file.delete();
                    // A failed delete is only logged; clear never throws for it.
                    if (!deleted) {
                        LOGGER.warning("Attempt to delete file: " + file + " from cache directory: " + directory + " failed.");
                    }
                }
            }
        }
    }

    public File getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return "CacheDirectory [directory=" + directory + ", lifeSpanOfFilesInMilliseconds=" + lifeSpanOfFilesInMilliseconds + "]";
    }

    /**
     * Simple thread that purges the files from directories based on schedule or shutdown.
     */
    private static final class Monitor extends Thread implements IResourceDestroyer {

        private static final Logger LOGGER = LoggingManager.getLogger(Monitor.class.getPackage().getName());

        private static final int MONITOR_CHECK_INTEVAL_DEFAULT = 60000;

        // disk-cache directories are cleaned up according to this Monitor
        private final int monitorCheckInterval = AppProperties.getAppProperties().getIntProperty("cache_directory_monitor_interval_milliseconds", MONITOR_CHECK_INTEVAL_DEFAULT);

        private final ThreadWaitEvent monitorThreadWaitEvent;

        /**
         * Registers with the shutdown officer, so release() ends the loop and purges the
         * directories.
         */
        private Monitor() {
            this.monitorThreadWaitEvent = new ThreadWaitEvent(monitorCheckInterval);
            ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
        }

        @Override
        public void run() {
            LOGGER.info("Cache directory monitor has started; checking every " + monitorCheckInterval + "ms");
            while (true) {
                try {
                    // True means shutdown was signalled, so the loop ends. False means the
                    // interval elapsed, so a cleanup pass runs.
                    if (monitorThreadWaitEvent.waitTillTimeoutOrShutdown()) {
                        break;
                    }

                    maintainCacheDirectories(true);
                }
                catch (Exception exception) {
                    LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
                }
            }
            LOGGER.info("Cache directory monitor has ended normally");

            ThreadLocalStorage.clearAll();

        }

        /**
         * A new filter per directory per pass gives each pass a fresh clock and that directory's
         * own life span. With honorLifeSpan false, every file goes regardless of age.
         */
        private void maintainCacheDirectories(boolean honorLifeSpan) {
            Map<File, CacheDirectory> monitoredInstances = MONITORED_INSTANCES.get();
            FileFilter filter;
            for (CacheDirectory cacheDirectory : monitoredInstances.values()) {
                filter = ALL_FILES;
                if (honorLifeSpan) {
                    filter = new LifeSpanDependentFilter(cacheDirectory.lifeSpanOfFilesInMilliseconds);
                }
                cacheDirectory.clear(filter);
            }
        }

        /**
         * Order matters: wake and stop the thread, purge every file, then forget the instances.
         */
        private void shutdown() {
            monitorThreadWaitEvent.shutdown();
            maintainCacheDirectories(false);
            MONITORED_INSTANCES.clear();
        }

        @Override
        public void release() throws APException {
            shutdown();
        }

        private static Monitor createAndStart() {
            Monitor monitor = new Monitor();
            monitor.start();
            return monitor;
        }
    }

}
