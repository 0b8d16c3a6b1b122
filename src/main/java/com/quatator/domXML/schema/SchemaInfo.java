/*
 * Collects the element layout of one data collection as a map from rooted element path strings to
 * APDOMMetaInfo. Each element gets an index among its siblings, handed out in the order the paths
 * are registered. Instances come only from the static create methods, and dynamic collections also
 * get a repository item built from a cloned template document. Paths are added through
 * registerField, registerFields or mergeSchema: registerPath walks each level of a path, and
 * register hands out the index. As an ICacheableItem, the collection name serves as its id and the
 * product version as its version.
 */
package com.quatator.domXML.schema;

import com.quatator.cache.ICacheableItem;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.SpecialExpression;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;
import com.quatator.version.VersionNumber;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Container class which wraps various APDOM schema creation artifacts for caching in the schemata map.
 *
 *
 */

public final class SchemaInfo implements ICacheableItem {

    private static final long serialVersionUID = 3997187831724275031L;
    private final boolean isDynamic;
    private final String collectionName;
    /**
     * Keyed by the exact element path string, so two spellings of the same path would produce two
     * separate entries with separate indices.
     */
    private final Map<String, APDOMMetaInfo> schemaRules = new HashMap<String, APDOMMetaInfo>();
    private final APDOMFactory.DocumentRepositoryItem documentRepositoryItem;
    /**
     * Maps each parent path to the index most recently given to one of its children; register
     * reads and advances it.
     */
    private final Map<ElementPathExpression, Integer> indexCatalog;
    private final VersionNumber productVersion;

    /**
     * Describes one path for registerFields, with its repeating and required flags; equals and
     * hashCode both use all three fields.
     */
    public static final class Entry {
        private final String elementPath;
        private final boolean repeats;
        private final boolean required;

        /**
         * The required flag defaults to false.
         */
        public Entry(final String elementPath, final boolean repeats) {
            this(elementPath, repeats, false);
        }

        public Entry(final String elementPath, final boolean repeats, final boolean required) {
            super();
            this.elementPath = elementPath;
            this.repeats = repeats;
            this.required = required;
        }

        public String getElementPath() {
            return elementPath;
        }

        public boolean repeats() {
            return repeats;
        }

        public boolean isRequired() {
            return required;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "Entry [elementPath=" + elementPath + ", repeats=" + repeats + ", required=" + required + "]";
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return HashCodeCalculator.calculate(elementPath, repeats, required);
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final Entry other = (Entry) obj;
            return EqualityChecker.areEqual(this.elementPath, other.elementPath, this.repeats, other.repeats,
                    this.required, other.required);
        }
    }

    /**
     * Shared by every dynamic collection; create clones it before adding the version attribute, so
     * this instance keeps a bare root element.
     */
    private final static Document DYNAMIC_TEMPLATE_DOCUMENT = createDynamicTemplateDocument();

    /**
     * Read once at class load from the SDK_VERSION property, with "5.0" as the fallback, and used
     * by the two-argument create.
     */
    private final static VersionNumber DEFAULT_PRODUCT_VERSION = new VersionNumber(AppProperties.getAppProperties()
            .getStringProperty("SDK_VERSION", "5.0"));

    /**
     * @return a template document for dynamic data collections with an empty root element.
     */
    private static Document createDynamicTemplateDocument() {
        final Document document = new Document();
        document.setRootElement(new Element("dynamicDataCollection"));
        return document;
    }

    private SchemaInfo(final String collectionName, final boolean isDynamic,
            final APDOMFactory.DocumentRepositoryItem documentRepositoryItem, final VersionNumber productVersion) {
        this.collectionName = collectionName;
        this.isDynamic = isDynamic;
        this.documentRepositoryItem = documentRepositoryItem;
        this.indexCatalog = new HashMap<ElementPathExpression, Integer>();
        this.productVersion = productVersion;
    }

    /**
     * Constructor for a SchemaInfo object.
     *
     * @param isDynamic
     * @param collectionName
     * @return A new <code>SchemaInfo</code> object.
     */
    public static SchemaInfo create(final boolean isDynamic, final String collectionName) {
        return create(isDynamic, collectionName, SchemaInfo.DEFAULT_PRODUCT_VERSION);
    }

