package com.quatator.domXML.changemanagement.ids;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.DocNavigator;
import com.quatator.domXML.IXMLConstants;
import com.quatator.domXML.XPathParser;
import com.quatator.domXML.changemanagement.IdMapBuilder;
import com.quatator.domXML.visitor.IdAttributeUpdater;
import com.quatator.utils.text.StringUtilities;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * This class preserves the values of node attributes in a data tree that have an id assigned them
 * so that they are assigned to nodes with corresponding paths in an updated version of the tree.
 * Non-repeating elements take the id of their counterpart in the original document; where none is
 * found, and for repeating elements, the optional id value updating handler is applied.
 * 
 */
public final class IdAttributePreserver implements IIdAttributePreserver {

  private final Map<String, Element> originalIdMap;

  private final IdAttributeUpdater newIdValueHandler;

  private final Element rootOfOriginalDocument;

  public IdAttributePreserver(IdAttributeUpdater newIdValueHandler, APDataCollection apDataIn) {
    this.newIdValueHandler = newIdValueHandler;
    originalIdMap = new HashMap<String, Element>();
    if ( apDataIn.hasOriginalDocument() ) {
      // Switch to the original document view while collecting its ids
      int save = apDataIn.changeViewType(IXMLConstants.VIEW_ORIGINAL_DOCUMENT);
      // Captured while the original view is active, so this is the root of the original document
      // and stays fixed for every copy of this preserver.
      rootOfOriginalDocument = apDataIn.getRootElement();
      try {
        IdMapBuilder idMapBuilder = new IdMapBuilder(originalIdMap);
        // Fills originalIdMap with the ids found in the original document, keyed by id value.
        apDataIn.accept(idMapBuilder);
      } finally {
        // Runs in finally so the caller's view type is restored even if building the id map
        // throws.
        apDataIn.changeViewType(save);
      }
    }
    else {
      rootOfOriginalDocument = null;
    }
  }

  /**
   * Convenience constructor for creating another IdAttributePreserver with a
   * copy of the map of IDs of another that is being used for the same tree.
   * 
   * @param src
   */
  @SuppressWarnings("synthetic-access")
  public IdAttributePreserver (IdAttributePreserver src) {
    // The map is copied so entries added through the copy do not reach the source. The Element
    // values themselves are shared.
    originalIdMap = new HashMap<String,Element>(src.getOriginalIdMap());
    newIdValueHandler = src.newIdValueHandler;
    rootOfOriginalDocument = src.rootOfOriginalDocument;
  }

  /* (non-Javadoc)
   * @see com.quatator.domXML.changemanagement.ids.IIdAttributePreserver#getOriginalIdMap()
   */
  @Override
  public Map<String, Element> getOriginalIdMap() {
    return originalIdMap;
  }

  @Override
  public boolean visit(APDataCollection apData, Element element, String elementPath,
      APDOMMetaInfo elementSchemaInfo) {
    // Elements without schema info are left untouched, but the traversal continues.
    if ( elementSchemaInfo == null ) {
      return true;
    }
    if ( elementSchemaInfo.isRepeating() ) {
      if ( this.newIdValueHandler != null ) {
        // Ids within repeats are left to the handler for new id values.
        return this.newIdValueHandler.visit(apData, element, elementPath, elementSchemaInfo);
      }
      // Nothing to do
      return true;
    }
    // Non-repeating element: try to restore the original id first.
    if ( !this.updateNonRepeatingElement(apData, element, elementPath, elementSchemaInfo)
        && this.newIdValueHandler != null ) {
      // There was no original id found for this element
      this.newIdValueHandler.visit(apData, element, elementPath, elementSchemaInfo);
    }
    // For non-repeating elements the traversal always continues, whatever the handler returns.
    return true;
  }

  /**
   * Handles a non-repeating element assuming it may have an 'id' attribute
   * whose value needs to be set to a preserved value from the original
   * document.
   * 
   * @param elementToUpdate
   *          element to be updated
   * @param elementPath
   * @param elementSchemaInfo
   *          schema info for the element (normally derived from the provided
   *          path)
   * @return true if the element was given the id of its counterpart in the
   *         original document.
   */
  public boolean updateNonRepeatingElement(APDataCollection apData,
      Element elementToUpdate, String elementPath,
      APDOMMetaInfo elementSchemaInfo) {
    // Repeating elements never take an original id here. A false return lets the caller apply the
    // new id handler.
    if ( elementSchemaInfo.isRepeating() ) {
      return false;
    }
    String correspondingIdValue = null;
    Element parentOfCorrespondingElement = null;
    Element parent = elementToUpdate.getParentElement();
    // The counterpart is found through the parent. If the parent has an id, its original element
    // comes from originalIdMap. If it has none, only the root of the tree maps to the original
    // root. Any other parent without an id gives no counterpart.
    String idValue = parent.getAttributeValue("id");
    if (!StringUtilities.isEmpty(idValue)) {
      parentOfCorrespondingElement = this.originalIdMap.get(idValue);
    }
    else {
      Element rootElement = apData.getRootElement();
      if ( rootElement == parent ) {
        parentOfCorrespondingElement = this.rootOfOriginalDocument;
      }
    }
    if ( parentOfCorrespondingElement != null ) {
      // Look up the element with the same name under the corresponding parent
      // of the original document.
      DocNavigator docNav = apData.getDocNavigatorCopy();
      // Takes the element found under the corresponding original parent by normalized name. A
      // counterpart without an id leaves correspondingIdValue null, so the caller falls back to
      // the new id handler.
      Element correspondingElementOnOriginalDocument =
          docNav.findElement(parentOfCorrespondingElement,
              XPathParser.normalizeElementName(elementToUpdate.getName()),
              null);
      if ( correspondingElementOnOriginalDocument != null ) {
        correspondingIdValue = correspondingElementOnOriginalDocument.getAttributeValue("id");
      }
    }
    if ( correspondingIdValue != null ) {
      // The dirty flag is set whenever an id is written, even if it equals the current value.
      apData.setDirtyFlag(true);
      elementToUpdate.setAttribute("id", correspondingIdValue);
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see com.quatator.domXML.changemanagement.ids.IIdAttributePreserver#copySelf()
   */
  @Override
  public IIdAttributePreserver copySelf() {
    return new IdAttributePreserver(this);
  }

  /* (non-Javadoc)
   * @see com.quatator.domXML.changemanagement.ids.IIdAttributePreserver#setContext(com.quatator.domXML.changemanagement.ids.IIdAttributePreserver.Context)
   */
  @Override
  public void setContext(com.quatator.domXML.changemanagement.ids.IIdAttributePreserver.Context context) {
    // Unused in this implementation because all the essential context is fixed in
    // the object construction.
  }

  /* (non-Javadoc)
   * @see com.quatator.domXML.changemanagement.ids.IIdAttributePreserver#getContext()
   */
  @Override
  public com.quatator.domXML.changemanagement.ids.IIdAttributePreserver.Context getContext() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.quatator.domXML.changemanagement.ids.IIdAttributePreserver#requiresContext()
   */
  @Override
  public boolean requiresContext() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.quatator.domXML.changemanagement.ids.IIdAttributePreserver#setIndices(java.lang.String, int[], int[])
   */
  @Override
  public void setIndices(String indexElementPath, int[] sourceIndex, int[] targetIndex) {
    // This implementation is capable of doing its work without indices so this
    // method is a no-op.
  }
}
