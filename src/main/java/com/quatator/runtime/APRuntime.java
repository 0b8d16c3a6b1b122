package com.quatator.runtime;

import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;

import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents the runtime and is used to get information about
 * processor and memory resources available.
 *
 * @see #toString()
 */
public final class APRuntime {

    private static final Logger LOGGER = LoggingManager.getLogger(APRuntime.class.getPackage().getName());

    /**
     * The number of available processors
     */
    private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();
    /**
     * The amount of free memory in the Java Virtual Machine
     */
    private long freeMemory;

    /**
     * The total amount of memory that the Java Virtual Machine is currently using
     */
    private long totalMemory;

    /**
     * The maximum amount of memory that the Java Virtual Machine may attempt to allocate
     */
    private long maxMemory;

    /**
     * The amount of memory in use
     */
    private long usedMemory;

    /**
     * The amount of available memory which is maxMemory - usedMemory
     * This is our best-guess for how much memory the VM has to use currently.
     */
    private long availableMemory;

    /**
     * Our internal 'low memory threshold'
     */
    private static final long LOW_MEMORY_THRESHOLD = getLowMemoryThreshold();

    /**
     * Our default low memory threshold in bytes
     */
    private static final long DEFAULT_LOW_MEMORY_THRESHOLD = 100000000;

    /**
     * The name of the optional property which overrides the default low memory threshold.
     */
    private static final String LOW_MEMORY_THRESHOLD_PROP_NAME = "low_memory_threshold";

    /**
     * @return The low memory threshold in bytes
     */
    private static long getLowMemoryThreshold() {
        try {
            String lowMemoryThreshold =
                AppProperties.getAppProperties()
                    .getStringProperty(LOW_MEMORY_THRESHOLD_PROP_NAME, Long.toString(DEFAULT_LOW_MEMORY_THRESHOLD));
            return Long.parseLong(lowMemoryThreshold);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to load application property: '" + LOW_MEMORY_THRESHOLD_PROP_NAME + "'",
                ex);
        }
        return DEFAULT_LOW_MEMORY_THRESHOLD;
    }

    /**
     * Constructor for the APRuntime object, it
     * refreshes or initializes all the values
     */
    public APRuntime() {
        refresh();
    }

    /**
     * Refreshes or initializes all the values by getting
     * the current values from the runtime.
     */
    public final void refresh() {
        Runtime rt = Runtime.getRuntime();
        freeMemory = rt.freeMemory();
        totalMemory = rt.totalMemory();
        usedMemory = totalMemory - freeMemory;
        maxMemory = rt.maxMemory();
        availableMemory = maxMemory - usedMemory;
    }

    /**
     * @return The amount of free memory in the Java Virtual Machine
     */
    public long getFreeMemory() {
        return freeMemory;
    }

    /**
     * @return The total amount of memory that the Java Virtual Machine is currently using
     */
    public long getTotalMemory() {
        return totalMemory;
    }

    /**
     * @return The amount of memory currently in use
     */
    public long getUsedMemory() {
        return usedMemory;
    }

    /**
     * @return The maximum amount of memory that the Java Virtual Machine may attempt to allocate
     */
    public long getMaxMemory() {
        return maxMemory;
    }

    /**
     * @return The number of available processors
     */
    public int getAvailableProcessors() {
        return AVAILABLE_PROCESSORS;
    }

    /**
     * @return This is the amount of currently available memory
     */
    public long getAvailableMemory() {
        return availableMemory;
    }

    /**
     * Returns true if available memory is
     * <= the passed threshold memory.
     *
     * @param thresholdMemoryInBytes The threshold memory in bytes
     * @return true if available memory is less than or equal to the passed threshold memory.
     */
    public boolean lowMemoryConditions(long thresholdMemoryInBytes) {
        return availableMemory <= thresholdMemoryInBytes;
    }

    /**
     * Returns true if available memory is
     * <= the default threshold memory.
     *
     * @return true if available memory is less than or equal to the default threshold memory.
     */
    public boolean lowMemoryConditions() {
        return lowMemoryConditions(LOW_MEMORY_THRESHOLD);
    }

    /**
     * Gets a string representation of the memory/processors state of the runtime
     * at the time this object is created or refreshed using the values from
     * {@link com.quatator.runtime.APRuntime#refresh()}.
     *
     * @return a string description of the memory/processors state of the runtime
     */
    @Override
    public String toString() {
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        StringBuilder asString = new StringBuilder(256);
        if (lowMemoryConditions(LOW_MEMORY_THRESHOLD)) {
            asString.append("LOW MEMORY CONDITIONS! Within threshold of ");
            asString.append(formatter.format(LOW_MEMORY_THRESHOLD));
            asString.append(" bytes of max heap allocation. ");
        }
        asString.append("Used memory = ");
        asString.append(formatter.format(usedMemory));
        asString.append("; Free memory = ");
        asString.append(formatter.format(freeMemory));
        asString.append("; Total memory = ");
        asString.append(formatter.format(totalMemory));
        asString.append("; Max memory = ");
        asString.append(formatter.format(maxMemory));
        asString.append("; Available memory = ");
        asString.append(formatter.format(availableMemory));
        asString.append("; Number of available processors = ");
        asString.append(formatter.format(AVAILABLE_PROCESSORS));
        return asString.toString();
    }

}
