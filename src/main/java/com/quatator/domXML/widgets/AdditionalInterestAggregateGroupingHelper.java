package com.quatator.domXML.widgets;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

/**
 * A utility to logically group AdditionalInterest Aggregates in various
 * Accord document structures.
 */
public class AdditionalInterestAggregateGroupingHelper {

  /**
   * Collects every element named AdditionalInterest, in traversal order. visit always returns
   * true, so the whole document is scanned.
   */
  private static class AdditionalInterestAggregateFinder implements IAPDataCollectionVisitor {

    private final List<Element> aiAggregates = new ArrayList<>(10);

    public AdditionalInterestAggregateFinder(APDataCollection apData) {
      // The traversal runs once, here. The collected elements are a snapshot, and later moves do
      // not change which elements were found.
      apData.accept(this);
    }

    @Override
    public boolean visit(APDataCollection apData, Element element, String elementPath,
        APDOMMetaInfo elementSchemaInfo) {

      if (element.getName().equals(ADDITIONAL_INTEREST)) {
        aiAggregates.add(element);
      }

      return true;
    }

    public Element[] getAdditionalInterestAggregates() {
      return ArrayHelper.copyToArray(aiAggregates, Element.class);
    }

  };

  private static class AdditionalInterestParentFinder implements IAPDataCollectionVisitor {

    private final Set<String> aiParentKeys = new HashSet<>();
    private final Map<String, Element> aiParentElements = new HashMap<>();

    /**
     * Populates a Set with all IdRef atributes found in AdditionalInterest Aggregates.
     *
     * @param apData
     * @param additionalInterests
     */
    public AdditionalInterestParentFinder(APDataCollection apData, Element[] additionalInterests) {
      for (int ix = 0; ix < additionalInterests.length; ++ix) {

        Element aiElement = additionalInterests[ix];
        // An AdditionalInterest without an IdRef adds no key, so it cannot lead to a parent
        // lookup.
        String idRef = aiElement.getAttributeValue(IDREF_ATTRIBUTE_NAME);
        if (!StringUtilities.isEmpty(idRef)) {
          aiParentKeys.add(idRef);
        }
      }

      // Now, we use the set of IdRefs to conduct our search 1 time through the whole JDOM and
      // ensure caching of found parent Elements. We could not do this in the visit
      // method because there is no telling where in the document traversal an additional interest
      // parent may appear.
      apData.accept(this);
    }

    @Override
    public boolean visit(APDataCollection apData, Element element, String elementPath,
        APDOMMetaInfo elementSchemaInfo) {

      String candidateIdValue = element.getAttributeValue(ID_ATTRIBUTE_NAME);
      if (aiParentKeys.contains(candidateIdValue)) {

        // When several elements share a matching id, the last one visited is kept.
        aiParentElements.put(candidateIdValue, element);
      }
      return true;
    }

    /**
     * @param idRefValue Parent key value that was found in the AI Aggregate
     *
     * @return The parent element that matches the specified idRefValue.
     */
    public Element getParentAggregate(String idRefValue) {
      return aiParentElements.get(idRefValue);
    }
  }

  /**
   * The Id Attribute name.
   */
  private static final String ID_ATTRIBUTE_NAME = "id";

  /**
   * The ID Reference Attribute name.
   */
  private static final String IDREF_ATTRIBUTE_NAME = "IdRef";

  /**
   * The RelatedType Aggregate name.
   */
  private static final String RELATED_TYPE_NAME = "RelatedType";

  /**
   * AdditionalInterest Aggregate name.
   */
  private static final String ADDITIONAL_INTEREST = "AdditionalInterest";

  /**
   * This is provided when we know the exact xpath of the parent policy.
   */
  private String parentPolicyXPath;

  /**
   * Default Constructor.
   */
  public AdditionalInterestAggregateGroupingHelper() {
    // Default constructor.
  }

  /**
   * Constructor.
   *
   * @param parentPolicyXPath
   */
  public AdditionalInterestAggregateGroupingHelper(String parentPolicyXPath) {
    this.parentPolicyXPath = parentPolicyXPath;
  }

