package com.quatator.version;

import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.utils.AppProperties;
import com.quatator.utils.FileDirectory;
import com.quatator.utils.text.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

/**
 * The Class JarVersionInfo.
 */
public final class JarVersionInfo implements Comparable<JarVersionInfo> {

	/** The Constant MANIFEST_MF file. */
	private static final String MANIFEST_MF = "MANIFEST.MF";

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggingManager.getLogger(JarVersionInfo.class.getPackage().getName());

	/** The specification version. */
	private final VersionNumber specificationVersion;

	/** The implementation version. */
	private final VersionNumber implementationVersion;

	/** The reference class. */
	private final Class<?> referenceClass;

	/** The jar file name. */
	private final String jarFileName;

	/** The class loader. */
	private final ClassLoader classLoader;

	/** The jar path name. */
	private final String jarPathName;

	/** The jar manifest. */
	private final Manifest jarManifest;

	/** The minimum implementation version. */
	private VersionNumber minimumImplementationVersion;

	/** The supporting package. */
	private final Package supportingPackage;

	/**
	 * <h2>Description:</h2>
	 * Creates an instance of <code>JarVersionInfo</code> object using supplied
	 * <code>ClassLoader</code>, known main <code>Class</code> and jar file
	 * name.
	 * 
	 * @param referenceClass
	 *            the reference class used to derive package and class loader
	 *            specifics.
	 * @param classLoader
	 *            the class loader instance associated with the supplied
	 *            <code>referenceClass</code>
	 * @param jarFileName
	 *            the jar file name associated with the supplied
	 *            <code>referenceClass</code>
	 * @param jarPathName
	 *            The location and file name of the jar file as it exists on the
	 *            file system.
	 * @param jarManifest
	 *            the jar manifest file associated with the supplied
	 *            <code>referenceClass</code>
	 * @param knownVersion
	 *            If not null will override version number defined in properties
	 *            file or MANIFEST.MF file
	 */
	private JarVersionInfo(Class<?> referenceClass, ClassLoader classLoader, String jarFileName, String jarPathName,
	        Manifest jarManifest, VersionNumber knownVersion) {

		// Versions are resolved in priority order: the supplied known version, then the package's
		// implementation version, then the manifest's main "Version" attribute.
		this.supportingPackage = referenceClass.getPackage();
		// A known version, read from the Maven properties file by create, replaces both the
		// implementation and the specification version.
		if (knownVersion != null) {
			this.implementationVersion = knownVersion;
			this.specificationVersion = knownVersion;

		} else {
			// The manifest is consulted only when the package declares no implementation version,
			// and it is read under the plain "Version" key.
			String impVersion = this.supportingPackage.getImplementationVersion();
			if (impVersion == null && jarManifest != null) {
				Attributes jarAttributes = jarManifest.getMainAttributes();
				impVersion = jarAttributes.getValue("Version");
			}
			String specVersion = this.supportingPackage.getSpecificationVersion();
			// Specification version falls back to the implementation version, which may still be
			// null here.
			if (specVersion == null) {
				specVersion = impVersion;
			}

			// A null string still yields a VersionNumber object, just a non-comparable one, so
			// these two fields are never null.
			this.implementationVersion = new VersionNumber(impVersion);
			this.specificationVersion = new VersionNumber(specVersion);
		}
		this.referenceClass = referenceClass;

		// create may pass null after climbing past the top parent loader; the reference class's
		// own loader is used then, which is itself null for the bootstrap loader.
		if (classLoader != null) {
			this.classLoader = classLoader;
		} else {
			this.classLoader = referenceClass.getClassLoader();
		}

		this.jarFileName = jarFileName;
		this.jarPathName = jarPathName;
		this.jarManifest = jarManifest;

	}

	/**
	 * Gets the implementation version.
	 * 
	 * @return the implementation version
	 */
	public VersionNumber getImplementationVersion() {
		return this.implementationVersion;
	}

	/**
	 * Gets the jarFileName.
	 * 
	 * @return the jarFileName
	 */
	public String getJarFileName() {
		return this.jarFileName;
	}

	/**
	 * Gets the reference class.
	 * 
	 * @return the reference class
	 */
	public Class<?> getReferenceClass() {
		return this.referenceClass;
	}

	/**
	 * Gets the reference class name.
	 * 
	 * @return the reference class name
	 */
	public String getReferenceClassName() {
		return this.referenceClass.getName();
	}

	/**
	 * Gets the class loader.
	 * 
	 * @return the class loader
	 */
	public ClassLoader getClassLoader() {
		return this.classLoader;
	}

