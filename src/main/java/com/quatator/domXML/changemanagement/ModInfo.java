package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IXMLConstants;
import com.quatator.domXML.RandomGUID;
import com.quatator.utils.AppProperties;
import com.quatator.utils.TypeStringAssociation;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

/**
 * This class retains information about a data change also known as a
 * "Modification Info" data change.
 * <pre>
 * ActionCd code:   description
 * 1 (A)        An Aggregate Document Object was added
 * 2 (M)        A single field within the Aggregate Document Value was changed.
 * 4 (D)        An Aggregate Document Object was deleted
 * 8 (R)        A relationship was changed. This relationship ends
 * at the Aggregate Domain Object
 * </pre>
 * A modification info instance contains the following key information:
 * <li> Domain aggregate element path
 * <li> An Id reference
 * <li> Previous Value for changed data
 * <li> Previous Ref List if supporting previous aggregate relationships
 */
public class ModInfo implements Comparable<ModInfo> {
	/**
	 * A previous Ref Name code used indicate MOVE changes in the hierarchy.
	 * Typically used when a relationship is modified.
	 */
	public static final String MOVE_AGGREGATE_FLAG_VALUE = "@Parent";

	/**
	 * The correlation table for action codes
	 */
	private static final TypeStringAssociation ACTION_CODE_TXLATE_TBL[] = {
			new TypeStringAssociation(IXMLConstants.ADD_ACTION, "A"),
			new TypeStringAssociation(IXMLConstants.CHANGE_ACTION, "M"),
			new TypeStringAssociation(IXMLConstants.DELETE_ACTION, "D"),
			new TypeStringAssociation(IXMLConstants.RELATIONSHIP_CHANGE_ACTION, "R") };
	/**
	 * Hold the action code to associate with the modification information.
	 */
	private final int actionCode;

	/**
	 * previous value for modified data
	 */
	private String previousValue;

	/**
	 * A previous list of Aggregate Ref (ex: ContactRef) for modified list data
	 */
	private Set<String> previousRefs;

	/**
	 * The Ref Name Cd used in conjunction with something like "ParentRefs" or "@ContactRef".
	 * This value indicate which ref name was modified for a particular entity and in conjunction with
	 * previousRefs denotes what exactly was this previous relationship action modification.
	 */
	private String previousRefName;



	/**
	 * DOM element XPath expression.
	 * This path points to the location of the first occurring DOM aggregate being modified.
	 */
	private ElementPathExpression domainAggregateXPath;

	/**
	 * Path of the aggregate before the modification. When no change description has been set, its
	 * full expression becomes the ChangeDesc on output.
	 */
	private ElementPathExpression beforeDomainAggregateXPath;
	/**
	 * Modification info ID
	 */
	private final String id;
	/**
	 * The reference IdRef to the Aggregate instance being modified.
	 */
	private final String idRef;

	/**
	 * Optional. It may be filled in on the first call to createACORDModInfoElement (see there).
	 */
	private String changeDesc;

	/**
	 * Constructor
	 *
	 * @param actionCode action code
	 * @param domainAggregateXPath aggregate XPath expression
	 * @param idRef the reference IdRef to the Aggregate instance modified
	 */
	public ModInfo(int actionCode, ElementPathExpression domainAggregateXPath, String idRef) {
		this.actionCode = actionCode;
		this.domainAggregateXPath = domainAggregateXPath;
		this.idRef = idRef;
		// A fresh id is generated for every instance, so two instances with identical content
		// still have different ids. The id takes no part in equals or compareTo.
		id = RandomGUID.generateGUID(2);
	}

	/**
	 * Constructor
	 *
	 * @param actionCode action code
	 * @param domainAggregateXPath aggregate XPath expression
	 * @param idRef the reference IdRef to the Aggregate instance modified
	 */
	public ModInfo(int actionCode, String domainAggregateXPath, String idRef) {
		this(actionCode, new ElementPathExpression(domainAggregateXPath), idRef);
	}

