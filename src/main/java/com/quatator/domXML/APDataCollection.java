package com.quatator.domXML;

import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.domXML.changemanagement.ids.IdAttributePreserver;
import com.quatator.domXML.changemanagement.ids.comprehensive.IdTrackingItem;
import com.quatator.domXML.iteration.AggregateIterator;
import com.quatator.domXML.iteration.AggregateSequentialTraversalBasis;
import com.quatator.domXML.iteration.IndexIterator;
import com.quatator.domXML.iteration.IndexSequentialTraversalBasis;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.transform.TransformerResourceProvider;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.domXML.visitor.IdAttributeUpdater;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ReadWriteSet;
import com.quatator.utils.TypeStringAssociation;
import com.quatator.utils.text.StringUtilities;
import com.quatator.utils.text.VariableSubstitutor;
import com.quatator.version.VersionNumber;
import com.quatator.xml.XMLOutputterFactory;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;
import com.quatator.xpath.XPathVariables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * <p>
 * The APDataCollection holds a JDOM document and provides easy access methods
 * to it. The access methods are "field centric" as opposed to "document
 * centric". They place a layer of insulation between the application layer and
 * the complexities of the JDOM document.
 * </p>
 * <ul>
 * <li>A {@code FieldId} is an identifier to a single field or attribute</li>
 * <li>Adds and deletions of elements and fields is supported.</li>
 * </ul>
 * <p>
 * An APDataCollection can hold objects that follow XPath-like conventions
 * </p>
 * <ul>
 * <li><b>/</b> is the hierarchy separator</li>
 * <li>Elements represent a single field or hierarchy</li>
 * <li><b>@attribute</b> represents an attribute</li>
 * <li>Elements that follow a known structure can use special expressions to
 * identify unique repetitions.
 * "Policy[myId='xyz']/Vehicle[make='Ford' and model='Bronco']"</li>
 * </ul>
 * <p>
 * The collection keeps track of whether it has changed (is 'dirty') by
 * holding a copy of the document as it was before the first change.
 * </p>
 * <p>
 * A word about numeric ids. They start at zero and continue upwards for
 * incremented values. An id of -1 means "new".
 * </p>
 */
public class APDataCollection implements Serializable, Cloneable {

    private static final Logger LOGGER = LoggingManager.getLogger(APDataCollection.class.getPackage().getName());

    /**
     * The version ID of this object for purposes of serialization.
     */
    private static final long serialVersionUID = 140938L;

    private static final String CLASSNAME = APDataCollection.class.getName();

    /**
     * The name of the root element attribute holding the document version.
     */
    private static final String VERSION_ATTRIBUTE_TAG_NAME = "version";

    /**
     * The default setting for pretty printing the XML output.
     */
    private static final boolean DEFAULT_PRETTY_FORMAT;

    /**
     * The default setting for "expandEmptyElements" on the JDOM format
     * operations. When "true" an element like "foo" that has no content is
     * written out as "&lt;foo&gt;&lt;/foo&gt;". When false it is written out
     * as "&lt;foo/&gt;".
     */
    private static final boolean DEFAULT_EXPAND_EMPTY_ELEMENTS;

    /**
     * Default setting for the {@code autoMaintainIdAttributes} property.
     *
     * @see #setAutoMaintainIDAttributes(boolean)
     * @see #shouldAutoMaintainIDAttributes()
     */
    private static final boolean DEFAULT_AUTO_MAINTAIN_ID_ATTRIBUTES;

    /**
     * The relationships between the various view type values and String
     * descriptions of them.
     */
    private static final TypeStringAssociation[] VIEW_TYPE_TXL_TBL = {
            new TypeStringAssociation(IXMLConstants.VIEW_CURRENT_DOCUMENT, "VIEW_CURRENT_DOCUMENT"),
            new TypeStringAssociation(IXMLConstants.VIEW_ORIGINAL_DOCUMENT, "VIEW_ORIGINAL_DOCUMENT"),
            new TypeStringAssociation(IXMLConstants.VIEW_PREVIOUS_DOCUMENT, "VIEW_PREVIOUS_DOCUMENT"),
            new TypeStringAssociation(IXMLConstants.VIEW_MERGED_DOCUMENT, "VIEW_MERGED_DOCUMENT"),

            new TypeStringAssociation(IXMLConstants.VIEW_CURRENT_ACORD_STANDARD_DOCUMENT, "VIEW_CURRENT_ACORD_STANDARD_DOCUMENT"),
            new TypeStringAssociation(IXMLConstants.VIEW_ORIGINAL_ACORD_STANDARD_DOCUMENT, "VIEW_ORIGINAL_ACORD_STANDARD_DOCUMENT"),
            new TypeStringAssociation(IXMLConstants.VIEW_PREVIOUS_ACORD_STANDARD_DOCUMENT, "VIEW_PREVIOUS_ACORD_STANDARD_DOCUMENT"),
            new TypeStringAssociation(IXMLConstants.VIEW_MERGED_ACORD_STANDARD_DOCUMENT, "VIEW_MERGED_ACORD_STANDARD_DOCUMENT")

    };
    // allows for up to 8 documents to be maintained within the collection
    // but only documents that are currently relevant will be stored & the
    // others are synthesized.
    private static final int DEFAULT_BUFFER_SIZE = 8196;
    /**
     * Eight slots hold view types 0 to 7. Unused views stay null until stored or derived.
     */
    private static final int MAX_DOCUMENTS_MAINTAINED = 8;

    static {
        AppProperties appProps = AppProperties.getAppProperties();

        // Each default is false when its property is absent.
        DEFAULT_PRETTY_FORMAT = appProps.getTrueFalseBooleanProperty("default_xml_pretty_format", false);
        DEFAULT_EXPAND_EMPTY_ELEMENTS = appProps.getTrueFalseBooleanProperty("default_xml_expand_empty_elements", false);
        DEFAULT_AUTO_MAINTAIN_ID_ATTRIBUTES = appProps.getTrueFalseBooleanProperty("autoMaintainIdAttributes", false);

    }
    /**
     * Used internally to register the encryption fields. Updates are placed
     * directly here.
     */
    private static final ReadWriteSet<ElementPathExpression> ENCRYPTED_FIELD_SET;
    // hold the documents that are required for the runtime data collection, indexed by view type
    private final Document documents[] = new Document[MAX_DOCUMENTS_MAINTAINED];

    /**
     * The view type currently in effect.
     */
    private int viewType = IXMLConstants.VIEW_CURRENT_DOCUMENT;
    private final String name; // the name of this data collection.
    /**
     * Follows the class rule that an id of -1 means new.
     */
    private int workItemId = IXMLConstants.WORKITEM_ID_NOT_SET; // the work item id associated with this collection
    private transient DocNavigator nav = new DocNavigator();
    // flag to indicate whether current state of data collection is "dirty"
    // by this we mean that it has changed since it was instantiated.
    private boolean isDirty = false;
    // flag to indicate whether the collection has ever been persisted
    private boolean isPersisted = false;
    private transient Namespace rootNS;
    /**
     * oneId and twoIds are per-instance scratch arrays for the one-id and two-id overloads, so
     * those overloads are synchronized. A callee that holds on to the array sees later overwrites,
     * and the add path may write resolved ids back into it.
     */
    private transient int oneId[] = new int[1];
    private transient int twoIds[] = new int[2];

    /**
     * The numeric ID of the most recently added element in the data collection.
     */
    private int idOfMostRecentlyAddedElement = 0;

    /**
     * Whether or not the Xml document output of the format
     * operation should expand empty elements.
     */
    private boolean expandEmptyElements = DEFAULT_EXPAND_EMPTY_ELEMENTS;

    /**
     * Whether or not the Xml document output should
     * pretty format.
     */
    private boolean prettyFormat = DEFAULT_PRETTY_FORMAT;

    /**
     * Instructs the APDataCollection to automatically update
     * id attributes such that they are always unique within their
     * document. This property helps to ensure that a given DataCollection
     * does not have collisions of @id attribute values.
     *
     * @see #DEFAULT_AUTO_MAINTAIN_ID_ATTRIBUTES
     * @see #setAutoMaintainIDAttributes(boolean)
     * @see #shouldAutoMaintainIDAttributes()
     */
    private boolean autoMaintainIDAttributes = DEFAULT_AUTO_MAINTAIN_ID_ATTRIBUTES;

    static {
        // Static initializers run in textual order, so LOGGER and the property defaults already
        // exist when the encrypted field set is built.
        ENCRYPTED_FIELD_SET = setEncryptedFields();
    }
    /**
     * Processes the {@code application.encryption_fields} property and splits
     * it into tokens.
     *
     * May return a blank RWS if there are no Encrypted Fields in the list
     *
     * @return a set representing all the fields that need to encrypted.
     */
    private static ReadWriteSet<ElementPathExpression> setEncryptedFields() {
        ReadWriteSet<ElementPathExpression> encryptedFields = new ReadWriteSet<>();

        // Each token goes through getElementPathExpression, so configured entries are aliases that
        // are resolved to element paths.
        List<String> encryptFields = AppProperties.getAppProperties().getPropertyAsTokens("application.encryption_fields", null, false);
        for (String fieldId : encryptFields) {
            encryptedFields.add(getElementPathExpression(fieldId));
        }

        return encryptedFields;
    }

    /**
     * Registers a new field to be encrypted when stored as part of the data collection.
     * Fields to be encrypted are typically configured within the application properties.
     * However, there may be situation where additional fields must be
     * encrypted.
     *
     * @param fieldId The alias to register as an encrypted field.
     */
    public static void registerEncryptionField(ElementPathExpression fieldId) {

        // The set is static, so registering affects every collection in the process. Only the
        // first registration of a path is logged.
        if (!ENCRYPTED_FIELD_SET.contains(fieldId)) {
            ENCRYPTED_FIELD_SET.add(fieldId);
            LOGGER.info(fieldId + " has been registered to APDataCollection as an encryption field. All further setFieldValue operations to this fieldId will be encrypted.");
        }
    }

    /**
     * Determines whether a given field id should be encrypted prior to it being placed into the
     * DOM as an element.
     *
     * @param elementPathExpression the elementPathExpression to check for should encrypt.
     *
     * @return true if the field should be encrypted prior to setting the text, false otherwise.
     */
    public static boolean shouldFieldEncrypted(ElementPathExpression elementPathExpression) {
        // Membership uses ElementPathExpression equality. Callers pass the expression before
        // variable substitution, so a registered path must match that form.
        return ENCRYPTED_FIELD_SET.contains(elementPathExpression);
    }
    /**
     * The idUpdater will be used to manage maintenance of
     * the @id attribute as applicable
     */
    private IdAttributeUpdater idUpdater = new IdAttributeUpdater();
    /**
     * The merge manager is transient and recreated lazily by getMergeManager.
     */
    private transient MergeManager mergeManager; // a cached merge manager instance
    private transient IIdAttributePreserver idPreserver;
    /**
     * The substitutor is bound to this instance and rebuilt after deserialization.
     */
    private transient XPathVariableSubstitutor xpathVariableSubstitutor = new XPathVariableSubstitutor(this, null);
    private boolean trimWhiteSpaceContent = true;
    /**
     * The per-instance transformer cache is transient and starts empty after deserialization.
     */
    private transient Map<TargetFormat, IAPDataCollectionTransformer> transformers = new HashMap<>();
    private LOBCode lobCode;
    private APDate persistTime;
    private transient FieldAccessMonitorFacade myFieldAccessMonitor;

    /**
     * Used internally to represent a FieldId as a first-class object. Initially,
     * fields are represented as a String, but this is cumbersome and redundant.
     *
     * @see #parseFieldId(String)
     * @see #compareTo(APDataCollection.FieldId)
     */
    public static class FieldId implements Serializable, Comparable<FieldId> {

        private static final long serialVersionUID = -8575297264818026504L;
        private String attributeName;
        private ElementPathExpression elementPathExpression;

        public static FieldId acquire(String rawFieldId) {
            FieldId fieldId = new FieldId();
            return fieldId.parseFieldId(rawFieldId);
        }

        /**
         * Creates an attribute field id directly from its component parts.
         *
         * @param elementPathExpression the element path alias to the element holding this
         *        attribute. If null, the root element is assumed.
         * @param attributeName the name of the attribute
         * @return the new field id populated with the component parts
         */
        public static FieldId create(ElementPathExpression elementPathExpression, String attributeName) {
            return new FieldId(elementPathExpression, attributeName);
        }

        /**
         * Constructs a field id ready to accept the parts from {@link #parseFieldId(String)}
         */
        public FieldId() {
        }

        /**
         * Constructs a FieldId directly using its component parts.
         *
         * @param elementPathExpression the element path alias to the element holding this
         *        attribute. If null, the root element is assumed.
         * @param attributeName the name of the attribute
         */
        public FieldId(ElementPathExpression elementPathExpression, String attributeName) {
            this.elementPathExpression = elementPathExpression;
            this.attributeName = attributeName;
        }

        private void nullOut() {
            attributeName = null;
            elementPathExpression = null;
        }

        public String getAttributeName() {
            return attributeName;
        }

        /**
         * Determines whether this FieldId represents a field or an attribute.
         *
         * @return true if this is an attribute reference, false if it is a field reference
         */
        public boolean isAttribute() {
            return attributeName != null;
        }

        /**
         * Creates a equivalent element path alias from the element path expression
         *
         * @return the resulting aliased form of the element path expression
         *
         * @see #getElementPathExpression()
         */
        public String getAliasElementPath() {
            if (elementPathExpression != null) {
                return elementPathExpression.getExpressionWithAllPredicates();
            } else {
                return null;
            }
        }

        public ElementPathExpression getElementPathExpression() {
            return elementPathExpression;
        }

        /**
         * Parses the raw field id into its element path and attribute parts.
         *
         * @param rawFieldId the field id to be parsed. All markers must be properly formed. No
         * error checking is done for improperly formed expressions.
         * @return this instance ready for inspection and interaction, or null if
         * the raw field id was null or empty
         */
        public FieldId parseFieldId(String rawFieldId) {
            // Both parts are cleared first, so a reused FieldId never keeps parts from an earlier
            // parse, even when this returns null.
            nullOut();

            if (rawFieldId == null) {
                return null;
            }

            String trimmedFieldId = rawFieldId.trim();
            if (trimmedFieldId.length() == 0) {
                return null;
            }

            // "@id" gives attribute name "id" and a null element path, which lookups treat as the
            // root element.
            if (trimmedFieldId.startsWith("@")) {
                // its just an attribute with out a referenced field.
                // erasing the @token and the rest is the attribute name
                attributeName = trimmedFieldId.substring(1);
                return this;
            }

            String aliasElementPath = trimmedFieldId;
            // see if its an attribute of the current element.

            int attributeMarker = trimmedFieldId.lastIndexOf(".@");
            // lastIndexOf makes only the final ".@" split the id. Example: "Policy/Vehicle.@make"
            // gives path "Policy/Vehicle" and attribute "make". The +2 skips the ".@" marker.
            if (-1 != attributeMarker) {
                // we have an attribute marker.
                // need to ensure we are not "inside" a token
                // expression.
                if (!VariableSubstitutor.enclosedWithin(trimmedFieldId, attributeMarker)) {
                    // remove the token
                    aliasElementPath = trimmedFieldId.substring(0, attributeMarker);
                    attributeName = trimmedFieldId.substring(attributeMarker + 2);
                }
            }

            // The path is taken as written. Unlike getElementPathExpression, it is not resolved
            // through the alias table here.
            elementPathExpression = new ElementPathExpression(aliasElementPath);

            return this;
        }

        @Override
        public String toString() {
            StringBuilder stateAsString = new StringBuilder();
            // A null path is appended as the text "null", so "@id" prints as "null.@id".
            stateAsString.append(elementPathExpression);
            if (attributeName != null) {
                stateAsString.append(".@");
                stateAsString.append(attributeName);
            }
            return stateAsString.toString();
        }