	/**
	 * Gets the class loader name.
	 * 
	 * @return the class loader name
	 */
	public String getClassLoaderName() {
		// a null class loader stands for the bootstrap class loader

		if (this.classLoader != null) {
			return this.classLoader.getClass().getName();
		} else {
			return "Bootstrap";
		}
	}

	/**
	 * Gets the jar manifest.
	 * 
	 * @return the jar manifest
	 */
	public Manifest getJarManifest() {
		return this.jarManifest;
	}

	/**
	 * Gets the directories to search for jar files: the web application's
	 * library folder and the class loader's root resource locations.
	 * 
	 * @param classLoader
	 *            the class loader to use for the search.
	 * @return the resources
	 * @throws IOException
	 *             Signals that an IO exception has occurred.
	 */
	private static List<String> getResources(ClassLoader classLoader) throws IOException {

		// Search order matters: the web application's library folder comes first, then every
		// class-path root of the loader, and the first matching jar wins.
		List<String> urlList = new ArrayList<String>();

		String contextPath = AppProperties.getContextPath();

		// Without a context path the library folder is relative to the working directory, for
		// example "./WEB-INF/lib/" on Unix.
		if (contextPath == null) {
			contextPath = ".";
		}

		if (!contextPath.endsWith(File.separator)) {
			contextPath += File.separator;
		}

		contextPath += "WEB-INF/lib/";

		urlList.add(contextPath);

		Enumeration<URL> resources = classLoader.getResources("");
		while (resources.hasMoreElements()) {
			URL url = resources.nextElement();
			// The URL file part is not decoded here; percent-escapes are decoded only when the jar
			// itself is opened.
			String urlBase = url.getFile();
			StringBuilder urlFullPathName = new StringBuilder(urlBase);
			if (!urlBase.endsWith(File.separator))
				urlFullPathName.append(File.separator);

			urlList.add(urlFullPathName.toString());

		}

		return urlList;
	}

	/** The jar file extensions. */
	private static final String[] JAR_FILE_EXTENSIONS = {".jar"};

