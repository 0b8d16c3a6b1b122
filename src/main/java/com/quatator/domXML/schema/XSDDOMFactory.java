package com.quatator.domXML.schema;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.XPathParser;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.Resource;
import com.quatator.shared.APException;
import com.sun.xml.xsom.XSAttributeDecl;
import com.sun.xml.xsom.XSAttributeUse;
import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSTerm;
import com.sun.xml.xsom.XSType;
import com.sun.xml.xsom.XmlString;
import com.sun.xml.xsom.parser.XSOMParser;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class builds DOM documents for each root element found in a given
 * schema.
 */
public final class XSDDOMFactory implements ErrorHandler {

    private static final Logger LOGGER = LoggingManager.getLogger(XSDDOMFactory.class.getPackage().getName());

    private static final String CLASSNAME = XSDDOMFactory.class.getName();

    /**
     * One shared instance also serves as the SAX error handler for every parse. It holds nothing
     * but static constants, so nothing carries over from one parse to the next.
     */
    private static final XSDDOMFactory SINGLETON = new XSDDOMFactory();

    public static XSDDOMFactory getInstance() {
        return SINGLETON;
    }

    private XSDDOMFactory() {
    }

    /**
     * Add required complex type attributes as xml attributes, then process
     * content.
     * 
     * @param collectionName
     *            Name of the data model collection.
     * @param type
     *            schema information as a type.
     * @param parentElementPathName
     *            Path expression to the parent of this type.
     * @param parent
     *            Dom element that parent child mapping occurs against.
     * @param isChoice
     *            True if processing a choice entity.
     * @param index
     *            1:many index value of a choice entity.
     * @param ns
     *            Namespace associated with this type.
     * @param xsdRootItem
     *            XSDFile information as related to a root element or root model
     *            group.
     * @param groupParticle
     *            Model group particle information.
     * @return True if the type has an attribute named "id".
     */
    private boolean parseXSDType(String collectionName, XSType type, String parentElementPathName, Element parent, boolean isChoice, int index, Namespace ns, XSDQualifier xsdRootItem, XSParticle groupParticle) {
        // This is set by any attribute named id, whether it is required or optional.
        boolean hasIdAttribute = false;
        if (type.isComplexType()) {
            XSComplexType complexType = type.asComplexType();
            Iterator<? extends XSAttributeUse> attributeIterator = complexType.iterateAttributeUses();
            while (attributeIterator.hasNext()) {
                XSAttributeUse attributeUses = attributeIterator.next();
                XSAttributeDecl attributeDecl = attributeUses.getDecl();
                String attributeName = attributeDecl.getName();
                if (attributeName.equals("id")) {
                    hasIdAttribute = true;
                }
                // Only required attributes are written to the template. The value is the declared
                // default, else the fixed value, else an empty string, so a required attribute
                // with neither still appears as name="".
                if (attributeUses.isRequired()) {
                    XmlString attributeValue = attributeDecl.getDefaultValue();
                    if (null == attributeValue) {
                        attributeValue = attributeDecl.getFixedValue();
                    }
                    if (null == attributeValue) {
                        attributeValue = new XmlString("");
                    }

                    parent.setAttribute(attributeName, attributeValue.value);
                }
            }

            XSContentType contentType = complexType.getContentType();
            // This is null when the type has empty or simple content, and the element then gets no
            // child elements.
            XSParticle particle = contentType.asParticle();

            if (null != particle) {
                parseXSDTerm(collectionName, particle.getTerm(), parentElementPathName, parent, particle, groupParticle, isChoice, index, ns, xsdRootItem, false);
            }
        } else if (type.isSimpleType()) {
            XSSimpleType simpleType = type.asSimpleType();
            XSParticle particle = simpleType.asParticle();
            if (null != particle) {
                parseXSDTerm(collectionName, particle.getTerm(), parentElementPathName, parent, particle, groupParticle, isChoice, index, ns, xsdRootItem, false);
            }
        }

        return hasIdAttribute;
    }

    // Used by addMetaInfoForParticle below
    private static final BigInteger UNBOUNDED = BigInteger.valueOf(-1L);