	/**
	 * Create a ACORD compliant ModInfo element
	 *
	 * @param containerAggregateName The ACORD mod info container elements name.
	 * @param buildAggregateXPathElement Indicates whether the create element should contain the aggregate XPath name.
	 * @param modInfoMetaInfo apDOMMetaInfo The ACORD mod info container elements meta info.
	 * @return The create DOM element.
	 */
	public Element createACORDModInfoElement(String containerAggregateName, boolean buildAggregateXPathElement,
			APDOMMetaInfo modInfoMetaInfo) {


		Element modInfo = new Element(containerAggregateName);

		// We will add an ID attribute to the ModInfo aggregate
		// if that aggregate instance supports an ID attribute.
		if (modInfoMetaInfo.hasIdAttribute()) {
			// The id attribute is written only when the container's meta info supports one. IdRef
			// is always written.
			modInfo.setAttribute("id", id);
		}
		modInfo.setAttribute("IdRef", idRef);

		Element actionCdElement = new Element("ActionCd");
		actionCdElement.setText(actionDescriptionFromCode(actionCode));
		modInfo.addContent(actionCdElement);

		// PreviousValue is emitted only for a single field change (code 2).
		if (actionCode == IXMLConstants.CHANGE_ACTION) {
			Element previousValueElement = new Element("PreviousValue");
			previousValueElement.setText(previousValue);
			modInfo.addContent(previousValueElement);
		}

		// RefNameCd with its PreviousRefs attribute is emitted only for a relationship change
		// (code 8).
		if (actionCode == IXMLConstants.RELATIONSHIP_CHANGE_ACTION) {
			Element refNameCdElement = new Element("RefNameCd");
			refNameCdElement.setText(previousRefName);

			// Refs are joined with single spaces, for example {c1, c2} gives "c1 c2". With no refs
			// the attribute is the empty string. Order follows HashSet iteration, not the order
			// the refs were added.
			StringBuilder buf = new StringBuilder();
			if (previousRefs != null) {
				for (Iterator<String> it = previousRefs.iterator(); it.hasNext();) {
					String idRefValue = it.next();
					if (buf.length() > 0) {
						buf.append(' ');
					}
					buf.append(idRefValue);
				}
			}
			refNameCdElement.setAttribute("PreviousRefs", buf.toString());
			modInfo.addContent(refNameCdElement);
		}

		// This assigns the field itself, so later getChangeDesc calls return the derived text. A
		// later setBeforeDomainElementPathExpression will not replace it.
		if (changeDesc == null && beforeDomainAggregateXPath != null){
			changeDesc = beforeDomainAggregateXPath.getExpressionWithAllPredicates();
		}

		if (changeDesc != null){
			Element changeDescEl = new Element("ChangeDesc");
			changeDescEl.setText(changeDesc);
			modInfo.addContent(changeDescEl);
		}

		// domainAggregateXPath must be non-null when this flag is set.
		if (buildAggregateXPathElement) {
			Element changeDescr = new Element("AP_DomainAggregateXPath");
			changeDescr.setText(domainAggregateXPath.getExpressionWithAllPredicates());
			modInfo.addContent(changeDescr);
		}

		return modInfo;
	}

	/**
	 * Gets the action code
	 *
	 * @return action code
	 */
	public int getActionCode() {
		return actionCode;
	}

	/**
	 * Gets the domain aggregate XPath Expression
	 *
	 * @return aggregate path
	 */
	public String getDomainAggregateXPath() {
		return domainAggregateXPath.getExpressionWithAllPredicates();
	}

	/**
	 * Gets the domain aggregate element path expression.
	 *
	 * @return domain aggregate element path expression
	 */
	public ElementPathExpression getDomainAggregateElementPathExpression() {
		return domainAggregateXPath;
	}

	/**
	 * Gets the modification info ID
	 *
	 * @return modification info ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the referenced domain aggregate ID
	 *
	 * @return domain aggregate ID
	 */
	public String getDomainAggregateId() {
		return idRef;
	}

	/**
	 * Gets the previous aggregate references.
	 * This available when a relationship or aggregation list order has been modified.
	 * @return previous aggregate references
	 */
	public Set<String> getPreviousRefs() {
		return previousRefs;
	}

