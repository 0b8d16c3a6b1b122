package com.quatator.codelists;

import com.quatator.logging.ExceptionLogger;
import com.quatator.resource.XMLFileResource;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.CharacterEncoding;
import com.quatator.xml.JDOMFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * This class manages lists of codes used for mapping code values from one code list to another. The <code>CodeListManager</code>
 * reads and loads a collection of code definitions from code list (mapping) XML files.
 */
public final class CodeListManager implements IResourceDestroyer {

    private static final String CLASSNAME = CodeListManager.class.getName();
    /**
     * Keyed by the root "name" attribute of each mapping file. A later file with the same name
     * replaces the earlier file's children, with no error.
     */
    private Map<String, List<Element>> codeListMappings = new HashMap<>();
    /**
     * Keys are codeListName + "." + elementName. Only mappers that report isStateless() are stored
     * here.
     */
    private Map<String, ICodeMapper> codeMappers = new HashMap<>();

    /**
     * One manager per lookup group, shared by all callers. getInstance guards this map by locking
     * on the map itself, and release() empties it, so the next getInstance reloads the group from
     * disk.
     */
    private static Map<String, CodeListManager> codeListManagerGroupMap = new HashMap<>();
    private AppProperties appProperties;

    /**
     * Private constructor.
     * 
     * @param lookupGroup The lookup group whose resources are to be loaded in this <code>CodeListManager</code>
     */
    private CodeListManager(String lookupGroup) {

        try {
            appProperties = AppProperties.getAppProperties();

            String paths = appProperties.getStringProperty(lookupGroup, true, null);

            if (paths == null) {
                throw new IllegalArgumentException(CLASSNAME + ": cannot load code lists: " + lookupGroup);
            }

            // StringTokenizer skips empty tokens but does not trim them, so "a, b" yields the token
            // " b" with a leading space; each token is trimmed before use.
            StringTokenizer pathsParser = new StringTokenizer(paths, ",");

            // For each path, read directories and load mapping files within the directory.
            // Each path may also lead directly to a mapping file.
            while (pathsParser.hasMoreElements()) {
                String path = pathsParser.nextToken().trim();
                // Any path that is not a directory is read as a single mapping file.
                if (new File(path).isDirectory()) {
                    load(path);
                } else {
                    loadMappingDocument(new XMLFileResource(path).readXMLBasedResource());
                }
            }

            // Registration happens only after every path has loaded. A constructor that throws
            // leaves nothing registered and nothing cached.
            ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
            shutdownOfficer.register(this);

        } catch (APException apex) {
            // Wrapped as unchecked so getInstance needs no throws clause. A failed group is not
            // cached, so the next call tries the load again.
            throw new IllegalArgumentException(CLASSNAME + ": cannot load code lists: " + apex.getMessage(), apex);
        }

    }

    /**
     * Returns an instance of a <code>CodeListManager</code> for the specified lookup group. This is the entry point to the
     * <code>CodeListManager</code> class.
     * 
     * @param lookupGroup The name of the lookup group whose resources are to be managed by the <code>CodeListManager</code>.
     * @return The <code>CodeListManager</code> instance for the specified lookup group. If this is the first time the
     *         <code>CodeListManager</code> instance was accessed, this method will attempt to load and prepare its resources.
     */
    public static CodeListManager getInstance(String lookupGroup) {

        CodeListManager codeListMgr = null;
        // The load runs inside this lock, so a first call for any group blocks callers for every
        // group until it finishes. Each group is built once.
        synchronized (codeListManagerGroupMap) {
            codeListMgr = codeListManagerGroupMap.get(lookupGroup);
            if (null == codeListMgr) {
                codeListMgr = new CodeListManager(lookupGroup);
                codeListManagerGroupMap.put(lookupGroup, codeListMgr);
            }
        }

        return codeListMgr;
    }

    /**
     * Gets the <code>ICodeMapper</code> instance in the specified mapping file and with the specified property name.
     * 
     * @param codeListName The code list mapping file name.
     * @param elementName The property name in the mapping file whose <code>ICodeMapper</code> instance is to be retrieved.
     * @return ICodeMapper The <code>ICodeMapper</code> if a match is identified; <code>null</code> if no match is found.
     */
    public ICodeMapper get(String codeListName, String elementName) {
        // An unknown code list name throws. An unknown element name within a known list returns
        // null.
        List<Element> mappings = codeListMappings.get(codeListName);

        if (null == mappings) {
            throw new IllegalArgumentException("Code List Name of '" + codeListName + "' not found!");
        }

        ICodeMapper codeMapper = null;

        // Retrieve an existing CodeMapper in the codeMappings map
        // or read the mapping from a mapping file.
        synchronized (codeMappers) {
            // For example, list "Vehicles" and element "BodyType" give the key
            // "Vehicles.BodyType".
            String codeMappingKey = codeListName + "." + elementName;
            codeMapper = codeMappers.get(codeMappingKey);
            if (null == codeMapper) {
                // A cache miss parses the mapping element again and builds a new mapper.
                codeMapper = getCodeMapping(mappings, elementName);

                // Only stateless code mappers are cached and shared.
                if (null != codeMapper && codeMapper.isStateless()) {
                    codeMappers.put(codeMappingKey, codeMapper);
                }
            }
        }

        return codeMapper;
    }