    /**
     * Adds a meta cache entry representing a hierarchy and its occurrence
     * information drawn from the particle information.
     * 
     * @param collectionName
     *            Name of the data model collection.
     * @param elementPathName
     *            Path name to the added element
     * @param elementName
     *            Name of the added element
     * @param particle
     *            Model group particle information
     * @param groupParticle
     *            Limiting group information
     * @param isChoice
     *            True if this added particle represents being processed as a
     *            node in a choice list.
     * @param index
     *            1:many index if this is processed during a choice case.
     * @param hasIdAttribute
     *            True if this is processed as a type with an id.
     */
    private void addMetaInfoForParticle(String collectionName, String elementPathName, String elementName, XSParticle particle, XSParticle groupParticle, boolean isChoice, int index,
            boolean hasIdAttribute) {
        BigInteger minOccurs = particle.getMinOccurs();
        BigInteger maxOccurs = particle.getMaxOccurs();

        boolean isRequired = (minOccurs.compareTo(BigInteger.ZERO) > 0);
        // For example, maxOccurs 1 gives false, while 5 or unbounded gives true.
        boolean isRepeating = (maxOccurs.compareTo(BigInteger.ONE) > 0) || maxOccurs.equals(UNBOUNDED);

        // If the model group says it's not required, it's not required.
        if (isRequired && groupParticle != null && !isRepeating) {
            isRequired = (groupParticle.getMinOccurs().compareTo(BigInteger.ZERO) > 0);
        }

        APDOMFactory.updateTemplateMetaData(collectionName, elementName, elementPathName, isRequired, isRepeating, isChoice, index, hasIdAttribute);
    }

    /**
     * Called by
     * {@link #buildDOMDocumentFromTerm(String, XSTerm, XSDQualifier, String)}
     * or itself.
     * 
     * @param collectionName
     *            Name of the data model collection.
     * @param term
     *            Model group term being processed.
     * @param parentElementPathName
     *            Path expression to the parent.
     * @param parent
     *            Parent of this term for dom linking.
     * @param particle
     *            Model group particle for this term
     * @param groupParticle
     *            Model group mapped to particle used to determine
     *            occurances/required.
     * @param isChoice
     *            True if processed as part of a choice entity.
     * @param index
     *            1:many index value used if part of choice processing.
     * @param ns
     *            Namespace of this term.
     * @param xsdQualifier
     *            Schema information related to this term.
     * @param isInModelGroupDeclaration
     *            true if part of a model group declaration mapping.
     * @return number of particles/terms mapped.
     */
    private int parseXSDTerm(String collectionName, XSTerm term, String parentElementPathName, Element parent, XSParticle particle, XSParticle groupParticle, boolean isChoice, int index,
            Namespace ns, XSDQualifier xsdQualifier, boolean isInModelGroupDeclaration) {
        int groupSize = 0;
        if (term.isElementDecl()) {
            XSElementDecl elementDeclaration = term.asElementDecl();
            // A null particle marks the top-level call from buildDOMDocumentFromTerm. The root
            // element already exists as the document root, so only its type's content is added to
            // it.
            if (particle != null) {//avoid root element
                String apElementName = XPathParser.normalizeElementName(elementDeclaration.getName());
                String childPathName = APDOMFactory.constructElementPath(parentElementPathName, apElementName);

                // For scenarios where we're restricting the hierarchy we allow, we no-op here.
                if (!xsdQualifier.qualifies(childPathName)) {
                    return 0;
                }
                // The default value wins over the fixed value, and either one becomes the template
                // element's text.
                XmlString newChildValue = elementDeclaration.getDefaultValue();
                if (null == newChildValue) {
                    newChildValue = elementDeclaration.getFixedValue();
                }
                Element newChild = new Element(elementDeclaration.getName(), ns);
                if (null != newChildValue) {
                    newChild.addContent(newChildValue.value);
                }
                parent.addContent(newChild);

                // The child's own content starts with no enclosing group limit.
                boolean hasIdAttribute = parseXSDType(collectionName, elementDeclaration.getType(), childPathName, newChild, isChoice, index, ns, xsdQualifier, null);
                addMetaInfoForParticle(collectionName, childPathName, apElementName, particle, groupParticle, isChoice, index, hasIdAttribute);
            } else {
                // The content goes straight into the document root, and the parent path stays
                // unchanged.
                parseXSDType(collectionName, elementDeclaration.getType(), parentElementPathName, parent, isChoice, index, ns, xsdQualifier, groupParticle);
            }
        } else if (term.isModelGroup()) {
            XSModelGroup modelGroup = term.asModelGroup();
            boolean isGroupChoice = (XSModelGroup.CHOICE == modelGroup.getCompositor());
            XSParticle[] particles = modelGroup.getChildren();
            int nestedGroupSize = 0;
            int realizedGroupSize = 0;
            // Inside a model group declaration, a non-choice group reports how many index slots it
            // uses and numbers its children from the caller's index. A choice group reports 0, and
            // so does the top-level content group of a type, which numbers its children from 0.
            if (isInModelGroupDeclaration && !isGroupChoice) {
                groupSize = particles.length;
                realizedGroupSize = particles.length;
                nestedGroupSize = index;
            }
            for (int ix = 0; ix < particles.length; ix++) {
                XSParticle theParticle = particles[ix];
                // Children of a sequence or all group take consecutive indexes, while choice
                // alternatives all share one index. This group's particle becomes the children's
                // group limit, and the choice flag follows only the immediate compositor.
                int thisTermSize = parseXSDTerm(collectionName, theParticle.getTerm(), parentElementPathName, parent, theParticle, particle, isGroupChoice, isGroupChoice ? nestedGroupSize + index
                                : nestedGroupSize + ix, ns, xsdQualifier, true);
                nestedGroupSize += thisTermSize;
                realizedGroupSize += thisTermSize;
                // A nested group of size n takes n slots instead of 1, so later siblings shift by
                // n-1. For example, starting from index 0, the children a, inner sequence (b, c,
                // d), e are numbered a=0, b=1, c=2, d=3, e=4, and the group returns 5.
                if (thisTermSize > 0) {
                    // decrement for added object (did +=)
                    realizedGroupSize--;
                    nestedGroupSize--;
                }
            }
            // This keeps whichever is larger: the child count or the slots actually used.
            if (isInModelGroupDeclaration && !isGroupChoice && realizedGroupSize > groupSize)
                groupSize = realizedGroupSize;
        } else if (term.isModelGroupDecl()) {
            XSModelGroupDecl modelGroupDeclaration = term.asModelGroupDecl();
            // This handles a group reference. Its particle becomes the limit for the inner group's
            // children, and the inner group is treated as part of a declaration so that it reports
            // its size.
            groupSize = parseXSDTerm(collectionName, modelGroupDeclaration.getModelGroup(), parentElementPathName, parent, particle, null, isChoice, index, ns, xsdQualifier, true);
        }
        return groupSize;
    }