        /**
         * Orders by element path first, then attribute name. The result is 0 only when both parts
         * are equal or both are null.
         */
        @Override
        public int compareTo(FieldId other) {

            int diff = 0;

            if (elementPathExpression != null
                    && other.elementPathExpression != null) {
                diff = elementPathExpression.compareTo(other.elementPathExpression);

            } else if (elementPathExpression == null && other.elementPathExpression == null) {
                diff = 0;
            } else {
                diff = -1;
            }

            if (diff != 0) {
                return diff;
            }

            if (attributeName != null
                    && other.attributeName != null) {
                diff = attributeName.compareTo(other.attributeName);

            } else if (attributeName == null && other.attributeName == null) {
                diff = 0;
            } else {
                diff = -1;
            }

            return diff;

        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof APDataCollection.FieldId)) {
                return false;
            }
            // we instantly return equal if same instance
            // otherwise defer the complex equality
            return this == obj || compareTo((FieldId) obj) == 0;
        }

        /**
         * The hash is the sum of the parts, and 0 when both are null. Ids that compare equal
         * through compareTo are expected to have equal part hashes.
         */
        @Override
        public int hashCode() {
            // a score derived from the components
            int hashCode = 0;

            if (elementPathExpression != null) {
                hashCode += elementPathExpression.hashCode();

            }

            if (attributeName != null) {
                hashCode += attributeName.hashCode();

            }

            return hashCode;
        }
    }

    /**
     * Main constructor that creates the APDataCollection object. The new
     * document can be an actual or just a placeholder.
     *
     * @param name the name of the data layout registered with the APDOMFactory
     * @param documentIn a JDOM Document, typically from a load of an input XML
     * file.
     * @see APDOMFactory#createDocument(String)
     */
    public APDataCollection(String name, Document documentIn) {
        this.name = name;

        if (name != null) {
            // will throw an exception if the name has not been registered.
            APDOMFactory.validateCollectionName(name);
            nav.setAssociatedCollectionName(this.name);
        }

        // makeDirty is false, so a freshly loaded document is not dirty and no view 1 snapshot is
        // taken.
        if (documentIn != null) {
            setDocument(documentIn, IXMLConstants.VIEW_CURRENT_DOCUMENT, false);
        }

        // The facade is created here and again in readObject because the field is transient. Every
        // access method assumes it is non-null.
        myFieldAccessMonitor = new FieldAccessMonitorFacade();
        nav.setFieldAccessMonitor(myFieldAccessMonitor, this);
    }

    /**
     * This is an overloaded constructor method which uses a null data document.
     *
     * @param name name of the data layout registered with the APDOMFactory.
     * @see com.quatator.domXML.APDOMFactory#createDocument(java.lang.String)
     */
    public APDataCollection(String name) {
        this(name, null);
    }

    APDataCollection() {
        this((String) null);
    }

    /**
     * This is an overloaded constructor method which uses another
     * APDataCollection object from which to construct the new object. The
     * documents are cloned; the other fields are copied.
     *
     * @param src the object which will be cloned()
     */
    public APDataCollection(APDataCollection src) {
        // The source is locked so that its views and flags are read as one consistent state.
        synchronized (src) {
            this.name = src.name;
            nav.setAssociatedCollectionName(name);
            // Each stored view is deep-cloned, and views the source never held stay null.
            for (int ix = 0; ix < src.documents.length; ix++) {
                Document srcDocument = src.documents[ix];
                if (srcDocument != null) {
                    this.documents[ix] = srcDocument.clone();
                }
            }
            this.lobCode = src.lobCode;
            this.workItemId = src.workItemId;
            this.viewType = src.viewType;
            this.isPersisted = src.isPersisted;
            this.idOfMostRecentlyAddedElement = src.idOfMostRecentlyAddedElement;
            this.isDirty = src.isDirty;
            this.expandEmptyElements = src.expandEmptyElements;
            this.prettyFormat = src.prettyFormat;
            this.autoMaintainIDAttributes = src.autoMaintainIDAttributes;
            this.trimWhiteSpaceContent = src.trimWhiteSpaceContent;
            // This runs after viewType and the documents are copied, because it reads the root of
            // the copy's current view.
            this.setRootNamespace();

            if (src.idPreserver != null) {
                // The id preserver is copied through copySelf. The merge manager and transformer
                // cache are not copied, and the copy starts with its own new IdAttributeUpdater.
                this.idPreserver = src.idPreserver.copySelf();
            }

            // The facade object is shared, not copied, so setFieldAccessMonitor on either instance
            // changes the monitor both report to.
            this.myFieldAccessMonitor = src.myFieldAccessMonitor;
            nav.setFieldAccessMonitor(myFieldAccessMonitor, this);

        }
    }

    /**
     * Clones the APDataCollection by calling the
     * APDataCollection(APDataCollection src) constructor.
     */
    @Override
    public synchronized Object clone() {
        // super.clone() is not used, so the result is always a plain APDataCollection built by the
        // copy constructor.
        return new APDataCollection(this);
    }

    public synchronized void dump(OutputStream outputStream) throws APException {
        dump(outputStream, (String) null, null);
    }

    public synchronized void dump() throws APException {
        dump(System.out);
    }

    /**
     * This method writes an APDataCollections current contents out to the
     * OutputStream after formatting by the provided JDOM Format object.
     *
     * @param stream the output stream to which the formatted elements from the
     * APDataCollection will be written.
     * @param xPathExpression the xPath expression defining the aggregate to be
     * dumped
     * @param ids the integer array of ids to be used
     * @param format the JDOM Format object defining the text format to be
     * emitted into the stream
     * @exception APException if writing to the stream fails.
     */
    public synchronized void dump(OutputStream stream, ElementPathExpression xPathExpression, int[] ids, Format format) throws APException {
        // A missing element throws rather than writing nothing. The null check below only covers a
        // view with no document.
        Element context = findElement(
                applyVariableSubstitutions(xPathExpression, ids), ids, true);

        try {
            if (context != null) {
                XMLOutputter xmlOutputter = XMLOutputterFactory.create(format);
                xmlOutputter.output(context, stream);
            }

        } catch (java.io.IOException e) {
            throw new APException(e);
        }
    }

    /**
     * This method writes an APDataCollections current contents out to the
     * OutputStream after formatting by the JDOM Format object obtained
     * from {@link XMLOutputterFactory#createFormat(String, boolean)}.
     *
     * @param stream the output stream to which the formatted elements from the
     * APDataCollection will be written.
     * @param xPathExpression the xPath expression defining the aggregate to be
     * dumped
     * @param ids the integer array of ids to be used
     * @exception APException if writing to the stream fails.
     * @see XMLOutputterFactory#createFormat(String, boolean)
     */
    public synchronized void dump(OutputStream stream, ElementPathExpression xPathExpression, int[] ids) throws APException {
        // The format is built on each call from this instance's settings. Trimming selects
        // TRIM_FULL_WHITE and otherwise PRESERVE.
        Format format = XMLOutputterFactory.createFormat(prettyFormat ? "\t" : "", true);
        format.setExpandEmptyElements(expandEmptyElements);
        if (trimWhiteSpaceContent) {
            format.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
        } else {
            format.setTextMode(Format.TextMode.PRESERVE);
        }
        dump(stream, xPathExpression, ids, format);
    }

    public synchronized void dump(OutputStream stream, String dataElementPathAlias, int[] ids) throws APException {
        dump(stream, getElementPathExpression(dataElementPathAlias), ids);
    }

    public synchronized void dump(String dataElementPathAlias, int[] ids) throws APException {
        dump(System.out, dataElementPathAlias, ids);
    }

    public synchronized void dump(OutputStream stream, String dataElementPathAlias, int id1, int id2) throws APException {
        twoIds[0] = id1;
        twoIds[1] = id2;
        dump(stream, dataElementPathAlias, twoIds);
    }

    public synchronized void dump(String dataElementPathAlias, int id1, int id2) throws APException {
        dump(System.out, dataElementPathAlias, id1, id2);
    }

    public synchronized void dump(OutputStream stream, String dataElementPathAlias, int id) throws APException {
        oneId[0] = id;
        dump(stream, dataElementPathAlias, oneId);
    }

    public synchronized void dump(String dataElementPathAlias, int id) throws APException {
        dump(System.out, dataElementPathAlias, id);
    }

    public synchronized void dump(OutputStream stream, String dataElementPathAlias) throws APException {
        dump(stream, dataElementPathAlias, (int[]) null);
    }

    public synchronized void dump(String dataElementPathAlias) throws APException {
        dump(System.out, dataElementPathAlias);
    }

    /**
     * Returns the document of current view type. This may be the current
     * document, original document , previous document
     *
     * @return returns the JDOM Document object for this APDataCollection
     */
    public final synchronized Document getDocument() {
        return getDocument(viewType);
    }

    /**
     * Returns the document specified by the viewing type passed.
     *
     * @param viewType the viewing type of the document requested.
     * @return the document requested
     */
    public final synchronized Document getDocument(int viewType) {

        // Throws for view types outside 0 to 7. A view that was never stored or derived returns
        // null.
        verifyViewType(viewType);
        return documents[viewType];
    }

    /**
     * Checks whether the document specified by view type is available with in
     * apdata collection
     *
     * @param viewType the viewing type of the document requested.
     * @return whether the document requested is available or not
     */
    public synchronized boolean isDocumentAvailable(int viewType) {
        return getDocument(viewType) != null;

    }

    /**
     * Returns the current document.
     *
     * @return returns the JDOM Document object for this APDataCollection
     */
    public synchronized Document getCurrentDocument() {
        return getDocument(IXMLConstants.VIEW_CURRENT_DOCUMENT);
    }

    /**
     * Returns the JDOM root element of the Document for this data collection.
     *
     * @return returns the root element for this object instance.
     */
    public final synchronized Element getRootElement() {
        // This follows the current viewType, so every field access reads or writes whichever view
        // is currently selected.
        Document doc = getDocument();
        if (doc != null) {
            return doc.getRootElement();
        }
        return null;
    }

    /**
     * equivalent to setDocument ( newDocument , current view type, true ).
     *
     * @param doc the document to be inserted.
     * @see #setDocument(Document, int, boolean)
     */
    public synchronized void setDocument(Document doc) {
        // This always targets view 0, not the current view, and marks dirty. The new document is
        // stored before setDirtyFlag runs, so a first change made this way snapshots the new
        // document into view 1, not the replaced one.
        setDocument(doc, IXMLConstants.VIEW_CURRENT_DOCUMENT, true);
    }

    /**
     * Sets the document for the specified view type. When the current
     * document is set, the root namespace and the LOB code are refreshed.
     *
     * @param newDocument the document to be assigned to the view type
     * @param viewType the viewing type of the document.
     * @param makeDirty whether to mark the data collection as dirty.
     * @see #setDirtyFlag(boolean)
     */
    public final synchronized void setDocument(Document newDocument, int viewType, boolean makeDirty) {
        verifyViewType(viewType);
        documents[viewType] = newDocument;
        // Only view 0 refreshes rootNS and the LOB code. setRootNamespace reads the root of the
        // current view, not necessarily the document just stored.
        if ((newDocument != null) && (viewType == IXMLConstants.VIEW_CURRENT_DOCUMENT)) {
            // refresh root namespace reference and the LOB code.
            setRootNamespace();
            lobCode = LOBCode.getLOBType(this);
        }
        if (makeDirty) {
            setDirtyFlag(true);
        }

    }

    /**
     * The valid range is 0 to documents.length - 1, which is 0 to 7.
     */
    private void verifyViewType(int viewType) {
        if (viewType < 0 || viewType >= documents.length) {
            throw new IllegalArgumentException(CLASSNAME
                    + ".verifyViewType passed a view type value of: "
                    + viewType + " which is out of range.");
        }

    }

    /**
     * Assigns the original document and initializes change management.
     *
     * @param originalDocument the document to set.
     */
    public synchronized void setOriginalDocument(Document originalDocument) {
        setOriginalDocument(originalDocument, true);
    }

    /**
     * Assigns the original document and clears the merged document.
     *
     * @param originalDocument the document to set.
     * @param intializeChangeManagement whether to initialize all objects to
     * support change management.
     */
    public synchronized void setOriginalDocument(Document originalDocument,
            boolean intializeChangeManagement) {

        // The original is view 2. Merged view 3 is cleared because it is derived from the
        // original.
        this.setDocument(originalDocument, IXMLConstants.VIEW_ORIGINAL_DOCUMENT, false);
        this.setDocument(null, IXMLConstants.VIEW_MERGED_DOCUMENT, false);
        if (originalDocument != null) {

            if (intializeChangeManagement) {
                // This creates and caches a merge manager comparing view 2 with view 0, if none is
                // cached yet.
                getMergeManager();
                idPreserver = createDefaultIdAttributePreserver();
            }
        } else {
            // Without an original both objects are dropped, so getOriginalIdMap throws until an
            // original is set again.
            this.mergeManager = null;
            this.idPreserver = null;
        }
    }

    private IIdAttributePreserver createDefaultIdAttributePreserver() {
        return new IdAttributePreserver(idUpdater, this);
    }

    /**
     * null gives null, and an expression without variables is returned as the same object.
     * Otherwise the shared substitutor is loaded with these indices before normalizing, which
     * relies on the instance lock.
     */
    private ElementPathExpression applyVariableSubstitutions(ElementPathExpression elementPath, int[] indices) {
        if (elementPath == null) {
            return null;
        }
        if (!elementPath.hasSubstitutableVariables()) {
            return elementPath;
        } else {
            // otherwise set the indices into the substitutor and
            // let it resolve the variables into values
            xpathVariableSubstitutor.setIndices(indices);
            return new ElementPathExpression(
                    xpathVariableSubstitutor.normalize(
                            elementPath.getExpressionWithAllPredicates()));

        }

    }

    /**
     * Reverts the current document to the contents of the original document.
     */
    public synchronized void revertCurrentDocumentBackToOriginalDocument() {
        // This does nothing without an original. Otherwise view 0 gets a clone through
        // setDocument(Document), which marks dirty, so later edits never touch view 2.
        if (!hasOriginalDocument()) {
            return;
        }
        this.setDocument(this.getDocument(IXMLConstants.VIEW_ORIGINAL_DOCUMENT)
                .clone());
    }

    /**
     * Determines if the original document has been loaded.
     *
     * @return whether the original document has been loaded.
     */
    public synchronized boolean hasOriginalDocument() {
        return this.isDocumentAvailable(IXMLConstants.VIEW_ORIGINAL_DOCUMENT);
    }

    /**
     * This method finds and sets the root namespace for the elements under our
     * control.
     */
    private void setRootNamespace() {
        // Without a root, rootNS keeps its previous value, possibly null. nav receives the same
        // namespace so that its lookups use it.
        Element root = getRootElement();

        if (null != root) {
            rootNS = root.getNamespace();
            nav.setNamespace(rootNS);
        }
    }

    /**
     * Compares two string values and marks the data collection as dirty if
     * they differ. Both values are trimmed before the match attempt is made.
     * Two null values are considered equal.
     *
     * @param oldValue the old value.
     * @param newValue the new value.
     */
    private void compareValuesAndSetDirtyFlag(String oldValue, String newValue) {
        // Values are trimmed only when trimWhiteSpaceContent is on. With trimming, " a " and "a"
        // are equal. null against "" always counts as a change.
        boolean valuesAreEqual = false;

        if (oldValue != null && newValue != null) {
            valuesAreEqual = trimValue(oldValue).equals(
                    trimValue(newValue));
        } else if (oldValue == null && newValue == null) {
            valuesAreEqual = true;
        }

        if (!valuesAreEqual) {
            setDirtyFlag(true);
        }
    }

    /**
     * Set the 'dirty' status of an APDataCollection to either true or false.
     * When the collection first becomes dirty, the current document is cloned
     * into the previous document view. When the dirty flag is cleared, the
     * previous document view is discarded. Merged views are ignored.
     *
     * @param isDirtyIn the flag to be assigned to the data collection.
     */
    public final synchronized void setDirtyFlag(boolean isDirtyIn) {
        // the merged view types are never tracked as dirty.
        if (viewType >= IXMLConstants.VIEW_MERGED_DOCUMENT) {
            // This returns for every view type from 3 to 7, so neither the flag nor view 1 changes
            // while a merged or ACORD standard view is current.
            return;
        }

        // The snapshot always comes from view 0, whatever view is current, and view 0 must be
        // present. A false-to-true change also invalidates the cached merge manager, since its
        // current side changed.
        if (isDirty == false && isDirtyIn == true) {
            // preserve the state before the first change
            this.setDocument(this.getDocument(IXMLConstants.VIEW_CURRENT_DOCUMENT).clone(),
                    IXMLConstants.VIEW_PREVIOUS_DOCUMENT, false);

            if (mergeManager != null) {
                mergeManager.invalidate();
            }
        } else if (isDirtyIn == false && isDirty == true) {
            // we are committing or rolling back
            // erase the previous document and assume that the
            // current document has all the info.
            this.setDocument(null,
                    IXMLConstants.VIEW_PREVIOUS_DOCUMENT, false);
        }
        // After a true-to-false change, view 1 is null until the next first change clones view 0
        // again.
        isDirty = isDirtyIn;
    }

    /**
     * Returns whether the data collection has been changed since it was
     * instantiated.
     *
     * @return the dirty flag for the data collection.
     */
    public synchronized boolean isDirty() {
        return isDirty;
    }

    /**
     * Changes the view type of the APDataCollection instance. If the document
     * for this view is currently null, it will be derived.
     *
     * @param toViewType the view type to change to.
     * @return the prior view type {@link APDataCollection#getViewType()}
     */
    public synchronized int changeViewType(int toViewType) {

        // remember the current view type so that the caller can reset to it
        int save = viewType;

        // Returns the prior view type so the caller can switch back, as getFieldValue does in its
        // finally block.
        switch (toViewType) {

            // Only the original view must have been supplied. It then falls through to clear
            // merged view 3, so the merged view is rebuilt from the merge manager the next time it
            // is selected.
            case IXMLConstants.VIEW_ORIGINAL_DOCUMENT: // original document
                // it is an error if the user is requesting the original document
                // and the document was never provided.
                if (!this.isDocumentAvailable(toViewType)) {
                    throw new IllegalArgumentException(CLASSNAME
                            + ".changeViewType cannot change to a null original document view");
                }
            // fall through
            case IXMLConstants.VIEW_CURRENT_DOCUMENT: // current document
            case IXMLConstants.VIEW_PREVIOUS_DOCUMENT: // previous document
                // merge document is always null in these cases.
                this.setDocument(null, IXMLConstants.VIEW_MERGED_DOCUMENT, false);
                deriveViewType(toViewType);
                break;

            // Example for view 7: changeMergeViewType stores the merge manager's document in view
            // 3. deriveViewType(7) then clones view 3, its corollary, and transforms the clone, if
            // view 7 is absent. A null merge manager leaves the stored views as they were.
            case IXMLConstants.VIEW_MERGED_DOCUMENT: // merged document
            case IXMLConstants.VIEW_MERGED_ACORD_STANDARD_DOCUMENT: // merged ACORD standard document
            {
                this.changeMergeViewType(this.mergeManager);
                this.deriveViewType(toViewType);
                break;
            }

            // View 6 is not supplied directly. It is derived from view 2, and it is an error if it
            // still cannot be produced, for example when no original document exists.
            case IXMLConstants.VIEW_ORIGINAL_ACORD_STANDARD_DOCUMENT: // original ACORD standard document
                if (!this.isDocumentAvailable(toViewType)) {
                    // The specified view type is not available. Try to derive it:
                    deriveViewType(toViewType);
                    // OK if it still isnt there - its a fail
                    if (!this.isDocumentAvailable(toViewType)) {
                        throw new IllegalArgumentException(CLASSNAME
                                + ".changeViewType cannot change to a null original document view");
                    }

                }
            // fall through
            case IXMLConstants.VIEW_CURRENT_ACORD_STANDARD_DOCUMENT: // current ACORD standard document
            // Views 4 to 6 discard merged standard view 7, in the same way that views 0 to 2
            // discard view 3.
            case IXMLConstants.VIEW_PREVIOUS_ACORD_STANDARD_DOCUMENT: // previous ACORD standard document
                // merge document is always null in these cases.
                this.setDocument(null, IXMLConstants.VIEW_MERGED_ACORD_STANDARD_DOCUMENT, false);
                deriveViewType(toViewType);
                break;

            // Every in-range value has a case, so this branch only throws for values outside 0 to
            // 7. viewType is left unchanged.
            default:
                this.verifyViewType(toViewType);
                break;
        }

        return save;
    }

    private void deriveViewType(int targetViewType) {
        // viewType is switched first, so the transformer, which is handed this collection, works
        // on the target view. It stays switched even when no document can be produced, in which
        // case getRootElement returns null.
        this.viewType = targetViewType;
        Document document = this.getDocument(targetViewType);
        // if the document is missing, synthesize it from its corollary view
        if (document == null) {
            // determine what we should synthesize
            int corollaryViewType = computeCorollaryViewType(targetViewType);
            // get the corollary data
            Document corollaryDocument = this.getDocument(corollaryViewType);
            // if the corollary data is present, we can derive it.
            if (corollaryDocument != null) {
                // The clone is stored before transforming. If the transform fails, the target view
                // keeps the untransformed clone and viewType stays on the target.
                this.setDocument(corollaryDocument.clone(),
                        targetViewType, false);

                TargetFormat targetFormat = getTargetFormat(targetViewType);

                IAPDataCollectionTransformer transformer = null;
                transformer = this.getRegisteredTransformer(targetFormat);

                if (transformer != null) {
                    try {
                        transformer.transform(this, targetFormat, null);
                    } catch (APDataCollectionTransformationException exception) {
                        LOGGER.severe("Unable to transform to target view type: " + this.getViewTypeDescription());
                        ExceptionLogger.log(exception, getClass(), "prepareViewType");
                        // A transformation failure is logged and rethrown unchecked, so callers of
                        // changeViewType see an IllegalStateException.
                        throw new IllegalStateException(exception);
                    }
                } else {
                    // Without a transformer, the clone of the corollary view is left in place
                    // untransformed, and only a warning is logged.
                    APDataCollection.LOGGER.warning("Requesting view type of "
                            + TypeStringAssociation.getDescription(VIEW_TYPE_TXL_TBL, this.viewType)
                            + " but no transformer for that target format has been registered");

                }
            }
        }

    }

    /**
     * Changes the view type of the of the APDataCollection and loads the merge
     * document associated with the provided merge manager. It does NOT perform
     * database persistence of the merge results.
     *
     * @param changeToMergeMgr the merge manager to synch up to.
     * @return the prior view type {@link APDataCollection#getViewType()}
     */
    public int changeMergeViewType(MergeManager changeToMergeMgr) {
        // The default merged view is 3.
        return changeMergeViewType(changeToMergeMgr, IXMLConstants.VIEW_MERGED_DOCUMENT);
    }

    /**
     * Changes the view type of the of the APDataCollection and loads the merge
     * document associated with the provided merge manager. Allows client to
     * specify the merge view (standard or simplified).
     *
     * It does NOT perform database persistence of the merge results.
     *
     * @param changeToMergeMgr the merge manager to synch up to.
     * @param mergeViewType the view type to place the logic at.
     * @return the prior view type {@link APDataCollection#getViewType()}
     */
    public synchronized int changeMergeViewType(MergeManager changeToMergeMgr,
            int mergeViewType) {
        int save = this.viewType;
        // viewType changes even when the merge manager is null, in which case the stored document
        // for that view stays as it was.
        this.viewType = mergeViewType;

        if (changeToMergeMgr != null) {
            this.setDocument(changeToMergeMgr.getDocument(), mergeViewType, false);
        }
        return save;
    }

    /**
     * Java programmer's friendly description of view type such as
     * VIEW_CURRENT_DOCUMENT, VIEW_MERGED_DOCUMENT, etc.
     *
     * @return the view type
     */
    public synchronized String getViewTypeDescription() {
        return getViewTypeDescription(viewType);
    }

    /**
     * Java programmer's friendly description of view type such as
     * VIEW_CURRENT_DOCUMENT, VIEW_MERGED_DOCUMENT, etc.
     *
     * @param viewType the view type the caller wants the description for as an int.
     * @see #getViewTypeDescription()
     * @return the view type
     */
    public static String getViewTypeDescription(int viewType) {
        return TypeStringAssociation.getDescription(VIEW_TYPE_TXL_TBL, viewType);
    }

    /**
     * Returns the current document view type as set by call to
     * {@link #changeViewType(int)}
     *
     * @return the current document view type.
     */
    public synchronized int getViewType() {
        return this.viewType;
    }

    /**
     * Looks up the view type based on the text descriptor.
     *
     * @param viewTypeDescription the text description used to define the XML
     * view type, such as "VIEW_MERGED_DOCUMENT".
     * @return the associated view type value.
     */
    public static int getViewTypeFromDescription(String viewTypeDescription) {
        return TypeStringAssociation.getType(VIEW_TYPE_TXL_TBL, viewTypeDescription);
    }

    /**
     * <p>
     * Rolls back the current document view to the previous document view, if
     * there is one, and clears the dirty flag.
     */
    public synchronized void rollback() {
        Document previousDocument = this.getDocument(IXMLConstants.VIEW_PREVIOUS_DOCUMENT);
        // The snapshot is restored before the flag is cleared, because clearing it discards view
        // 1. While a view of 3 or above is current, setDirtyFlag returns early, so the flag and
        // view 1 remain.
        if (previousDocument != null) {
            this.setDocument(previousDocument, IXMLConstants.VIEW_CURRENT_DOCUMENT, false);
        }
        this.setDirtyFlag(false);
    }

    /**
     * Commits the current changes by clearing the dirty flag.
     */
    public synchronized void commit() {
        // Commit keeps view 0 as it is and drops the view 1 snapshot. It has no effect while a
        // view of 3 or above is current.
        this.setDirtyFlag(false);
    }

    /**
     * Returns the APDataCollection object name.
     *
     * @return returns the apdata collection name.
     */
    public synchronized String getName() {
        return name;
    }

    /**
     * The ID is a numeric quantity assigned to the data collection. It
     * represents the work item id.
     *
     * @return the current id for this instance.
     */
    public synchronized int getId() {
        return workItemId;
    }

    /**
     * @see {@link #getId()}
     * @param workItemIdIn
     */
    public synchronized void setId(int workItemIdIn) {
        workItemId = workItemIdIn;
    }

    // resolves the alias to its element path
    private static String getElementPathForAlias(String alias) {
        return APDOMFactory.getElementPathFromAliasName(alias);
    }

    /**
     * A null, empty or "@"-prefixed alias gives null, which findElement treats as the root
     * element.
     */
    private static ElementPathExpression getElementPathExpression(String dataElementPathAlias) {
        if (dataElementPathAlias == null
                || dataElementPathAlias.length() == 0
                || dataElementPathAlias.startsWith("@")) {
            return null;
        }
        String elementPath = getElementPathForAlias(dataElementPathAlias);
        return new ElementPathExpression(elementPath);
    }

    synchronized Element findElement(String dataElementPathAlias, int ids[],
            boolean throwExceptionOnElementNotFound) {
        return this.findElement(getElementPathExpression(dataElementPathAlias), ids, throwExceptionOnElementNotFound);
    }

    /**
     * A findElement method which allows the caller to specifiy whether or not
     * runtime exceptions should be thrown in the event that the underlying
     * Element is not present.
     *
     * @param xPathExpression the element path expression. If null or empty,
     * the root element is returned.
     * @param ids an array of the ids.
     * @param throwExceptionOnElementNotFound whether or not a runtime
     * exception is thrown when the element is not present
     * @return the jdom Element found at the xPath / id array
     */
    synchronized Element findElement(ElementPathExpression xPathExpression, int ids[],
            boolean throwExceptionOnElementNotFound) {
        // A null path, or one with no element hierarchy, means the root of the current view. It is
        // not validated and may be null when the view holds no document.
        if (xPathExpression == null || xPathExpression.getExpressionWithOnlyElementHierarchy().length() == 0) {
            return getRootElement();
        }
        APDOMFactory.validateElementPath(this.name, xPathExpression.getExpressionWithOnlyElementHierarchy());
        Element element = nav.findElement(getDocument(), xPathExpression, ids);

        if ((element == null) && throwExceptionOnElementNotFound) {
            throw (new java.lang.IllegalArgumentException(CLASSNAME
                    + ": e101 - Element is defined, but not present in the runtime data collection: "
                    + xPathExpression.getExpressionWithAllPredicates()));
        }

        return element;
    }

    /**
     * This method returns the text of the element defined by the data element
     * path alias.
     *
     * @param dataElementPathAlias an alphanumeric String indicating the data
     * element of which to retrieve the trimmed text.
     * @return the element text trimmed
     */
    public synchronized String getElementText(String dataElementPathAlias) {
        return getElementText(dataElementPathAlias, null);
    }

    /**
     * This method returns the text of the element defined by the input
     * dataElementPathAlias and id.
     *
     * @param dataElementPathAlias an alphanumeric String indicating the data
     * element of which to retrieve the trimmed text.
     * @param id the id for the element
     * @return the trimmed text of the element.
     */
    public synchronized String getElementText(String dataElementPathAlias, int id) {
        // The scratch array is reused, so its contents hold only until the next one-id call on
        // this instance.
        oneId[0] = id;
        return getElementText(dataElementPathAlias, oneId);
    }

    /**
     * This method returns the text of the element defined by the input
     * dataElementPathAlias and ids.
     *
     * @param dataElementPathAlias an alphanumeric String indicating the data
     * element of which to retrieve the trimmed text
     * @param id1 the first level 0 to n-based array entry identifying the
     * particular instance
     * @param id2 the second level 0 to n-based array entry identifying the
     * particular instance
     * @return the element text trimmed.
     */
    public synchronized String getElementText(String dataElementPathAlias, int id1,
            int id2) {
        // The scratch array is reused, so its contents hold only until the next two-id call on
        // this instance.
        twoIds[0] = id1;
        twoIds[1] = id2;
        return getElementText(dataElementPathAlias, twoIds);
    }

    /**
     * This method returns the text of the element defined by the input
     * dataElementPathAlias and id array.
     *
     * @param dataElementPathAlias an alphanumeric String indicating the data
     * element of which to retrieve the trimmed text
     * @param ids a reference to an array of level id's standing for 0 to n-based array entry
     * identifying the particular instance
     * @return trimmed text of the element.
     */
    public synchronized String getElementText(String dataElementPathAlias,
            int ids[]) {
        // Throws IllegalArgumentException when the element is missing, unlike getFieldValue, which
        // returns a default.
        Element element = findElement(applyVariableSubstitutions(getElementPathExpression(dataElementPathAlias), ids), ids, true);
        String elementValue = element.getText();

        String returnValue = trimValue(elementValue);

        // Decryption is keyed by the resolved element path together with the element's encrypt
        // attribute.
        returnValue = decryptValue(this.getElementPathExpression(dataElementPathAlias),
                element,
                returnValue);
        if (myFieldAccessMonitor.isActive()) {
            ElementPathExpression elementPath = new ElementPathExpression(
                    dataElementPathAlias);
            myFieldAccessMonitor.onRead(
                    this,
                    FieldId.create(elementPath, null),
                    element,
                    ids,
                    returnValue,
                    elementPath);
        }

        return returnValue;
    }

    /**
     * This method dynamically adds a new JDOM Element (to an existing JDOM
     * Document) defined by the specified element path and the id array.
     * This method allows complete Element hierarchy to be created and added to
     * the document from the point of the deepest Element found.
     *
     * @param elementPathExpression the path of the element to add.
     * @param inputIds The id array. An id of -1 requests a new occurrence.
     * @return the element added.
     */
    private Element internalAddElement(ElementPathExpression elementPathExpression,
            int[] inputIds) {
        int ids[] = inputIds;
        APDOMFactory.validateElementPath(this.name, elementPathExpression.getExpressionWithOnlyElementHierarchy());

        // The search also leaves nav's last good context, path and level count, which
        // buildHierarchy uses to continue from the deepest existing element.
        Element element = nav.findElement(getDocument(), elementPathExpression, ids);

        if (null != element) {
            String elementPathNoSpecialExpressions = elementPathExpression.getExpressionWithOnlyElementHierarchy();

            // the find was successful
            // a repeating element should have been added as a new occurrence
            APDOMMetaInfo metaInfo =
                    getMetaInfo(elementPathNoSpecialExpressions);

            // Finding an element when its aggregate repeats means the caller should have passed -1
            // to ask for a new occurrence.
            if (null != metaInfo && metaInfo.isRepeating()) {
                throw new IllegalStateException(
                        "Intent was to add a new occurence but an existing one was found for alias name:"
                        + elementPathNoSpecialExpressions
                        + " / id combination. You should use IXMLConstants.FORCE_NEW_OCCURENCE as the id when adding a new occurence of a repeating element");
            }

            // now we have to check the "other" situation
            // not allowed, but caller is "requesting" a new id.
            if (null != ids) {
                // The last id decides the intent. For {0,-1} the index is 1, and a -1 there with
                // an existing match means the aggregate is not marked repeating.
                int lastIdIndex = ids.length;
                if (lastIdIndex > 0) {
                    lastIdIndex--;
                    if (ids[lastIdIndex] == IXMLConstants.FORCE_NEW_OCCURENCE) {
                        throw new IllegalStateException(
                                "Intent was to force a new occurence but an existing one was found for alias name:"
                                + elementPathNoSpecialExpressions
                                + ". Check to ensure that the associated aggregate specified in the definitions file is marked as <isRepeating value=\"YES\"/>");
                    }
                }
            }

            // When an existing element is reused, the id reported is the one nav resolved, not a
            // newly assigned one.
            idOfMostRecentlyAddedElement = nav.getLastGoodId();

            // never added
            return element;

        }

        // if the element was never found, lets quickly check
        // to see if there are any "forced" ids in the array.

        boolean containsIndeterminantIds = IdIterator.contains(ids, IXMLConstants.FORCE_NEW_OCCURENCE);
        // A -1 anywhere asks for a new occurrence. The id array is widened to the full depth of
        // the path so that every dynamic level has a slot to fill later.
        if (containsIndeterminantIds) {
            // widen the id array to the full depth of the element path

            IdIterator idIterator = new IdIterator(elementPathExpression, getName());
            int[] idArrayCopy = idIterator.getCurrentIdArray();
            // The caller's ids overwrite the leading slots and the remaining slots keep the
            // iterator's values. If the iterator's array is shorter, the caller's array is used
            // unchanged.
            if (idArrayCopy.length >= ids.length) {
                System.arraycopy(ids, 0, idArrayCopy, 0, ids.length);
                ids = idArrayCopy;
            }
        }

        return buildHierarchy(elementPathExpression, ids, containsIndeterminantIds);
    }

    private void applySpecialExpressionUpdatesToElement(
            Element element,
            String elementPath,
            ElementPathExpression expressionToApply,
            List<IdTrackingItem> itemsToTrack) {

        String elementName = element.getName();

        // Only the predicates attached to this element's name apply. Predicates of other levels
        // are applied on the passes that build those levels.
        List<SpecialExpression> specialExpressions = expressionToApply.getElementQualifierList(elementName);
        if (specialExpressions == null) {
            return;
        }

        Iterator<SpecialExpression> it = specialExpressions.iterator();

        while (it.hasNext()) {
            SpecialExpression specialExpression = it.next();

            // An update needs exactly one value per predicate, so an expression offering multiple
            // values cannot say what to write.
            if (specialExpression.hasMultipleValues()) {
                throw new java.lang.IllegalArgumentException(
                        "Multiple values in a special expression cannot be specified when doing an update to an element!");
            }
            if (specialExpression.getSpecialExpressionType() == ElementPathExpression.ATTRIBUTE_TYPE) {
                // attribute predicate: set the attribute on the element.
                element.setAttribute(specialExpression.getToken(), specialExpression.getValue());
            } else if (specialExpression.getSpecialExpressionType() == ElementPathExpression.ELEMENT_TYPE) {
                // sub element predicate: build the sub element chain and set its text.

                String partialSubElementPath = specialExpression.getToken();

                // Each step of the predicate's sub-path is located under the previous one, and a
                // missing step is created.
                XPathParser parser = XPathParser.create(partialSubElementPath);

                String parentElementPath = elementPath;
                String fullSubElementPath = elementPath;
                Element child = null;
                Element loopElement = element;

                while (parser.hasMoreTokens()) {
                    String childElementName = parser.nextToken();

                    fullSubElementPath = APDOMFactory.constructElementPath(fullSubElementPath, childElementName);

                    child = loopElement.getChild(XPathParser.xmlizeElementName(childElementName), rootNS);

                    boolean addNewChild = false;
                    // check to see if we found the child
                    if (child == null) {
                        // no
                        addNewChild = true;
                    } else if (!parser.hasMoreTokens()) {
                        // apparently we found something, but at the end of the chain
                        // maybe its repeating... lets check.

                        APDOMMetaInfo childMetaInfo = APDOMFactory.getMetaInfo(
                                this.name,
                                fullSubElementPath);

                        // At the last step of a repeating sub-element, a non-empty value that
                        // fails the predicate gets a new occurrence. An existing empty value is
                        // overwritten instead.
                        if (childMetaInfo.isRepeating()) {
                            // if the current value does not match the
                            // predicate value, add another entry.

                            String currentValue = child.getTextTrim();
                            if (currentValue != null && currentValue.length() > 0) {
                                addNewChild = !specialExpression.matches(currentValue);
                            }

                        }

                    }

                    if (addNewChild) {
                        child = APDOMFactory.createNewElement(this.getName(), fullSubElementPath, nav);

                        APDOMMetaInfo elementMetaInfo = APDOMFactory.getMetaInfo(
                                this.name,
                                fullSubElementPath, true);
                        // The created step is inserted in meta-defined order. Id attributes are
                        // left to the monitor when it manages them.
                        this.addChild(parentElementPath, loopElement, elementMetaInfo, child,
                                // unless the field access monitor manages the ids itself.
                                !myFieldAccessMonitor.managesIdAttributes());

                    }

                    parentElementPath = fullSubElementPath;
                    loopElement = child;
                }

                // child stays null only when the sub-path has no tokens. The predicate value is
                // written as given, with no encryption or trimming.
                if (child != null) {
                    // set the predicate value on the sub element

                    String predicateValue = specialExpression.getValue();
                    child.setText(predicateValue);

                    if (itemsToTrack != null) {
                        // the tracking is deferred until the element has been added
                        FieldId fieldIdToTrack = FieldId.acquire(fullSubElementPath);
                        // The items hold the predicate value, and buildHierarchy reports them to
                        // the monitor once the enclosing element has been attached.
                        itemsToTrack.add(new IdTrackingItem(fieldIdToTrack, child, null, predicateValue));
                    }

                }

            }

        }

    }

    private Element buildHierarchy(ElementPathExpression elementPath,
            int[] inputIds,
            boolean containsIndeterminantIds) {

        int ids[] = inputIds;

        Element newChild;
        Element context;
        String lastKnownElementPath;
        List<Element> objectsLikeThisOne;

        newChild = null;
        // This is reset to 0 so that a path with no dynamic-id level reports 0 from addElement.
        idOfMostRecentlyAddedElement = 0;

        // we have a temporary buffer onto which id based tracking
        // information may occur during construction
        List<IdTrackingItem> itemsToTrack = null;
        // The tracking buffer exists only while the monitor manages id attributes. Code further
        // down relies on managesIdAttributes() to know it is non-null.
        if (myFieldAccessMonitor.managesIdAttributes()) {
            itemsToTrack = new ArrayList<>();
        }

        // the element was not found; add the missing levels one at a time
        // until the full element path can be found.
        do {
            int levelsTraversed = nav.getNumberOfLevels();

            context = nav.getLastGoodContext();
            lastKnownElementPath = nav.getLastGoodElementPath();

            // The iterator starts at the number of levels already traversed, so the first name it
            // yields is the first missing level.
            Iterator<String> elementPathIterator = elementPath.getElementHierarchyIterator(levelsTraversed);

            boolean foundExistingChild = false;

            String elementName = elementPathIterator.next();
            String workElementPath = APDOMFactory.constructElementPath(lastKnownElementPath, elementName);

            APDOMMetaInfo metaInfo = APDOMFactory.getMetaInfo(this.name, workElementPath, true);
            // A required, non-repeating element outside a choice group may already exist when the
            // search failed on a deeper level or a predicate. In that case it is reused rather
            // than duplicated.
            if (metaInfo.isRequired() && !metaInfo.isRepeating() && !metaInfo.isChoiceInGroup()) {
                // should this element have already existed, just fall through

                newChild = context.getChild(XPathParser.xmlizeElementName(elementName), rootNS);

                if (newChild != null) {
                    // it exists
                    foundExistingChild = true;
                }
            }

            if (!foundExistingChild) {
                newChild = APDOMFactory.createNewElement(this.getName(), workElementPath, nav);
            }

            // Predicates are written onto the element before it is attached, so the search that
            // follows can match it. For a reused child this overwrites its existing attribute or
            // sub-element values.
            applySpecialExpressionUpdatesToElement(
                    newChild,
                    workElementPath,
                    elementPath,
                    itemsToTrack);

            // Marking dirty before addChild means the first change snapshots view 0 into view 1
            // without the new child. Predicate updates to a reused child at the call above happen
            // earlier, so they are in the snapshot.
            setDirtyFlag(true);

            if (!foundExistingChild) {
                addChild(lastKnownElementPath, context, metaInfo, newChild,
                        // unless the field access monitor manages the ids itself.
                        !myFieldAccessMonitor.managesIdAttributes());

                // now report the deferred tracking items.

                if (this.myFieldAccessMonitor.managesIdAttributes() && !itemsToTrack.isEmpty()) {

                    for (IdTrackingItem item : itemsToTrack) {
                        myFieldAccessMonitor.onUpdate(this,
                                item.getKey().getFieldId(),
                                item.getAggregate().getElement(),
                                ids, item.getDataValue(), elementPath);
                    }

                    itemsToTrack.clear();
                }

            }

            // Items collected while an existing required child was reused are dropped here without
            // being reported. Only elements that were newly attached reach onUpdate.
            if (itemsToTrack != null && !itemsToTrack.isEmpty()) {
                itemsToTrack.clear();
            }

            int idJustAdded = 0;
            // Only levels that take a dynamic id get one. It is normally the new element's
            // position among same-named siblings: with 3 siblings after the add, the id is 0 + 3 -
            // 1 = 2.
            if (elementPath.usesDynamicId(this.getName(), elementName)) {

                objectsLikeThisOne = context.getChildren(XPathParser.xmlizeElementName(elementName), rootNS);

                int count = objectsLikeThisOne.size();

                // With special expression types 4 and 2 on this level, the id is the position
                // among the siblings that match the other predicates.
                if (elementPath.getSpecialExpressionType(elementName) == ElementPathExpression.COMPOUND_TYPE
                        && elementPath.containsSpecialExpressionOfType(elementName, ElementPathExpression.POSITION_TYPE)) {
                    idJustAdded = -1;
                    for (Element sibling : objectsLikeThisOne) {
                        if (elementPath.matchesSpecialExpression(sibling, -1, -1)) {
                            idJustAdded++;
                        }
                    }
                } else {
                    idJustAdded = 0 + count - 1;
                }

                idOfMostRecentlyAddedElement = idJustAdded;

                // The -1 placeholder is replaced so that the next search addresses the occurrence
                // just added, rather than requesting yet another new one.
                if (containsIndeterminantIds) {
                    // replace the -1 placeholder with the id just added

                    ids = adjustIdArrayWithLastAddedId(elementPath, elementName, ids, idJustAdded);

                }

            }
            newChild = nav.findElement(this.getDocument(), elementPath, ids);
        } while (newChild == null);
        return newChild;
    }

    /**
     * Update the integer array of Ids for the values that came from idOfLastAdd
     *
     * @param fullelementPath the full element path
     * @param mostRecentlyAddedElementName the name of the element that was just added
     * @param ids the id array that will be modified
     * @param idOfLastAdd the most recent add
     * @return the ids that were modified.
     */
    private int[] adjustIdArrayWithLastAddedId(
            ElementPathExpression fullelementPath,
            String mostRecentlyAddedElementName,
            int[] ids,
            int idOfLastAdd) {

        // Id slots map only to the dynamic-id levels, in path order. Example: path
        // Policy/Vehicle/Driver with both Vehicle and Driver dynamic and ids {0,-1}: adding Driver
        // as id 3 gives {0,3}.
        Iterator<String> it = fullelementPath.getElementHierarchyIterator(0);
        int idIndex = 0;

        while (it.hasNext()) {
            String elementName = it.next();

            if (fullelementPath.usesDynamicId(this.getName(), elementName)) {

                if (elementName.equals(mostRecentlyAddedElementName)) {
                    // Only a -1 slot is overwritten, and explicit ids stay. The array is changed
                    // in place, so a caller's array, including oneId or twoIds, sees the new id.
                    // ids must have at least as many entries as the dynamic levels up to the added
                    // name.
                    if (ids[idIndex] == IXMLConstants.FORCE_NEW_OCCURENCE) {
                        ids[idIndex] = idOfLastAdd;
                    }
                }
                idIndex++;
            }

        }

        return ids;
    }

    /**
     * Adds the child to the parent hierarchy using the child elements meta info
     * for ordering properties. Normalizes the child element into the provided
     * path so the meta info is retrieved properly
     *
     * @param parentPathName the element path alias that should be used to
     * obtain the meta info for the child
     * @param parent the parent to add the child as a descendant to
     * @param childMetaInfo the child meta data
     * @param child the child to add to the parent hierarchy
     */
    public synchronized void addChild(String parentPathName, Element parent, APDOMMetaInfo childMetaInfo, Element child) {
        addChild(parentPathName, parent, childMetaInfo, child, true);
    }

    /**
     * Adds the child to the parent hierarchy using the child elements meta info
     * for ordering properties. Normalizes the child element into the provided
     * path so the meta info is retrieved properly
     *
     * @param parentPathName the element path alias that should be used to
     * obtain the meta info for the child
     * @param parent the parent to add the child as a descendant to
     * @param childMetaInfo the child meta data
     * @param child the child to add to the parent hierarchy
     * @param applyIdAttributeValues whether to apply @id attribute values using
     * id change manager techniques or not.
     */
    private void addChild(String parentPathName, Element parent, APDOMMetaInfo childMetaInfo, Element child, boolean applyIdAttributeValues) {

        // Dirtying before the mutation keeps the new child out of the view 1 snapshot taken on the
        // first change.
        setDirtyFlag(true);

        // without ordering meta data the child is appended at the end.
        if (null == childMetaInfo || -1 == childMetaInfo.getIndex()) {
            // tack it at end
            parent.addContent(child);
        } else {
            // we have meta data
            List<Element> existingChildren = parent.getChildren();
            Iterator<Element> it = existingChildren.iterator();

            // First pass: insert right after the last sibling with the same name. Example:
            // children [A,B,B,C] and a new B gives index 3, before C. For [A,B,B] it gives index
            // 3, the end.
            int normalizedIndex = 0;
            boolean foundExistingSiblingWithThisName = false;

            while (it.hasNext()) {
                Element aSibling = it.next();
                if (aSibling.getName().equals(child.getName())) {
                    // we found one - but can continue on until the name changes
                    foundExistingSiblingWithThisName = true;

                } else if (foundExistingSiblingWithThisName) {
                    // we have gone past the last sibling with the same name
                    break;
                }
                normalizedIndex++;
            }

            // possible that there were no siblings with the same
            // name.
            if (!foundExistingSiblingWithThisName) {
                // With no same-named sibling, the child goes before the first sibling whose meta
                // index is larger. Example: child index 5 and siblings at 2, 4, 7 gives position
                // 2. Siblings without meta info are passed over.
                it = existingChildren.iterator();
                normalizedIndex = 0;

                while (it.hasNext()) {
                    Element aSibling = it.next();

                    // all siblings will be real elements, convert them back to
                    // normalized element paths.
                    String siblingElementName =
                            APDOMFactory.constructElementPath(
                            parentPathName,
                            XPathParser.normalizeElementName(aSibling.getName()));
                    APDOMMetaInfo siblingMetaInfo =
                            this.getMetaInfo(siblingElementName);

                    if (null != siblingMetaInfo && siblingMetaInfo.getIndex() > childMetaInfo.getIndex()) {
                        break;
                    }
                    normalizedIndex++;
                }

            }

            // getChildren() is JDOM's live list, so inserting into it inserts into the parent's
            // content.
            existingChildren.add(normalizedIndex, child);
            // Id attributes are applied only on this ordered path. A child appended because it has
            // no ordering meta data is not visited.
            if (applyIdAttributeValues && shouldAutoMaintainIDAttributes()) {
                String childElementPath = APDOMFactory.constructElementPath(parentPathName, child.getName());
                // A preserver, present once an original document is set, takes precedence over the
                // plain updater.
                if (idPreserver != null) {
                    this.accept(idPreserver, child, childElementPath);
                } else {
                    this.accept(idUpdater, child, childElementPath);
                }
            }
        }
    }

    /**
     * Adds the element at the provided element path.
     *
     * @param elementPathExpression the path of the element to add.
     * @param ids the array of ids that represent the instance
     * @return the id of the most recently added element.
     */
    public synchronized int addElement(ElementPathExpression elementPathExpression,
            int[] ids) {

        // Variables are substituted for the lookup, while the monitor receives the expression as
        // passed. The return value is the id of the last dynamic level added: 0 when there is
        // none, or nav's id when an existing element was reused.
        Element addedElement = internalAddElement(applyVariableSubstitutions(elementPathExpression, ids), ids);
        if (myFieldAccessMonitor.isActive()) {
            myFieldAccessMonitor.onUpdate(
                    this,
                    FieldId.create(elementPathExpression, null),
                    addedElement,
                    ids,
                    null,
                    elementPathExpression);
        }

        return idOfMostRecentlyAddedElement;

    }

    /**
     * Adds the element at the provided element path alias.
     *
     * @param dataElementPathAlias the alias of the element to add.
     * @param ids the array of ids that represent the instance
     * @return the id of the most recently added element.
     */
    public synchronized int addElement(String dataElementPathAlias,
            int[] ids) {

        internalAddElement(getElementPathExpression(dataElementPathAlias), ids);

        return idOfMostRecentlyAddedElement;
    }

    public synchronized int addElement(String dataElementPathAlias) {
        // The return value is read from the field after the call, under the same lock.
        this.addElement(dataElementPathAlias, null);

        return idOfMostRecentlyAddedElement;
    }

    public synchronized int addElement(String dataElementPathAlias, int id) {
        oneId[0] = id;

        addElement(dataElementPathAlias, oneId);

        return idOfMostRecentlyAddedElement;

    }

    public synchronized int addElement(String dataElementPathAlias, int id1, int id2) {
        twoIds[0] = id1;
        twoIds[1] = id2;
        addElement(dataElementPathAlias, twoIds);

        return idOfMostRecentlyAddedElement;
    }

    /**
     * This method dynamically adds a new JDOM Element (to an existing JDOM
     * Document) with a text value defined by the specified element path
     * and the id array.
     *
     * @param elementPathExpression the element path to add, generally with no predicates
     * @param ids the array of ids
     * @param value the value to set
     * @return the id value that now represents the newly added object.
     *
     */
    public synchronized int addElementText(ElementPathExpression elementPathExpression,
            int[] ids, String value) {

        addElementTextInternal(elementPathExpression, ids, value);

        return idOfMostRecentlyAddedElement;
    }

    /**
     * Adds the element and assigns its text.
     *
     * @param elementPathExpression the path to the element to be added to the DOM.
     * @param ids the array of ids that represent the instance of the parent object
     * @param value the text to post to the element
     * @return the element to which the value was added.
     */
    public synchronized Element addElementTextInternal(ElementPathExpression elementPathExpression,
            int[] ids, String value) {
        Element element = internalAddElement(applyVariableSubstitutions(elementPathExpression, ids), ids);
        // Encryption is decided on the expression before variable substitution, and the stored
        // result is trimmed when trimming is on.
        String encryptedValue = encryptValue(elementPathExpression, element, value);
        // The old stored text is compared with the value about to be stored, so the collection is
        // dirtied only on an actual change.
        compareValuesAndSetDirtyFlag(element.getText(), encryptedValue);
        element.setText(trimValue(encryptedValue));
        if (myFieldAccessMonitor.isActive()) {
            myFieldAccessMonitor.onUpdate(this,
                    FieldId.create(elementPathExpression, null),
                    element,
                    ids,
                    encryptedValue,
                    elementPathExpression);
        }

        return element;
    }

    /**
     * Will encrypt the value of the element text if the element path is part of the fields
     * to be encrypted. The act of encryption also causes an encrypt="true" attribute to be
     * placed on the element.
     *
     * @param elementPathExpression the element path to be encrypted.
     * @param elm the element to be checked for encryption.
     * @param value the String to be placed.
     * @return the encrypted text or the original value if it is not an encrypted field.
     */
    private String encryptValue(ElementPathExpression elementPathExpression, Element elm, String value) {
        // Each call encrypts whatever value it receives. encryptElementText checks the encrypt
        // attribute first so that stored ciphertext is not encrypted again.
        if (shouldFieldEncrypted(elementPathExpression)) {
            // encrypt the value
            String encryptedValue = EncryptionHelper.get().encrypt(value);
            // The attribute marks stored ciphertext. decryptValue requires exactly "true".
            elm.setAttribute("encrypt", "true");
            return encryptedValue;
        } else {
            return value;
        }

    }

    /**
     * Will encrypt the value of the element text if the element path is part of the fields
     * to be encrypted. The act of encryption also causes an encrypt="true" attribute to be
     * placed on the element. Will not encrypt if the element already has the encrypt="true"
     * attribute or if its value is empty.
     *
     * @param elementPathExpression the element path to be encrypted.
     * @param id the repeating element ids.
     *
     */
    public synchronized void encryptElementText(String elementPathExpression, int[] id) {
        ElementPathExpression epe = this.getElementPathExpression(elementPathExpression);
        Element updateEl = this.findElement(applyVariableSubstitutions(epe, id), id, true);
        if (null != updateEl) {
            Attribute encryptAttribute = updateEl.getAttribute("encrypt");
            // skip element if already encrypted
            if (null == encryptAttribute || "false".equalsIgnoreCase(encryptAttribute.getValue())) {
                // getValue concatenates the text of all descendants, whereas the other paths use
                // getText of the element alone.
                String value = updateEl.getValue();
                // An empty value is skipped, so no encrypt attribute is placed on an empty
                // element.
                if (!StringUtilities.isEmpty(value)) {
                    String encryptedValue = encryptValue(epe, updateEl, value);
                    compareValuesAndSetDirtyFlag(updateEl.getText(), encryptedValue);
                    updateEl.setText(encryptedValue);

                    if (myFieldAccessMonitor.isActive()) {
                        myFieldAccessMonitor.onUpdate(this,
                                FieldId.create(epe, null),
                                updateEl,
                                id,
                                encryptedValue,
                                epe);
                    }
                }
            }
        }
    }

    /**
     * Will decrypt the value of the element text if the element path is part of the fields
     * to be encrypted and if the encrypt attribute is set to true.
     *
     * @param elementPathExpression the element path to be decrypted.
     * @param elm the element to be checked for decryption.
     * @param value the String to be decrypted.
     * @return the plain text if it is an encrypted field or the original value if not.
     */
    private String decryptValue(ElementPathExpression elementPathExpression, Element elm, String value) {
        // Decryption needs both the encrypt attribute equal to "true", case-sensitive, and the
        // path still being registered. Otherwise the stored text is returned as it is, including
        // ciphertext of a field that is no longer registered.
        Attribute encryptAttribute = elm.getAttribute("encrypt");
        if (null != encryptAttribute
                && "true".equals(encryptAttribute.getValue()) // if it has the encrypted attribute, check whether field should be encrypted
                && shouldFieldEncrypted(elementPathExpression)) {
            return EncryptionHelper.get().decrypt(value);
        } else {
            return value;
        }
    }

    /**
     * This method dynamically adds a new JDOM Element (to an existing JDOM
     * Document) with a text value defined by the specified data element alias
     * and the id array.
     *
     * @param dataElementPathAlias the String used to identify the data element
     * the element text is added to.
     * @param ids the array of ids
     * @param value a value to put into the the recently added node
     * @return the id number that represents the added object.
     *
     */
    public synchronized int addElementText(String dataElementPathAlias,
            int[] ids, String value) {
        return this.addElementText(getElementPathExpression(dataElementPathAlias), ids, value);
    }

    /**
     * This method dynamically adds a new JDOM Element (to an existing JDOM
     * Document) with a text value defined by the specified data element alias
     * and the id.
     *
     * @param dataElementPathAlias the String used to identify the data element
     * the element text is added to.
     * @param id the id
     * @param value a value to put into the the recently added node
     * @return the id number that represents the added object.
     *
     */
    public synchronized int addElementText(String dataElementPathAlias, int id,
            String value) {
        oneId[0] = id;
        return this.addElementText(dataElementPathAlias, oneId, value);
    }

    /**
     * This method dynamically adds a new JDOM Element (to an existing JDOM
     * Document) with a text value defined by the specified data element alias
     * and the ids.
     *
     * @param dataElementPathAlias the String used to identify the data element
     * the element text is added to.
     * @param id1 the first level id
     * @param id2 the second level id
     * @param value a value to put into the the recently added node
     * @return the id number that represents the added object.
     *
     */
    public synchronized int addElementText(String dataElementPathAlias, int id1,
            int id2, String value) {
        twoIds[0] = id1;
        twoIds[1] = id2;
        return this.addElementText(dataElementPathAlias, twoIds, value);
    }

    /**
     * Adds a new element text value to the data collection.
     *
     * @param dataElementPathAlias the String used to identify the data element
     * the element text is added to.
     * @param value a value to put into the the recently added node
     * @return the id value that represent the newly added object.
     *
     */
    public synchronized int addElementText(String dataElementPathAlias,
            String value) {
        return this.addElementText(dataElementPathAlias, null, value);

    }

    /**
     * This method updates the text of an existing element defined by the
     * element path and the id array.
     *
     * @param elementPathExpression the path of the element to update.
     * @param ids the id array for determining which of several instances should
     * be updated.
     * @param value the new text.
     *
     */
    public synchronized void updateElementText(ElementPathExpression elementPathExpression,
            int[] ids, String value) {
        Element updateEl = this.findElement(applyVariableSubstitutions(elementPathExpression, ids), ids, true);
        String encryptedValue = encryptValue(elementPathExpression, updateEl, value);
        compareValuesAndSetDirtyFlag(updateEl.getText(), encryptedValue);
        updateEl.setText(encryptedValue);
        if (myFieldAccessMonitor.isActive()) {
            myFieldAccessMonitor.onUpdate(this,
                    FieldId.create(elementPathExpression, null),
                    updateEl,
                    ids,
                    encryptedValue,
                    elementPathExpression);
        }

    }

    /**
     * This method updates the text of an existing element defined by the
     * element path alias and the id array.
     *
     * @param elementPathExpression the alias of the element to update.
     * @param ids the id array for determining which of several instances should
     * be updated.
     * @param value the new text.
     *
     */
    public synchronized void updateElementText(String elementPathExpression,
            int[] ids, String value) {
        this.updateElementText(getElementPathExpression(elementPathExpression),
                ids, value);
    }

    /**
     * Updates the text of the existing element defined by the alias.
     *
     * @param elementPathExpression the alias of the element to update.
     * @param value the new text to be entered into the element
     */
    public synchronized void updateElementText(String elementPathExpression, String value) {
        updateElementText(elementPathExpression, null, value);
    }

    /**
     * This method updates the text of an existing element defined by the
     * element path alias and the id.
     *
     * @param elementPathExpression the alias of the element to update.
     * @param id the id for determining which of several instances should
     * be updated.
     * @param value the new text.
     *
     */
    public synchronized void updateElementText(String elementPathExpression,
            int id, String value) {
        oneId[0] = id;
        this.updateElementText(elementPathExpression, oneId, value);
    }

    /**
     * This method updates the text of an existing element defined by the
     * element path alias and the ids.
     *
     * @param elementPathExpression the alias of the element to update.
     * @param id1 the first level id.
     * @param id2 the second level id.
     * @param value the new text.
     *
     */
    public synchronized void updateElementText(String elementPathExpression, int id1,
            int id2, String value) {
        twoIds[0] = id1;
        twoIds[1] = id2;
        this.updateElementText(elementPathExpression, twoIds, value);
    }

    /**
     * This method can be used to delete an element. If a match is found the
     * element is removed from the document.
     * @param xPathExpression the xpath based expression to the target element.
     * @param ids the id array associated with the element.
     * @return whether or not the element existed where requested. true if it
     * was deleted, false if it was not present at the time of the deletion
     * request.
     */
    public synchronized boolean deleteElement(ElementPathExpression xPathExpression,
            int[] ids) {
        Element deleteEl = this.findElement(
                applyVariableSubstitutions(xPathExpression, ids),
                ids, false);

        if (deleteEl == null) {
            return false;
        }

        // A null or empty path resolves to the root, which has no parent element, so the path must
        // name a non-root element.
        Element parent = deleteEl.getParentElement();

        // The collection is dirtied before removal, so the first change snapshots the element in
        // view 1.
        setDirtyFlag(true);
        parent.removeContent(deleteEl);

        // The monitor receives the element after it has been detached from its parent.
        if (myFieldAccessMonitor.isActive()) {
            myFieldAccessMonitor.onDelete(this,
                    FieldId.create(xPathExpression, null),
                    deleteEl,
                    ids);
        }

        return true;
    }

    /**
     * Deletes an element that exists at the provided element path with the
     * respective id reference(s). It checks for existence prior to
     * attempting the delete.
     *
     * @param xPathExpression the element path expression to find
     * @param ids the ids identifying the element instance to delete
     */
    public synchronized void deleteElementIfExists(
            final ElementPathExpression xPathExpression,
            final int[] ids) {
        // exists reports a read to the monitor before deleteElement reports the delete.
        if (this.exists(xPathExpression, ids)) {
            this.deleteElement(xPathExpression, ids);
        }
    }

    /**
     * This method can be used to delete an element defined by the alias name
     * and the id array. If a match is found the element is removed from the
     * document.
     *
     * @param dataElementPathAlias the String used to identify which element
     * should be removed.
     * @param ids the id array locating the element to remove.
     * @return whether or not the element existed where requested. true if it
     * was deleted, false if it was not present at the time of the deletion
     * request.
     */
    public synchronized boolean deleteElement(String dataElementPathAlias,
            int[] ids) {
        return this.deleteElement(getElementPathExpression(dataElementPathAlias), ids);
    }

    /**
     * Checks to see if the element specified by the provided element path alias and id array exists. If so, then it
     * deletes it.
     *
     * @param dataElementPathAlias the alias of the element to delete
     * @param ids the id array for deletion
     */
    public synchronized void deleteElementIfExists(String dataElementPathAlias,
            int[] ids) {
        if (this.exists(dataElementPathAlias, ids)) {
            this.deleteElement(dataElementPathAlias, ids);
        }
    }

    /**
     * This method can be used to delete an element defined by the alias name.
     * If a match is found the element is removed from the document.
     *
     * @param dataElementPathAlias the String used to identify which element
     * should be removed.
     * @return whether or not the element existed where requested. true if it
     * was deleted, false if it was not present at the time of the deletion
     * request.
     */
    public synchronized boolean deleteElement(String dataElementPathAlias) {
        return this.deleteElement(dataElementPathAlias, null);
    }

    /**
     * Checks to see if an element exists at a given path. If so, deletes the element.
     *
     * @param dataElementPathAlias the element alias to check for existence.
     */
    public synchronized void deleteElementIfExists(String dataElementPathAlias) {
        if (this.exists(dataElementPathAlias)) {
            this.deleteElement(dataElementPathAlias);
        }
    }

    /**
     * This method can be used to delete an element defined by the alias name
     * and one level of id. If a match is found the element is removed from the
     * document.
     *
     * @param dataElementPathAlias the String used to identify which element
     * should be removed.
     * @param id the id value used to identify the level for removal.
     * @return whether or not the element existed where requested. true if it
     * was deleted, false if it was not present at the time of the deletion
     * request.
     */
    public synchronized boolean deleteElement(String dataElementPathAlias,
            int id) {
        oneId[0] = id;
        return this.deleteElement(dataElementPathAlias, oneId);
    }

    /**
     * Deletes the element at the provided element path alias and id if it exists.
     *
     * @param dataElementPathAlias the element path alias identifying the element to delete
     * @param id the id to use for locating the element
     */
    public synchronized void deleteElementIfExists(String dataElementPathAlias,
            int id) {
        if (this.exists(dataElementPathAlias, id)) {
            this.deleteElement(dataElementPathAlias, id);
        }
    }

    /**
     * This method can be used to delete an element defined by the alias name
     * and two levels of id. If a match is found the element is removed from
     * the document.
     *
     * @param dataElementPathAlias the String used to identify which element
     * should be removed.
     * @param id1 the first level
     * id value used to identify the level for removal.
     * @param id2 the second level
     * id value used to identify the level for removal.
     * @return whether or not the element existed where requested. true if it
     * was deleted, false if it was not present at the time of the deletion
     * request.
     */
    public synchronized boolean deleteElement(String dataElementPathAlias,
            int id1, int id2) {
        twoIds[0] = id1;
        twoIds[1] = id2;
        return this.deleteElement(dataElementPathAlias, twoIds);
    }

    /**
     * Deletes the element at the element path alias and ids if it exists.
     *
     * @param dataElementPathAlias the element path alias to delete
     * @param id1 the first id
     * @param id2 the second id for resolution
     */
    public synchronized void deleteElementIfExists(String dataElementPathAlias,
            int id1, int id2) {
        if (this.exists(dataElementPathAlias, id1, id2)) {
            this.deleteElement(dataElementPathAlias, id1, id2);
        }
    }

    /**
     * This method can be used to get the number of elements of type defined by
     * the element path based on an id array.
     *
     * @param fullPath_ElementPathExpression the xpath to the element to count.
     * @param ids the id array to match
     * @return the number of elements at the last level.
     */
    public synchronized int getCount(ElementPathExpression fullPath_ElementPathExpression,
            int[] ids) {
        /*
         * Approach is to find one then scan siblings
         */
        APDOMFactory.validateElementPath(this.name, fullPath_ElementPathExpression.getExpressionWithOnlyElementHierarchy());

        // The first match fixes the parent, and only same-named siblings under that one parent are
        // counted.
        Element firstElement = this.findElement(applyVariableSubstitutions(
                fullPath_ElementPathExpression, ids), ids, false);
        int logicalCount = 0;

        if (null != firstElement) {
            if (myFieldAccessMonitor.isActive()) {
                myFieldAccessMonitor.onRead(this,
                        FieldId.create(fullPath_ElementPathExpression, null),
                        firstElement,
                        ids,
                        null,
                        fullPath_ElementPathExpression);
            }

            String elementName = firstElement.getName();
            List<Element> childrenOfThisName = firstElement.getParentElement().getChildren(elementName, rootNS);

            // Without a predicate on the last level, every same-named sibling counts.
            if (!fullPath_ElementPathExpression.hasSpecialExpressionFor(elementName)) {
                return childrenOfThisName.size();
            } else {
                // count based on the predicates

                if (fullPath_ElementPathExpression.containsSpecialExpressionOfType(elementName,
                        ElementPathExpression.POSITION_TYPE)) {
                    return 1;
                }

                int physicalCount = 0;

                // Each sibling is tested with its physical position. Example: 4 siblings of which
                // 2 match gives a count of 2.
                for (Element child : childrenOfThisName) {
                    if (fullPath_ElementPathExpression.matchesSpecialExpression(child, physicalCount, physicalCount)) {
                        logicalCount++;
                    }
                    physicalCount++;
                }

                return logicalCount;
            }

        }

        return 0;
    }

    /**
     * This method can be used to get the number of elements of type defined by
     * the input data element alias based on an id array.
     *
     * @param dataElementPathAlias the alias that is used to find the element count.
     * @param ids the array of ids.
     * @return the count of the number of elements that match that criteria
     */
    public synchronized int getCount(String dataElementPathAlias,
            int[] ids) {

        return this.getCount(getElementPathExpression(dataElementPathAlias), ids);
    }

    /**
     * This method can be used to get a count of the number of elements of type
     * defined by the input alias name.
     *
     * @param dataElementPathAlias the alias that is used to find the element count.
     * @return the number of elements
     */
    public synchronized int getCount(String dataElementPathAlias) {
        return getCount(dataElementPathAlias, null);
    }

    /**
     * This method can be used to get the number of elements of type defined by
     * the input data element alias based on an id value.
     *
     * @param dataElementPathAlias the alias that is used to find the element count.
     * @param id the single level id value.
     * @return the number of elements.
     */
    public synchronized int getCount(String dataElementPathAlias, int id) {

        oneId[0] = id;
        return this.getCount(dataElementPathAlias, oneId);
    }

    /**
     * This method can be used to get the number of elements of type defined by
     * the input data element alias based on two id values.
     *
     * @param dataElementPathAlias the alias that is used to find the element count.
     * @param id1 the first level id value.
     * @param id2 the second level id value.
     * @return the number of elements under the matching element path and ids.
     */
    public synchronized int getCount(String dataElementPathAlias, int id1,
            int id2) {
        twoIds[0] = id1;
        twoIds[1] = id2;
        return this.getCount(dataElementPathAlias, twoIds);
    }

    /**
     * This method can be used to delete an attribute. If the element is found
     * the attribute is removed from it.
     *
     * @param dataElementPathAlias the element path alias to identify the element whose
     * attribute is removed.
     * @param ids the id array representing a match (0 or more).
     * @param attributeName the attribute to delete
     * @return whether or not the element existed where requested.
     */
    public synchronized boolean deleteAttribute(String dataElementPathAlias,
            int[] ids, String attributeName) {

        Element element = this.findElement(applyVariableSubstitutions(getElementPathExpression(dataElementPathAlias), ids), ids, false);

        if (element == null) {
            return false;
        }

        // The collection is dirtied whether or not the attribute was present.
        setDirtyFlag(true);
        element.removeAttribute(attributeName);

        if (myFieldAccessMonitor.isActive()) {
            FieldId fieldId = FieldId.create(
                    dataElementPathAlias != null ? new ElementPathExpression(dataElementPathAlias) : null,
                    attributeName);

            myFieldAccessMonitor.onDelete(this, fieldId, element, ids);
        }

        return true;

    }

    /**
     * Deletes the attribute of the provided name from the element referenced by
     * the string alias. A null alias refers to the root element.
     *
     * @param dataElementPathAlias the element path alias of the element
     * @param attributeName the name of the attribute to delete.
     * @return whether or not the element existed where requested.
     */
    public synchronized boolean deleteAttribute(String dataElementPathAlias,
            String attributeName) {
        return this.deleteAttribute(dataElementPathAlias, (int[]) null,
                attributeName);
    }

    /**
     * This method can be used to delete an attribute of the element defined
     * by the alias and one level of id.
     *
     * @param dataElementPathAlias the element path alias to identify the element whose
     * attribute is removed.
     * @param id the int to locate the target.
     * @param attributeName the attribute to delete
     * @return whether or not the element existed where requested.
     */
    public synchronized boolean deleteAttribute(String dataElementPathAlias,
            int id, String attributeName) {
        oneId[0] = id;
        return this.deleteAttribute(dataElementPathAlias, oneId, attributeName);
    }

    /**
     * This method can be used to delete an attribute of the element defined
     * by the alias and two levels of id.
     *
     * @param dataElementPathAlias the element path alias to identify the element whose
     * attribute is removed.
     * @param id1 the first level ID
     * @param id2 The second level id
     * @param attributeName the attribute to delete
     * @return whether or not the element existed where requested.
     */
    public synchronized boolean deleteAttribute(String dataElementPathAlias,
            int id1, int id2, String attributeName) {
        twoIds[0] = id1;
        twoIds[1] = id2;
        return this.deleteAttribute(dataElementPathAlias, twoIds, attributeName);
    }

    /**
     * Sets an attribute on the element at the element path, adding the
     * element if it does not exist.
     *
     * @param elementPathExpression The xpath based expression to the target parent element
     * @param ids the id array to match
     * @param attributeName the name of the attribute we want to set the value of
     * @param attributeValue the new value to assign to the attribute
     */
    public synchronized void setAttributeText(ElementPathExpression elementPathExpression,
            int[] ids, String attributeName, String attributeValue) {
        this.setAttributeTextInternal(elementPathExpression, ids, attributeName,
                attributeValue);
    }

    /**
     * Sets an attribute on the element at the element path, adding the
     * element if it does not exist.
     *
     * @param elementPathExpression
     * @param ids
     * @param attributeName
     * @param attributeValue
     */
    private synchronized void setAttributeTextInternal(ElementPathExpression elementPathExpression,
            int[] ids, String attributeName, String attributeValue) {
        // Lookup and creation use the path after variable substitution. A missing
        // element is created.
        ElementPathExpression resolvedPath = applyVariableSubstitutions(elementPathExpression, ids);
        Element element = this.findElement(resolvedPath, ids, false);
        if (element == null) {
            element = this.internalAddElement(resolvedPath, ids);
        }
        // The value is compared untrimmed and stored trimmed when trimming is on.
        compareValuesAndSetDirtyFlag(element.getAttributeValue(attributeName), attributeValue);
        element.setAttribute(attributeName, trimValue(attributeValue));

        if (myFieldAccessMonitor.isActive()) {
            myFieldAccessMonitor.onUpdate(this,
                    FieldId.create(elementPathExpression, attributeName),
                    element,
                    ids,
                    attributeValue,
                    elementPathExpression);
        }
    }

    /**
     * Sets an attribute on the element at the element path alias.
     *
     * @param elementPath the alias for the element whose attribute is being
     * assigned.
     * @param ids the id array to match
     * @param attributeName the name of the attribute to assign the providing value to
     * @param attributeValue the value to assign to the attribute
     */
    public synchronized void setAttributeText(String elementPath, int ids[],
            String attributeName, String attributeValue) {
        this.setAttributeText(getElementPathExpression(elementPath), ids, attributeName,
                attributeValue);
    }

    /**
     * Sets an attribute on the element at the element path alias.
     *
     * @param elementPath the alias for the element whose attribute is being
     * assigned.
     * @param attributeName the name of the attribute to assign the providing value to
     * @param attributeValue the value to assign to the attribute
     */
    public synchronized void setAttributeText(String elementPath, String attributeName,
            String attributeValue) {
        this.setAttributeText(elementPath, (int[]) null, attributeName, attributeValue);
    }

    /**
     * Sets an attribute on the element at the element path alias and id.
     *
     * @param dataElementPathAlias the alias for the element whose attribute is
     * being assigned.
     * @param id the id value used to identify the level for updating.
     * @param attributeName the name of the attribute to assign the providing value to
     * @param attributeValue the value to assign to the attribute
     */
    public synchronized void setAttributeText(String dataElementPathAlias, int id,
            String attributeName, String attributeValue) {
        oneId[0] = id;
        this.setAttributeText(dataElementPathAlias, oneId, attributeName, attributeValue);
    }

    /**
     * Sets an attribute on the element at the element path alias and ids.
     *
     * @param dataElementPathAlias the alias for the element whose attribute is
     * being assigned.
     * @param id1 the first level id value used to identify the level for
     * updating.
     * @param id2 the second level id value used to identify the level for
     * updating.
     * @param attributeName the name of the attribute to assign the providing value to
     * @param attributeValue the value to assign to the attribute
     */
    public synchronized void setAttributeText(String dataElementPathAlias, int id1, int id2,
            String attributeName, String attributeValue) {
        twoIds[0] = id1;
        twoIds[1] = id2;
        this.setAttributeText(dataElementPathAlias, twoIds, attributeName, attributeValue);
    }

    /**
     * Retrieves an attribute of the provided name from the element referenced
     * by the element path. A null path refers to the root element.
     *
     * @param elementPathExpression the path of the element
     * @param ids
     * @param attributeName the name of the attribute to retrieve.
     * @return the text value of the requested attribute
     */
    public synchronized String getAttributeText(ElementPathExpression elementPathExpression, int[] ids,
            String attributeName) {

        // A missing element throws, while a missing attribute returns null.
        Element element = this.findElement(applyVariableSubstitutions(elementPathExpression, ids), ids, true);
        String returnValue = element.getAttributeValue(attributeName);

        if (myFieldAccessMonitor.isActive()) {
            FieldId fieldId = FieldId.create(elementPathExpression, attributeName);
            myFieldAccessMonitor.onRead(this,
                    fieldId,
                    element,
                    ids,
                    returnValue,
                    elementPathExpression);
        }

        return returnValue;

    }

    /**
     * Returns the attribute text from the data collection if the
     * element exists in the document. If it does not exist,
     * returns null.
     */
    public synchronized String getAttributeTextIfExists(ElementPathExpression elementPathExpression,
            int[] ids, String attributeName) {
        String attributeText = null;

        if (this.exists(elementPathExpression, ids)) {
            attributeText = this.getAttributeText(elementPathExpression, ids, attributeName);
        }
        return attributeText;
    }

    /**
     * Retrieves an attribute of the provided name from the element referenced
     * by the string alias. A null alias refers to the root element.
     *
     * @param dataElementPathAlias the alias of the element
     * @param ids
     * @param attributeName the name of the attribute to retrieve.
     * @return the text value of the requested attribute
     */
    public synchronized String getAttributeText(String dataElementPathAlias, int ids[],
            String attributeName) {
        return this.getAttributeText(getElementPathExpression(dataElementPathAlias), ids, attributeName);
    }

    /**
     * Returns the attribute text from the data collection if the
     * dataElementPathAlias exists in the document. If it does not exist,
     * returns null.
     */
    public synchronized String getAttributeTextIfExists(String dataElementPathAlias,
            int ids[], String attributeName) {
        String attributeText = null;

        if (this.exists(dataElementPathAlias, ids)) {
            attributeText = this.getAttributeText(dataElementPathAlias, ids, attributeName);
        }
        return attributeText;

    }

    /**
     * Returns the attribute text from the data collection if the
     * dataElementPathAlias exists in the document. If it does not exist,
     * returns null.
     */
    public synchronized String getAttributeTextIfExists(String dataElementPathAlias,
            String attributeName) {
        String attributeText = null;

        if (this.exists(dataElementPathAlias)) {
            attributeText = this.getAttributeText(dataElementPathAlias, attributeName);
        }
        return attributeText;
    }

    /**
     * Retrieves an attribute of the provided name from the element referenced
     * by the string alias. A null alias refers to the root element.
     *
     * @param dataElementPathAlias the alias of the element
     * @param attributeName the name of the attribute to retrieve.
     * @return the text of the named attribute
     */
    public synchronized String getAttributeText(String dataElementPathAlias,
            String attributeName) {
        return this.getAttributeText(dataElementPathAlias, (int[]) null,
                attributeName);
    }

    /**
     * Retrieves an attribute of the provided name from the element referenced
     * by the string alias and id.
     *
     * @param dataElementPathAlias the alias for the element whose attribute value shall be
     * returned
     * @param id the single level id.
     * @param attributeName the name of the attribute to retrieve.
     * @return the text value corresponding to the requested attribute
     */
    public synchronized String getAttributeText(String dataElementPathAlias, int id,
            String attributeName) {
        oneId[0] = id;

        return this.getAttributeText(dataElementPathAlias, oneId, attributeName);
    }

    /**
     * Returns the attribute text from the data collection if the
     * dataElementPathAlias exists in the document. If it does not exist,
     * returns null.
     */
    public synchronized String getAttributeTextIfExists(String dataElementPathAlias, int id,
            String attributeName) {
        String attributeText = null;

        if (this.exists(dataElementPathAlias, id)) {
            attributeText = this.getAttributeText(dataElementPathAlias, id, attributeName);
        }

        return attributeText;
    }

    /**
     * Retrieves an attribute of the provided name from the element referenced
     * by the string alias and ids.
     *
     * @param dataElementPathAlias the alias for the element whose attribute value shall be
     * returned
     * @param id1 the first level id
     * @param id2 the second level id
     * @param attributeName the name of the attribute to retrieve.
     * @return the text value of the attribute.
     */
    public synchronized String getAttributeText(String dataElementPathAlias, int id1, int id2,
            String attributeName) {
        twoIds[0] = id1;
        twoIds[1] = id2;

        return this.getAttributeText(dataElementPathAlias, twoIds, attributeName);
    }

    /**
     * Returns the attribute text from the data collection if the
     * dataElementPathAlias exists in the document. If it does not exist,
     * returns null.
     */
    public synchronized String getAttributeTextIfExists(String dataElementPathAlias,
            int id1, int id2, String attributeName) {
        String attributeText = null;

        if (this.exists(dataElementPathAlias, id1, id2)) {
            attributeText = this.getAttributeText(dataElementPathAlias, id1, id2, attributeName);
        }
        return attributeText;
    }

    /**
     * Returns meta data about the element at the alias specified.
     *
     * @param aliasElementPath name representing a the location of the element in schema.
     * @return {@link APDOMMetaInfo} corresponding to the location.
     */
    public APDOMMetaInfo getMetaInfo(String aliasElementPath) {
        String elementPath = getElementPathForAlias(aliasElementPath);
        return APDOMFactory.getMetaInfo(this.name, elementPath);
    }

    /**
     * Marks the data collection as having been saved.
     * @param isPersistedIn
     */
    public synchronized void setIsPersisted(boolean isPersistedIn) {
        this.isPersisted = isPersistedIn;
    }

    /**
     * Whether the data collection has been saved at least once.
     *
     * @return whether the data collection is persisted.
     */
    public synchronized boolean getIsPersisted() {
        return isPersisted;
    }

    /**
     * Returns the provided field identifier as a FieldId.
     *
     * @param sourceField the field id (or attribute) string. If
     * this is an attribute, the attribute marker shall be present.
     * @return the populated FieldId, or null if the field id was null or empty
     */
    public synchronized FieldId parseFieldId(String sourceField) {
        return FieldId.acquire(sourceField);
    }

    /**
     * Sets the provided FieldId with the indicated string value, adding the
     * element if it does not exist.
     *
     * @param fieldId the field identifer (or attribute) that will be assigned the new
     * value
     * @param ids the id array for locating the target
     * @param value the new field value
     */
    public synchronized void setFieldValue(FieldId fieldId, int[] ids, String value) {
        // A null id, which is what parsing a blank string yields, is ignored, so nothing is added
        // or changed.
        if (fieldId == null) {
            return;
        }

        String attributeName = fieldId.getAttributeName();
        ElementPathExpression elementPathExpression = fieldId.getElementPathExpression();

        if (attributeName == null) {
            // A missing element is created, with encryption, dirtying and monitor reporting all
            // handled by addElementTextInternal.
            Element element = this.findElement(
                    applyVariableSubstitutions(elementPathExpression, ids), ids, false);
            if (element == null) {
                this.addElementTextInternal(elementPathExpression, ids, value);
            } else {
                String encryptedValue = encryptValue(elementPathExpression, element, value);
                compareValuesAndSetDirtyFlag(element.getText(), encryptedValue);
                element.setText(trimValue(encryptedValue));
                myFieldAccessMonitor.onUpdate(this,
                        fieldId,
                        element,
                        ids,
                        encryptedValue,
                        elementPathExpression);
            }
        } else {
            // Attribute values are never encrypted. The element is created when absent and the
            // value is stored trimmed.
            this.setAttributeTextInternal(elementPathExpression, ids, attributeName, value);
        }
    }

    /**
     * Populates the provided field id string with the indicated string
     * value.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifer (or attribute) that will be assigned the new
     * value.
     * @param ids the id values used to identify the level for updating
     * @param value the new field value
     */
    public synchronized void setFieldValue(String dataElementPathAliasOrAssociateFieldId,
            int[] ids, String value) {
        this.setFieldValue(this.parseFieldId(dataElementPathAliasOrAssociateFieldId), ids, value);
    }

    /**
     * Populates the provided field id string with the indicated string
     * value.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifer (or attribute) that will be assigned the new
     * value.
     * @param value the new field value
     */
    public synchronized void setFieldValue(String dataElementPathAliasOrAssociateFieldId,
            String value) {
        this.setFieldValue(dataElementPathAliasOrAssociateFieldId, (int[]) null, value);
    }

    /**
     * Populates the provided field id string with the indicated string
     * value.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifer (or attribute) that will be assigned the new
     * value.
     * @param id the id value used to identify the level for updating
     * @param value the new field value
     */
    public synchronized void setFieldValue(String dataElementPathAliasOrAssociateFieldId,
            int id, String value) {
        oneId[0] = id;
        this.setFieldValue(dataElementPathAliasOrAssociateFieldId, oneId, value);
    }

    /**
     * Populates the provided field id string with the indicated string
     * value.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifer (or attribute) that will be assigned the new
     * value.
     * @param id1 the first level id value used to identify the level for updating
     * @param id2 the second level id value used to identify the level for updating
     * @param value the new field value
     */
    public synchronized void setFieldValue(String dataElementPathAliasOrAssociateFieldId,
            int id1, int id2, String value) {
        twoIds[0] = id1;
        twoIds[1] = id2;
        this.setFieldValue(dataElementPathAliasOrAssociateFieldId, twoIds, value);
    }

    /**
     * Retrieves the value of the field or attribute referenced by the field id.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param ids the id array that will be used to locate the field
     * @param defaultValueOnNotFound a default value to return if not found
     * @return the value of the field
     */
    public synchronized String getFieldValue(FieldId dataElementPathAliasOrAssociateFieldId,
            int[] ids, String defaultValueOnNotFound) {
        return this.getFieldValue(dataElementPathAliasOrAssociateFieldId, ids, defaultValueOnNotFound, false);
    }

    /**
     * Retrieves the value of the field or attribute referenced by the field id
     * within the indicated view type.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param ids the id array that will be used to locate the field
     * @param defaultValueOnNotFound a default value to return if not found
     * @param viewType the view type in which to perform the lookup. A transformation to a simplified or standard
     *        document is performed if necessary to resolve the request.
     * @return the value of the field
     * @see
     * {@link #getFieldValue(com.quatator.domXML.APDataCollection.FieldId, int[], java.lang.String)}
     */
    public synchronized String getFieldValue(FieldId dataElementPathAliasOrAssociateFieldId,
            int[] ids, String defaultValueOnNotFound, int viewType) {
        String returnValue = "";
        int existingViewType = getViewType();
        // The view is restored in finally, even when the read throws. Views derived during the
        // switch stay cached, and leaving a merged view for views 0 to 2 clears the merged
        // document.
        try {
            changeViewType(viewType);
            returnValue = getFieldValue(dataElementPathAliasOrAssociateFieldId, ids, defaultValueOnNotFound, false);
        } finally {
            changeViewType(existingViewType);
        }
        return returnValue;
    }

    private String getFieldValue(
            FieldId dataElementPathAliasOrAssociateFieldId,
            int[] ids,
            String defaultValueOnNotFound,
            boolean encrypted) {


        // The default is returned when the id is null, the element is missing, or the attribute is
        // absent.
        String returnValue = defaultValueOnNotFound;
        Element element = null;
        if (dataElementPathAliasOrAssociateFieldId != null) {
            String attributeName = dataElementPathAliasOrAssociateFieldId.getAttributeName();

            element = this.findElement(
                    applyVariableSubstitutions(
                    dataElementPathAliasOrAssociateFieldId.getElementPathExpression(), ids),
                    ids, false);
            // if we cant find the element, just return the default value
            if (element != null) {
                if (attributeName == null) {
                    String elementValue = element.getText();
                    returnValue = trimValue(elementValue);

                    // With encrypted set to true the stored text is returned as it is, which is
                    // how getEncryptedFieldValue returns ciphertext.
                    if (!encrypted) {
                        returnValue = decryptValue(dataElementPathAliasOrAssociateFieldId.getElementPathExpression(),
                                element,
                                returnValue);
                    }


                } else {
                    // attempt to snatch the attribute.
                    Attribute attr = element.getAttribute(attributeName);
                    if (attr != null) {
                        String attributeValue = attr.getValue();
                        returnValue = trimValue(attributeValue);
                    }
                }
                // Reads are reported only when the element was found.
                myFieldAccessMonitor.onRead(this,
                        dataElementPathAliasOrAssociateFieldId,
                        element,
                        ids,
                        returnValue,
                        dataElementPathAliasOrAssociateFieldId.getElementPathExpression());

            }

        }
        return returnValue;
    }

    /**
     * Retrieves the value of the field referenced by the string without
     * decrypting it.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param ids the id array that will be used to locate the field
     * @param defaultValueOnNotFound a default value to return if not found
     * @return the encrypted value of the field
     */
    public synchronized String getEncryptedFieldValue(String dataElementPathAliasOrAssociateFieldId,
            int[] ids, String defaultValueOnNotFound) {
        return this.getFieldValue(this.parseFieldId(dataElementPathAliasOrAssociateFieldId), ids, defaultValueOnNotFound, true);
    }

    /**
     * Retrieves the value of the field referenced by the string without
     * decrypting it.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param defaultValueOnNotFound a default value to return if not found
     * @return the encrypted value of the field
     */
    public synchronized String getEncryptedFieldValue(String dataElementPathAliasOrAssociateFieldId,
            String defaultValueOnNotFound) {
        return this.getEncryptedFieldValue(dataElementPathAliasOrAssociateFieldId, (int[]) null, defaultValueOnNotFound);
    }

    /**
     * Retrieves the value of the field referenced by the string.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param ids the id array that will be used to locate the field
     * @param defaultValueIfNotFound the value to return in the event that
     * the target was not found.
     * @return the value of the requested field
     */
    public synchronized String getFieldValue(String dataElementPathAliasOrAssociateFieldId,
            int[] ids, String defaultValueIfNotFound) {
        return this.getFieldValue(this.parseFieldId(dataElementPathAliasOrAssociateFieldId), ids, defaultValueIfNotFound);
    }

    /**
     * Retrieves the value of the field referenced by the string within an alternate view type.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param ids the id array that will be used to locate the field
     * @param defaultValueIfNotFound the value to return in the event that
     * the target was not found.
     * @param viewType the view type in which to perform the look up. This may result in a transformation
     *        to a simplified or standard document as necessary.
     * @return the value of the requested field
     */
    public synchronized String getFieldValue(String dataElementPathAliasOrAssociateFieldId,
            int[] ids, String defaultValueIfNotFound, int viewType) {
        return this.getFieldValue(this.parseFieldId(dataElementPathAliasOrAssociateFieldId), ids, defaultValueIfNotFound, viewType);
    }

    /**
     * Retrieves the value of the field referenced by the string.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param defaultValueOnNotFound a default value to return if not found
     * @return the value of the field
     */
    public synchronized String getFieldValue(String dataElementPathAliasOrAssociateFieldId,
            String defaultValueOnNotFound) {
        return this.getFieldValue(dataElementPathAliasOrAssociateFieldId, (int[]) null, defaultValueOnNotFound);
    }

    /**
     * Retrieves the value of the field referenced by the string within an alternate view type.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param defaultValueOnNotFound a default value to return if not found
     * @param viewType the view type to perform the look up in. This may result in a transformation
     *        to a simplified or standard document before the look up occurs.
     * @return the value of the field
     */
    public synchronized String getFieldValue(String dataElementPathAliasOrAssociateFieldId,
            String defaultValueOnNotFound, int viewType) {
        return this.getFieldValue(dataElementPathAliasOrAssociateFieldId, (int[]) null, defaultValueOnNotFound, viewType);
    }

    /**
     * Retrieves the value of the field referenced by the string.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param id the single level id
     * @param defaultValueOnNotFound a default value to return if not found
     * @return the value of the field
     */
    public synchronized String getFieldValue(String dataElementPathAliasOrAssociateFieldId,
            int id, String defaultValueOnNotFound) {
        oneId[0] = id;
        return this.getFieldValue(dataElementPathAliasOrAssociateFieldId, oneId,
                defaultValueOnNotFound);
    }

    /**
     * Retrieves the value of the field referenced by the string within an alternate view type.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param id the single level id
     * @param defaultValueOnNotFound a default value to return if not found
     * @param viewType the view type to retrieve the field value on. This may require a transformation to a simplified
     *        or standard document before the field value is retrieved.
     * @return the value of the field
     */
    public synchronized String getFieldValue(String dataElementPathAliasOrAssociateFieldId,
            int id, String defaultValueOnNotFound, int viewType) {
        oneId[0] = id;
        return this.getFieldValue(dataElementPathAliasOrAssociateFieldId, oneId,
                defaultValueOnNotFound, viewType);
    }

    /**
     * Retrieves the value of the field referenced by the string.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param id1 the first level id
     * @param id2 the second level id
     * @param defaultValueOnNotFound a default value to return if not found
     * @return the value of the field
     */
    public synchronized String getFieldValue(String dataElementPathAliasOrAssociateFieldId,
            int id1, int id2, String defaultValueOnNotFound) {
        twoIds[0] = id1;
        twoIds[1] = id2;

        return this.getFieldValue(dataElementPathAliasOrAssociateFieldId, twoIds,
                defaultValueOnNotFound);
    }

    /**
     * Retrieves the value of the field referenced by the string within an alternate view type.
     *
     * @param dataElementPathAliasOrAssociateFieldId the field identifier to look up.
     * @param id1 the first level id
     * @param id2 the second level id
     * @param defaultValueOnNotFound a default value to return if not found
     * @param viewType the view type to retrieve the field value on. This may require a transformation to a simplified
     *        or standard document before the field value is retrieved.
     * @return the value of the field
     */
    public synchronized String getFieldValue(String dataElementPathAliasOrAssociateFieldId,
            int id1, int id2, String defaultValueOnNotFound, int viewType) {
        twoIds[0] = id1;
        twoIds[1] = id2;

        return this.getFieldValue(dataElementPathAliasOrAssociateFieldId, twoIds,
                defaultValueOnNotFound, viewType);
    }

    /**
     * Takes an array of ids and normalizes it based on
     * whatever is present in the APData collection, producing one id for each
     * repeating level of the element path.
     *
     * @param elementPath the xpath expression to normalize against.
     * @param ids the known ids
     * @return the normalized id array, or null if no matching element was found.
     */
    public synchronized int[] normalizeXPathExpressionToIdArray(ElementPathExpression elementPath, int[] ids) {

        // The two iterators advance in lockstep. The one with predicates drives element lookups,
        // and the one without drives meta data lookups.
        Iterator<String> itWithSE = elementPath.getElementHierarchyWithSpecialExpressionsIterator(0);

        Iterator<String> itWOSE = elementPath.getElementHierarchyIterator(0);

        String elementPathWithSE = null;
        String elementPathWOSE = null;

        int[] knownIds = ids;
        int[] idArray = new int[0];

        // A null id array is treated as no known ids.
        if (knownIds == null) {
            knownIds = new int[0];
        }

        int knownIdIndex = 0;

        IdIterator searchIt = null;

        while (itWithSE.hasNext()) {
            String currentElementWithSpecialExpression = itWithSE.next();
            elementPathWithSE = ElementPathExpression.buildNextElementPath(
                    elementPathWithSE,
                    currentElementWithSpecialExpression);

            String currentElementWOExpression = itWOSE.next();

            elementPathWOSE = ElementPathExpression.buildNextElementPath(
                    elementPathWOSE,
                    currentElementWOExpression);

            // Meta data is keyed by the resolved element path, not the alias.
            String metaDataElementPathLookup = APDOMFactory.getElementPathFromAliasName(elementPathWOSE);

            APDOMMetaInfo metaInfo =
                    APDOMFactory.getMetaInfo(this.getName(), metaDataElementPathLookup);

            // One slot is added per repeating level, so the result has one id per repeating level
            // in path order. Non-repeating levels get no slot.
            if (metaInfo != null && metaInfo.isRepeating()) {
                int newArray[] = new int[idArray.length + 1];
                System.arraycopy(idArray, 0, newArray, 0, idArray.length);
                idArray = newArray;

                // the currentUpdateSlot index is the last
                int currentUpdateSlotIndex = idArray.length - 1;

                // Slots for levels with no predicate, or with a type 2 predicate that uses an id,
                // are filled from the known ids in order. Once those run out, a search over the
                // unqualified path is prepared.
                if (!elementPath.hasSpecialExpressionFor(currentElementWOExpression)
                        || (elementPath.containsSpecialExpressionOfType(currentElementWOExpression,
                        ElementPathExpression.POSITION_TYPE)
                        && elementPath.usesIdInExpression(currentElementWOExpression))) {
                    if (knownIdIndex < knownIds.length) {
                        idArray[currentUpdateSlotIndex] = knownIds[knownIdIndex];
                        knownIdIndex++;
                    } else {
                        // no more known ids are present, so search using the
                        // unqualified element path
                        ElementPathExpression unqualifiedElementPath = new ElementPathExpression(elementPathWOSE);
                        searchIt = new IdIterator(unqualifiedElementPath, this.getName());

                    }

                }

                // Type 1 and type 3 predicates need a lookup to learn which occurrence matches.
                if (elementPath.containsSpecialExpressionOfType(currentElementWOExpression,
                        ElementPathExpression.ATTRIBUTE_TYPE)
                        || elementPath.containsSpecialExpressionOfType(currentElementWOExpression,
                        ElementPathExpression.ELEMENT_TYPE)) {

                    // we have to do a search
                    if (searchIt != null) {

                        int[] searchIdArray;

                        // Candidate id arrays are tried in order, and the first that satisfies the
                        // qualified path so far wins.
                        while ((searchIdArray = searchIt.findNext(this)) != null) {

                            // stop at the first id combination that matches
                            // the qualified element path
                            Element element = nav.findElement(
                                    getRootElement(),
                                    elementPathWithSE,
                                    searchIdArray);

                            if (element != null) {
                                break;
                            }
                        }

                        // When no candidate matches, the whole normalization fails with null
                        // rather than a partial array.
                        if (searchIdArray == null) {
                            // nothing matched
                            return null;
                        }

                        // The found ids overwrite the leading slots, and this level's slot takes
                        // the id nav actually resolved.
                        System.arraycopy(searchIdArray, 0, idArray, 0, searchIdArray.length);
                        // store the id that was actually found
                        idArray[currentUpdateSlotIndex] = nav.getLastGoodId();

                        continue;
                    }

                    // no search mechanism, so only the ids that were passed
                    // in are used.
                    Element element = nav.findElement(
                            getRootElement(),
                            elementPathWithSE,
                            knownIds);

                    if (element != null) {
                        idArray[currentUpdateSlotIndex] = nav.getLastGoodId();
                        continue;
                    }

                    // A qualified repeating level that cannot be matched makes the whole result
                    // null.
                    return null;

                }

            }

        } // while more elements this array

        return idArray;
    }

    /**
     * Indicates whether or not the Xml document output of the format
     * operation using {@link #getXMLDocument()} should expand empty elements.
     *
     * @param expandEmptyElements whether or not to expand empty elements.
     */
    public synchronized void setExpandEmptyElements(final boolean expandEmptyElements) {
        this.expandEmptyElements = expandEmptyElements;
    }

    /**
     * Overridden indicators to control the XML generation.
     *
     * @param expandEmptyElements whether or not to expand empty elements
     * @param prettyFormat
     * @see #DEFAULT_EXPAND_EMPTY_ELEMENTS
     */
    public synchronized void setPrettyFormat(
            final boolean expandEmptyElements,
            final boolean prettyFormat) {

        setExpandEmptyElements(expandEmptyElements);
        this.prettyFormat = prettyFormat;

    }

    /**
     * Returns a string representation of the data collection.
     *
     * @return the xml string decoded as UTF-8
     * @throws APException
     * @throws IOException
     */
    public synchronized String getXMLDocument()
            throws APException, IOException {

        return getXMLFragment(null, null);

    }

    /**
     * This method gets a String of formatted XML data from the data collection
     * at the location defined by the provided element path alias
     * and ids.
     *
     * @param dataElementPathAlias the alias of the fragment's top element
     * @param ids the providing numeric id array that identifies the specific
     * xml fragment
     * @return the xml string headed by the elementPath
     * @throws APException
     * @throws IOException
     */
    public synchronized String getXMLFragment(String dataElementPathAlias, int[] ids)
            throws APException, IOException {
        // A null alias dumps the whole current view from the root.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        this.dump(outputStream, dataElementPathAlias, ids);

        // The buffer is decoded as UTF-8.
        String theFragment = outputStream.toString("UTF-8");

        outputStream.close();

        return theFragment;

    }

    /**
     * Gets whether id attributes should be maintained or not.
     *
     * @return whether ID attributes should be maintained
     * @see #DEFAULT_AUTO_MAINTAIN_ID_ATTRIBUTES
     * @see #setAutoMaintainIDAttributes(boolean)
     */
    public synchronized boolean shouldAutoMaintainIDAttributes() {
        return autoMaintainIDAttributes;
    }

    /**
     * Sets whether id attributes should be maintained or not.
     *
     * @param autoMaintainIDAttributes
     * @see #DEFAULT_AUTO_MAINTAIN_ID_ATTRIBUTES
     * @see #shouldAutoMaintainIDAttributes()
     */
    public synchronized void setAutoMaintainIDAttributes(boolean autoMaintainIDAttributes) {
        this.autoMaintainIDAttributes = autoMaintainIDAttributes;
    }

    /**
     * Instructs the AP Data Collection to update the {@code @id} attributes
     * such that they are always made unique to the document. If the element
     * path is null the whole document is updated.
     *
     * @param elementPath the alias of the element under which the ids should be updated.
     * @param idArray the ids identifying the element.
     */
    public synchronized void updateIdAttributes(String elementPath, int[] idArray) {
        // The collection is dirtied before the visitor edits ids, so the first change snapshot
        // precedes them. A null path visits the whole document.
        setDirtyFlag(true);
        if (elementPath == null) {
            this.accept(idUpdater);
        } else {
            this.accept(idUpdater, elementPath, idArray);
        }
    }

    /**
     * <p>
     * Walks through the current document in a depth-first fashion and visits each
     * Element. Visitation continues as long as the visitor returns true.
     *
     * @param visitor the visitor associated with the visiting operations at each
     * element.
     * @return false if the visitor stopped the visitation, true otherwise.
     */
    public synchronized boolean accept(IAPDataCollectionVisitor visitor) {
        String elementPath = "";
        Element element = this.getRootElement();
        return this.accept(visitor, element, elementPath);
    }

    /**
     * <p>
     * Walks through the document from the element at the given path in a
     * depth-first fashion and visits each Element. Visitation continues as
     * long as the visitor returns true.
     *
     * @param visitor the visitor associated with the visiting operations at each
     * element.
     * @param startElementPath the alias of the element at which we begin
     * tree walking.
     * @param idArray the integer array of ids that identify the element
     * @return false if the visitor stopped the visitation, true otherwise.
     */
    public synchronized boolean accept(IAPDataCollectionVisitor visitor,
            String startElementPath, int[] idArray) {

        String elementPath = startElementPath;

        // Throws when the start element is missing.
        Element element = this.findElement(elementPath, idArray, true);

        // Predicates are stripped so that child paths and meta lookups use the plain hierarchy.
        if (ElementPathExpression.containsSpecialExpression(elementPath)) {

            ElementPathExpression elementPathExpression = this.getElementPathExpression(elementPath);
            elementPath = elementPathExpression.getExpressionWithOnlyElementHierarchy();

        }

        return this.accept(visitor, element, elementPath);
    }

    /**
     * <p>
     * Walks through the document from the given element in a depth-first
     * fashion and visits each Element. Visitation continues as long as the
     * visitor returns true.
     *
     * @param visitor the visitor associated with the visiting operations at each
     * element.
     * @param startElement the Element at which we begin tree walking, assumed to be in
     * data collection.
     * @param startElementPath the xpath of the startElement
     * @return false if the visitor stopped the visitation, true otherwise.
     */
    public synchronized boolean accept(IAPDataCollectionVisitor visitor,
            Element startElement,
            String startElementPath) {

        APDOMMetaInfo metaInfo = getMetaInfo(startElementPath);

        List<Element> children = startElement.getChildren();

        Iterator<Element> iter = children.iterator();

        String elementPath;
        Element childElement;

        // Each element is visited before its children, which is a pre-order walk.
        boolean continueToVisit = visitor.visit(this, startElement,
                startElementPath, metaInfo);

        // A false from any element ends the whole walk, because the result propagates up through
        // every level.
        while (iter.hasNext() && continueToVisit) {

            childElement = iter.next();

            elementPath = APDOMFactory.constructElementPath(
                    startElementPath,
                    XPathParser.normalizeElementName(childElement.getName()));

            continueToVisit = accept(visitor, childElement,
                    elementPath);

        }

        return continueToVisit;
    }

    /**
     * Obtains the cached Merge Manager for this data collection, creating one
     * for the original and current views if needed.
     *
     * @return the merge manager to use.
     * @see #createMergeManager(int, int)
     */
    public synchronized MergeManager getMergeManager() {

        // The manager is created lazily from view 2 against view 0. It stays cached until the
        // original is cleared, and the first change invalidates it.
        if (mergeManager == null) {
            mergeManager = this.createMergeManager(IXMLConstants.VIEW_ORIGINAL_DOCUMENT, IXMLConstants.VIEW_CURRENT_DOCUMENT);
        }

        return mergeManager;
    }

    /**
     * Creates a merge manager associated with the before and after views.
     *
     * @param forBeforeViewType the view type of the "previous collection"
     * @param forAfterViewType the view type of the "current collection"
     * @return the merge manager
     * @see MergeManager
     */
    public synchronized MergeManager createMergeManager(int forBeforeViewType, int forAfterViewType) {
        return new MergeManager(this, forBeforeViewType, forAfterViewType);
    }

    /**
     * Creates a copy of the DocNavigator
     *
     * @return a copy of the navigator assigned to this collection.
     */
    public synchronized DocNavigator getDocNavigatorCopy() {
        return new DocNavigator(this.nav);
    }

    /**
     * Obtains the id mapping associated with the original view type of the
     * document. The id preserver is created on demand if there is an original
     * document.
     *
     * @return the original id map
     * @throws IllegalStateException if the original document has not been set
     */
    public synchronized Map<String, Element> getOriginalIdMap() {
        // The preserver is created on demand whenever an original exists, so this throws only
        // without an original.
        if (this.idPreserver == null && this.hasOriginalDocument()) {
            this.idPreserver = createDefaultIdAttributePreserver();
        }

        if (this.idPreserver != null) {
            return this.idPreserver.getOriginalIdMap();
        } else {
            throw new IllegalStateException("Cannot acquire original id map since there is no original document view associated with this instance");
        }
    }

    private String trimValue(String value) {
        return value != null && trimWhiteSpaceContent // we only trim if the property is set and the value is not null
                ? value.trim()
                : value;
    }

    /**
     * Obtains a new UID from this data collections internal generator.
     *
     * @return a unique identifier value.
     */
    public synchronized String generateUID() {
        return this.idUpdater.generateUID(this);
    }

    /**
     * Returns the last used value of the UID generator associated with the
     * DataCollection.
     *
     * @return the current value of the UID generator
     */
    public synchronized long getLastUsedUIDValue() {
        return idUpdater.getLastUsedUIDValue();
    }

    /**
     * Sets the last used value of the UID generator associated with the
     * data collection.
     *
     * @param lastUsedUIDValue the value to assign to the UID generator.
     */
    public synchronized void setLastUsedUIDValue(long lastUsedUIDValue) {
        this.idUpdater.setLastUsedUIDValue(lastUsedUIDValue);
    }

    /**
     * Whether the data collection trims the white spaces of Elements'
     * content.
     *
     * @return whether white space is discarded or not.
     * @see #setTrimWhiteSpaceContent(boolean)
     */
    public synchronized boolean trimWhiteSpaceContent() {
        return trimWhiteSpaceContent;
    }

    /**
     * Whether whitespace should be discarded around an Elements contents or
     * not. Setting this will not affect existing elements, but will affect
     * additions and updates to elements thereafter calling this.
     *
     * @param trimWhiteSpaceContent whether white space should be discarded
     * around an
     * Elements contents.
     * @see #trimWhiteSpaceContent()
     */
    public synchronized void setTrimWhiteSpaceContent(boolean trimWhiteSpaceContent) {
        this.trimWhiteSpaceContent = trimWhiteSpaceContent;
    }

    /**
     * Validates the contents of the DataCollection according to the schema
     * registered for this collection name.
     *
     * @throws APException
     */
    public synchronized void validate() throws APException {
        try {
            // Validation checks the current view's document against the schema registered under
            // this collection's name.
            APDOMFactory.DocumentRepositoryItem schemaInfo = APDOMFactory.getDocumentRepositoryItem(this.getName());

            XMLValidator validator = new XMLValidator(schemaInfo);
            validator.validate(this.getDocument());
        } catch (APException | JDOMException e) {
            // Schema and parse failures become validation exceptions, while I/O failures stay
            // generic.
            throw new APDataCollectionValidationException(e);
        } catch (IOException io) {
            throw new APException(io);
        }
    }

    /**
     * Obtains a representation of the XML document with line numbers and indents
     * for easier debugging.
     *
     * @return a string sequence of the xml document with line numbers marked up.
     * @throws IOException
     * @throws APException
     */
    public synchronized String getXMLAsLineNumberedSequence() throws IOException, APException {

        Format format = XMLOutputterFactory.createFormat("\t", true);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        this.dump(outputStream, null, null, format);
        outputStream.close();

        // ByteArrayOutputStream.toString() decodes with the platform default charset.
        LineNumberReader reader = new LineNumberReader(new StringReader(outputStream.toString()));
        StringWriter writer = new StringWriter();
        writer.write(AppProperties.LINE_BREAK);
        String line;
        int lineNumber = 1;

        while ((line = reader.readLine()) != null) {
            // The number is written with no separator and a line break is written first. Example:
            // a first line "<root>" becomes "1<root>".
            writer.write(Integer.toString(lineNumber));
            writer.write(line);
            writer.write(AppProperties.LINE_BREAK);
            lineNumber++;
        }

        writer.close();
        return writer.toString();
    }

    /**
     * This method dumps all the elements contained in the data collection
     * into a string.
     *
     * @return a string output
     */
    @Override
    public String toString() {

        try {
            // The lock is taken inside try, so a failure returns the exception message rather than
            // throwing. Output uses the platform default charset.
            synchronized (this) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                this.dump(bos);
                bos.close();
                return bos.toString();
            }
        } catch (IOException | APException exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            return exception.getMessage();
        }
    }

    //----------TRANSFORMER STUFF---------------//
    /**
     * Registers a transformer object to be used for producing the
     * {@code transformationTargetFormat}.
     *
     * @param transformationTargetFormat
     * @param transformer the transformer to register
     */
    public synchronized void registerTransformer(TargetFormat transformationTargetFormat, IAPDataCollectionTransformer transformer) {
        transformers.put(transformationTargetFormat, transformer);
    }

    /**
     * Obtains the transformer associated with the
     * {@code transformationTargetFormat} or returns null if not found.
     *
     * @param transformationTargetFormat the target format.
     * @return the transformer found or null.
     */
    public synchronized IAPDataCollectionTransformer getRegisteredTransformer(TargetFormat transformationTargetFormat) {
        // The instance cache is checked first. On a miss, the LOB lookup's result is stored, even
        // when it is null.
        IAPDataCollectionTransformer transformer = this.transformers.get(transformationTargetFormat);
        if (transformer == null) {
            // Uses the LOB code refreshed when view 0 was last set, or assigned through
            // setLobCode.
            transformer = getRegisteredTransformer(lobCode, transformationTargetFormat);
            registerTransformer(transformationTargetFormat, transformer);
        }
        return transformer;
    }

    /**
     * Retrieves the transformer for the specified transformation target format
     * from a resource qualified by the supplied LOB code.
     *
     * @param lobCode the LOB used as a qualifier for the resource to obtain.
     * @param transformationTargetFormat the format.
     * @return the transformer found or null if not found.
     */
    static public IAPDataCollectionTransformer getRegisteredTransformer(LOBCode lobCode, TargetFormat transformationTargetFormat) {

        // lobCode must be non-null. A ResourceException is logged at FINE and treated as not
        // found.
        if (!lobCode.isNull()) {
            try {
                TransformerResourceProvider resourceProvider = (TransformerResourceProvider) ResourceProvider.getResourceProvider(ResourceType.TRANSFORMER);
                return resourceProvider.getByLOB(lobCode, transformationTargetFormat);
            } catch (ResourceException resourceException) {
                LOGGER.log(Level.FINE, resourceException.getMessage(), resourceException);
            }
        }

        return null;
    }

    /**
     * Tells whether the specified transformation target format has a
     * transformer defined currently.
     *
     * @param transformationTargetFormat the target format
     * @return if this is a registered type
     */
    public synchronized boolean hasRegisteredTransformer(TargetFormat transformationTargetFormat) {
        return hasRegisteredTransformer(lobCode, transformationTargetFormat);
    }

    /**
     * Tells whether the specified transformation target format has a
     * transformer defined currently.
     *
     * @param lobCode the lob to use for resource selection.
     * @param transformationTargetFormat the target format.
     * @return if this is a registered type
     */
    static public boolean hasRegisteredTransformer(LOBCode lobCode, TargetFormat transformationTargetFormat) {
        // This static form consults only the LOB resources, not transformers registered on an
        // instance.
        return getRegisteredTransformer(lobCode, transformationTargetFormat) != null;
    }

    //----------END TRANSFORMER STUFF---------------------//

    /**
     * Computes the corollary view type: the simplified view types 0-3
     * correspond to the ACORD standard view types 4-7.
     *
     * @param viewType the known view type
     * @return the corollary view type.
     */
    public static int computeCorollaryViewType(int viewType) {
        // Views 0 to 3 pair with 4 to 7 in order. Example: 1 gives 5, and 6 gives 2.
        if (viewType < IXMLConstants.MAX_DOCUMENTS_IN_TARGET_TYPE) {
            return viewType + IXMLConstants.MAX_DOCUMENTS_IN_TARGET_TYPE;
        }

        return viewType - IXMLConstants.MAX_DOCUMENTS_IN_TARGET_TYPE;
    }

    /**
     * Computes the target format of a view type.
     *
     * @param viewType the known view type
     * @return the target format of the view type.
     */
    public static TargetFormat getTargetFormat(int viewType) {
        // Views below 4 are simplified documents and views 4 and above are standard documents.
        // This matches the pairing in computeCorollaryViewType.
        if (viewType < IXMLConstants.MAX_DOCUMENTS_IN_TARGET_TYPE) {
            return TargetFormat.ACORDSimplified;
        }

        return TargetFormat.ACORDStandard;
    }

    /**
     * Returns the LOB of the APData collection
     *
     * @return the lobCode
     */
    public synchronized LOBCode getLobCode() {
        return lobCode;
    }

    /**
     * Sets the LOB of the data collection instance.
     *
     * @param lobCode the LOBCode type to use
     */
    public synchronized void setLobCode(LOBCode lobCode) {
        this.lobCode = lobCode;
    }

    /**
     * Searches the Data Collection for the field or attribute identified by
     * the field id at the specified array of ids.
     *
     * @param fieldId the field id of interest. It can be the attribute pattern.
     * @param ids the array of ids that are to be the match points.
     * @return true if the element (and attribute, if given) existed, false if it did not.
     */
    public synchronized boolean exists(FieldId fieldId, int[] ids) {

        // fieldId must not be null. exists(String) with a blank string parses to null and fails
        // here.
        Element context = findElement(
                applyVariableSubstitutions(fieldId.getElementPathExpression(), ids), ids, false);
        if (context != null) {
            String attributeToSearchFor = fieldId.getAttributeName();
            if (attributeToSearchFor != null) {
                return context.getAttribute(attributeToSearchFor) != null;
            }
        }
        return context != null;
    }

    /**
     * Searches the Data Collection for an Element at the provided path and
     * ids.
     *
     * @param elementPath the Full Path of the Element in question.
     * @param ids the array of ids required to resolve the element
     * @return true if the element exists, false otherwise.
     */
    public synchronized boolean exists(ElementPathExpression elementPath, int[] ids) {
        Element context = this.findElement(
                applyVariableSubstitutions(elementPath, ids), ids, false);

        // The read is reported even when the element is absent, in which case the monitor receives
        // a null element.
        if (myFieldAccessMonitor.isActive()) {
            myFieldAccessMonitor.onRead(this,
                    FieldId.create(elementPath, null),
                    context,
                    ids,
                    null,
                    elementPath);
        }

        return context != null;
    }

    /**
     * Searches the Data Collection for the field or attribute identified by
     * the field id string at the specified ids.
     *
     * @param fieldId the field id of interest.
     * @param ids the array of ids required to resolve the element
     * @return true if the field exists, false otherwise.
     */
    public synchronized boolean exists(String fieldId, int[] ids) {
        return this.exists(this.parseFieldId(fieldId), ids);
    }

    /**
     * Searches the Data Collection for the field or attribute identified by
     * the field id string at the specified id.
     *
     * @param fieldId the field id of interest.
     * @param id the single level id value.
     * @return true if the field exists, false otherwise.
     */
    public synchronized boolean exists(String fieldId, int id) {
        oneId[0] = id;
        return this.exists(fieldId, oneId);
    }

    /**
     * Searches the Data Collection for the field or attribute identified by
     * the field id string at the specified ids.
     *
     * @param fieldId the field id of interest.
     * @param id1 the first level id value
     * @param id2 the second level id value
     * @return true if the field exists, false otherwise.
     */
    public synchronized boolean exists(String fieldId, int id1, int id2) {
        twoIds[0] = id1;
        twoIds[1] = id2;
        return this.exists(fieldId, twoIds);
    }

    /**
     * Searches the Data Collection for the field or attribute identified by
     * the field id string.
     *
     * @param fieldId the field id of interest.
     * @return true if the field exists, false otherwise.
     */
    public synchronized boolean exists(String fieldId) {
        return this.exists(fieldId, (int[]) null);
    }

    /**
     * Returns the substitutor used to resolve the variables defined in the
     * xpath-like expression.
     *
     * @return the substitutor
     */
    public synchronized XPathVariableSubstitutor getXpathVariableSubstitutor() {
        return xpathVariableSubstitutor;
    }

    /**
     * Sets the substitutor to be used for the variables defined in
     * the xpath-like expression.
     *
     * @param xpathVariableSubstitutor the substitutor to set
     */
    public synchronized void setXpathVariableSubstitutor(XPathVariableSubstitutor xpathVariableSubstitutor) {
        this.xpathVariableSubstitutor = xpathVariableSubstitutor;
    }

    /**
     * Gets the root namespace of the document
     *
     * @see Element#getNamespace()
     * @return the root namespace
     */
    public synchronized Namespace getRootNamespace() {
        return rootNS;
    }

    /**
     * Selects a single node starting at the document root using the W3C
     * XPath representation of the expression provided.
     *
     * @param elementPath the element path expression representing a single node path.
     * @return the aggregate reference representing the single node found, or
     * null if not found.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized Aggregate selectSingleNode(ElementPathExpression elementPath) throws XPathException {
        return selectSingleNode(elementPath.getW3CXPath());
    }

    /**
     * Selects a single node starting at the context element using the W3C
     * XPath representation of the expression provided.
     *
     * @param context the context to start with.
     * @param elementPath the element path expression representing a single node path.
     * @return the aggregate reference representing the single node found, or
     * null if not found.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized Aggregate selectSingleNode(Element context, ElementPathExpression elementPath) throws XPathException {
        XPathExpression<Element> xPath = XPathExpression.get(elementPath.getW3CXPath());
        return selectSingleNode(context, xPath);
    }

    /**
     * Selects a single node starting at the document root using the supplied
     * XPath
     *
     * @param w3cXPath a W3C based XPath expression.
     * @return the aggregate reference representing the single node found, or
     * null if not found.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized Aggregate selectSingleNode(String w3cXPath) throws XPathException {

        XPathExpression<Element> xPath = XPathExpression.get(w3cXPath);
        return selectSingleNode(xPath);
    }

    /**
     * Selects a single node starting at the document root using the supplied
     * XPath
     *
     * @param xPath a W3C based XPath expression.
     * @return the aggregate reference representing the single node found, or
     * null if not found.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized Aggregate selectSingleNode(XPathExpression<Element> xPath) throws XPathException {
        return selectSingleNode(getRootElement(), xPath);
    }

    /**
     * Selects a single node starting at the context element using the supplied
     * XPath
     *
     * @param context the element from which to begin searching.
     * @param xPath a W3C based XPath expression.
     * @return the aggregate reference representing the single node found, or
     * null if not found.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized Aggregate selectSingleNode(Element context, XPathExpression<Element> xPath) throws XPathException {
        Element element = selectSingle(context, xPath);
        if (element != null) {
            return new Aggregate(element);
        } else {
            return null;
        }
    }

    /**
     * Selects a single node starting at the document root using the supplied XPath.
     *
     * @param xPath a self contained W3C based XPath expression.
     * @param <T> the type that is presumed. If the type is not correct a cast
     * exception will occur. If the expression resolves to multiple objects, only
     * the first is returned.
     * @return the T reference representing the single node found, or
     * null if not found.
     * @throws XPathException on any parse or expression evaluation error.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T selectSingle(XPathExpression<?> xPath) throws XPathException {
        return (T) selectSingle(getRootElement(), xPath);
    }

    /**
     * Selects a single node starting at the context element using the supplied XPath.
     *
     * @param context the element from which to begin searching.
     * @param xPath the xpath associated with the node to fetch
     * @param <T> the type that is presumed. If the type is not correct a cast
     * exception will occur. If the expression resolves to multiple objects, only
     * the first is returned.
     * @return the T reference representing the single node found, or
     * null if not found.
     * @throws XPathException on any parse or expression evaluation error.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T selectSingle(Element context, XPathExpression<?> xPath) throws XPathException {
        return (T) xPath.evaluateFirst(context);
    }

    /**
     * Selects a set of nodes starting at the document root using the W3C
     * XPath representation of the expression provided.
     *
     * @param elementPath the element path expression to match.
     * @return the aggregate list that was matched.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized List<Aggregate> selectNodes(ElementPathExpression elementPath) throws XPathException {
        return selectNodes(elementPath.getW3CXPath());
    }

    /**
     * Selects a set of nodes starting at the context element using the W3C
     * XPath representation of the expression provided.
     *
     * @param context the element from which to start searching.
     * @param elementPath the element path expression to match.
     * @return the aggregate list that was matched.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized List<Aggregate> selectNodes(Element context, ElementPathExpression elementPath) throws XPathException {
        XPathExpression<Element> xPath = XPathExpression.get(elementPath.getW3CXPath());
        return selectNodes(context, xPath);
    }

    /**
     * Selects a set of nodes starting at the document root using the supplied
     * expression.
     *
     * @param w3cXPath the element path expression to match in W3C XPath format.
     * @return the aggregate list that was matched.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized List<Aggregate> selectNodes(String w3cXPath) throws XPathException {
        XPathExpression<?> xPath = XPathExpression.get(w3cXPath);
        return selectNodes(xPath);
    }

    /**
     * Selects a set of nodes starting at the document root.
     *
     * @param xPath the xpath for which nodes are to be searched.
     * @return the aggregate list that was matched.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized List<Aggregate> selectNodes(XPathExpression<?> xPath) throws XPathException {
        return selectNodes(getRootElement(), xPath);

    }

    /**
     * Selects a set of nodes starting at the context element.
     *
     * @param context the element from which to begin searching.
     * @param xPath the xpath for which nodes are to be searched.
     * @return the aggregate list that was matched.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized List<Aggregate> selectNodes(Element context, XPathExpression<?> xPath) throws XPathException {
        List<Element> elementsFound = (List<Element>) select(context, xPath, null);
        List<Aggregate> aggregates = new ArrayList<>(elementsFound.size());
        for (Element element : elementsFound) {
            aggregates.add(new Aggregate(element));
        }

        return aggregates;
    }

    /**
     * The most generic of queries, starting at the document root.
     *
     * @param xPath the expression that shall be used to carry out the search.
     * The caller must know the type of node to expect.
     * @return all nodes found using the xpath.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized List<?> select(XPathExpression<?> xPath) throws XPathException {
        return this.select(xPath, null);
    }

    /**
     * The most generic of queries, starting at the document root.
     *
     * @param xPath the expression that shall be used to carry out the search.
     * The caller must know the type of node to expect.
     * @param variables the variables to feed to the xpath evaluation
     * @return all nodes found using the xpath.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized List<?> select(XPathExpression<?> xPath, XPathVariables variables) throws XPathException {
        return select(getRootElement(), xPath, variables);
    }

    /**
     * The most generic of queries.
     *
     * @param context the element from which to begin searching.
     * @param xPath the expression that shall be used to carry out the search.
     * The caller must know the type of node to expect.
     * @param variables the variables to feed to the xpath evaluation
     * @return all nodes found using the xpath.
     * @throws XPathException on any parse or expression evaluation error.
     */
    public synchronized List<?> select(Element context, XPathExpression<?> xPath, XPathVariables variables) throws XPathException {

        return xPath.evaluate(context, variables);

    }

    /**
     * Gets the date/time the data collection was last persisted.
     *
     * @return last persist date/time.
     */
    public synchronized APDate getPersistTime() {
        return persistTime;
    }

    /**
     * Sets the date/time the data collection was last persisted.
     *
     * @param persistTime the persist time to set
     */
    public synchronized void setPersistTime(APDate persistTime) {
        this.persistTime = persistTime;
    }

    /**
     * Returns the id attribute preserver currently associated with this instance.
     *
     * @return the id attribute preserver, or null if none.
     */
    public synchronized IIdAttributePreserver getIdPreserver() {
        return idPreserver;
    }

    /**
     * Assigns an id attribute preserver to the data collection to manage ID updates.
     *
     * @param idPreserver
     * @return the idPreserver that had been assigned to this instance
     */
    public synchronized IIdAttributePreserver setIdPreserver(IIdAttributePreserver idPreserver) {
        IIdAttributePreserver returnValue = getIdPreserver();
        this.idPreserver = idPreserver;
        return returnValue;
    }

    public synchronized IdAttributeUpdater getIdUpdater() {
        return this.idUpdater;
    }

    /**
     * Gets the {@link IFieldAccessMonitor} registered with this instance. When this instance
     * performs operations on the underlying DOM, the field access monitor is notified
     * of the reads, updates and deletes of attributes and elements.
     *
     * @return the associated field access monitor assigned to this instance.
     */
    public synchronized IFieldAccessMonitor getFieldAccessMonitor() {
        return this.myFieldAccessMonitor.getFieldAccessMonitor();
    }

    /**
     * Assigns a field access monitor to this instance. When this instance
     * performs operations on the underlying DOM, the field access monitor is notified
     * of the reads, updates and deletes of attributes and elements.
     *
     * @param fieldAccessMonitor the field access monitor to assign to this instance.
     * @return the previously assigned field access monitor.
     */
    public synchronized IFieldAccessMonitor setFieldAccessMonitor(IFieldAccessMonitor fieldAccessMonitor) {
        IFieldAccessMonitor returnValue = getFieldAccessMonitor();
        this.myFieldAccessMonitor.setFieldAccessMonitor(fieldAccessMonitor);
        return returnValue;
    }

    /**
     * Creates an iterable over the id arrays of the aggregates at the given path.
     *
     * @param aggregateXPath the xpath expression to the aggregates to iterate.
     * @return the iteratorBasis
     */
    synchronized public Iterable<int[]> createIndexTraversalBasis(ElementPathExpression aggregateXPath) {

        return new IndexSequentialTraversalBasis(this, aggregateXPath);

    }

    /**
     * Creates an iterable over the id arrays of the aggregates at the given path.
     *
     * @param aggregateXPath the xpath expression to the aggregates to iterate.
     * @return the iteratorBasis
     */
    public synchronized Iterable<int[]> createIndexTraversalBasis(String aggregateXPath) {
        return new IndexSequentialTraversalBasis(this, aggregateXPath);
    }

    /**
     * Creates an iterable over the aggregates at the given path.
     *
     * @param aggregateXPath the xpath expression to the aggregates to iterate.
     * @return the iteratorBasis
     */
    synchronized public Iterable<Aggregate> createAggregateTraversalBasis(ElementPathExpression aggregateXPath) {
        return new AggregateSequentialTraversalBasis(this, aggregateXPath);
    }

    /**
     * Creates an iterable over the aggregates at the given path.
     *
     * @param aggregateXPath the xpath expression to the aggregates to iterate.
     * @return the iteratorBasis
     */
    public synchronized Iterable<Aggregate> createAggregateTraversalBasis(String aggregateXPath) {
        return new AggregateSequentialTraversalBasis(this, aggregateXPath);
    }

    /**
     * Creates an iterator over the id arrays of the aggregates at the given path.
     *
     * @param aggregateXPath the xpath expression to the aggregates to iterate.
     * @return the iterator
     */
    public synchronized Iterator<int[]> createIndexIterator(ElementPathExpression aggregateXPath) {
        return new IndexIterator(this, aggregateXPath);
    }

    /**
     * Creates an iterator over the id arrays of the aggregates at the given path.
     *
     * @param aggregateXPath the xpath expression to the aggregates to iterate.
     * @return the iterator
     */
    public synchronized Iterator<int[]> createIndexIterator(String aggregateXPath) {
        return new IndexIterator(this, aggregateXPath);
    }

    /**
     * Creates an iterator over the aggregates at the given path.
     *
     * @param aggregateXPath the xpath expression to the aggregates to iterate.
     * @return the iterator
     */
    public synchronized Iterator<Aggregate> createAggregateIterator(ElementPathExpression aggregateXPath) {
        return new AggregateIterator(this, aggregateXPath);
    }

    /**
     * Creates an iterator over the aggregates at the given path.
     *
     * @param aggregateXPath the xpath expression to the aggregates to iterate.
     * @return the iterator
     */
    public Iterator<Aggregate> createAggregateIterator(String aggregateXPath) {
        return new AggregateIterator(this, aggregateXPath);
    }

    /**
     * Restores the transient state after deserialization.
     */
    private void readObject(ObjectInputStream is) throws java.io.IOException, ClassNotFoundException {
        // perform the default read operation
        is.defaultReadObject();

        // reset transients
        nav = new DocNavigator();
        nav.setAssociatedCollectionName(this.name);
        // Transient state is rebuilt after deserialization. The merge manager, id preserver and
        // transformer cache start empty and are recreated on demand, and any monitor assigned
        // before serialization is not restored.
        xpathVariableSubstitutor = new XPathVariableSubstitutor(this, null);
        transformers = new HashMap<>();

        oneId = new int[1];
        twoIds = new int[2];

        // This must follow the creation of the new nav, because it pushes the root namespace into
        // nav.
        setRootNamespace();
        myFieldAccessMonitor = new FieldAccessMonitorFacade();
        nav.setFieldAccessMonitor(myFieldAccessMonitor, this);

    }

    /**
     * Sets the version number associated with the document. The version number
     * is represented as an attribute of the root element.
     *
     * @param version
     */
    public synchronized void setVersion(VersionNumber version) {
        // version must be non-null. A null alias targets the root element, and the write goes
        // through setAttributeText, so it dirties.
        this.setAttributeText(null, VERSION_ATTRIBUTE_TAG_NAME, version.toString());
    }

    /**
     * Gets the version number associated with the document. The version number
     * is represented as an attribute of the root element.
     *
     * @return {@link VersionNumber} or null if not assigned.
     *
     * @see #setVersion(VersionNumber)
     */
    public synchronized VersionNumber getVersion() {
        // A null alias reads the root element's attribute, and an absent attribute yields null.
        final String version = getAttributeText(null, VERSION_ATTRIBUTE_TAG_NAME);
        if (null == version) {
            return null;
        }

        return new VersionNumber(version);
    }

    /**
     * Indicates whether the document has a version number.
     *
     * @return true if the document has a version, false if not.
     */
    public boolean hasVersion() {
        // This reads through the synchronized getVersion, so the same lock applies.
        return getVersion() != null;
    }
}
