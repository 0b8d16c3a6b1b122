package com.quatator.domXML.widgets;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * The LOBCode Class.
 *
 */
public final class LOBCode implements Serializable, Comparable<LOBCode> {

  /**
   * The Constant LOGGER.
   */
  private static final Logger LOGGER = LoggingManager.getLogger(LOBCode.class.getPackage().getName());

  /**
   * The Constant serialVersionUID.
   */
  private static final long serialVersionUID = -6673037764953546824L;

  /**
   * The Constant NULL_LOB_CODE.
   */
  private static final LOBCode NULL_LOB_CODE = new LOBCode(null, PolicyType.POLICY_TYPE_UNKNOWN);

  /**
   * A repository of recognized LOB codes, made of a built-in list plus any additional codes
   * found in the LOB info resource bundle.
   */
  private static class LOBCodeRepository implements IResourceDestroyer {

    /**
     * Loads a HashMap for all known LOB values.<br></br>
     * The codes from the LOB info resource bundle are skipped when the
     * {@code defer_LOB_code_db_load} property is set to {@code true}.
     *
     * @return HashMap keyed by lob code
     */
    private Map<String, LOBCode> loadKnownLOBs() {

      // Built-in codes are loaded first. Bundle entries are added only for codes not already
      // present, so a built-in code always keeps its built-in policy type.
      Map<String, LOBCode> lobs = new HashMap<String, LOBCode>();
      LOBCode[] lobCodes = LOBCodeRepository.getKnownLOBCodes();
      for (LOBCode lobCode : lobCodes) {
        lobs.put(lobCode.getCode(), lobCode);
      }

      // A missing property counts as false, so the bundle is read unless it is explicitly
      // deferred.
      if (!AppProperties.getAppProperties().getTrueFalseBooleanProperty("defer_LOB_code_db_load", false)) {
        try {
          IResourceBundle lobCodeRB = ResourceBundleManager.get().getBundle(ILocaleConstants.LOB_INFO_BUNDLE, Locale.getDefault());
          Map<String, String> dbLOBCodes = lobCodeRB.getEntries();

          for (Map.Entry<String, String> lobEntry : dbLOBCodes.entrySet()) {
            String lobCodeValue = lobEntry.getKey();

            // If db value does not contain the LOB code record ...
            if (!lobs.containsKey(lobCodeValue)) {
              // Codes known only from the bundle have no policy type, so they are
              // POLICY_TYPE_UNKNOWN.
              LOBCode lobCode = new LOBCode(lobCodeValue, PolicyType.POLICY_TYPE_UNKNOWN);
              lobs.put(lobCode.getCode(), lobCode);
            }
          }

        } catch (ExceptionInInitializerError exceptionInInitializerError) {
          // Any failure while reading the bundle is logged and not rethrown. The built-in codes
          // are still returned.
          LOGGER.log(Level.WARNING,
                  "Unable to load locale LOB descriptions due to invalid application configuration; "
                  + "most likely an empty database agent name.", exceptionInInitializerError);
        } catch (Throwable throwable) {
          LOGGER.log(Level.SEVERE,
                  "Unable to load locale LOB descriptions. Error text: " + throwable.getMessage(),
                  throwable);
        }
      }

      return lobs;
    }

    private final Map<String, LOBCode> knownLOBs;

    /**
     * Created once when the LOBCode class initializes, through the static field. It is registered
     * so that shutdown calls release.
     */
    public LOBCodeRepository() {
      knownLOBs = loadKnownLOBs();
      ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
    }

    @Override
    public void release() throws APException {
      // After release every lookup misses. getLOBType then returns new unknown-type instances, and
      // getRecognizedLobCodes returns an empty map.
      knownLOBs.clear();
    }

    public LOBCode get(String lobCode) {
      return knownLOBs.get(lobCode);
    }