    /**
     * Constructor for a SchemaInfo object.
     *
     * @param isDynamic
     * @param collectionName
     * @param productVersion
     * @return A new <code>SchemaInfo</code> object.
     */
    public static SchemaInfo create(final boolean isDynamic, final String collectionName, final VersionNumber productVersion) {


        APDOMFactory.DocumentRepositoryItem repositoryItem = null;

        // Only dynamic collections get a repository item; for a static collection
        // getDocumentRepositoryItem returns null.
        if (isDynamic) {
            Document template = SchemaInfo.DYNAMIC_TEMPLATE_DOCUMENT.clone();
            template.getRootElement().setAttribute("version", productVersion.getVersionNumber());
            repositoryItem = APDOMFactory.addRepositoryItem(collectionName, template, false, null);
        }

        return new SchemaInfo(collectionName, isDynamic, repositoryItem, productVersion);
    }

    /**
     * Only the paths and their repeating flags are copied, through registerField. Merged rules are
     * therefore registered as not required, and paths that already exist here keep their current
     * meta info and index.
     */
    public void mergeSchema(final SchemaInfo schemaInfo) {
        for (Map.Entry<String, APDOMMetaInfo> entry : schemaInfo.getSchemaRules().entrySet())
            registerField(entry.getKey(), entry.getValue().isRepeating());
    }

    public APDOMMetaInfo registerField(final String elementPath) {
        return registerField(elementPath, false);
    }

    /**
     * The path is first reduced to its element hierarchy with the qualifiers stripped. If that
     * form is already registered, the existing meta info is returned unchanged and the isRepeating
     * argument is ignored.
     */
    public APDOMMetaInfo registerField(final String elementPath, final boolean isRepeating) {
        APDataCollection.FieldId parsedField = APDataCollection.FieldId.acquire(elementPath);
        ElementPathExpression xPath = parsedField.getElementPathExpression();

        APDOMMetaInfo metaInfo = schemaRules.get(xPath.getExpressionWithOnlyElementHierarchy());
        if (metaInfo != null)
            return metaInfo;

        return registerPath(xPath, isRepeating);
    }

    public void registerFields(final List<SchemaInfo.Entry> fields) {
        registerFields(ArrayHelper.copyToArray(fields, Entry.class));
    }

    /**
     * Unlike registerField, each path string is registered exactly as given, without being parsed,
     * and its parent levels are not registered. The required flag is kept.
     */
    public void registerFields(final SchemaInfo.Entry[] fields) {
        for (final SchemaInfo.Entry field : fields)
            register(field.getElementPath(), field.repeats(), field.isRequired());
    }

    /**
     * Registers every level of the given element path so that the element coordinates (index) as computed by this
     * <code>SchemaInfo</code> container follow the order of registration.
     *
     * @param elementPath The incoming element path expression that represents a rooted element path concept.
     * @param isRepeating whether the first level repeats
     * @return the meta info of the last level of the path
     */
    private APDOMMetaInfo registerPath(final ElementPathExpression elementPath, final boolean isRepeating) {

        // parent grows by one element per pass, so each level is registered under its full rooted
        // path, starting from the root.
        String parent = null;
        APDOMMetaInfo lastMetaInfo = null;

        // Only the first level takes the caller's flag. For a three-level path registered as
        // repeating, only the first level is marked repeating and the deeper two are not.
        boolean levelRepeats = isRepeating;

        for (int ix = 0; ix < elementPath.elementCountInHierarchy(); ix++) {
            final String elementName = elementPath.getElementName(ix);
            parent = ElementPathExpression.buildNextElementPath(parent, elementName);
            // If this level is already registered, register returns its existing meta info, so
            // earlier flags and indices win.
            lastMetaInfo = register(parent, levelRepeats, false);

            //Once we hit the first run of the loop for a root element/document this path should be turned to false. 
            levelRepeats = false;

            List<SpecialExpression> predicates = elementPath.getElementQualifierList(elementName);

            /*
             * Now take a look at the predicate elements and register these as elements as well. - This breaks the contract for how elementCountInHierarchy
             * should be counted.
             */
            if (predicates != null)
                for (final SpecialExpression predicate : predicates) {
                    // Element-type predicates are registered as children of the current level: its
                    // path plus the predicate's alias element path. They therefore take sibling
                    // indices under that level.
                    String predicateParent = parent;

                    // Predicates that are not element expressions register nothing.
                    if (predicate.getSpecialExpressionType() != ElementPathExpression.ELEMENT_TYPE)
                        continue;

                    final APDataCollection.FieldId parsedPredicate = APDataCollection.FieldId.acquire(predicate.getToken());
                    predicateParent = ElementPathExpression.buildNextElementPath(predicateParent,
                            parsedPredicate.getAliasElementPath());
                    // levelRepeats is already false at this point, so predicate elements are never
                    // marked repeating, even on the first level.
                    register(predicateParent, levelRepeats, false);
                }
        }

        return lastMetaInfo;
    }

