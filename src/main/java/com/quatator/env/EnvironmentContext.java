package com.quatator.env;

import com.quatator.logging.ConsoleAppLogger;
import com.quatator.utils.text.CoreVariableSubstitutor;
import com.quatator.utils.text.StringUtilities;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * The configuration framework relies on two key environment variables that are dependent on the server environment.  The first key environment variable, the quatator.env, is used to determine which environment override files should be
 * loaded and used at runtime.  The second key environment, the application.hostname, is used for logging purposes.  This class handles creation and access to these environment variables.
 * </p> 
 * <p>
 * The default quatator.env environment id can be overridden by a system property of your choice.  The name of that system property must be
 * passed into "EnvironmentContext.initialize(String alternativeEnvSysPropName)".
 * </p>    
 *
 */
public class EnvironmentContext {
  
  /**
   * The quatator.env system property name
   */
  public static final String QUATATOR_ENV_SYSTEM_PROPERTY_NAME = "quatator.env";
  /**
   * The application.hostname system property name
   */
  public static final String APPLICATION_HOSTNAME_PROPERTY_NAME = "application.hostname";
  /**
   * The user.name system property name
   */
  public static final String USER_NAME_PROPERTY_NAME = "user.name";
  
  /**
   * <p>The default environment resource provider precedence: quatator.env.&lt;resource-name&gt;, application.hostname.&lt;resource-name&gt;, user.name.&lt;resource-name&gt;.
   * </p><p>
   * This value can be changed via EnvironmentContext.setEnvironmentResourceProviderPrecedence(String[] customPrecedence).
   */
  private static String[] ERP_PRECEDENCE = { "${" + QUATATOR_ENV_SYSTEM_PROPERTY_NAME + "}", "${" + APPLICATION_HOSTNAME_PROPERTY_NAME + "}", "${" + USER_NAME_PROPERTY_NAME + "}" };

  /**
   * Never allow instantiation of this class
   */
  private EnvironmentContext() {
    // Never allow instantiation of this class
  }  
  
  /**
   * <p>Given the name of a system property that holds an environment id override for this server instance, 
   * this method initializes the quatator.env system property via System.setProperty(String name, String value) and the application.hostname system property.</p>
   * 
   * @param alternativeEnvSysPropName The name of the system property that will provide the runtime environment override value.  If null, blank, or if that property has no value at runtime,
   * the existing quatator.env value is retained.
   */
  public static void initialize(String alternativeEnvSysPropName){
    // Both properties feed the default EnvironmentResourceProvider prefixes, which are resolved
    // once when that class initializes. Run this first, or the defaults keep the old values.
    initializeServerEnvironmentValue(alternativeEnvSysPropName);
    initializeServerHostName();    
  }
  
  /**
   * Given the name of a system property that holds an environment id override for this server instance, 
   * this method initializes the quatator.env system property via System.setProperty(String name, String value).
   *   
   * @param alternativeEnvSysPropName The name of the system property that will provide the runtime environment override value.  If null, blank, or if that property has no value at runtime,
   * the existing quatator.env value is retained.
   */
  static void initializeServerEnvironmentValue(String alternativeEnvSysPropName) {
    
    // Read in and preserve the value of the default quatator.env environment id value specified at the time of server start
    String existingQuatatorEnvIdValue = System.getProperty(QUATATOR_ENV_SYSTEM_PROPERTY_NAME, "");
    // When absent, the property is set to an empty string, so after this step getEnvironemntValue
    // returns "" rather than null.
    if(existingQuatatorEnvIdValue.isEmpty()) {
      System.setProperty(QUATATOR_ENV_SYSTEM_PROPERTY_NAME, existingQuatatorEnvIdValue);
    }
    
    // If no environment override name was passed keep the default quatator.env which will either have a value or a blank string
    if(StringUtilities.isEmptyOnTrim(alternativeEnvSysPropName)) {
      
      // Log the current quatator.env runtime environment value
      ConsoleAppLogger.INFO.print(String.format("No runtime environment id detected to override the default environment id: %s with value: %s", QUATATOR_ENV_SYSTEM_PROPERTY_NAME, existingQuatatorEnvIdValue));
    }
    
    // If an environment id runtime name specified attempt to update the default quatator.env environment id when the environment id specified has a non-empty value
    else {
      
      // Read the value of the environment id override
      String overriddenEnvIdValue = System.getProperty(alternativeEnvSysPropName);
      
      // When empty log that the quatator.env value will not be updated
      if(StringUtilities.isEmptyOnTrim(overriddenEnvIdValue)) {
        
        // A blank or whitespace-only override counts as no value, and quatator.env is left
        // untouched.
        String msg = String.format("Environment id: %s has no value and therefore the default environment id: %s with value: %s will be retained", alternativeEnvSysPropName, QUATATOR_ENV_SYSTEM_PROPERTY_NAME, existingQuatatorEnvIdValue); 
        ConsoleAppLogger.INFO.print(msg);
      }
      
      // When not empty, then the runtime arg override takes precedence over the default quatator.env environment id value
      else {
        
        // Log that we are attempting the quatator.env runtime override for this server instance.
        String msg = String.format("Environment id: %s with value: %s will override the default environment id: %s with value: %s",
            alternativeEnvSysPropName, overriddenEnvIdValue, QUATATOR_ENV_SYSTEM_PROPERTY_NAME, existingQuatatorEnvIdValue);
        ConsoleAppLogger.INFO.print(msg);
  
        // The override is stored as read, without trimming.
        System.setProperty(QUATATOR_ENV_SYSTEM_PROPERTY_NAME, overriddenEnvIdValue);
        
        // Re-read the value of the default quatator.env environment id which should be the overriden value by the environment id passed in and stored in the default quatator.env
        overriddenEnvIdValue = System.getProperty(QUATATOR_ENV_SYSTEM_PROPERTY_NAME);
        // This logs the value read back, so a mismatch with the override would show here.
        msg = String.format("Environment id: %s value successfully changed from: %s to: %s", QUATATOR_ENV_SYSTEM_PROPERTY_NAME, existingQuatatorEnvIdValue, overriddenEnvIdValue);
        ConsoleAppLogger.INFO.print(msg);
      }
    }
    // Flushing makes the startup messages visible before initialization continues.
    ConsoleAppLogger.INFO.flush();
  }
  