    /**
     * Loads all the mapping files within the specified directory.
     * 
     * @param fileDirectoryName The directory where the mapping files exist.
     * @throws APException
     */
    private void load(String fileDirectoryName) throws APException {

        File directory = new File(fileDirectoryName);
        if (!directory.isDirectory()) {
            throw new APException(fileDirectoryName + ": is not a directory");
        }

        File[] files = directory.listFiles();

        for (int ix = 0; ix < files.length; ix++) {
            File file = files[ix];
            String fileName = file.getName();

            // Any name containing ".xml" is loaded, not only names ending in it. The match is
            // case-sensitive.
            if (file.isFile() && -1 != fileName.indexOf(".xml")) {
                loadMappingFile(file);
            }
        }
    }

    /**
     * Load a mapping document by placing all its parts into the codeListMappings map.
     * 
     * @param doc The mapping document.
     * @throws APException
     */
    private void loadMappingDocument(Document doc) throws APException {
        Element root = doc.getRootElement();

        String codeListName = root.getAttributeValue("name");
        if (codeListName == null) {
            throw new APException("A code list mapping file is missing its name attribute");
        }

        // The root's child elements are stored as they are. Each child is named after the element
        // it maps.
        List<Element> children = root.getChildren();
        synchronized (codeListMappings) {
            codeListMappings.put(codeListName, children);
        }
    }

    /**
     * Read the mapping file in the specified file.
     * 
     * @param file The mapping file.
     * @throws APException
     */
    private void loadMappingFile(File file) throws APException {

        // The builder comes from a shared pool and goes back in the finally block, even when
        // parsing fails.
        final SAXBuilder builder = JDOMFactory.get().reserveSAXBuilder();

        try {

            Document doc = builder.build(file);
            loadMappingDocument(doc);

        } catch (JDOMException je) {
            // Forward the message.
            throw APException.create(je);
        } catch (IOException ioException) {
            throw APException.create(ioException);
        } finally {
            JDOMFactory.get().unreserveSAXBuilder(builder);
        }

    }

    /**
     * Get the <code>ICodeMapper</code> instance for the specified file list mapping.
     * 
     * @param mappings A list of mappings.
     * @param name The name of a property in the file mapping.
     * @return ICodeMapper A <code>CodeMapper</code> mapper from source to target and target to source codes for property
     *         <code>name</code>
     */
    private ICodeMapper getCodeMapping(List<Element> mappings, String name) {
        // The first child whose name matches wins. Later duplicates are never reached.
        for (Element e : mappings) {
            if (name.equals(e.getName())) {
                CodeMapper codeMapping = new CodeMapper(e, name);
                return codeMapping.getCodeMapper();
            }
        }

        return null;
    }

    /**
     * Dumps the contents of the code list manager to the output stream provided.
     * 
     * @param outputStream
     * @throws APException
     */
    public void dump(OutputStream outputStream) throws APException {
        try {
            for (Map.Entry<String, List<Element>> entry : codeListMappings.entrySet()) {
                String codeListName = entry.getKey();
                String codeListNameTitle = "CodeListMgrName:" + codeListName + ICodeListConstants.CRLF;
                outputStream.write(codeListNameTitle.getBytes(CharacterEncoding.get().getCharset()));
                List<Element> mappings = entry.getValue();
                for (Element e : mappings) {
                    try {
                        CodeMapper codeMapping = new CodeMapper(e, e.getName());
                        codeMapping.dump(outputStream);
                    } catch (IllegalStateException isEx) {
                        outputStream.write(isEx.getMessage().getBytes());
                        outputStream.write(ICodeListConstants.CRLF.getBytes());
                        ExceptionLogger.log(isEx, getClass(), "dump");
                    }

                }
                outputStream.write(ICodeListConstants.CRLF.getBytes());
            }
        } catch (IOException ioException) {
            throw new APException(ioException);
        }
    }

    /**
     * Get the registered target value for the fieldValue parameter passed in
     * 
     * @param lookupGroup The lookup group to process.
     * @param codeListName The code list name in the lookup group to process.
     * @param elementName The element whose target value will be returned.
     * @param fieldValue The source value to map.
     * @return String The target value or null if NO value is found
     * @throws RuntimeException An exception thrown for which the caller cannot recover
     */
    public static String getTargetValue(String lookupGroup, String codeListName, String elementName, String fieldValue) {

        String returnValue = null;

        try {

            // getInstance loads the group on first use and throws IllegalArgumentException if the
            // group cannot be loaded.
            CodeListManager codeListMgr = CodeListManager.getInstance(lookupGroup);

            if (null != codeListMgr) {
                ICodeMapper mapper = codeListMgr.get(codeListName, elementName);

                if (null == mapper) {
                    throw new IllegalArgumentException("Could not acquire ICodeMapper for lookupGroup: '" + lookupGroup
                            + "', codeListName: '" + codeListName + "', elementName: '" + elementName + "', fieldValue: '"
                            + fieldValue + "'");
                }

                CodeMappingResult result = mapper.getTargetValue(fieldValue);

                // Only a matched result's value is returned. An unmatched lookup yields null here,
                // even when the file defines a nomatch value.
                if (result.matched()) {
                    returnValue = result.getValue();
                }
            }

            return returnValue;
        } catch (RuntimeException rtEx) {
            // Runtime exceptions are logged here and then rethrown unchanged.
            ExceptionLogger.log(rtEx, CodeListManager.class, "getTargetValue");
            throw rtEx;
        }
    }

    @Override
    public void release() throws APException {
        // Clears the shared static map for every group, not only this instance's own maps.
        codeListMappings.clear();
        codeMappers.clear();
        synchronized (codeListManagerGroupMap) {
            codeListManagerGroupMap.clear();
        }
    }
}
