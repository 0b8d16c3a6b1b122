package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IXMLConstants;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Diffs a before view against an after view of one data collection into a de-duplicated list of
 * ModInfos. It then writes them, plus copies of deleted aggregates, while the collection is
 * switched to the merge view. Results stay cached until invalidate().
 */
public class MergeManager {

    private static final Logger LOGGER = LoggingManager.getLogger(MergeManager.class.getPackage().getName());
    private final APDataCollection apData;

    // ModInfos and a unique list of ModInfos used to calculate differences
    private final List<ModInfo> modInfos = new LinkedList<>();
    /**
     * The same ModInfo is used as key and value, so an equal instance can be looked up and reused.
     * This relies on ModInfo equality and hashing.
     */
    private final Map<ModInfo, ModInfo> modInfoUniqueList = new HashMap<>();

    // Has the source data changed?
    private boolean sourceDataChangedSinceMerge = true;
    /**
     * Both flags start true, so the first diff and merge always run.
     */
    private boolean sourceDataChangedSinceDiff = true;

    // Path the hierarchy container of the ModInfo aggregate(s)
    private final String modInfoParentPath;
    private final APDOMMetaInfo modInfoMetaInfo;

    /** 
     * Default ModInfo tag when ModInfo aggregate schema information is not known
     */
    private static final String DEFAULT_MODINFO_TAG = "ModInfo";
    
    /**
     * The change aggregate for header modinfos
     */
    private final String changeContainerAggregateName;

    /**
     * The view to use to when constructing the before/left id maps
     */
    private final int beforeViewType;

    /**
     * The view to use to when constructing the after/right id maps
     */
    private final int afterViewType;

    /**
     * The merged document - a clone of the after view document.
     */
    private Document mergedDocument;

    /**
     * Set to true while in the merge method.
     * This flag prevents invalidate() from setting sourceDataChangedSinceDiff
     * when an aggregate is appended in merge during a view switch.
     */
    private boolean inMerge = false;

    /**
     * Indicate if the ModInfo aggregate should have a AP_DomainAggregateXPath element added
     */
    private final boolean buildAggregateXPathElement;

    /**
     * Ties a move ModInfo to the moved element in each view so its subtree can be diffed on its
     * own.
     */
    private static final class MovedAggregateInfo {

        private ModInfo movedModInfo;
        private Element afterAggregate;
        private Element beforeAggregate;

        private MovedAggregateInfo(ModInfo movedModInfo, Element afterAggregate, Element beforeAggregate) {
            this.movedModInfo = movedModInfo;
            this.afterAggregate = afterAggregate;
            this.beforeAggregate = beforeAggregate;
        }
    };

    /**
     * The view to use to generate document on the right side of the compare.
     *
     * @return int -  determined by the an APDataCollection constant. See APDataCollection#setViewType().
     */
    public int getAfterViewType() {
        return afterViewType;
    }

    /**
     * The view to use to generate document on the left side of the compare.
     *
     * @return int -  determined by the an APDataCollection constant. See APDataCollection#setViewType().
     */
    public int getBeforeViewType() {
        return beforeViewType;
    }

    /**
     * Contructs a new manager using the default change aggregate name when schema information is not known at the
     * header level.
     *
     * @param apData - The APDataCollection
     * @param beforeViewType int
     * @param afterViewType int
     */
    public MergeManager(APDataCollection apData,  int beforeViewType, int afterViewType) {
        this(DEFAULT_MODINFO_TAG, null, apData, beforeViewType, afterViewType);
    }

