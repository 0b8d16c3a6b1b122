package com.quatator.domXML.widgets;

import com.quatator.locale.AbstractCodeListProvider;

/**
 * Implementation of AbstractCodeListProvider for a LOBCode code lists.
 *
 */
public class LOBCodeProvider extends AbstractCodeListProvider {

  /**
   * The LOB code list resource bundle ID.
   */
  private static final int LOB_CODE_LIST_ID = 200;

  /**
   * Returns the resource bundle ID for the LOB code list.
   *
   * @return resource bundle ID for the LOB code list
   */
  @Override
  protected int getCodeListId() {
    // Every instance reports this same constant id to the base provider.
    return LOB_CODE_LIST_ID;
  };
}
