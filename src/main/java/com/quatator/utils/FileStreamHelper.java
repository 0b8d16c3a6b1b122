package com.quatator.utils;

import com.quatator.logging.LoggingManager;

import java.io.Closeable;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains a suite of helper methods used for file and stream maintenance
 */
public final class FileStreamHelper {

	/**
	 * Default constructor
	 */
	private FileStreamHelper() {
	}

	private static final Logger LOGGER = LoggingManager.getLogger(FileStreamHelper.class.getPackage().getName());
	/**
	 * <p>Deletes the file if it exists, logging when the deletion fails</p>
	 * @param fileToDelete The file to be deleted
	 */
	public static void deleteFile(File fileToDelete) {
		if (fileToDelete.exists()) {
			// A failed delete is logged at INFO and otherwise ignored. A file that does not exist
			// is skipped without logging.
			if (!fileToDelete.delete()) {
				LOGGER.info(String.format("Unable to delete file: '%s'", fileToDelete.getAbsolutePath()));
			}
		}
	}

	/**
	 * Closes a stream
	 * @param stream to close
	 */
	public static void safeClose(Closeable stream) {
		// Null is ignored, and close failures are logged at FINE and swallowed, so this can run in
		// a finally block without replacing an earlier exception.
		try {
			if (null != stream) {
				stream.close();
			}
		} catch (Exception exception) {
			LOGGER.log(Level.FINE, "Failed to close stream", exception);
		}
	}
}