    /**
     * When no parent path is given, the parent path is taken from the schema key that holds the
     * aggregate name. For example, key A.B.ModInfo with name ModInfo gives position 4 and parent
     * A.B. A position of 0 or below gives the empty header-level parent.
     */
    public MergeManager(String changeContainerAggregateNameIn, String changeAggregateParentPathIn, APDataCollection apData, int beforeViewType, int afterViewType) {
        this.apData = apData;
        this.beforeViewType = beforeViewType;
        this.afterViewType = afterViewType;

        // Determine the ModInfo parent hierarchy
        this.changeContainerAggregateName = changeContainerAggregateNameIn; 
        String fullModInfoPath = null;
       
        if (changeAggregateParentPathIn == null) {
            Map.Entry<String, APDOMMetaInfo> entry = APDOMFactory.findFirstMetaInfoLike(apData.getName(),
                    changeContainerAggregateNameIn);
            if (entry == null) {
                throw new IllegalStateException("Could not find the schema information for the "
                    + changeContainerAggregateNameIn
                    + " aggreate for "
                    + " a collection name of '" + apData.getName() + "'");
            }
            String modInfoParent = entry.getKey();
            int pos = modInfoParent.indexOf(changeContainerAggregateNameIn);
            if (pos > 0) {
                modInfoParent = modInfoParent.substring(0, pos - 1);
            } else  {
                modInfoParent = "";
            }
            modInfoParentPath = modInfoParent;
            modInfoMetaInfo = entry.getValue();
            if (modInfoParent.length() > 0) {
                fullModInfoPath = modInfoParent + "." + changeContainerAggregateName;
            } else {
                fullModInfoPath = changeContainerAggregateName;
            }
        } else {
            modInfoParentPath = changeAggregateParentPathIn;
            if (modInfoParentPath.length() > 0) {
                fullModInfoPath = modInfoParentPath + "." + changeContainerAggregateName;
            } else {
                fullModInfoPath = changeContainerAggregateName;
            }

            // With an explicit parent path, schema information must exist at exactly parent.name
            // or construction fails.
            modInfoMetaInfo = apData.getMetaInfo(fullModInfoPath);
            if (modInfoMetaInfo == null) {
                throw new IllegalStateException("Could not find the schema information for the '" + fullModInfoPath
                + "' aggreate for a collection name of '" + apData.getName() + "'");
            }

        }
        String fullAPDomainAggregateXPath = fullModInfoPath + "." + "AP_DomainAggregateXPath";

        // Does the ModInfo aggregate schema contain an AP_DomainAggregateXPath element?
        buildAggregateXPathElement = apData.getMetaInfo(fullAPDomainAggregateXPath) != null;

    }

    /**
     * Invalidates the current diff and merge results. This will cause an adjustment diff and merge to be peformed on
     * next access.
     */
    public void invalidate() {

        // Only reset state if we are not in a merge or already invalidated
        if (!inMerge && !sourceDataChangedSinceDiff) {

            // This document has changed, so cause adjustment diff and merge to occur.
            sourceDataChangedSinceDiff = true;
            // Reached only when a diff has completed and no merge is running. Appends done by
            // merge itself therefore never mark the data dirty.
            sourceDataChangedSinceMerge = true;

            // Cleared so that getDocument() rebuilds the document on next access.
            this.mergedDocument = null;
        }
    }

    /**
     * Perform a diff using the before/left and after/right views
     */
    public void diff() {

        if (!sourceDataChangedSinceDiff) {
            return;
        }

        PerfObject diffPerf = PerfObjectCollector.startNew("Diff analysis for for APDataCollection " + this.apData.getName() + " " + "id" + "=" + this.apData.getId());
        // Cleared before the work begins, so an exception partway through still leaves diff()
        // returning early until invalidate() is called.
        sourceDataChangedSinceDiff = false;
        // -1 means no view switch has happened yet. Only the view returned by the first switch is
        // restored, because later switches all come back to it.
        int saveView = -1;
        try {
            // First diff -

            modInfos.clear();
            modInfoUniqueList.clear();
            // Cleared so that the full-document passes below never rewrite ModInfo paths.
            alterModInfoAggregateBaseXPath = null;

            Map<String, Element> beforeIdMap;

            // For view type 2, the collection's own original id map is used instead of walking a
            // view.
            if (beforeViewType == IXMLConstants.VIEW_ORIGINAL_DOCUMENT) {
                beforeIdMap = this.apData.getOriginalIdMap();
            }
            else {
                beforeIdMap = buildIdMap(beforeViewType, null);
            }
            ModInfoCreator creator = new ModInfoCreator(this, beforeIdMap, IXMLConstants.ADD_ACTION, true);

            // Build the modinfos for all new aggregates
            saveView = apData.changeViewType(afterViewType);
            // The view must be switched before accept, or the visitor walks whatever view was
            // current.
            apData.accept(creator);

            // Second diff -
            Map<String, Element> afterIdMap = buildIdMap(afterViewType, null);
            creator = new ModInfoCreator(this, afterIdMap, IXMLConstants.DELETE_ACTION, false);

            // Build the modinfos for all deleted aggregates
            apData.changeViewType(beforeViewType);
            apData.accept(creator);

            // Third diff - Check for moved aggregates

            // Search after for id attribute values that are mapped to different parents in thie before id map
            MovedAggregateInfo[] movedAggregates = selectMovedAggregates(afterIdMap, beforeIdMap);
            // Runs after the add and delete passes, so move ModInfos and their scoped results
            // follow them in the list. That is also the order in which merge writes them.
            diffMovedAggregatges(movedAggregates);

        }
        finally {
            if (saveView != -1) {
                apData.changeViewType(saveView);
            }

            diffPerf.stop();
        }

    }