  /**
   * Groups any AdditionalInterest Aggregates that are independent of their
   * parent policies by appending them to their containing policy Aggregate.
   * Additionally, this step relies on an additional element (RelatedType) to
   * also exist within the AdditionalInterest Aggregate. We store the original
   * parent type to ensure we can return the AdditionalInterest to their
   * rightful parent
   *
   * @param apData APData Collection object.
   */
  public void groupAggregates(APDataCollection apData) {

    // Ensure a consistent JDOM by setting all aggregate id attribute values for the whole JDOM.
    apData.updateIdAttributes(null, null);
    AdditionalInterestAggregateFinder aiAggregateFinder = new AdditionalInterestAggregateFinder(apData);
    Element[] aiElements = aiAggregateFinder.getAdditionalInterestAggregates();
    // Resolved once before the loop, so every AdditionalInterest is moved to the same target.
    String targetXpath = determineTargetXpath(apData);

    for (int ix = 0; ix < aiElements.length; ++ix) {

      Element aiElement = aiElements[ix];
      // Captured before any move so that the original parent's id and name are recorded.
      Element currentParent = aiElements[ix].getParentElement();

      // Get the absolute xpath of its current parent.
      ElementPathExpression parentXPathExpression = ElementPathExpression.create(currentParent, true);

      // Relies on the id refresh above. This id becomes the IdRef that slotAggregates later
      // matches against parent ids.
      String parentId = currentParent.getAttributeValue(ID_ATTRIBUTE_NAME);
      String parentName = currentParent.getName();

      // --------------------------------------------------------------------------------
      // Move the AI to the new target parent aggregate.
      // --------------------------------------------------------------------------------
      Aggregate aiAggregate = new Aggregate(aiElement);

      // Set the IdRef for the detached AdditionalInterest element.
      aiElement.setAttribute(IDREF_ATTRIBUTE_NAME, parentId);

      // Create a Related Type element and set the value.
      Element relatedType = new Element(RELATED_TYPE_NAME, aiElement.getNamespace());
      relatedType.setText(parentName);

      // Move the newly created RelatedType Aggregate onto the AdditionalInterest Aggregate.
      Aggregate relatedTypeAggregate  = new Aggregate(relatedType);
      // Computed after the IdRef is set and before any move, so RelatedType is appended where the
      // AdditionalInterest currently sits.
      ElementPathExpression currentAIXPathExpression = ElementPathExpression.create(aiElement, true);
      relatedTypeAggregate.appendTo(apData, currentAIXPathExpression.getExpressionWithAllPredicates(), null);

      // Physically relocate the AdditionalInterest Aggregate to the appropriate parent element.
      if (!parentXPathExpression.getExpressionWithOnlyElementHierarchy().equals(targetXpath)) {
        aiAggregate.moveTo(apData, targetXpath, null);
      }
    }
  }

  /**
   * Restores AdditionalInterest Aggregates that were previously physically
   * decoupled from their parents by {@link #groupAggregates(APDataCollection)}.
   *
   * @param apData APData Collection object.
   */
  public void slotAggregates(APDataCollection apData) {

    // Ids are refreshed again so that the IdRef values written by groupAggregates can be matched
    // against current id attributes.
    apData.updateIdAttributes(null, null);
    AdditionalInterestAggregateFinder aiAggregateFinder = new AdditionalInterestAggregateFinder(apData);
    Element[] aiElements = aiAggregateFinder.getAdditionalInterestAggregates();
    AdditionalInterestParentFinder aiParentFinder = new AdditionalInterestParentFinder(apData, aiElements);

    for (int ix = 0; ix < aiElements.length; ++ix) {

      Element aiElement = aiElements[ix];
      Element currentParent = aiElement.getParentElement();

      String idRef = aiElement.getAttributeValue(IDREF_ATTRIBUTE_NAME);
      // An AdditionalInterest without an IdRef is left untouched.
      if (!StringUtilities.isEmpty(idRef)) {

        // Get the original parent in which the AdditionalInterest Aggregate belongs.
        Element newParent = aiParentFinder.getParentAggregate(idRef);
        // With no element carrying the matching id, the AdditionalInterest keeps its IdRef and
        // RelatedType and stays where it is.
        if (newParent != null) {

          // Get the absolute xpath of the original parent.
          ElementPathExpression parentXPathExpression = ElementPathExpression.create(newParent, true);

          Aggregate aiAggregate = new Aggregate(aiElement);

          // Remove the IdRef attribute from the AdditionalInterestElement.
          aiElement.removeAttribute(IDREF_ATTRIBUTE_NAME);

          // Get the absolute xpath for the RelatedType element and delete the element.
          ElementPathExpression currentAIXPathExpression = ElementPathExpression.create(aiElement, true);
          String relatedTypeXPath = currentAIXPathExpression.getExpressionWithAllPredicates() +
                                    "." + RELATED_TYPE_NAME;
          // The count check means an AdditionalInterest that never got a RelatedType is still
          // handled without attempting a delete.
          if (apData.getCount(relatedTypeXPath) > 0) {
            apData.deleteElement(relatedTypeXPath);
          }

          // Bring it home
          if (currentParent != newParent) {
            aiAggregate.moveTo(apData, parentXPathExpression.getExpressionWithAllPredicates(), null);
          }
        }
      }
    }
  }

  private String determineTargetXpath(APDataCollection apData) {
    // An explicit path given at construction takes precedence over discovering the policy
    // aggregate in the data.
    if (parentPolicyXPath != null) {
      return parentPolicyXPath;
    }
    PolicyType policyType = new PolicyType(apData);
    return policyType.getPolicyAggregateElementPath();
  }
  
}