    /**
     * Called by
     * {@link #buildAXESchemaFromXSSchemaSet(XSSchemaSet, XSDQualifiedFile)}.
     * 
     * @param definitionsFileName
     *            File that represents this cache entry
     * @param term
     *            Model group being converted into a DOM document
     * @param xsdQualifier
     *            Additional information about the schema to be generated
     * @param namespace
     *            Entity namespace
     */
    private void buildDOMDocumentFromTerm(String definitionsFileName, XSTerm term, XSDQualifier xsdQualifier, String namespace) {
        String collectionName = xsdQualifier.getCollectionName();
        String rootElementName = xsdQualifier.getRootElementName();

        // For a model group entry, the group's name becomes the document's root element name.
        Element rootTemplateEntityElement = new Element(rootElementName);
        Namespace ns = null;
        // A null or empty namespace leaves the root and every child element in no namespace.
        if (null != namespace && namespace.length() > 0) {
            ns = Namespace.getNamespace(namespace);
            rootTemplateEntityElement.setNamespace(ns);
            rootTemplateEntityElement.addNamespaceDeclaration(ns);
        }
        Document entityDocument = new Document(rootTemplateEntityElement);

        // An empty path, a null particle and index 0 together mark the root call.
        parseXSDTerm(collectionName, term, "", rootTemplateEntityElement, null, null, false, 0, ns, xsdQualifier, false);
        // The document is registered only after the whole tree has been built.
        APDOMFactory.addRepositoryItem(collectionName, entityDocument, true, definitionsFileName);
    }