    /**
     * For each moved aggregate, repeats the add and delete passes limited to its subtree. Id maps
     * are built from that subtree only. The views switched here are restored by the finally block
     * in diff().
     */
    private void diffMovedAggregatges(MovedAggregateInfo[] movedAggregates) {

        // Return if there are no any moved aggregates
        if (movedAggregates == null) {
            return;
        }
        for (int ix = 0; ix < movedAggregates.length; ix++) {

            ModInfo movedModInfo = movedAggregates[ix].movedModInfo;
            Element afterMovedAggregate = movedAggregates[ix].afterAggregate;
            Element beforeMovedAggregate = movedAggregates[ix].beforeAggregate;


            // Perform scoped after - add diff, search for new aggregates: aggregates
            // that exist in afterIdMap but not in beforeIdMap

            Map<String, Element> beforeIdMap = buildIdMap(beforeViewType, beforeMovedAggregate);
            ModInfoCreator creator;
            creator = new ModInfoCreator(this, beforeIdMap, IXMLConstants.ADD_ACTION, true);

            // Adjust base XPath for absolute path
            apData.changeViewType(afterViewType);
            // Visiting starts at the moved element, with its element-only path as base, so
            // produced paths are rooted at the document.
            apData.accept(creator, afterMovedAggregate, movedModInfo.getDomainAggregateElementPathExpression().getExpressionWithOnlyElementHierarchy());

            // Second diff - Search for deleted aggregates: aggregates that
            // exist in the beforeIdMap but not in afterIdMap

            Map<String, Element> afterIdMap = buildIdMap(afterViewType, afterMovedAggregate);
            creator = new ModInfoCreator(this, afterIdMap, IXMLConstants.DELETE_ACTION, false);

            apData.changeViewType(beforeViewType);

            // Adjust base XPath for absolute path
            alterModInfoAggregateBaseXPath = movedModInfo.getDomainAggregateElementPathExpression();
            apData.accept(creator, beforeMovedAggregate, movedModInfo.getBeforeDomainElementPathExpression().getExpressionWithOnlyElementHierarchy());
            alterModInfoAggregateBaseXPath = null;

        }
    }

    private MovedAggregateInfo[] selectMovedAggregates(Map<String, Element> afterIdMap, Map<String, Element> beforeIdMap) {

        Iterator<Map.Entry<String, Element>> it = afterIdMap.entrySet().iterator();

        List<MovedAggregateInfo> movedaggregates = new LinkedList<>();

        while (it.hasNext()) {
            Map.Entry<String, Element> afterEntry = it.next();
            String afterId = afterEntry.getKey();
            Element beforeChild = beforeIdMap.get(afterId);
            if (beforeChild != null) {
                Element afterChild = afterEntry.getValue();
                Element afterParent = afterChild.getParentElement();
                Element beforeParent = beforeChild.getParentElement();

                if (afterParent != null && beforeParent != null) {
                    String afterParentId = afterParent.getAttributeValue("id");
                    String beforeParentId = beforeParent.getAttributeValue("id");
                    if (afterParentId != null && beforeParentId != null) {

                        if (!afterParentId.equals(beforeParentId)) {

                            // The after parent differs from the before parent - it's an indication that this aggregate
                            // was moved - build up a move ModInfo with a previous reference: {@Parent=<original parent id>}
                            ModInfo moveModInfo = ModInfoCreator.createModInfo(IXMLConstants.RELATIONSHIP_CHANGE_ACTION, afterChild);
                            moveModInfo.addPreviousRef("@Parent", beforeParentId);
                            ElementPathExpression beforeXPath = ElementPathExpression.create(beforeChild, true);
                            // Keeps the before location so the scoped delete pass and merge can
                            // resolve the aggregate in the before view.
                            moveModInfo.setBeforeDomainElementPathExpression(beforeXPath);
                            addModInfo(moveModInfo);
                            movedaggregates.add(new MovedAggregateInfo(moveModInfo, afterChild, beforeChild));
                        }

                    }
                }
            }
        }

        if (movedaggregates.size() > 0) {
            return ArrayHelper.copyToArray(movedaggregates, MovedAggregateInfo.class);
        }
        else {
            // Returns null, not an empty array, when nothing moved; diffMovedAggregatges checks
            // for this.
            return null;
        }
    }

