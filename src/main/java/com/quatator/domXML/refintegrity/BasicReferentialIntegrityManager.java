package com.quatator.domXML.refintegrity;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.changemanagement.IdMapBuilder;
import com.quatator.domXML.visitor.EmptyAggregateRemover;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * The BasicReferentialIntegrityManager provides basic implementation of an IReferentialIntegrityManager.
 * <p>
 * remove_empty_aggregates = true|false; default is false if policy change management is in effect, true otherwise.</p>
 * <p>
 * maintain_dependent_indices = true|false; default is false if policy change management is in effect, true otherwise.</p>
 * <p>
 * remove_aggregates_with_invalid_idrefs = true|false; default is false.</p>
 * <p>
 * remove_invalid_idrefs = true|false; default is true. Only consulted when remove_aggregates_with_invalid_idrefs is false.</p>
 * <p>
 * <em>Content assumptions:</em><br>
 *
 * 1. Any data collection attribute which ends with "Ref" or "Reference" is considered to be an ID reference. Edge case exclusions would be
 * specifically handled by extensions of this basic class.</p>
 * <p>
 * 2. Invalid id reference processing is repeated while it still removes elements, up to a fixed number of passes.</p>
 * <p>
 * Property names are resolved using the prefixes &lt;lob code&gt;.policychange (only if policy change management is in effect),
 * &lt;lob code&gt; and policychange (only if policy change management is in effect).</p>
 */
public class BasicReferentialIntegrityManager implements IReferentialIntegrityManager {


    /** controlling constant  */
    private static final int MAX_INVALID_REF_ITERATIONS_ALLOWED = 10;
    private static final Logger LOGGER = LoggingManager.getLogger(BasicReferentialIntegrityManager.class.getPackage().getName());

    /**
     * The flags are set either by the four-argument constructor or by initialize. With the
     * no-argument constructor they stay false until initialize runs.
     */
    private ReferentialIntegrityVariables variables;

    private boolean removeEmptyAggregates;
    private boolean removeAggregatesWithInvalidIdRefs;
    private boolean removeInvalidIdRefs;
    private boolean autoMaintainDependentIndices;

    /**
     * Created when removeEmptyAggregates is true, by the four-argument constructor or by
     * initialize. toString leaves it out while it is null.
     */
    private EmptyAggregateRemover emptyAggregateRemover;

    private static final String POLICY_CHANGE = "policychange";

    /**
     * Treats the value at a configured path as ignorable, unless that value is in the path's
     * retain list or a sibling outside the ignored paths is non-empty.
     */
    private static class MyEmptyAggregateRemover extends EmptyAggregateRemover {

        private final Set<String> elementPathsToIgnoreValues = new HashSet<String>();
        private final Map<String, List<String>> elementPathsToRetainValues = new HashMap<String, List<String>>();

        public MyEmptyAggregateRemover(final List<String> elementPathsToIgnoreValuesList) {
            elementPathsToIgnoreValues.addAll(elementPathsToIgnoreValuesList);
        }

        /**
         * @see com.quatator.domXML.visitor.EmptyAggregateRemover#ignoreElementValue(org.jdom2.Element, java.lang.String, com.quatator.domXML.APDOMMetaInfo)
         */
        @SuppressWarnings("deprecation")
		@Override
        protected boolean ignoreElementValue(final Element element, final String elementPath, final APDOMMetaInfo elementSchemaInfo) {

            // Only paths listed in element_paths_to_ignore_values are candidates.
            boolean candidateToIgnore = elementPathsToIgnoreValues.contains(elementPath);
            if (!candidateToIgnore) {
                return false;
            }

            // Trimmed text is matched. For example, with a retain list of [Y], an element whose
            // text is " Y " keeps its value significant.
            List<String> retainValueList = elementPathsToRetainValues.get(elementPath);
            if (null != retainValueList && retainValueList.contains(element.getTextTrim())) {
                return false;
            }

            // The value is ignored only if every other sibling is at an ignored path or is empty.
            // An element with no parent is always ignored.
            Element parent = element.getParentElement();
            boolean nonEmptySiblingFound = false;
            if (parent != null) {
                // One Aggregate is reused just to work out each sibling's element path.
                Aggregate agg = new Aggregate();
                List<Element> children = parent.getChildren();
                for (Element child : children) {
                    if (child != element) {
                        agg.setElement(child);
                        if (!elementPathsToIgnoreValues.contains(agg.getElementPath())) {
                            if (!isEmpty(child)) {
                                nonEmptySiblingFound = true;
                            }
                        }
                    }
                }
            }

            return !nonEmptySiblingFound;
        }

