package com.quatator.domXML.widgets;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.utils.TypeStringAssociation;

import org.jdom2.Element;

/**
 * This class hides some of the details of finding and identifying the policy type associated
 * with policy data contained in a {@code APDataCollection} object.  Please see the {@code APDataCollection}
 * class for additional information on policy data objects.
 */
public class PolicyType {

  public static final int POLICY_TYPE_UNKNOWN = 0;
  public static final int PERSONAL_POLICY_TYPE = 1;
  public static final int COMMERCIAL_POLICY_TYPE = 2;
  public static final int FARMRANCH_POLICY_TYPE = 3;
  private static final TypeStringAssociation [] POLICY_TYPE_DESCRIPTION_TBL = {
    new TypeStringAssociation(COMMERCIAL_POLICY_TYPE, "COMMERCIAL_POLICY_TYPE"),
    new TypeStringAssociation(PERSONAL_POLICY_TYPE, "PERSONAL_POLICY_TYPE"),
    new TypeStringAssociation(FARMRANCH_POLICY_TYPE, "FARMRANCH_POLICY_TYPE"),
    new TypeStringAssociation(POLICY_TYPE_UNKNOWN, "POLICY_TYPE_UNKNOWN")
  };

  /**
   * A helper that traverses accord records to find policy aggregates and determine their types.
   */
  private static class PolicyAggregateFinder implements IAPDataCollectionVisitor {
    private static final String PERSONAL_POLICY_AGGREGATE_NAME = "PersPolicy";
    private static final String COMMERCIAL_POLICY_AGGREGATE_NAME = "CommlPolicy";
    private static final String FARM_RANCH_POLICY_AGGREGATE_NAME = "FarmRanchPolicy";
    private static final String [] INDETERMINATE_POLICY_AGGREGATE_NAMES = {"Policy", "PartialPolicy"};
    private int policyType = POLICY_TYPE_UNKNOWN;
    private String policyAggregateElementPath;

    /**
     * Traversal stops at the first element that settles a known policy type. Until then it
     * continues.
     */
    @Override
    public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {

      String elementName = element.getName();

      // PersPolicy, CommlPolicy and FarmRanchPolicy set the type directly. Policy and
      // PartialPolicy only record a path, and a LOBCd counts only after such a path is recorded.
      if (elementName.equals(PERSONAL_POLICY_AGGREGATE_NAME)) {
        policyType = PERSONAL_POLICY_TYPE;
      } else if (elementName.equals(COMMERCIAL_POLICY_AGGREGATE_NAME)) {
        policyType = COMMERCIAL_POLICY_TYPE;
      } else if (elementName.equals(FARM_RANCH_POLICY_AGGREGATE_NAME)) {
        policyType = FARMRANCH_POLICY_TYPE;
      } else if (isIndeterminatePolicyAggregateName(elementName)) {
        // While the type is still unknown, a later Policy or PartialPolicy replaces the path
        // recorded earlier.
        policyAggregateElementPath = elementPath;
      } else if (elementName.equals("LOBCd") && policyAggregateElementPath != null) {
        // An unrecognised LOB code leaves the type unknown, so traversal continues and a later
        // LOBCd may decide it.
        policyType = LOBCode.getLOBType(element.getTextTrim()).getPolicyType();
      }

      if (policyType != POLICY_TYPE_UNKNOWN) {

        // When the type came from a LOBCd, the path recorded for the enclosing Policy or
        // PartialPolicy is kept; otherwise it is the matched element's own path.
        if (policyAggregateElementPath == null) {
          policyAggregateElementPath = elementPath;
        }
        return false;
      } else {
        return true;
      }
    }

    private boolean isIndeterminatePolicyAggregateName(String elementName) {
      for (int ix = 0; ix < INDETERMINATE_POLICY_AGGREGATE_NAMES.length; ++ix) {
        if (INDETERMINATE_POLICY_AGGREGATE_NAMES[ix].equals(elementName)) {
          return true;
        }
      }

      return false;
    }

    public int getPolicyType() {
      return policyType;
    }

    public String getPolicyAggregateElementPath() {
      // Null when no policy aggregate was seen. It can be non-null while the type remains unknown.
      return policyAggregateElementPath;
    }
  }

  /**
   * Filled once by the constructor, so the type and path reflect the data as it was at
   * construction.
   */
  private final PolicyAggregateFinder policyAggregateFinder = new PolicyAggregateFinder();

  /**
   * Constructor that identifies the specified policy data object.
   *
   * @param policyData an {@code APDataCollection} object
   */
  public PolicyType(APDataCollection policyData) {

    policyData.accept(policyAggregateFinder);
  }

  /**
   * Gets the policy type associated with this object.
   *
   * @return a policy type identifier, as defined by the POLICY_TYPE* constants in this class.
   */
  public int getPolicyType() {

    return policyAggregateFinder.getPolicyType();
  }

  /**
   * Gets the element path for the Policy Aggregate element associated with this object.
   *
   * @return the element path for the Policy Aggregate element associated with this object.
   */
  public String getPolicyAggregateElementPath() {

    return policyAggregateFinder.getPolicyAggregateElementPath();
  }

  /**
   * Gets the string description for the policy type specified.
   *
   * @param policyType a policy type identifier, as defined by the POLICY_TYPE* constants in this class.
   * @return the string description for the policy type specified.
   */
  public static String getDescriptionForType(int policyType) {

    return TypeStringAssociation.getDescription(POLICY_TYPE_DESCRIPTION_TBL, policyType);
  }

  /**
   * Gets a string representation of this object.
   *
   * @return a string representation of this object.
   */
  @Override
  public String toString() {

    StringBuilder stateAsString = new StringBuilder();
    stateAsString.append(getDescriptionForType(getPolicyType()));
    stateAsString.append(", policy element name used: ");
    stateAsString.append(policyAggregateFinder.getPolicyAggregateElementPath());

    return stateAsString.toString();
  }
}
