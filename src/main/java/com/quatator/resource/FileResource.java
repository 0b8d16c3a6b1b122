package com.quatator.resource;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.FileDirectory;
import com.quatator.utils.FileStreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A resource backed by a file, a URL or a class-path entry. loadAsResource decides which branch
 * open() takes.
 */
public class FileResource extends Resource {

    private static final long serialVersionUID = 3764328696524432360L;
    private static final FileResource[] NO_RESOURCES = new FileResource[0];
    
    /**
     * Prefix used to signal to the framework that it has found a reference only.
     * This is generally used for resources that are in the classpath or the web.xml
     * server structure.
     */
    public static final String AS_RESOURCE = "(asResource)";

    protected File file;
    protected boolean loadAsResource = false;
    
    private static final String FILE_URL_PREFIX = "file:";
    
    private static final String[] URL_PREFIXES = {
        "http:",
        "https:",
        FILE_URL_PREFIX
    };
    
    /**
     * Constructor for FileResource
     */
    public FileResource() {
        // INTENTIONALLY BLANK
    }

    /**
     * Constructor for FileResource
     *
     * @param fileResourceId
     */
    public FileResource(String fileResourceId) {
        initialize(fileResourceId);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.resource.Resource#initialize(java.lang.String)
     */
    @Override
    public void initialize(String resId) {
        // if the fileResourceId passed in is named (asResource) then
        // use the rest of the fileResourceId string as the name of the file
        String resourceId = resId.trim();
        // Example: "(asResource)conf/a.xml" becomes "conf/a.xml" with loadAsResource true. The id
        // was trimmed first, and a null id throws.
        if (loadAsResource(resourceId)) {
            this.resourceId = resourceId.substring(AS_RESOURCE.length());
            loadAsResource = true;
        } else {
            this.resourceId = resourceId;
            loadAsResource = false;
        }

        // Built for class-path and URL ids as well, because getFilename, getKey and getArtifactId
        // read it.
        file = new File(this.resourceId);

        // if not set to load as resource by default then check if the file can be read
        // resolver will resolve
        if (!loadAsResource) {
            boolean onFileSystem = false;
            try {
                // URLs skip the existence test, so they end up with loadAsResource set to true
                // below.
                if (!isURL()) {
                    onFileSystem = file.exists();
                }
            } catch (SecurityException securityException) {
                // A SecurityException leaves onFileSystem false, so the id falls back to
                // class-path or URL loading. It is logged only when the property is set.
                if (AppProperties.getAppProperties().getTrueFalseBooleanProperty("security.log_java2_security_exceptions", false)) {
                    
                    ExceptionLogger.log(securityException, this.getClass(), "initialize");

                    Logger logger = LoggingManager.getLogger(getClass().getPackage().getName());
                    
                    logger.warning("A Java 2 security issue has been encountered while attempting to test for resource path: '" +
                            this.resourceId + "'.");
                    logger.warning("Please update the Java security policy file with the correct permission java.io.FilePermission configuration to avert this issue. " +
                            "Exception has been caught and bypassed.");
                }
                
            }
            // A missing file is looked up through the class loader in open(). A file that exists
            // switches to its absolute path.
            loadAsResource = !onFileSystem;
            if (onFileSystem) {
                this.resourceId = file.getAbsolutePath();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.resource.Resource#resolve()
     */
    @Override
    public void resolve() {
        // Strip anything up to and including WEB-INF so that unqualified
        // references resolve relative to it.

        if (loadAsResource && !isAvailable()) {
            // Runs only for class-path ids that cannot be opened. Example:
            // "C:\app\WEB-INF\conf\a.xml" becomes "conf/a.xml", skipping the separator after
            // WEB-INF and turning backslashes into slashes.
            String webInf = "WEB-INF";
            int posWEBINF = resourceId.indexOf(webInf);
            if (posWEBINF > -1) {
                posWEBINF += webInf.length() + 1;
                resourceId = resourceId.substring(posWEBINF);
                resourceId = resourceId.replaceAll("\\\\", "/");
            }
        }
    }

    /**
     * This method looks at the string and determines if the file should be loaded as a resource
     * 
     * @param fileResourceId
     *
     * @return true if the file is a reference only.
     */
    private static boolean loadAsResource(String fileResourceId) {
        // Case-sensitive, and leading blanks must already be removed for the prefix to match.
        return fileResourceId.startsWith(AS_RESOURCE);
    }

    /**
     * Return true if the file has been modified since it was opened.
     * 
     * @return true if the file has been modified.
     */
    @Override
    public boolean isStale() {
        // Compares against the timestamp taken by the last open(). Class-path and URL resources
        // are never stale.
        if (!loadAsResource) {
            long lastModifiedStamp = file.lastModified();
            return lastModifiedStamp != resourceTimeStamp;
        } else {
            return false;
        }
    }
    
    private boolean isURL() {
        return isURL(resourceId);
    }
    
    public static boolean isURL(String resourceId) {
        String lowerCaseResourceId = resourceId.toLowerCase();
        for (String urlPrefix : URL_PREFIXES) {
            if (lowerCaseResourceId.startsWith(urlPrefix)) {
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.resource.Resource#open()
     */
    @Override
    public InputStream open() throws IOException {
        if (!loadAsResource) {
            // Records the timestamp that isStale later compares against.
            resourceTimeStamp = file.lastModified();
            return new FileInputStream(file);
        } else {
            URL url = null;
            if (isURL()) {
                url = new URL(resourceId);
            } else {
                // getClassLoader returns null for classes loaded by the bootstrap loader, hence
                // the fallback to the system loader.
                ClassLoader referenceClassLoader = FileResource.class.getClassLoader();
                if (referenceClassLoader == null) {
                    referenceClassLoader = ClassLoader.getSystemClassLoader();
                }
                url = referenceClassLoader.getResource(resourceId);
            }
            String errMessage = "Unable to open file: '" + resourceId + "' for reading.";
            // A missing class-path entry raises FileNotFoundException, while a null stream raises
            // IOException.
            if (url == null) {
                throw new FileNotFoundException(errMessage);
            }
            InputStream inputStream = url.openStream();
            if (inputStream == null) {
                throw new IOException(errMessage);
            }
            return inputStream;
        }
    }

    /**
     * test for the file being available.
     * 
     * @return true if the file can be read.
     */
    public boolean isAvailable() {
        // For class-path and URL resources, availability is proved by opening and closing a
        // stream. File-system resources report true without any check.
        if (loadAsResource) {
            try {
                try (InputStream is = open()) {
                    return true;
                }
            } catch (IOException e) {
                Logger logger = LoggingManager.getLogger(getClass().getPackage().getName());
                logger.log(Level.FINEST, e.getMessage(), e);
                return false;
            }
        } else {
            return true;
        }
    }

    public String getFilename() {
        return file.getName();
    }

    protected static Resource[] getResources(String[] fileResourceIds, String directory, Class<?> resourceClass,
        Resource[] resources, Resource[] emptyResources) {
        // A single "default" id yields the caller's empty array instead of creating any resources.
        if (fileResourceIds.length == 1 && fileResourceIds[0].equals("default")) {
            return emptyResources;
        }
        for (int ix = 0; ix < fileResourceIds.length; ix++) {
            // create an instance of the class name. This allows caller to get instances of class
            // that derives from File Resource.
            try {
                // resourceClass needs an accessible no-argument constructor, and the resources
                // array must be at least as long as fileResourceIds.
                resources[ix] = (Resource) resourceClass.newInstance();
                if (loadAsResource(fileResourceIds[ix])) {
                    resources[ix].initialize(fileResourceIds[ix]);
                } else if (directory != null) {
                    // Plain concatenation, so the directory must end with a separator, as in
                    // "conf/" + "a.xml". Ids with the AS_RESOURCE prefix ignore the directory.
                    resources[ix].initialize(directory + fileResourceIds[ix]);
                } else {
                    resources[ix].initialize(fileResourceIds[ix]);
                }
            } catch (Exception exception) {
                // Any failure, including one thrown from initialize, is reported as an
                // IllegalArgumentException.
                throw new IllegalArgumentException("Unable to instantiate class with name: " + resourceClass.getName(), exception);
            }
        }
        return resources;
    }

    /**
     * Get the resources for a given file resource type.
     * 
     * @param fileResourceIds
     * @param directory
     * @return Resource[]
     */
    public static FileResource[] getFileResources(String[] fileResourceIds, String directory) {
        // The cast holds because both arrays passed in are FileResource arrays.
        return (FileResource[]) getResources(fileResourceIds, directory,
            FileResource.class, new FileResource[fileResourceIds.length], NO_RESOURCES);
    }

    /**
     * Get the resources for a given file resource type.
     * 
     * @param fileResourceIds
     * @param directory
     * @return Resource[]
     */
    public static FileResource[] getFileResources(List<String> fileResourceIds, String directory) {
        String[] resourceIds = ArrayHelper.copyToArray(fileResourceIds, String.class);
        return getFileResources(resourceIds, directory);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.resource.Resource#toString()
     */
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder(super.toString());
        stateAsString.append(", loaded as resource: ");
        stateAsString.append(loadAsResource);
        stateAsString.append(", file: ");
        stateAsString.append(file);
        return stateAsString.toString();
    }

    @Override
    public String getKey() {
        // Only the file name is used, so files with the same name in different directories share a
        // key.
        return getFilename();
    }

    /**
     * Get the content of the file as a
     * byte[].
     * @return byte[]
     * @throws ResourceException thrown if the file can not be opened.
     */
    @Override
    public Object read() throws ResourceException {
        try {
            try (InputStream istream = open()) {
                return read(istream);
            }
        } catch (IOException exception) {
            throw new ResourceException(exception);
        }
    }
    
    /**
     * Read the contents of the file from the input stream as a
     * byte[].
     * @param inputStream the inputstream to read from.
     * @return byte[]
     * @throws ResourceException thrown if the input stream can not be read.
     */
    @Override
    public Object read(InputStream inputStream) throws ResourceException {
        // Reads in 16 KB chunks until end of stream. The caller owns the stream and closes it.
        byte [] tempBuffer = new byte[16384];
        int bytesRead = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((bytesRead = inputStream.read(tempBuffer)) != -1) {
                bos.write(tempBuffer, 0, bytesRead);
            }
        } catch (IOException ioException) {
            throw new ResourceException(ioException);
        }
        return bos.toByteArray();
    }    

    /**
     * Delete the file associated with this resource.
     * @throws ResourceException thrown when there is a problem deleting the file from the 
     * file system.
     */
    @Override
    public void delete() throws ResourceException {
        // Class-path and URL resources are never deleted.
        if (!loadAsResource) {
            FileStreamHelper.deleteFile(file);
        }
    }    

    /**
     * Write the contents of a byte [] to the file identified by this 
     * resource.
     * @param object the byte array.
     * @throws ResourceException thrown if the file can not be written.
     */
    @Override
    public void write(Object object) throws ResourceException {
        // create the directory structure if it does not exist.
        FileDirectory.buildDirectory(file, FileDirectory.IS_FILENAME);
        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                write(object, fos);
                // Once written, a readable file switches the resource to file-system loading under
                // its absolute path.
                loadAsResource = !file.canRead();
                if (!loadAsResource) {
                    resourceId = file.getAbsolutePath();
                }
            }
        } catch (IOException exception) {
            throw new ResourceException(exception);
        }
    }
    
    
    /**
     * Write the contents of a byte [] to the output stream.
     * @param object byte array to write.
     * @param outputStream output stream being written to.
     * @throws ResourceException thrown if there is a problem writing to the output stream.
     */
    @Override
    public void write(Object object, OutputStream outputStream) throws ResourceException {
        try {
            // Anything other than a byte[] fails here with a ClassCastException, which is not
            // wrapped.
            byte[] contents = (byte[]) object;
            outputStream.write(contents);
        } catch (IOException ioException) {
            throw new ResourceException(ioException);
        }
    }

    @Override
    public String getArtifactId() {
        return getFilename();
    }

    @Override
    public LoadMethod getLoadMethod() {
        return (loadAsResource) ? Resource.LoadMethod.AS_RESOURCE : Resource.LoadMethod.FROM_FILE_SYSTEM;
    }
}
