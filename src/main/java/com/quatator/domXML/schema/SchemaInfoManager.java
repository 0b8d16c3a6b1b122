package com.quatator.domXML.schema;

import com.quatator.cache.CacheManager;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.key.MultiPartKey;
import com.quatator.utils.ObjectCache;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * This is a specialized cache manager for handling schemas... Some of the same restrictions that apply to
 * <code>LOBCodeManager</code> also happen here.
 *
 */

public final class SchemaInfoManager extends CacheManager<SchemaInfo> {
    private final String collectionName;

    private final MultiPartKey collectionNameKey;

    private final boolean hasIncludeEntries;

    /**
     * This holds the element count of the deepest include entry, which bounds the prefix search in
     * getSchemaSerializer. It stays 1 when there are no include entries.
     */
    private int maxSearchDepth = 1;

    private final boolean supportsHotUpdates;

    /**
     * This cache is static, so every manager instance shares it.
     */
    private static final ObjectCache<MultiPartKey, SchemaInfo> MRU_CACHE = CacheManager
            .createMRUCache("schema", 10, 30);

    private static final String FAMILY = "schema";

    /**
     * @param xsdQualifier
     */
    public SchemaInfoManager(final XSDQualifier xsdQualifier) {

        super(SchemaInfoManager.FAMILY, SchemaInfoManager.MRU_CACHE);
        this.collectionName = xsdQualifier.getCollectionName();
        this.collectionNameKey = MultiPartKey.create(collectionName);
        this.hasIncludeEntries = xsdQualifier.hasIncludeEntries();
        // Managers built from a qualifier never support hot updates; only the second constructor
        // enables them.
        this.supportsHotUpdates = false;


        SchemaSerializer schemaCacheInfo;



        /*
         * Just go with conventional caching
         */
        if (!hasIncludeEntries) {
            // With no include entries, a single entry keyed by the collection name is queued.
            schemaCacheInfo = new SchemaSerializer(collectionName);
            queueItem(SchemaInfo.create(false, collectionName), schemaCacheInfo);
        }
        /*
         * Create sentinel Schema caching records...
         */
        else
            for (final ElementPathExpression includedEntry : xsdQualifier.getIncludeList()) {

                // For a three-level include, the full path gets a real entry, and its one-level
                // and two-level prefixes get sentinel entries.
                final int elementCount = includedEntry.elementCountInHierarchy();
                schemaCacheInfo = new SchemaSerializer(collectionName,
                        includedEntry.getExpressionWithOnlyElementHierarchy(), false);
                // The SchemaInfo is named by the serializer key, not by the collection name.
                queueItem(SchemaInfo.create(false, schemaCacheInfo.getKey().toString()), schemaCacheInfo);

                if (elementCount > maxSearchDepth)
                    maxSearchDepth = elementCount;

                StringBuffer parentLevels = new StringBuffer();

                final Iterator<String> iterator = includedEntry.getElementHierarchyIterator(0);

                for (int level = 1; level < elementCount; level++) {
                    parentLevels = APDOMFactory.constructElementPath(parentLevels, iterator.next());
                    final String schemaInfoName = parentLevels.toString();
                    schemaCacheInfo = new SchemaSerializer(xsdQualifier.getCollectionName(), schemaInfoName, true);
                    queueItem(SchemaInfo.create(false, schemaCacheInfo.getKey().toString()), schemaCacheInfo);

                }

            }
    }

    /**
     *
     * Hot adds an <code>SchemaInfo</code> entry.
     *
     * @param collectionName
     * @param schemaInfo
     */
    public SchemaInfoManager(final String collectionName, final SchemaInfo schemaInfo) {

        super(SchemaInfoManager.FAMILY, SchemaInfoManager.MRU_CACHE);

        this.collectionName = collectionName;
        this.collectionNameKey = MultiPartKey.create(this.collectionName);
        this.hasIncludeEntries = false;
        this.supportsHotUpdates = true;

        final SchemaSerializer schemaCacheInfo = new SchemaSerializer(this.collectionName);
        queueItem(schemaInfo, schemaCacheInfo);

    }

    /**
     * Attempts to locate the <code>SchemaSerializer</code> that this provider has cached for an element path. When this provider
     * manages multiple schemas, the deepest matching level of <code>elementPath</code> is used.
     *
     * @param elementPath element path for which to locate the serializer
     * @return the serializer if found; null otherwise.
     */
    public SchemaSerializer getSchemaSerializer(final String elementPath) {
        // Single-schema managers ignore elementPath, which is why getSchemaInfo() can pass null.
        // With include entries, a null path throws at indexOf.
        if (!hasIncludeEntries)
            return (SchemaSerializer) getSerializer(collectionNameKey);

        SchemaSerializer schemaCacheInfo = null;

        int position = 0;

        // Go to any point along each hierarchy...
        for (int level = 0; level < maxSearchDepth; level++) {
            position = elementPath.indexOf(".", position);
            String path = elementPath;

            if (position != -1) {
                path = elementPath.substring(0, position);
                // This steps past the dot so that the next search finds the following separator.
                position++;
            }

            final SchemaSerializer levelSchemaCacheInfo = (SchemaSerializer) getSerializer(MultiPartKey.create(path));

            if (levelSchemaCacheInfo != null)
                schemaCacheInfo = levelSchemaCacheInfo;

            // The whole path has been examined.
            if (position == -1)
                break;
        }
        return schemaCacheInfo;
    }

    /**
     * Retrieves a <code>SchemaInfo</code> for a partial schema.
     *
     * @param schemaCacheInfo
     * @return null is <code>path</code> were not found.
     */
    public SchemaInfo getSchemaInfo(final SchemaSerializer schemaCacheInfo) {
        return super.getItem(schemaCacheInfo);
    }

    /**
     *
     * @param elementPath
     * @return Return the Schema rules for the given address[APDOMMetaInfo] for the given <code>elementPath</code>; null if not found;
     */
    public Map<String, APDOMMetaInfo> get(final String elementPath) {
        final SchemaSerializer serializer = getSchemaSerializer(elementPath);

        if (serializer == null)
            return null;

        final SchemaInfo schemaInfo = getSchemaInfo(serializer);
        return schemaInfo.getSchemaRules();
    }

    /**
     * Filters the calling on this method to user {@link #getSchemaInfo()} for providers who do not have a need for partial schemas.
     *
     * @param elementPath The element path for which to attempt to locate a partial schema map.
     * @return The SchemaInfo for <code>elementPath</code>; otherwise null.
     */
    public SchemaInfo getSchemaInfo(final String elementPath) {
        final SchemaSerializer serializer = getSchemaSerializer(elementPath);

        if (serializer == null)
            return null;

        return getSchemaInfo(serializer);
    }

    /**
     * Retrieves a <code>SchemaInfo</code> for a complete single schema.
     *
     * @return the complete schema information
     * @throws UnsupportedOperationException if this provider contains partially loaded schema information blocks
     */
    public SchemaInfo getSchemaInfo() {
        // The cast selects the String overload; the null path is ignored because there are no
        // include entries.
        if (!hasIncludeEntries)
            return getSchemaInfo((String) null);
        else
            throw new UnsupportedOperationException(
                    "Cannot call this method on a provider instance which is managing multiple schemas");

    }

    /**
     * @return the supportsHotUpdates
     */
    public boolean supportsHotUpdates() {
        return supportsHotUpdates;
    }

    /**
     * @return the collectionName
     */
    public String getCollectionName() {
        return collectionName;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Collection<SchemaSerializer> getSchemaCacheInfo() {
        return (Collection<SchemaSerializer>) (Collection) getSerializers();
    }
}
