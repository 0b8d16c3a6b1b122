package com.quatator.domXML.view;

/**
 * Forces the field value stored inside domXML to be upper case.
 *
 */
public class UpperCaseView extends TransformSingleValueView {
   private static final long serialVersionUID = -4379953239319139125L;

   @Override
   protected String formatForUpdate(final String displayValue) {
      // Null passes through. toUpperCase() uses the JVM default locale.
      return displayValue == null ? null : displayValue.toUpperCase();
   }
}