	/**
	 * Gets the previous aggregate references as an delimited string using the supplied delimiter.
	 * This available when a relationship or aggregation list order has been modified.
	 *
	 * @param delimiter string delimiter
	 * @return previous aggregate references
	 */
	public String getPreviousRefsAsDelimitedString(String delimiter) {
		String delim = delimiter;
		// A null delimiter falls back to a single space, which matches the ACORD PreviousRefs
		// format.
		if (delim == null) {
			delim = " ";
		}
		StringBuilder buf = new StringBuilder();
		if (previousRefs != null) {
			for (Iterator<String> it = previousRefs.iterator(); it.hasNext();) {
				String prevRef = it.next();
				if (buf.length() > 0) {
					buf.append(delim);
				}
				buf.append(prevRef);
			}
		}
		return buf.toString();
	}

	/**
	 * Gets the previous value
	 * This available when a single field value has been changed.
	 * @return previous value
	 */
	public String getPreviousValue() {
		return previousValue;
	}

	/**
	 * Sets the previous value
	 * This should be supplied when a single field value has been changed.
	 * @param previousValue previous value
	 */
	public void setPreviousValue(String previousValue) {
		this.previousValue = previousValue;
	}

	/**
	 * Adds a previous ref to the list
	 * This aggregate reference should be supplied when a relationship or aggregation list order has been modified.
	 * @param prevRefName the Ref name (ex: Parent) that was modified
	 * @param previousRefValue the previous ref value
	 */
	public void addPreviousRef(String prevRefName, String previousRefValue) {
		// The set is created lazily, so getPreviousRefs returns null until the first ref is added.
		// Duplicate values collapse.
		if (previousRefs == null) {
			previousRefs = new HashSet<>();
		}
		// Each call overwrites the ref name, so one instance holds refs for a single ref name.
		// ModInfoCreator keeps one instance per attribute name for this reason.
		previousRefName = prevRefName;
		previousRefs.add(previousRefValue);
	}

	/**
	 * Build string representation for this instance.
	 * @return string representation
	 */
	@Override
	public String toString() {
		StringBuilder dumpBuffer = new StringBuilder();

		dumpBuffer.append("ModInfo id=");
		dumpBuffer.append(id);
		dumpBuffer.append(" IdRef=");
		dumpBuffer.append(idRef);
		dumpBuffer.append(AppProperties.LINE_BREAK);
		dumpBuffer.append("ActionCd");
		dumpBuffer.append('=');
		dumpBuffer.append(actionDescriptionFromCode(actionCode));
		dumpBuffer.append(AppProperties.LINE_BREAK);

		if (previousValue != null) {
			dumpBuffer.append("PreviousValue" + "=");
			dumpBuffer.append("'");
			dumpBuffer.append(previousValue);
			dumpBuffer.append("'");
			dumpBuffer.append(AppProperties.LINE_BREAK);
		}
		dumpBuffer.append("Domain aggregate XPath=");
		dumpBuffer.append("'");
		dumpBuffer.append(domainAggregateXPath.getExpressionWithAllPredicates());
		dumpBuffer.append("'");
		dumpBuffer.append(AppProperties.LINE_BREAK);
		// The PreviousRefs line is written only when refs exist, but the line break below is
		// always appended.
		if (previousRefs != null && !previousRefs.isEmpty()) {
			Iterator<String> it = previousRefs.iterator();
			dumpBuffer.append("PreviousRefs" + " in relation to :'" + previousRefName
					+ "'");
			while (it.hasNext()) {
				String idRefValue = it.next();
				dumpBuffer.append(' ');
				dumpBuffer.append(idRefValue);
			}
		}
		dumpBuffer.append(AppProperties.LINE_BREAK);
		if (changeDesc != null){
			dumpBuffer.append("ChangeDesc=" + "'" + changeDesc + "'");
			dumpBuffer.append(AppProperties.LINE_BREAK);
		}

		return dumpBuffer.toString();
	}

	/**
	 * Dump the modInfo contents to the target stream
	 * @param out The target stream to write to.
	 * @throws IOException Thrown when io exception occurs.
	 */
	public void dump(OutputStream out) throws IOException {
		// Encoded with the platform default charset.
		out.write(toString().getBytes());
	}