    /**
     * Performs a diff and then builds the merged Document from the after view, appending the aggregates deleted
     * since the before view. Once called, getDocument() will return a value.
     */
    public void merge(boolean forceMerge) {

        if (!sourceDataChangedSinceMerge && !forceMerge) {
            // Merge results are current
            return;
        }

        PerfObject mergePerf = PerfObjectCollector.startNew("Merge report for APDataCollection " + this.apData.getName() + " " + "id" + "=" + this.apData.getId());

        // Validate ModInfos
        diff();
        // Cleared only after diff() returns, so an exception in diff leaves the merge pending.
        sourceDataChangedSinceMerge = false;

        // Clone the current Document for a working version to merge against
        this.mergedDocument = apData.getDocument(afterViewType).clone();

        // The view returned here is the one the finally block restores.
        int saveView = apData.changeMergeViewType(this);


        try {
            inMerge = true;

            Element parent = null;

            // An empty parent path means the ModInfo elements go directly under the root element.
            if (modInfoParentPath.length() == 0) {
                // Special case when ModInfo aggregate is at the header level
                parent = apData.getDocument().getRootElement();

            } else {
                Aggregate parentAgg = new Aggregate();
                // A missing parent hierarchy is created and then acquired again. The second
                // acquire's result is not checked.
                if (!parentAgg.acquireFrom(apData, modInfoParentPath, null)) {
                    // Create the hierarchy if it doesn't exist
                    apData.addElement(modInfoParentPath);
                    parentAgg.acquireFrom(apData, modInfoParentPath, null);
                }
                parent = parentAgg.getElement();
            }

            Iterator<ModInfo> it = modInfos.iterator();
            ModInfo modInfo;
            while (it.hasNext()) {
                modInfo = it.next();

                Element modInfoElement = modInfo.createACORDModInfoElement(changeContainerAggregateName, buildAggregateXPathElement, modInfoMetaInfo);
                // Each ModInfo element is added in list order, so the document reflects diff
                // order.
                apData.addChild(modInfoParentPath, parent, modInfoMetaInfo, modInfoElement);

                // Deleted aggregates
                if (modInfo.getActionCode() == IXMLConstants.DELETE_ACTION) {

                    // Get the deleted aggregate from the left/lower document
                    Aggregate deletedAggregate = new Aggregate();

                    // The deleted aggregate exists only in the before view. The view is switched
                    // back to the merge view before the copy is appended.
                    apData.changeViewType(beforeViewType);
                    ElementPathExpression beforeElementPathExpression =  modInfo.getBeforeDomainElementPathExpression();
                    // ModInfos from a scoped move pass carry a before path. Others fall back to
                    // their domain path.
                    if (beforeElementPathExpression == null) {
                        beforeElementPathExpression = modInfo.getDomainAggregateElementPathExpression();
                    }
                    if (!deletedAggregate.acquireFrom(apData,
                            beforeElementPathExpression.getExpressionWithAllPredicates(), null)) {
                        // The whole collection is dumped at SEVERE before throwing. A failure
                        // while dumping is only logged, so the IllegalStateException is still
                        // raised.
                        String errMsg = "Could not resolve on the document view type: " + apData.getViewTypeDescription() + " for data collection named: " + apData.getName() + " the following XPath expression: " + beforeElementPathExpression;
                        try {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            this.apData.dump(bos);
                            LOGGER.severe(bos.toString());
                            bos.close();
                        }
                        catch (IOException | APException ex) {
                            ExceptionLogger.log(ex, getClass(), "merge");
                        }

                        throw new IllegalStateException(errMsg);
                    }
                    apData.changeMergeViewType(this);

                    // append a clone of the deleted aggregate
                    Aggregate copy = (Aggregate) deletedAggregate.clone();


                    // Target container for deleted aggregate is the XPath of the deleted aggregate less the last element
                    // as an absolute XPath (by setting all element XPaths to null).
                    String xPathToAggregate = modInfo.getDomainAggregateXPath();
                    ElementPathExpression xPathOfParent = new ElementPathExpression(xPathToAggregate);
                    xPathOfParent.setSinglePredicateAt(null, null, xPathOfParent.elementCountInHierarchy() - 1);
                    String parentXPath = xPathOfParent.getExpressionWithAllPredicates();
                    // A container without an id, deleted together with the aggregate, is created
                    // again to hold the copy.
                    if (parentXPath.length() > 0 && !apData.exists(parentXPath)) {
                        apData.addElement(parentXPath);
                    }
                    copy.appendTo(apData, parentXPath, null);

                }
            }
        }
        finally {
            // Restores the caller's view even after an exception, and inMerge is always reset.
            apData.changeViewType(saveView);
            mergePerf.stop();
            inMerge = false;
        }
    }