    /**
     * Create the AXE schema DOM document (or "repository") from a given XSD
     * schema stream.
     * 
     * @param xsdStream
     *            The resource stream for the related XSD schema
     * @param xsdQualifiedFile
     *            A streamed XSD file to populate the repository with.
     * @param relatedResource
     *            The resource which is loading the XSD schema (for runtime
     *            library searching relative to this resource).
     */
    public void buildAXESchemaFromXSDStream(InputStream xsdStream, XSDQualifiedFile xsdQualifiedFile, Resource relatedResource) throws APException {
        String xsdFileName = xsdQualifiedFile.getXsdFileName();
        SchemaEntityResolver entityResolver = new SchemaEntityResolver(relatedResource);
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // This enables the JAXP secure-processing limits on the schema parse.
            saxParserFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            // XSOM needs namespace-aware parsing, because declarations are looked up later by
            // namespace URI.
            saxParserFactory.setNamespaceAware(true);
            XSOMParser reader = new XSOMParser(saxParserFactory);
            reader.setEntityResolver(entityResolver);
            // Errors and fatal errors are rethrown, which ends the parse. They arrive below as a
            // SAXException and become an APException.
            reader.setErrorHandler(this);
            InputSource inputSource = new InputSource(xsdStream);
            String systemIdValue = SchemaEntityResolver.createSystemId(relatedResource);
            LOGGER.info("XSD input source system id: '" + systemIdValue + "'");
            // This gives relative include and import locations a base tied to the loading
            // resource.
            inputSource.setSystemId(systemIdValue);
            reader.parse(inputSource);
            XSSchemaSet xss = reader.getResult();
            buildAXESchemaFromXSSchemaSet(xss, xsdQualifiedFile);
        } catch (SAXException | ParserConfigurationException e) {
            ExceptionLogger.log(e, XSDDOMFactory.class, "buildAXESchemaFromXSDStream");
            final String errMsg = "Encountered a SAXException against file named :" + xsdFileName + ", exception: " + e.getMessage();
            throw new APException(errMsg, e);
        } finally {
            // This runs on success and on every failure, including an APException for a missing
            // group or element.
            entityResolver.close();
        }
    }

    private void buildAXESchemaFromXSSchemaSet(XSSchemaSet xss, XSDQualifiedFile xsdQualifiedFile) throws APException {
        String xsdFileName = xsdQualifiedFile.getXsdFileName();
        String namespace = xsdQualifiedFile.getNamespace();
        List<XSDQualifier> modelGroupNames = xsdQualifiedFile.getRootModelGroups();
        // Model groups are built before root elements. Each entry's cache is committed as soon as
        // its document is added, so a missing later entry throws after the earlier ones have
        // already been committed.
        for (XSDQualifier modelGroup : modelGroupNames) {
            // The namespace comes from the file expression. When it is absent it is an empty
            // string, meaning the no-namespace schema.
            XSModelGroupDecl modelGroupDecl = xss.getModelGroupDecl(namespace, modelGroup.getRootElementName());
            if (null == modelGroupDecl) {
                throw new APException("Could not find model group: " + modelGroup.getRootElementName() + ", for namespace: " + namespace + "in file: " + xsdFileName);
            }
            buildDOMDocumentFromTerm(xsdFileName, modelGroupDecl, modelGroup, namespace);
            modelGroup.getCacheManager().commit();
        }
        List<XSDQualifier> rootElementNames = xsdQualifiedFile.getRootElements();
        for (XSDQualifier rootElement : rootElementNames) {
            XSElementDecl elementDecl = xss.getElementDecl(namespace, rootElement.getRootElementName());
            if (null == elementDecl) {
                throw new APException("Could not find element: " + rootElement.getRootElementName() + ", for namespace: " + namespace + "in file: " + xsdFileName);
            }
            LOGGER.config("Loading from: '" + xsdFileName + "', root element: '" + rootElement.getRootElementName() + "'");
            buildDOMDocumentFromTerm(xsdFileName, elementDecl, rootElement, namespace);
            rootElement.getCacheManager().commit();
        }
    }

    /**
     * The error method required by the ErrorHandler interface.
     * 
     * @param exception
     *            the thrown exception
     * @throws SAXException
     *             if anything happens
     */
    @Override
    public void error(final SAXParseException exception) throws SAXException {
        String funcName = "error";
        ExceptionLogger.log(exception, getClass(), funcName);
        LOGGER.severe(new StringBuilder().append(CLASSNAME).append(".").append(funcName).append(": ").append(exception.getMessage()).toString());
        // Rethrowing stops the parse at the first error.
        throw exception;
    }

    /**
     * The fatalError method required by the ErrorHandler interface.
     * 
     * @param exception
     *            the thrown exception
     * @throws SAXException
     *             if anything happens
     */
    @Override
    public void fatalError(final SAXParseException exception) throws SAXException {
        String funcName = "fatalError";
        ExceptionLogger.log(exception, getClass(), funcName);
        LOGGER.severe(new StringBuilder().append(CLASSNAME).append(".").append(funcName).append(": ").append(exception.getMessage()).toString());
        throw exception;
    }

    /**
     * The warning method required by the ErrorHandler interface.
     * 
     * @param exception
     *            the thrown exception
     * @throws SAXException
     *             if anything happens
     */
    @Override
    public void warning(final SAXParseException exception) throws SAXException {
        String funcName = "warning";
        // Warnings are only logged, and parsing continues.
        LOGGER.warning(new StringBuilder().append(CLASSNAME).append(".").append(funcName).append(": ").append(exception.getMessage()).toString());
    }

}