    private static LOBCode[] getKnownLOBCodes() {
      // Each code becomes a map key, so if a code were listed twice, the later entry would replace
      // the earlier one.
      LOBCode[] knownLOBS = {
        new LOBCode("AUTOB", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("AUTOP", PolicyType.PERSONAL_POLICY_TYPE),
        new LOBCode("BANDM", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("BOAT", PolicyType.PERSONAL_POLICY_TYPE),
        new LOBCode("BOP", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("BOPGL", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("BOPPR", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("CAVN", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("CEQFL", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("CFIRE", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("CFRM", PolicyType.FARMRANCH_POLICY_TYPE),
        new LOBCode("CGL", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("COMAR", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("COMR", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("CONTR", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("CPKGE", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("CPMP", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("CRIM", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("CRIME", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("DFIRE", PolicyType.PERSONAL_POLICY_TYPE),
        new LOBCode("DISAB", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("DO", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("EDP", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("EL", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("EO", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("EPLI", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("EQ", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("EQPFL", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("EXLIA", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("FIDTY", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("FINEA", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("FLOOD", PolicyType.PERSONAL_POLICY_TYPE),
        new LOBCode("GARAG", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("GLASS", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("HBB", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("HOME", PolicyType.PERSONAL_POLICY_TYPE),
        new LOBCode("INBR", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("INMAR", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("INMRC", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("INMRP", PolicyType.PERSONAL_POLICY_TYPE),
        new LOBCode("JUDCL", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("LICPT", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("LSTIN", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("MHOME", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("MMAL", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("MTRTK", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("NWFGR", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("OLIB", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("PAPER", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("PHYS", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("PPKGE", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("PROP", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("PROPC", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("PUBOF", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("RECV", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("SCAP", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("SCHPR", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("SFRNC", PolicyType.FARMRANCH_POLICY_TYPE),
        new LOBCode("SIGNS", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("SMP", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("TRANS", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("TRUCK", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("UMBRC", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("UMBRL", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("UMBRP", PolicyType.PERSONAL_POLICY_TYPE),
        new LOBCode("UN", PolicyType.POLICY_TYPE_UNKNOWN),
        new LOBCode("WCMA", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("WIND", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("WORK", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("WORKP", PolicyType.COMMERCIAL_POLICY_TYPE),

        new LOBCode("Commercial", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("Personal", PolicyType.PERSONAL_POLICY_TYPE),
        new LOBCode("PLACCOUNT", PolicyType.PERSONAL_POLICY_TYPE),
        new LOBCode("CLACCOUNT", PolicyType.COMMERCIAL_POLICY_TYPE),
        new LOBCode("FRACCOUNT", PolicyType.FARMRANCH_POLICY_TYPE)
      };

      return knownLOBS;
    }
  }

  /**
   * The Constant LOB_CODE_REPOSITORY.
   */
  private static final LOBCodeRepository LOB_CODE_REPOSITORY = new LOBCodeRepository();

  /**
   * <code>LOBCodeFinder</code> is an implementation of IAPDataCollectionVisitor that locates the
   * first LOBCd element in an APDataCollection object. This supports
   * the retrieval of the LOB Code from an APDataCollection object.
   */
  private static class LOBCodeFinder implements IAPDataCollectionVisitor {

    /**
     * Stays null when the document has no LOBCd element.
     */
    private LOBCode lob;

    /**
     * Checks whether the element is the LOB code element. If found, an LOBCode is created
     *
     * @param apData The APData Collection
     * @param element Element to be traversed
     * @param elementPath X-path string of the JDOM element
     * @param elementSchemaInfo Schema information associated with the Element
     * @return false once the LOB code has been found, true to continue traversing
     */
    @Override
    public boolean visit(APDataCollection apData, Element element, String elementPath,
        APDOMMetaInfo elementSchemaInfo) {

      boolean traverse = true;
      if (element.getName().equals("LOBCd")) {
        // Only the first LOBCd visited counts, and its text is trimmed. An unrecognised value
        // still yields a LOBCode, with an unknown policy type.
        lob = LOBCode.getLOBType(element.getTextTrim());
        traverse = false;
      }
      return traverse;
    }

    public LOBCode get() {
      return lob;
    }

  }


  /**
   * The LOB Code.
   */
  private final String code;

  /**
   * The type of policy supporting this particular LOB.
   */
  private final int policyType;

  /**
   * A standard constructor to retain the immutability of this class.
   *
   * @param lobCd LOB code
   * @param policyType the policy type
   */
  private LOBCode(String lobCd, int policyType) {
    // The code may be null; that is how NULL_LOB_CODE is represented.
    this.code = lobCd;
    this.policyType = policyType;
  }

  /**
   * Get the LOB code.
   *
   * @return the code
   */
  public String getCode() {
    return code;
  }

  /**
   * Get the LOB description.
   *
   * @return the full description of the LOB code
   */
  public String getDescription() {
    // The code is both the bundle key and the fallback text, so a code with no bundle entry
    // describes itself.
    return ResourceBundleManager.get().getString(
                                 ILocaleConstants.LOB_INFO_BUNDLE,
                                 code,
                                 code);
  }

  /**
   * Get the policy type for the particular LOB Code.
   *
   * @return the policy type for the particular LOB Code
   */
  public int getPolicyType() {

    return policyType;
  }

  /**
   * Returns a string representation of the object. In this case only the name is included
   *
   * @return String representation of this object.
   */
  @Override
  public String toString() {
    // Only the code is shown. A null code prints as "null".
    StringBuffer stateAsString = new StringBuffer();
    stateAsString.append(code);
    return stateAsString.toString();
  }

  /**
   * This method retrieves the LobCode value object based on a lob code string.
   * <br>
   *
   * @param lobCodeValue the lob code string
   * @return LOB code
   */
  public static LOBCode getLOBType(String lobCodeValue) {
    // An unrecognised code, including null, gets a new instance of unknown policy type. Since
    // equality is by code, a null value yields an instance equal to NULL_LOB_CODE.
    LOBCode lobCode = LOB_CODE_REPOSITORY.get(lobCodeValue);
    if (lobCode == null) {
      lobCode = new LOBCode(lobCodeValue, NULL_LOB_CODE.getPolicyType());
    }
    return lobCode;
  }

  /**
   * Get lis of all recognized LOBs
   * @return map keyed by lob code
   */
  public static Map<String, LOBCode> getRecognizedLobCodes() {
    // Returns the repository's own map, so changes made through it affect every later getLOBType
    // lookup.
    return LOB_CODE_REPOSITORY.knownLOBs;
  }

  /**
   * Gets the LOB type .
   *
   * @param acordDocument the accord document
   * @return the lOB type
   */
  public static LOBCode getLOBType(APDataCollection acordDocument) {
    LOBCodeFinder lobCodeFinder = new LOBCodeFinder();
    acordDocument.accept(lobCodeFinder);
    LOBCode lobCode = lobCodeFinder.get();
    // A document without LOBCd yields NULL_LOB_CODE, for which isNull is true.
    if (lobCode == null) {
      lobCode = NULL_LOB_CODE;
    }
    return lobCode;
  }

  @Override
  public int hashCode() {

    // Hashes by code only, matching equals; a null code hashes to 0.
    return code == null ? 0 : code.hashCode();
  }

  @Override
  public boolean equals(Object other) {

    if (other instanceof LOBCode) {

      if (other == this) {
        return true;
      }

      LOBCode otherLOBCode = (LOBCode) other;
      // Equality uses the code alone and ignores the policy type. Two null codes are equal; a null
      // code never equals a non-null one.
      if (otherLOBCode.code == null && code == null) {
        return true;
      }
      if (otherLOBCode.code != null && code != null) {
        return otherLOBCode.code.equals(code);
      }
    }
    return false;
  }

  /**
   * Check for Null LOB.
   *
   * @return true, if is null
   */
  public boolean isNull() {
    // True for any LOBCode whose code is null, not only the shared constant.
    return equals(NULL_LOB_CODE);
  }

  @Override
  public int compareTo(LOBCode o) {

    // Both codes must be non-null; a null code here throws NullPointerException.
    return code.compareTo(o.code);
  }

}
