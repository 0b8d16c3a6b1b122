package com.quatator.shutdown;

import com.quatator.logging.LoggingManager;
import com.quatator.runtime.APRuntime;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>ApplicationShutdownOfficer</code> provides clean up of application
 * resources at shutdown.
 * <p>
 * Use of the <code>ApplicationShutdownOfficer</code> involves two major steps :
 * <ol>
 * <li>Implementing an {@link IResourceDestroyer}</li>
 * <li>Registering the {@link IResourceDestroyer IResourceDestroyer} with the
 * {@link ApplicationShutdownOfficer}, for instance in a bean's <code>postcontruct</code>
 * method. (See snippet below for example).</li>
 * </ol>
 * <pre><code>{@literal @}PostConstruct
 * public final void postcontruct() {
 *   ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
 * }</code></pre>
 * 
 */
public final class ApplicationShutdownOfficer {

    /**
     * the resource destroyers stack
     */
    private final Stack<IResourceDestroyer> resourceDestroyers = new Stack<IResourceDestroyer>();

    /**
     * @see #getApplicationShutdownOfficer()
     */
    private static final ApplicationShutdownOfficer SINGLETON = new ApplicationShutdownOfficer();

    /**
     * Constructor, disabled for singleton pattern
     */
    private ApplicationShutdownOfficer() {
        super();

    }

    /**
     * Retrieves the one and only instance of a<code>ApplicationShutdownOfficer</code>
     * @return the instance granted control of shutdown resources.
     */
    public static ApplicationShutdownOfficer getApplicationShutdownOfficer() {
        return SINGLETON;
    }

    /**
     * Registers a single resource destroyer with the resource destroyer stack
     * 
     * @param resourceDestroyer
     *            a {@link IResourceDestroyer}.
     */
    public void register(IResourceDestroyer resourceDestroyer) {
        // Duplicates are not checked, so registering the same destroyer twice releases it twice.
        this.resourceDestroyers.push(resourceDestroyer);
    }

    /**
     * Release all the resources associated with the registered components
     * by releasing resource destroyers.
     */
    public void shutdown() {

        Logger logger = LoggingManager.getLogger(ApplicationShutdownOfficer.class.getPackage().getName());

        APRuntime apRuntime = new APRuntime();
        // The baseline is taken before any destroyer runs, so the later difference covers
        // everything released during shutdown.
        logger.info("Runtime stats before application shutdown: " + apRuntime.toString());
        long usedMemoryBeforeShutdown = apRuntime.getUsedMemory();

        // Release available resource destroyers, last registered first
        while (!this.resourceDestroyers.empty()) {

            // Last registered is released first. Popping empties the stack, so a second shutdown
            // call releases nothing again.
            IResourceDestroyer resourceDestroyer = this.resourceDestroyers.pop();
            release(resourceDestroyer, logger);

        }

        /*Perform garbage collection and check how much memory was released*/
        java.lang.System.gc();
        // System.gc is only a request, so the released figure below is an estimate.
        apRuntime.refresh();
        long usedMemoryAfterShutdown = apRuntime.getUsedMemory();
        // Can be negative when usage grew between readings. For example, 40 MB before and 42 MB
        // after gives -2 MB.
        long releasedMemory = usedMemoryBeforeShutdown - usedMemoryAfterShutdown;
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        logger.info("Application shutdown released " + formatter.format(releasedMemory) + " bytes of memory back to the JVM");
        // Logging is released only after this last message, because it is the end point for all
        // logging.
        logger.info("Runtime stats after application shutdown: " + apRuntime.toString());

        /*Release the logging manager resources which is the end point for all logging*/
        LoggingManager.get().release();

    }

    /**
     * Releases each object of the collection which is an IResourceDestroyer
     * 
     * @param objects
     *            objects to release
     */
    public void release(Collection<?> objects) {

        Logger logger = LoggingManager.getLogger(ApplicationShutdownOfficer.class.getPackage().getName());

        for (Object object : objects) {

            // Other objects are skipped silently. Destroyers released here stay on the shutdown
            // stack and are released again at shutdown.
            if (object instanceof IResourceDestroyer) {

                IResourceDestroyer resourceDestroyer = (IResourceDestroyer) object;

                release(resourceDestroyer, logger);

            }
        }

    }

    /**
     * Release all resources associated with one resource destroyer
     * 
     * @param object singular resource destroyer
     * @param logger A logger to write to.
     */
    private void release(IResourceDestroyer object, Logger logger) {

        String classNameOfDestroyer = object.getClass().getName();

        logger.info("Releasing resources associated with resource destroyer: '" + classNameOfDestroyer + "'");

        // Allow the destroyer to release the resources and be done with it.
        try {
            // Only Exception is caught. An Error still propagates and stops the remaining
            // releases.
            object.release();
        }
        catch (Exception ex) {

            // Logged and swallowed, so one failing destroyer does not stop the others.
            logger.log(Level.SEVERE, "Exception caught by shutdown officer. Exception text: " + ex.getMessage(), ex);

            // The show must go on...
        }
    }

}