    /**
     * Build an id map for a given view type
     *
     * @param dataView
     * @param startElement
     */
    public Map<String, Element> buildIdMap(int dataView, Element startElement) {

        int saveView = apData.changeViewType(dataView);
        Map<String, Element> idMap = new HashMap<>();
        IdMapBuilder builder = new IdMapBuilder(idMap);

        if (startElement == null) {
            apData.accept(builder);
        } else {
            // false gives a path without id predicates. Only its element hierarchy is used as the
            // visit's base path.
            ElementPathExpression startElementPath = ElementPathExpression.create(startElement, false);
            apData.accept(builder, startElement, startElementPath.getExpressionWithOnlyElementHierarchy());
        }
        // Restores the previous view, so callers keep the view they had set.
        apData.changeViewType(saveView);
        return idMap;
    }

    /**
     * Non-null only during the scoped delete pass for a moved aggregate. While it is set,
     * addModInfo rewrites each ModInfo's path to sit under the moved aggregate's after location.
     */
    private transient ElementPathExpression alterModInfoAggregateBaseXPath;

    /**
     * Adds the specified modinfo object to the master list unless an equal one is already there.
     *
     * @param modInfo - ModInfo
     */
    public void addModInfo(ModInfo modInfo) {

        // An equal ModInfo already in the list is the one rewritten and kept. The incoming one is
        // then dropped.
        ModInfo existingModInfo = modInfoUniqueList.get(modInfo);
        if (alterModInfoAggregateBaseXPath != null) {

            ModInfo targetModInfo = modInfo;
            if (existingModInfo != null) {
                targetModInfo = existingModInfo;
            }

            // Base XPath is being adjust from absolute to relative as it is fixed up at the end
            ElementPathExpression currentXPath = targetModInfo.getDomainAggregateElementPathExpression();
            // The unaltered path becomes the before path, which merge later uses to find the
            // deleted aggregate in the before view.
            targetModInfo.setBeforeDomainElementPathExpression(currentXPath);

            // Construct the in-order XPath and update the modInfo
            StringBuffer finalAlteredXPath = new StringBuffer();
            // Rebuilds the path from every element of the base path, then the current path's
            // elements below the moved aggregate. The moved aggregate is the base's last element,
            // written with the same id predicate before and after the move. For example, base
            // A[@id="a2"].B[@id="b1"] and current A[@id="a1"].B[@id="b1"].C.D[@id="d1"] give
            // A[@id="a2"].B[@id="b1"].C.D[@id="d1"].
            Iterator<String> it = alterModInfoAggregateBaseXPath.getElementHierarchyWithSpecialExpressionsIterator(0);
            String movedElementName = null;
            while (it.hasNext()) {
                movedElementName = it.next();
                APDOMFactory.constructElementPath(finalAlteredXPath, movedElementName);
            }
            it = currentXPath.getElementHierarchyWithSpecialExpressionsIterator(0);
            boolean belowMovedAggregate = false;
            while (it.hasNext()) {
                String fixUpElementName = it.next();
                if (belowMovedAggregate) {
                    APDOMFactory.constructElementPath(finalAlteredXPath, fixUpElementName);
                } else {
                    belowMovedAggregate = fixUpElementName.equals(movedElementName);
                }
            }

            targetModInfo.setDomainAggregateXPath(new ElementPathExpression(finalAlteredXPath.toString()));
        }

        // Only unseen ModInfos are appended, so the list stays unique and in first-seen order.
        if (existingModInfo == null) {
            modInfos.add(modInfo);
            modInfoUniqueList.put(modInfo, modInfo);
        }
    }

    /**
     * Selects all ModInfos.
     *
     * @return ModInfo[] - An array of zero or more ModInfo objects or null if there are no matches.
     */
    public ModInfo[] selectModInfos() {
        // 15 sets the low four mask bits, so any action code within them passes.
        return selectModInfos(null, IXMLConstants.ALL_ACTIONS);
    }