        /**
         * @param elementPathsToRetainValues the elementPathsToRetainValues to set
         */
        public void setElementPathsToRetainValues(final Map<String, List<String>> elementPathsToRetainValues) {
            // Entries are merged into the existing map rather than replacing it.
            this.elementPathsToRetainValues.putAll(elementPathsToRetainValues);
        }

        @Override
        public String toString() {
            return "MyEmptyAggregateRemover [elementPathsToIgnoreValues=" + elementPathsToIgnoreValues + ", elementPathsToRetainValues="
                    + elementPathsToRetainValues + "]";
        }

    }

    /**
     * Collects the attributes whose names end in Ref or Reference and whose value is not a key of
     * the id map.
     */
    private static class InvalidIdRefFinder implements IAPDataCollectionVisitor {

        private final List<Attribute> invalidIdRefs = new ArrayList<Attribute>();
        private final IdMapBuilder idBuilder = new IdMapBuilder();

        public InvalidIdRefFinder(final APDataCollection dataCollection) {
            // The id map is built once, before the visit. References are checked against the ids
            // as they stood when this finder was created.
            dataCollection.accept(idBuilder);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean visit(final APDataCollection apData, final Element element, final String elementPath, final APDOMMetaInfo elementSchemaInfo) {

          List<Attribute> attributes = element.getAttributes();
          for (Attribute attribute : attributes) {
              String attributeName = attribute.getName();
              if (attributeName.endsWith("Ref") || attributeName.endsWith("Reference")) {
                  String value = attribute.getValue();
                  if (!idBuilder.getIdMap().containsKey(value)) {
                      invalidIdRefs.add(attribute);
                  }
              }
          }

          return true;
        }

        public List<Attribute> getInvalidIdRefAttributes() {
            return invalidIdRefs;
        }

    }

    /** Default constructor */
    public BasicReferentialIntegrityManager() {
    }

    /**  The constructor. */
    public BasicReferentialIntegrityManager(final boolean removeEmptyAggregates, final boolean removeAggregatesWithInvalidIdRefs,
            final boolean removeInvalidIdRefs, final boolean autoMaintainDependentIndices) {
        this.removeEmptyAggregates = removeEmptyAggregates;
        this.removeAggregatesWithInvalidIdRefs = removeAggregatesWithInvalidIdRefs;
        this.removeInvalidIdRefs = removeInvalidIdRefs;
        this.autoMaintainDependentIndices = autoMaintainDependentIndices;
        if (removeEmptyAggregates) {
            this.emptyAggregateRemover = new EmptyAggregateRemover();
        }
    }

    protected void log(final APDataCollection dataCollection, final Level level) {

        StringBuilder contentToLog = new StringBuilder();
        contentToLog.append("Dump of governing state referential integrity operations for data collection: ");
        contentToLog.append(dataCollection.getId());
        contentToLog.append(AppProperties.LINE_BREAK);
        contentToLog.append(toString());
        LOGGER.log(level, contentToLog.toString());
    }

    /**
     * @see com.quatator.domXML.refintegrity.IReferentialIntegrityManager#apply(com.quatator.domXML.APDataCollection)
     */
    @Override
    public final void apply(final APDataCollection dataCollection) throws APException {

        // The state dump is built only when FINE is enabled.
        if (LOGGER.isLoggable(Level.FINE))
            log(dataCollection, Level.FINE);

        // The order is: pre-processing, dependent indices, invalid-reference passes, empty
        // aggregate removal, post-processing. Empty aggregate removal runs after the reference
        // passes so it sees the document as those removals left it.
        runPreApplyProcessing(dataCollection);

        if (autoMaintainDependentIndices) {
        	maintainDependentIndices(dataCollection);
        }

        int loopCounter = 0;
        // Passes repeat while a pass removes elements, because a removed element can take away ids
        // that other references used. Only removed elements count; removed attributes do not
        // trigger another pass. At most 10 passes run. For example, passes removing 3, 1 and 0
        // elements run three times.
        while (processInvalidIdRefContent(dataCollection) > 0) {
        	if (++loopCounter >= MAX_INVALID_REF_ITERATIONS_ALLOWED) {
            	LOGGER.warning( "Referential integrity is questionable with regards to IdRefs.");
        		break;
        	}
        }

        if (removeEmptyAggregates) {
            processEmptyAggregateContent(dataCollection);
        }

        runPostApplyProcessing(dataCollection);
    }

    /**
     *  Run any pre-apply processing a subclass implementation deems essential to processing.
     *
     * @param dataCollection the data collection in question
     * @throws APException if there are any issues
     */
    protected void runPreApplyProcessing(final APDataCollection dataCollection) throws APException {
    	//noop
    }