    /**
     * Returns the existing entry for a known path. Otherwise it gives the element the next index
     * under its parent: the first child of P gets 0, the second gets 1, and so on.
     */
    private APDOMMetaInfo register(final String elementPath, final boolean isRepeating, final boolean required) {

        APDOMMetaInfo metaInfo = schemaRules.get(elementPath);

        if (metaInfo != null)
            return metaInfo;

        ElementPathExpression xPath = new ElementPathExpression(elementPath);

        ElementPathExpression parent = xPath.getParent();

        // A null result means no child of this parent has been registered yet.
        Integer currentIndex = indexCatalog.get(parent);

        Integer nextIndex;

        if (currentIndex == null) {
            nextIndex = 0;

            indexCatalog.put(parent, 0);

        } else
            nextIndex = currentIndex + 1;

        indexCatalog.put(parent, nextIndex);

        // The meta info records the last element name, the required flag, the repeating flag and
        // the sibling index just computed.
        metaInfo = new APDOMMetaInfo(xPath.getLastElementName(), required, isRepeating, nextIndex);

        schemaRules.put(elementPath, metaInfo);

        return metaInfo;
    }

    /**
     * @return Returns the documentRepositoryItem.
     *
     */
    public APDOMFactory.DocumentRepositoryItem getDocumentRepositoryItem() {
        return documentRepositoryItem;
    }

    /**
     * @return Returns the isDynamic.
     *
     */
    public boolean isDynamic() {
        return isDynamic;
    }

    /**
     * @return The schemaRules map...
     *
     */
    public Map<String, APDOMMetaInfo> getSchemaRules() {
        return schemaRules;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder stateAsString = new StringBuilder();


        stateAsString.append("isDynamic : ");
        stateAsString.append(isDynamic());

        stateAsString.append(", document repository item: [");
        stateAsString.append(getDocumentRepositoryItem());
        stateAsString.append("]");

        stateAsString.append(AppProperties.LINE_BREAK);


        // The rule lines are sorted so the output does not depend on the HashMap's iteration
        // order.
        List<String> schemaRuleList = new LinkedList<>();

        for (Map.Entry<String, APDOMMetaInfo> entry : schemaRules.entrySet()) {
            StringBuilder listEntry = new StringBuilder(entry.getKey());
            listEntry.append(" : ");
            listEntry.append(entry.getValue());
            listEntry.append(AppProperties.LINE_BREAK);

            schemaRuleList.add(listEntry.toString());
        }

        Collections.sort(schemaRuleList);

        for (String entry : schemaRuleList)
            stateAsString.append(entry);

        stateAsString.append("}");
        return stateAsString.toString();
    }

    public VersionNumber getProductVersion() {
        return productVersion;
    }

    /**
     * The collection name passed to create serves as the cache id.
     */
    @Override
    public String getId() {
        return collectionName;
    }

    @Override
    public VersionNumber getVersion() {
        return productVersion;
    }

    /**
     * This item always reports itself as persisted, and setIsPersisted ignores its argument.
     */
    @Override
    public boolean isPersisted() {
        return true;
    }

    @Override
    public void setIsPersisted(boolean isPersisted) {
    }
}