    /**
     * Selects all ModInfos of the specified globs mask that match the specified <CODE>filteredXPath</CODE>.
     *
     * @param filterSearchElementPath XPath express
     * @param filterActionCodeMask int
     * @return ModInfo[] - An array of zero or more ModInfo objects or null if there are no matches.
     */
    public ModInfo[] selectModInfos(String filterSearchElementPath, int filterActionCodeMask) {

        ElementPathExpression filteredXPath = null;
        if (filterSearchElementPath != null) {
            // A null filter path matches every candidate.
            filteredXPath = new ElementPathExpression(filterSearchElementPath);
        }
        return selectModInfos(filteredXPath, filterActionCodeMask, null);
    }

    /**
     * Selects all ModInfos of the specified actionCodeMask that match the specified <CODE>filterSearchXPath</CODE> from the
     * provided sourceModInfos or from all ModInfos if <CODE>sourceModInfos</CODE> is <CODE>null</CODE>
     *
     * @param filteredXPath ElementPathExpression
     * @param filterActionCodeMask See ModInfo action codes
     * @param sourceModInfos - A list of ModInfos or null - in which case all ModInfos will be used
     * @return ModInfo[] - An array of zero or more ModInfo objects or null if there are no matches.
     */
    public ModInfo[] selectModInfos(ElementPathExpression filteredXPath, int filterActionCodeMask, ModInfo[] sourceModInfos) {

        // Make sure the ModInfos are up to date with changes
        merge(false);

        List<ModInfo> filteredList = new LinkedList<>();
        // Bit 0x20 in the mask requests an exact XPath match
        boolean exactMatchFilterXPath = (filterActionCodeMask & IXMLConstants.RETURN_ONLY_EXACT_MATCHES_ACTION_FILTER_MASK) > 0;
        if (exactMatchFilterXPath) {
            // The exact-match bit is removed so it does not also count as an action code bit in
            // the mask test below.
            filterActionCodeMask &= ~IXMLConstants.RETURN_ONLY_EXACT_MATCHES_ACTION_FILTER_MASK;
        }

        Iterator<ModInfo> masterIt;
        if (sourceModInfos == null) {
            masterIt = this.modInfos.iterator();
        } else {
            // A copy of the caller's array is iterated.
            masterIt = ArrayHelper.copyToList(sourceModInfos, 0, new LinkedList<>()).iterator();
        }

        ModInfo candidate;
        while (masterIt.hasNext()) {
            candidate = masterIt.next();

            // A candidate passes when its action code shares any bit with the mask. A mask of 0
            // rejects everything.
            if ((filterActionCodeMask & candidate.getActionCode()) == 0) {
                // Does not match the mask
                continue;
            }

            if (filteredXPath != null) {
                ElementPathExpression candidateXPath = candidate.getDomainAggregateElementPathExpression();
                if (exactMatchFilterXPath) {
                    // XPaths need to be identical
                    if (!candidateXPath.getExpressionWithAllPredicates().equals(filteredXPath.getExpressionWithAllPredicates())) {
                        continue;
                    }
                } else if (!candidateXPath.foundIn(filteredXPath)) {
                    // Found contains does not match
                    continue;
                }
            }
            // The candidate matches the ModInfo and action mask requirements...hold onto it until we
            // build up the array the ModInfos.
            filteredList.add(candidate);
        }
        return ArrayHelper.copyToArray(filteredList, ModInfo.class);
    }

    /**
     * Gets the merged document which is the either the before or after documents depending on the viewtype flags
     * passed in when this MergeManager was constructed.
     *
     * @return Document - the merged document
     */
    public Document getDocument() {
        merge(false);
        return this.mergedDocument;
    }

    /**
     * Get the parent APDataCollection for this manager
     *
     * @return APDataCollection
     */
    public APDataCollection getAPDataCollection() {
        return apData;
    }

    public ElementPathExpression buildIdPredicateBasedXPath(String elementPath, int[] idArray) {

        // Build id-based ElementPathExpression
        ElementPathExpression idPredicateBasedXPath = null;

        // Return distinct aggregates
        Aggregate agg = new Aggregate();
        // The acquire result is not checked. A null element is the signal that the path did not
        // resolve.
        agg.acquireFrom(apData, elementPath, idArray);
        Element element = agg.getElement();
        if (element == null) {
            return null;
        }
        idPredicateBasedXPath = ElementPathExpression.create(element, true);
        return idPredicateBasedXPath;

    }

}