	/**
	 * Find best fit jar file.
	 * 
	 * @param resources
	 *            the resources
	 * @param jarFileNameBase
	 *            the jar file name base
	 * @param searchClassName
	 *            the search class name
	 * @return the first jar file whose name starts with the base name and that
	 *         contains the search class, or null if none is found
	 * @throws IOException
	 */
	private static JarFile findBestFitJarFile(List<String> resources, String jarFileNameBase, String searchClassName)
	        throws IOException {
		// Name matching is a prefix test, so base "core" also matches "core-extras.jar"; the class
		// entry check picks the jar that holds the class.
		for (String directory : resources) {
			File[] jarFiles = FileDirectory.read(directory, false, false, JAR_FILE_EXTENSIONS, null);
			if (jarFiles != null) {
				for (File jarFilePath : jarFiles) {
					if (jarFilePath.getName().startsWith(jarFileNameBase)) {
						JarFile jarFile = new JarFile(URLDecoder.decode(jarFilePath.getAbsolutePath(), "UTF-8"));
						if (jarFile.getEntry(searchClassName) != null) {

							// The returned jar is still open and the caller must close it. Jars
							// that matched by name but lack the class are closed below.
							return jarFile;
						} else {
							jarFile.close();
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Gets the jar file.
	 * 
	 * @param jarName
	 *            the leading part of the jar file name to match.
	 * @param className
	 *            the class name
	 * @param classLoader
	 *            the class loader
	 * @return the jar file
	 * @throws IOException
	 */
	private static JarFile getJarFile(final String jarName, String className, ClassLoader classLoader)
	        throws IOException {

		// Create path components to the search class
		final String searchClassName = className.replace('.', '/') + ".class";

		// For example "a.b.Foo" is searched as the entry "a/b/Foo.class".
		List<String> resources = getResources(classLoader);

		// Null when no searched directory holds a jar with the matching name prefix and class
		// entry.
		return findBestFitJarFile(resources, jarName, searchClassName);

	}

	/**
	 * Loads the version number from a MAVEN generated properties file.
	 * 
	 * @param versionLocation
	 *            the file name of the MAVEN generated properties file.
	 * @param versionName
	 *            the name of the property that has the build version number.
	 * @return the version number, or null if none could be found
	 * @throws IOException
	 */
	private static VersionNumber loadMavenVersionInfo(String versionLocation, String versionName) throws IOException {
		VersionNumber mavenVersionNumber;
		// A location naming MANIFEST.MF yields null, so the constructor falls back to package and
		// manifest data.
		if (!versionLocation.contains(MANIFEST_MF)) { // read Maven project
														// version info from
														// properties
			FileResource versionResource = new FileResource("(asResource)" + versionLocation);
			if (versionResource.isAvailable()) {
				Properties versionProperties = new Properties();
				// The stream is closed in finally even when loading fails; a missing or blank
				// property also yields null.
				InputStream versionStream = versionResource.open();
				try {
					versionProperties.load(versionStream);
					String versionValue = versionProperties.getProperty(versionName);
					if (!StringUtilities.isEmptyOnTrim(versionValue)) {
						mavenVersionNumber = new VersionNumber(versionValue);
						return mavenVersionNumber;
					}
				} finally {
					versionStream.close();
				}
			}
		}

		return null;
	}

	/**
	 * <h2>Description:</h2>
	 * Factory method creates an instance of <code>JarVersionInfo</code> using
	 * supplied jar file name and class name that can be used as a reference for
	 * getting to the associated <code>Package<code> object.
	 * 
	 * @param className
	 *            the class name that can be used as a reference as well as
	 *            meaningfully identify the associated <code>Package</code>
	 *            object. The supplied class name must have associated
	 *            <code>Class</code> information available at runtime.
	 * 
	 * @param jarName
	 *            the leading part of the jar file name to match.
	 * 
	 * @return the jar version info
	 * @throws ClassNotFoundException
	 *             the class not found exception
	 * @throws IOException
	 *             the IO Exception
	 */
	public static JarVersionInfo create(final String className, String jarName)
	        throws ClassNotFoundException, IOException {
		LOGGER.info(String.format("Establishing jar version information for jar file = '%s' and class name = '%s'",
		        jarName, className));

		// Create the class extracted from the supplied class name.
		final Class<?> theClass = Class.forName(className);

		// Use the class loader of the loaded class
		ClassLoader classLoader = theClass.getClassLoader();

		// A class from the bootstrap loader reports a null loader; the system loader is searched
		// instead, and only in that case does the loop below also climb its parents.
		boolean classLoaderIsKnown = true;
		if (classLoader == null) {
			classLoaderIsKnown = false;
			classLoader = ClassLoader.getSystemClassLoader();
		}

		// Property "<jar>.version_location" has the form "location:propertyName", e.g.
		// "x/pom.properties:ver"; without a colon the property name is "version", and the location
		// itself cannot contain a colon.
		String versionLocationInfoKey = jarName + ".version_location";
		AppProperties appProps = AppProperties.getAppProperties();
		String versionLocationInfo = appProps.getStringProperty(versionLocationInfoKey, null);
		String versionLocation = null;

		if (StringUtilities.isEmptyOnTrim(versionLocationInfo)) { // The project didn't explicitly specify the location properties for its version information.

			LOGGER.warning(String.format("Missing version location configuration for: %s. Assuming version information is located in %s which may not have any meaningful version information.", versionLocationInfoKey, MANIFEST_MF));
			versionLocation = MANIFEST_MF;

		}

		String versionName = null;

		if (!StringUtilities.isEmpty(versionLocationInfo)) {

			String[] parts = versionLocationInfo.split(":");
			versionLocation = parts[0];

			if (parts.length > 1) {
				// An explicit property name for the version number was
				// configured; otherwise "version" is used.
				versionName = parts[1];
			} else {
				versionName = "version";
			}
		}

		JarFile jarFile = null;

		jarFile = getJarFile(jarName, className, classLoader);

		// The loop ends at the first loader whose search finds the jar, or when no parent is left;
		// classLoader may then be null.
		while (jarFile == null && !classLoaderIsKnown) { // cycle through the parent
															// class loaders looking for the jar file

			classLoader = classLoader.getParent();

			if (classLoader == null) {// no more to search---the class may be
										// loaded by system class loader
				break;
			}
			jarFile = getJarFile(jarName, className, classLoader);
		}

		String jarPathName = null;
		Manifest jarManifest = null;
		VersionNumber mavenVersionNumber = null;
		// The Maven properties file is read only when the jar was found; otherwise the constructor
		// works from package data alone.
		if (jarFile != null) {
			try {
				jarPathName = jarFile.getName();
				jarManifest = jarFile.getManifest();

				mavenVersionNumber = loadMavenVersionInfo(versionLocation, versionName);
			} catch (IOException | RuntimeException e) {
				jarFile.close();
				throw e;
			}

		}

		// The jar is closed whether or not construction succeeds; its manifest has already been
		// read into memory by then.
		try {
			return new JarVersionInfo(theClass, classLoader, jarName, jarPathName, jarManifest,
			        mavenVersionNumber);
		} finally {
			if (jarFile != null)
				jarFile.close();
		}
	}

	/**
	 * Gets the specification version.
	 * 
	 * @return the specification version
	 */
	public VersionNumber getSpecificationVersion() {
		return this.specificationVersion;
	}

	/*
	 * Compare.
	 * 
	 * @param compare the compare
	 * 
	 * @return the int
	 */
	@Override
	public int compareTo(JarVersionInfo compare) {
		// Orders by reference class name, then implementation version; equals uses this ordering,
		// so same class name and version mean equal.
		String className1 = this.referenceClass.getName();
		String className2 = compare.referenceClass.getName();
		int diff = className1.compareTo(className2);
		if (diff == 0) {
			diff = this.implementationVersion.compareTo(compare.implementationVersion);
		}
		return diff;
	}

	/*
	 * Hash code.
	 * 
	 * @return the int
	 */
	@Override
	public int hashCode() {
		// Only the reference class name feeds the hash; instances of the same class with different
		// versions share a hash but are not equal.
		return this.referenceClass.getName().hashCode();
	}

	/*
	 * Equals.
	 * 
	 * @param obj the object
	 * 
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof JarVersionInfo) {
			JarVersionInfo other = (JarVersionInfo) obj;
			return compareTo(other) == 0;
		}
		return false;

	}

	/**
	 * Gets the minimum implementation version.
	 * 
	 * @return the minimumImplementationVersion
	 */
	public VersionNumber getMinimumImplementationVersion() {
		return this.minimumImplementationVersion;
	}

	/**
	 * Sets the minimum implementation version.
	 * 
	 * @param minimumImplementationVersion
	 *            the minimumImplementationVersion to set
	 */
	public void setMinimumImplementationVersion(VersionNumber minimumImplementationVersion) {
		this.minimumImplementationVersion = minimumImplementationVersion;
	}

	/**
	 * Meets the supplied minimum requirements.
	 * 
	 * @param minimumImplementationRequirements
	 *            the minimum implementation requirements
	 * @return true, if successful
	 */
	public boolean meetsMinimumRequirements(VersionNumber minimumImplementationRequirements) {

		// No minimum means the requirement is met.
		if (minimumImplementationRequirements == null) {
			return true;
		}

		VersionNumber testVersionInfo = getImplementationVersion();

		if (testVersionInfo == null) {
			// can't predicate against minimum requirements with null version
			// information
			return true;
		}
		// An unknown version (null string) is non-comparable, so compareTo returns 0 and the check
		// passes.
		return testVersionInfo.compareTo(minimumImplementationRequirements) >= 0;

	}

	/**
	 * Meets minimum requirements.
	 * 
	 * @return true, if successful
	 */
	public boolean meetsMinimumRequirements() {
		return meetsMinimumRequirements(getMinimumImplementationVersion());
	}

	/*
	 * To string.
	 * 
	 * @return the string
	 */
	@Override
	public String toString() {
		StringBuilder myDescription = new StringBuilder();
		myDescription.append("Version Info for Jar: '");
		myDescription.append(getJarFileName());
		myDescription.append("', jar path: '");
		myDescription.append(getJarPathName());
		myDescription.append("', Class name used for attaining version info: '");
		myDescription.append(getReferenceClassName());
		myDescription.append("', Associated Class loader: '");
		myDescription.append(getClassLoaderName());
		myDescription.append("', Implementation Version: '");
		myDescription.append(this.implementationVersion);
		myDescription.append("', Minimum Implementation Version which can be tolerated: '");
		myDescription.append(this.minimumImplementationVersion);
		myDescription.append("', Package Name: '");
		myDescription.append(this.supportingPackage.getName());
		myDescription.append("', Implementation Title: '");
		myDescription.append(this.supportingPackage.getImplementationTitle());
		myDescription.append("', Implementation Vendor: '");
		myDescription.append(this.supportingPackage.getImplementationVendor());
		myDescription.append("'");
		return myDescription.toString();
	}

	/**
	 * Gets the jar path name.
	 * 
	 * @return the jar path name
	 */
	public String getJarPathName() {
		return this.jarPathName;
	}

	/**
	 * Gets the supporting package.
	 * 
	 * @return the supporting package
	 */
	public Package getSupportingPackage() {
		return this.supportingPackage;
	}

}
