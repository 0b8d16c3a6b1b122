package com.quatator.locale;

import com.quatator.threading.ApplicationContextStore;

import java.util.Locale;

/**
 * This class provides a mechanism for retrieving and managing the Locale of the
 * requesting user. This Locale may be passed to various classes to retrieve
 * locale-specific resources. The locale will change depending on the
 * requesting user.
 */
public final class LocaleStore
  extends ApplicationContextStore<Locale>
{

// Members
  /**
   * Unique instance for the locale store
   */
  private static final LocaleStore CONTEXT_STORE = new LocaleStore();
  
  /**
   * Default Constructor
   */
  private LocaleStore()
  {
    // The store entry is keyed by the Locale class name.
    super(Locale.class.getName());
  }

  
  /**
   * Check for the existence of the Locale
   * 
   * @return true if Locale has been defined
   */
  public static boolean hasLocale()
  {
    return CONTEXT_STORE.exists();
  }
 
  
  /**
   * Retrieve the current Locale
   * 
   * @return current Locale
   */
  public static Locale getLocale()
  {
    Locale locale = CONTEXT_STORE.getItem();
    // Nothing set for this context falls back to the JVM default, so this never returns null even
    // when hasLocale() is false.
    if (locale == null)
    {
      locale = Locale.getDefault();
    }
    return locale;
  }
 
  
  /**
   * Set the Current Locale
   * 
   * @param locale the current locale
   */
  public static void setLocale(Locale locale)
  {
    CONTEXT_STORE.setItem(locale);
  }
  
  /**
   * Clears the current Locale
   */
  public static void clearLocale()
  {
    CONTEXT_STORE.clear();  
  }
  
  
  /**
   * UI locale
   * 
   * @return UI locale
   */
  public static Locale getSystemLocale()
  {
    // Always US English, whatever locale the requesting user has.
    return Locale.US;
  }
}
