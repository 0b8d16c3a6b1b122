package com.quatator.utils;

import com.quatator.logging.ExceptionLogger;

import java.io.File;
import java.io.IOException;

/**
 * <p>Use the FileRotator class to rotate file generations once a file reaches a maximum size.
 * The file is renamed to file.1, file.1 to file.2 and so on; the generation numbered
 * numberOfGenerations is deleted.</p>
 */
public class FileRotator {
	private final int numberOfGenerations; ///< The number of files that this objects supports
	private final long maxSize; ///< The maximum filesize of each file. If it is equal to or exceeds this value, the file is rotated.

	/**
	 * construct a file rotator
	 * @param maxSize Max size of log file before rotating the file
	 * @param numberOfGenerations the number of generations to rotate from
	 */
	public FileRotator(long maxSize, int numberOfGenerations) {
		this.maxSize = maxSize;
		this.numberOfGenerations = numberOfGenerations;
	}

	/**
	 * Controls generational file handling
	 * @param file File to rotate
	 */
	public void rotate(File file) {
		try {
			// A file shorter than maxSize is left alone, and one at or above it is rotated. A
			// missing file has length 0.
			if (file.length() < maxSize) {
				// it's just too small to rotate
				return;
			}
			File generationFile;
			String baseFileName = file.getAbsolutePath();
			// Counting down from the oldest generation frees each target name before it is used.
			// With 3 generations, file.3 is deleted, then file.2 becomes file.3, file.1 becomes
			// file.2, and file becomes file.1.
			for (int subscriptIx = numberOfGenerations; subscriptIx >= 0; --subscriptIx) {
				// when subscriptIx > 0, the file is a rotated generation, otherwise use the file
				if (subscriptIx > 0) {
					generationFile = new File(baseFileName + "." + subscriptIx);
				}
				else {
					generationFile = file;
				}
				if (generationFile.exists()) {
					if (subscriptIx == numberOfGenerations) {
						FileStreamHelper.deleteFile(generationFile);
					}
					else {
						File nextGeneration = new File(baseFileName + "." + (subscriptIx + 1));
						if (!generationFile.renameTo(nextGeneration)) {
							throw new IOException("Could not rename " + generationFile + " to " + nextGeneration);
						}
					}
				}
			}
		}
		catch (Exception ex) {
			// Failures are logged rather than thrown, so a failed rotation never propagates to the
			// caller.
			ExceptionLogger.log(ex, getClass(), "rotate");
		}
	}

}