    /**
     * Maintain dependent indices. Default implementation is no-op!
     *
     * @param dataCollection the data collection in question
     * @throws APException if there are any issues
     */
    protected void maintainDependentIndices(final APDataCollection dataCollection) throws APException {
    }

    /**
     *  Run any post-apply processing a subclass implementation deems essential to processing.
     *
     * @param dataCollection  the data collection in question
     * @throws APException if there are any issues
     */
    protected void runPostApplyProcessing(final APDataCollection dataCollection) throws APException {
    	//noop
    }

    /**
     * Builds a log label: the element name, then name=value for each attribute, ending with a
     * space.
     */
    private static String getElementEyeCatcher(final Element element) {
        StringBuilder elementState = new StringBuilder(element.getName());
        List<Attribute> attributes = element.getAttributes();
        for (Attribute attribute : attributes) {
            elementState.append(' ');
            elementState.append(attribute.getName());
            elementState.append('=');
            elementState.append(attribute.getValue());
        }
        elementState.append(' ');
        return elementState.toString();
    }

    protected int processInvalidIdRefContent(final APDataCollection dataCollection) {

        // A new finder is made on each pass, so its id map reflects removals made by earlier
        // passes.
        InvalidIdRefFinder invalidIdRefFinder = new InvalidIdRefFinder(dataCollection);
        dataCollection.accept(invalidIdRefFinder);

        int elementsRemoved = 0;

        List<Attribute> invalidIdRefAttributes = invalidIdRefFinder.getInvalidIdRefAttributes();
        // All invalid references are gathered during the visit and changed only afterwards, so the
        // visit never walks a tree that is being modified.
        for (Attribute invalidIdRef : invalidIdRefAttributes) {
            Element elementWithInvalidIdRef = invalidIdRef.getParent();
            InvalidIdRefHandlingMode handlingMode = getInvalidIdRefHandlingMode(invalidIdRef);
            // An element with no parent is neither removed nor counted.
            if (handlingMode.equals(InvalidIdRefHandlingMode.REMOVE_AGGREGATE)) {
                Element parent = elementWithInvalidIdRef.getParentElement();
                if (parent != null) {
                    parent.removeContent(elementWithInvalidIdRef);
                    elementsRemoved++;
                    dataCollection.setDirtyFlag(true);
                    LOGGER.info( "Removed child element: " + getElementEyeCatcher(elementWithInvalidIdRef) +
                    		" with invalid id reference " + invalidIdRef.getName() + " from parent: " + getElementEyeCatcher(parent));
                }
            } else if (handlingMode.equals(InvalidIdRefHandlingMode.REMOVE_IDREF)) {
            	// only the reference attribute is removed, not the element carrying it
            	LOGGER.info( "Removing id reference " + invalidIdRef.getName() + " from element: " +
            			getElementEyeCatcher(elementWithInvalidIdRef));
            	// Removing only the attribute does not add to elementsRemoved, so it never causes
            	// another pass by itself.
            	elementWithInvalidIdRef.removeAttribute(invalidIdRef);
            	dataCollection.setDirtyFlag(true);
            }
        }

        return elementsRemoved;
    }

    protected void processEmptyAggregateContent(final APDataCollection dataCollection) {
        emptyAggregateRemover.removeEmptyAggregates(dataCollection);
    }