	/**
	 * Dump the modInfo contents to the console
	 * @throws IOException Thrown when io exception occurs.
	 */
	public void dump() throws IOException {
		dump(System.out);
	}

	/**
	 * Gets the diff change description for this modInfo.
	 * @return change description text; null if not set.
	 */
	public String getChangeDesc() {
		return changeDesc;
	}

	/**
	 * Sets the diff change description for this modInfo.
	 * @param changeDesc change description text
	 */
	public void setChangeDesc(String changeDesc) {
		this.changeDesc = changeDesc;
	}

	/**
	 * Gets the Ref Name of the modified previous refs associated for a relationship changed.
	 * @return previous or old ref name.
	 */
	public String getPreviousRefName() {
		return previousRefName;
	}

	/**
	 * Indicates if this modInfo instance is associated to a move from one parent to another.
	 * @return true if move related modInfo; false otherwise.
	 */
	public boolean isMoveAction() {
		// A move is a relationship change (code 8) whose ref name is exactly "@Parent".
		return actionCode == IXMLConstants.RELATIONSHIP_CHANGE_ACTION && previousRefName != null
				&& previousRefName.equals(MOVE_AGGREGATE_FLAG_VALUE);
	}

	/**
	 * Obtain action description from code provided
	 * @param actionCode an action code (1 added, 2 changed, 4 deleted, 8 relationship changed)
	 * @return the associated action description
	 */
	public static String actionDescriptionFromCode(int actionCode) {
		return TypeStringAssociation.getDescription(ACTION_CODE_TXLATE_TBL, actionCode);
	}

	/**
	 * Obtain action code from description provided
	 * @param actionDescription string description
	 * @return the associated action code
	 */
	public static int actionCodeFromDescription(String actionDescription) {
		return TypeStringAssociation.getType(ACTION_CODE_TXLATE_TBL, actionDescription);
	}

	/**
	 * Determines the combine action code of all modInfo[?].actionCode values.
	 * @param modInfos an array of modInfos
	 * @return the cumulative action code representation for all the action codes from the passed in array
	 */
	public static int determineCombinedActionCodes(ModInfo modInfos[]) {
		// Action codes are distinct bits, so OR-ing them produces a mask. For example A(1), M(2)
		// and R(8) give 11. An empty array gives 0.
		int combinedDetailedActionCode = 0;
		for (int ix = 0; ix < modInfos.length; ix++) {
			combinedDetailedActionCode |= modInfos[ix].getActionCode();
		}
		return combinedDetailedActionCode;
	}

	/**
	 * Find modInfo that matches a relationship change with the specified refNameCd
	 *
	 * @param modInfos modInfo array to search for the target with refNameCd.
	 * @param searchRefNameCd The refNameCd containing the target refNameCd modInfo.
	 * @return The modInfo associated with the specified refNameCd modification.
	 */
	public static ModInfo findRelationshipChangeWithRefNameCd(ModInfo modInfos[], final String searchRefNameCd) {
		// Returns the first code 8 entry whose ref name matches, or null when none does.
		// searchRefNameCd must be non-null.
		for (int ix = 0; ix < modInfos.length; ix++) {
			if (modInfos[ix].getActionCode() == IXMLConstants.RELATIONSHIP_CHANGE_ACTION
					&& searchRefNameCd.equals(modInfos[ix].getPreviousRefName())) {
				return modInfos[ix];
			}
		}
		return null;
	}

	/**
	 * Find modInfo that matches a move relationship change for this class
	 * @param modInfos modInfo array to search for the target move relationship modInfo.
	 * @return The modInfo associated with the moved relationship.
	 */
	public static ModInfo findMoveRelationshipChange(ModInfo modInfos[]) {
		return findRelationshipChangeWithRefNameCd(modInfos, MOVE_AGGREGATE_FLAG_VALUE);
	}

	/**
	 * Add the modInfo instances to the map. The map key will the corresponding
	 * IdRef value of each modinfo entry.
	 *
	 * @param modInfos
	 *            the source of the modInfo;
	 * @param map
	 *            the target map to add the modinfo entries to.
	 * @return The map containing all the modInfos.
	 */
	public static Map<String, ModInfo> addModInfosToMap(ModInfo modInfos[], Map<String, ModInfo> map) {
		// Keyed by IdRef, so a later modInfo for the same aggregate replaces an earlier one in the
		// map.
		for (int ix = 0; ix < modInfos.length; ix++) {
			map.put(modInfos[ix].getDomainAggregateId(), modInfos[ix]);
		}
		return map;
	}