  /**
   * Derive the hostname from the current server and add this hostname to the system properties via the System.setProperty(String name, String value) command.
   */
  static void initializeServerHostName() {
    // This stays null when the local host lookup throws, and then application.hostname is not set.
    String hostName = null; 
    
    try {
      ConsoleAppLogger.INFO.print("Attempting to derive current application hostname via InetAddress.getLocalHost().getHostName()");
      InetAddress host = InetAddress.getLocalHost();
      hostName = host.getHostName();
      
      // Only a null or empty name triggers the address fallback. A whitespace-only name is kept.
      if(StringUtilities.isEmpty(hostName)) {
        ConsoleAppLogger.INFO.print("No host name returned for getHostName() call, attempting getHostAddress() instead");
        hostName = host.getHostAddress();
      }
    }
    catch (UnknownHostException uhEx) {
      // Bootstrap continues without the property, so getHostName may return null afterwards.
      ConsoleAppLogger.ERROR.print("Could not set " + APPLICATION_HOSTNAME_PROPERTY_NAME + " environment variable - boostrap will continue. Unknown host ('" + uhEx.getMessage() + "'");
      ConsoleAppLogger.ERROR.print(uhEx);
    }
    
    // Any value already in application.hostname is replaced only when a non-empty name was
    // derived.
    if(StringUtilities.isEmpty(hostName) == false) {
      ConsoleAppLogger.INFO.print(String.format("Setting hostname ('%s') to SystemProperty ('%s')", hostName, APPLICATION_HOSTNAME_PROPERTY_NAME));
      System.setProperty(APPLICATION_HOSTNAME_PROPERTY_NAME, hostName);
    }
  }
  
  /**
   * Overrides the default EnvironmentResourceProvider precedence: quatator.env.&lt;resource-name&gt;, application.hostname.&lt;resource-name&gt;, user.name.&lt;resource-name&gt;. 
   * 
   * @param customPrecedence The ordered list of environment resource provider precedence for properties substitution
   */
  public static void setEnvironmentResourceProviderPrecedence(String[] customPrecedence) {
    // A null or empty array keeps the current precedence. The array is stored by reference, so
    // later changes by the caller also change the precedence.
    if(customPrecedence != null && customPrecedence.length > 0) {
      // This affects only providers created afterwards. The default provider keeps the prefixes
      // resolved at its creation.
      ERP_PRECEDENCE = customPrecedence;
      ConsoleAppLogger.INFO.print("Overriding default EnvironmentResourceProvider precedence with: " + Arrays.toString(customPrecedence));
    }
    else {
      ConsoleAppLogger.INFO.print("EnvironmentContext.setEnvironmentResourceProviderPrecedence() was invoked but the EnvironmentResourceProvider precedence has not been changed. Using the precedence: " + Arrays.toString(ERP_PRECEDENCE));
    }
    ConsoleAppLogger.INFO.flush();
  }

  /**
   * Retrieve the quatator.env runtime environment value for this server instance from system properties
   * 
   * @return the quatator.env runtime environment value for this server instance
   */
  public static String getEnvironemntValue() {
    // This is null only if quatator.env was never set and initialize has not run.
    return System.getProperty(QUATATOR_ENV_SYSTEM_PROPERTY_NAME);
  }
  
  /**
   * Retrieve this server instances host name
   * 
   * @return The host name for this server instance
   */
  public static String getHostName() {
    // This is null when the host name could not be derived and the property was never set
    // elsewhere.
    return System.getProperty(APPLICATION_HOSTNAME_PROPERTY_NAME);
  }
  
  /**
   * Retrieve the user name of the currently logged in user for this server instance
   * 
   * @return The user name of the currently logged in user for this server instance
   */
  public static String getUserName() {
    return System.getProperty(USER_NAME_PROPERTY_NAME);
  }
  
  /**
   * Retrieves the list of environment file resource prefixes to be used for environments which servlet container should load.  
   * 
   * @return the list of environment file resource prefixes to be used for environments which servlet container should load
   */
  protected static List<String> getInternalEnvironmentResourcePrefixes() {
    
    // Get a reference to the framework variable and property substitutor
    CoreVariableSubstitutor substitutor = CoreVariableSubstitutor.getStandardVariableSubstitor();
    
    // Allocate the list to hold the pre-cooked environment resource prefix values
    List<String> envPrefixes = new ArrayList<String>(ERP_PRECEDENCE.length);
    // Each entry is a ${...} template resolved against system properties. For quatator.env=dev
    // and application.hostname=app01 this gives "dev", "app01", then the user name. Order is kept.
    for(String prefix : ERP_PRECEDENCE){
      
      // Grab the substitutable environment resource prefix
      String envVariable = prefix;
      
      // Attempt to resolve the configurable value of the environment resource prefix
      envVariable = substitutor.applyVariableSubstitutions(envVariable, System.getProperties());
      
      // If we were able to resolve the precedence as a system property we want to use it
      if(StringUtilities.isEmptyOnTrim(envVariable) == false){
        // Blank results are dropped, so the list can be shorter than the precedence array.
        envPrefixes.add(envVariable);
      }
    }    
    return envPrefixes;
  }
}
