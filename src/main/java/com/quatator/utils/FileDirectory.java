package com.quatator.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>A suite of file system functions to read and create folders and files</p>
 */
public final class FileDirectory {
		
	/**
	 * <p>A utility to filter files from directories. Files can be accepted or excluded based upon the 
	 * filename extension.</p>
	 */
	public static class Filter implements FileFilter {
		private final String[] includeExtensions;
		private final String[] excludeExtensions;
		private final boolean includeDirectories;
		
	    /**
	     * A custom file filter that includes the argument extension(s) and optionally all directories.
	     * If the extension argument lists are null, all files are included.
	     * 
	     * @param includeDirectories if true, directories are accepted, if false, directories are rejected
	     * @param inclExtensions The input list of file extensions to include
	     * @param exclExtensions The input list of file extensions to exclude
	     */
		public Filter(boolean includeDirectories, String[] inclExtensions, String[] exclExtensions) {
			// The extension arrays are cloned so that later changes to the caller's arrays do not
			// alter this filter.
			if (inclExtensions != null) {
				this.includeExtensions = (inclExtensions.clone());
			} 
			else { // be safe
				this.includeExtensions = null;
			}
			
			if (exclExtensions != null) {
				this.excludeExtensions = (exclExtensions.clone());
			} 
			else { // be safe
				this.excludeExtensions = null;
			}
			
			this.includeDirectories = includeDirectories;
		}
		
		/**
		 * 
		 * @param filename the filename to test
		 * @param extensions The extension to look for
		 * @return true if the filename has any of the specified extensions, otherwise false
		 */
		private static boolean foundIn(String filename, String[] extensions) {			
			for (int ix = 0; ix < extensions.length; ++ix) {
				// endsWith is tested against the whole absolute path and is case sensitive. An
				// extension given without a dot, such as "xml", also matches a name ending in
				// "myxml".
				if (filename.endsWith( extensions[ ix ] )) {
					return true;
				}
			}
			return false;
		}
		
		/**
		* Called when listing the files of a directory.
		* @param candidate The file candidate to be accepted or denied
		* @return for a directory, whether directories are included; for a file, true if it is not excluded and
		* ends with one of the includeExtensions (if any), otherwise false indicating rejected 
		*/
		@Override
		public boolean accept(File candidate) {			
			// Directories skip the extension lists entirely and depend only on includeDirectories.
			if (candidate.isDirectory()) {			
				return this.includeDirectories;
			}
			final String filePathName = candidate.getAbsolutePath();			
			// Exclusion is checked first, so an extension found in both lists is excluded.
			if (excludeExtensions != null) {
				if (foundIn(filePathName, excludeExtensions)) {
					return false;  // is explicitly excluded
				}
			}
			if (includeExtensions != null) { // this is an include only filter
				return (foundIn(filePathName, includeExtensions));							
			}
			return true; // if there are no includeExtensions, include all files that are not excluded
		}    
	}
	
	/** The Bit that is set if the argument is a file */
	public static final int IS_FILENAME = 1;
	/** The bit that is set if the argument is a directory */
	public static final int IS_DIRECTORY = 2;
	/**
	 * <p>No instantiation<p> 
	 */ 
	private FileDirectory() {	
	}
	
	/**
	 * <p>For calls that directories in the file name must be created</p>
	 * @param file The File object to test
	 * @param fileType Either IS_FILENAME or IS_DIRECTORY
	 * @return true if file can be validated to exist or be created, otherwise false.
	 */
	public static boolean buildDirectory(File file, int fileType) {
		// A path that already exists as the requested kind returns at once without touching the
		// file system further.
		if (fileType == IS_FILENAME && file.isFile()) {
			return true;
		}
		if (fileType == IS_DIRECTORY && file.isDirectory()) {
			return true;
		}
		String directoryString = file.getAbsolutePath();
		if (fileType == IS_FILENAME) {
			// For IS_FILENAME, only the parent directory is created, never the file itself.
			final int lastPathSeparator = directoryString.lastIndexOf(File.separatorChar);
			directoryString = directoryString.substring(0, lastPathSeparator);
		}
		final File directory = new File(directoryString);
		if (directory.isDirectory()) {
			return true;
		}
		// mkdirs also creates any missing parents and returns false if any of them could not be
		// made. A fileType that is neither constant treats the whole path as a directory.
		return directory.mkdirs();	
	}
	
	/**
	 * Reads the files in the directory, filtered by the argument extension lists
	 * @param fullPathNameToDirectory The complete path to the directory to scan
	 * @param includeDirectories If false, only discreet files are returned, if true, sub directories are also returned
	 * @param recurseIntoSubdirectories If true, the files of sub directories are read as well
	 * @param includeExtensionList optional list of filename extensions to include when listing files in the fullPathNameToDirectory
	 * @param excludeExtensionList optional list of filename extensions to exclude when listing files in the fullPathNameToDirectory
	 * @return all the files (and directories) in the fullPathNameToDirectory
	 */
	public static File[] read(String  fullPathNameToDirectory, boolean includeDirectories, boolean recurseIntoSubdirectories, String[] includeExtensionList, String[] excludeExtensionList) {
		if (fullPathNameToDirectory == null) {
			throw new IllegalArgumentException( "fullPathNameToDirectory argument is null" );
		}
		final File dir = new File(fullPathNameToDirectory);
		// When recursing, directories must pass the filter or there would be nothing to descend
		// into. They are left out of the result later if includeDirectories is false.
		final boolean filterIncludesDirectories = (includeDirectories || recurseIntoSubdirectories);
		final Filter filter = new Filter( filterIncludesDirectories, includeExtensionList, excludeExtensionList);
		// listFiles returns null when dir is not a directory or cannot be listed, and that
		// null is returned to the caller.
		File[] fileSet = dir.listFiles( filter );
		if (recurseIntoSubdirectories && fileSet != null) {
			 List<File> directoryTree = new LinkedList<>();
			 for (int ix = 0; ix < fileSet.length; ++ix ) {
				 if (fileSet[ ix ].isFile()) {
					 directoryTree.add(fileSet[ ix ]);
				 }
				 else {
					if (includeDirectories) {
						// Each directory is listed before its own contents, giving a pre-order
						// result.
						directoryTree.add(fileSet[ ix ]);
					}	 
					File[] childSet = read(fileSet[ ix ].getAbsolutePath(), 
						includeDirectories, recurseIntoSubdirectories, includeExtensionList, excludeExtensionList);
				    if (childSet != null) {
				        ArrayHelper.copyToList(childSet, 0, directoryTree);
				    }
				 }
			 }
			// The result array is sized exactly to the collected list.
			return ArrayHelper.copyToArray(directoryTree, File.class);
		}

		return fileSet;
	}

}