	/**
	 * Copies the modInfo values of the map into an array.
	 * @param map containing modInfo instances
	 * @return The array containing all the modInfos.
	 */
	public static ModInfo[] copyModInfoMapToArray(Map<String,ModInfo> map) {
		// Array order follows the map's iteration order.
		ModInfo returnModInfos[] = new ModInfo[map.size()];
		int ix = 0;
		for (Iterator<Map.Entry<String,ModInfo>> it = map.entrySet().iterator(); it
				.hasNext();) {
			Map.Entry<String,ModInfo> entry = it.next();
			returnModInfos[ix++] = entry.getValue();
		}
		return returnModInfos;
	}

	@Override
	public int compareTo(ModInfo compareInstance) {
		// Subtraction cannot overflow because codes are 1 to 8. The order is: action code, then
		// IdRef, then path, then the type-specific fields.
		int diff = actionCode - compareInstance.actionCode;
		if (diff != 0) {
			return diff;
		}
		diff = idRef.compareTo(compareInstance.idRef);
		if (diff != 0) {
			return diff;
		}
		diff = domainAggregateXPath.compareTo(compareInstance.domainAggregateXPath);
		if (diff != 0) {
			return diff;
		}
		// For code 2 both previousValue fields must be non-null. For code 8 both previousRefName
		// and previousRefs must be non-null.
		if (actionCode == IXMLConstants.CHANGE_ACTION) {
			diff = previousValue.compareTo(compareInstance.previousValue);
			if (diff != 0) {
				return diff;
			}
		} else if (actionCode == IXMLConstants.RELATIONSHIP_CHANGE_ACTION) {
			diff = previousRefName.compareTo(compareInstance.previousRefName);
			if (diff != 0) {
				return diff;
			}
			// Equal sizes plus equal sorted elements means the same set, whatever the iteration order.
			diff = previousRefs.size() - compareInstance.previousRefs.size();
			if (diff != 0) {
				return diff;
			}
			Comparator<String> refOrder = Comparator.nullsFirst(Comparator.naturalOrder());
			String[] refs = previousRefs.toArray(new String[0]);
			String[] otherRefs = compareInstance.previousRefs.toArray(new String[0]);
			Arrays.sort(refs, refOrder);
			Arrays.sort(otherRefs, refOrder);
			for (int ix = 0; ix < refs.length; ix++) {
				diff = refOrder.compare(refs[ix], otherRefs[ix]);
				if (diff != 0) {
					return diff;
				}
			}
		}
		// diff is 0 here, so the instances are equal.
		return diff;
	}

	@Override
	public int hashCode() {
		// Only IdRef is hashed. This stays consistent with equals because equal instances always
		// share an IdRef.
		return idRef.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ModInfo) {
			// Equality is defined by compareTo, so the generated id is ignored.
			return compareTo((ModInfo) obj) == 0;
		}
		return false;
	}

	/**
	 * Returns element path expression identifying the aggregate element before modification associated with this modInfo
	 * @return element path expression
	 */
	public ElementPathExpression getBeforeDomainElementPathExpression(){
		return beforeDomainAggregateXPath;
	}

	/**
	 * sets element path expression identifying the aggregate element before modification associated with this modInfo
	 * @param beforeDomainAggregateXPath beforeDomainAggregateXPath element path expression
	 */
	public void setBeforeDomainElementPathExpression(ElementPathExpression beforeDomainAggregateXPath) {
		this.beforeDomainAggregateXPath = beforeDomainAggregateXPath;
	}

	/**
	 * sets element path expression identifying the aggregate element associated with this modInfo
	 * @param domainAggregateXPath domain aggregate element path expression
	 */
	public void setDomainAggregateXPath(ElementPathExpression domainAggregateXPath) {
		this.domainAggregateXPath = domainAggregateXPath;
	}
}