    /**
     * Determines how an invalid id reference is to be handled, based on the remove_XXXX settings.
     *
     * @param invalidIdRef the invalid id reference attribute
     * @return {@link InvalidIdRefHandlingMode}
     */
    protected InvalidIdRefHandlingMode getInvalidIdRefHandlingMode(final Attribute invalidIdRef) {
        // Aggregate removal takes precedence over reference removal. With DO_NOTHING the attribute
        // stays and is found again on any later pass.
        if (removeAggregatesWithInvalidIdRefs) {
            return InvalidIdRefHandlingMode.REMOVE_AGGREGATE;
        }
        if (removeInvalidIdRefs) {
            return InvalidIdRefHandlingMode.REMOVE_IDREF;
        }
        return InvalidIdRefHandlingMode.DO_NOTHING;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void initialize(final ReferentialIntegrityVariables variables) {

        this.variables = variables;
        AppProperties props = AppProperties.getAppProperties();

        // Empty aggregate removal defaults to on only when policy change management is not in
        // effect. The same applies to dependent index maintenance below.
        removeEmptyAggregates = props.getTrueFalseBooleanProperty(resolvePropertyName(variables, "remove_empty_aggregates"), !variables.policyChangeManagementIsInEffect());
        removeAggregatesWithInvalidIdRefs = props.getTrueFalseBooleanProperty(resolvePropertyName(variables,
                "remove_aggregates_with_invalid_idrefs"), false);

        // remove_invalid_idrefs is read only when aggregates are not being removed. Otherwise the
        // field keeps its previous value.
        if (!removeAggregatesWithInvalidIdRefs) {
            removeInvalidIdRefs = props.getTrueFalseBooleanProperty(resolvePropertyName(variables, "remove_invalid_idrefs"), true);
        }

        if (removeEmptyAggregates) {

            // Each token also names its own retain-list property,
            // element_paths_to_retain_values.<path>, resolved with the same prefixes.
            List<String> elementPathsToIgnoreValuesList = props.getPropertyAsTokens(resolvePropertyName(variables, "element_paths_to_ignore_values"), null, false);
            emptyAggregateRemover = new MyEmptyAggregateRemover(elementPathsToIgnoreValuesList);

            Map<String, List<String>> elementPathsToRetainValues = new HashMap<String, List<String>>();
            for (String ignorePath : elementPathsToIgnoreValuesList) {
                List<String> elementPathsToRetainValuesList =
                    props.getPropertyAsTokens(resolvePropertyName(variables, "element_paths_to_retain_values." + ignorePath), null, false);
                // A path with no retained values gets no map entry, so any value at that path can
                // be ignored.
                if (null != elementPathsToRetainValuesList && !elementPathsToRetainValuesList.isEmpty()) {
                    elementPathsToRetainValues.put(ignorePath, elementPathsToRetainValuesList);
                }
            }
            ((MyEmptyAggregateRemover) emptyAggregateRemover).setElementPathsToRetainValues(elementPathsToRetainValues);
        }

        autoMaintainDependentIndices = props.getTrueFalseBooleanProperty(resolvePropertyName(variables, "maintain_dependent_indices"), !variables.policyChangeManagementIsInEffect());
    }

    public ReferentialIntegrityVariables getVariables() {
        return variables;
    }


    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        stateAsString.append("supporting class name: ");
        stateAsString.append(this.getClass().getName());
        stateAsString.append("; remove_empty_aggregates = ");
        stateAsString.append(removeEmptyAggregates);
        stateAsString.append(", remove_aggregates_with_invalid_idrefs = ");
        stateAsString.append(removeAggregatesWithInvalidIdRefs);
        stateAsString.append(", remove_invalid_idrefs = ");
        stateAsString.append(removeInvalidIdRefs);
        stateAsString.append(", maintain_dependent_indices = ");
        stateAsString.append(autoMaintainDependentIndices);
        if (emptyAggregateRemover != null) {
            stateAsString.append(", ");
            stateAsString.append(emptyAggregateRemover);
        }
        return stateAsString.toString();
    }

    /**
     * Getter
     * @return remove_empty_aggregates property value
     */
    public boolean removeEmptyAggregates() {
        return removeEmptyAggregates;
    }

    /**
     * Getter
     * @return remove_aggregates_with_invalid_idrefs property value
     */
    public boolean removeAggregatesWithInvalidIdRefs() {
        return removeAggregatesWithInvalidIdRefs;
    }

    /**
     * Getter
     * @return remove_invalid_idrefs property value
     */
    public boolean removeInvalidIdRefs() {
    	return removeInvalidIdRefs;
    }

    /**
     * Getter
     * @return maintain dependent indices flag
     */
    public boolean maintainDependentIndices() {
    	return autoMaintainDependentIndices;
    }

    /**
     * Resolves the application property name for the given base property name.
     *
     * @param variables ReferentialIntegrityVariables
     * @param basePropertyName base application property name
     * @return the resolved property name
     */
    protected static String resolvePropertyName(final ReferentialIntegrityVariables variables, final String basePropertyName) {
        // Prefixes are built in lookup order. For example, LOB code ABC with policy change
        // management in effect gives ABC.policychange, ABC, policychange; without it, the only
        // prefix is ABC.
        List<String> prefixes = new ArrayList<String>();
        LOBCode lobCode = variables.getLOBCode();
        if (variables.policyChangeManagementIsInEffect()) {
            prefixes.add(lobCode.getCode() + '.' + POLICY_CHANGE);
        }

        prefixes.add(lobCode.getCode());
        if (variables.policyChangeManagementIsInEffect()) {
            prefixes.add(POLICY_CHANGE);
        }

            String resolvedPropertyName = AppProperties.getAppProperties().resolvePropertyName(prefixes, basePropertyName);
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.fine("Base property name: " + basePropertyName + " resolved as: " + resolvedPropertyName);
            }
            return resolvedPropertyName;

    }

}
