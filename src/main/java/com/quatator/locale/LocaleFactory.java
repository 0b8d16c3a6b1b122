package com.quatator.locale;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a common factory for creating locales. This will always refer back to the default Java Locale unless you specify your
 * own locale factory class in the application.properties file (i.e. "locale.locale_factory_classname=com.yourcompany.YourLocaleFactoryImpl").
 */
public class LocaleFactory {

    /**
     * The locale factory singleton.
     */
    private static final LocaleFactory SINGLETON = createFactory();

    /**
     * Creates an instance of this locale factory (can be refined in the application properties).
     * @return an instance of this locale factory.
     */
    private static LocaleFactory createFactory() {
        try {
            // The class named by "locale.locale_factory_classname" is used, falling back to this
            // class. This runs during static initialization, so a failure surfaces as
            // ExceptionInInitializerError and the class stays unusable afterwards.
            return (LocaleFactory)GenericFactory.create("locale.locale_factory_classname", LocaleFactory.class.getName());
        } catch (APException apException) {
            throw new IllegalArgumentException(apException);
        }
    }

    /**
     * @return an instance of this locale factory.
     */
    public static LocaleFactory get() {
        return SINGLETON;
    }

    /**
     * This creates a locale based upon the array of strings passed in.
     * @param localeParts an array of strings passed in (.e.g. if you passed in ["en"] you would get back the "en" language locale, 
     * if you passed in ["en","US"] you would get back the "en" language locale with the "US" country extension.<br />
     * If none are passed in, or the array is null then the locale is picked from the default settings.
     * @return a locale based upon the parts in the localeParts array. 
     */
    public Locale createLocale(String[] localeParts) {
        Locale locale;
        if (localeParts != null ) {
            // Parts are language, country and variant in that order, and any beyond three are
            // ignored. For example, ["en","US"] gives en_US.
            if (localeParts.length > 2) {
                locale = new Locale(localeParts[0],localeParts[1],localeParts[2]);
            } else if (localeParts.length > 1) {
                locale = new Locale(localeParts[0],localeParts[1]);
            } else if (localeParts.length > 0) {
                locale = new Locale(localeParts[0]);
            } else {
                // An empty array behaves like null and yields the JVM default.
                locale = Locale.getDefault();
            }
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * @param servletRequest a servlet request that contains locale information which will be parsed from the 'Accept-Language' parameter.
     * @return this will return a list of locales that have indicated that the 'Accept-Language' source wants the highest preferences first.
     */
    public List<Locale> getLocalesFromRequest(HttpServletRequest servletRequest){
        Enumeration<Locale> requestLocales = servletRequest.getLocales();
        // Copies the enumeration into a list in the order the container reports it. Under the
        // servlet API, a request without Accept-Language yields the server's default locale.
        return Collections.list(requestLocales);
    }

    /**
     * Extract a locale based upon information in the application properties.
     * @return a locale chosen per application.properties, or null if none is configured.
     */
    public Locale createFromApplicationProperties(){
        // lets get the locale language information from the properties file.
        String localeEmulation = AppProperties.getAppProperties().getStringProperty("locale.locale_emulation", null);
        if (localeEmulation != null && localeEmulation.length() > 0) {
            // "en,US" becomes ["en","US"] and then en_US. Whitespace around commas is not trimmed.
            String[] localeParts = localeEmulation.split(",");
            return createLocale(localeParts);
        }
        return null;
    }
    
    /**
     * @param servletRequest the servlet request from which the preference will be determined (if the application properties listed in {@link #createFromApplicationProperties()}, are not present).
     * @return the thread locale if there is one; otherwise the locale based upon either the locale information contained in the 'locale.locale_emulation' property in application.properties,
     * or the servlet request if not present in the application properties. If nothing has been chosen, the java default locale is returned.
     */
    public Locale acquireLocale(HttpServletRequest servletRequest) {
        
        // lets determine if there is already an active thread temp locale.
        if(LocaleStore.hasLocale()){
            // A locale already set for the thread overrides both the property and the request.
            return LocaleStore.getLocale();
        }
        // lets get the locale language information from the properties file.
        Locale locale = createFromApplicationProperties();
        
        // lets see if we have to fill anything in from the agent's locale information.
        if(locale == null && servletRequest != null){
            List<Locale> locales = getLocalesFromRequest(servletRequest);
            // Guards against an empty list before taking the first, most preferred locale.
            if(locales.size() > 0){
                locale = locales.get(0);
            }
        }
        
        if(locale == null ){
            // Final fallback, so the property and request paths never leave the result null.
            locale = Locale.getDefault();
        }
        
        return locale;
    }
}
