/*
 * Reads the locale_entries table into a map of locale key to Entry and keeps that map under one
 * key in a time-based cache, so the table is read again only after the cache goes stale or is
 * cleared. getLocaleId resolves a Locale, by default the one held in LocaleStore, to a locale id:
 * first by exact key, then by fuzzy key, then by language alone, and otherwise id 1.
 * applyLocaleIdToSQL uses that id to fill a "${locale_id}" marker in SQL text. One instance is
 * made through GenericFactory when the class initializes, and it is registered for shutdown, where
 * release empties the cache.
 */
package com.quatator.locale;

import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.key.MultiPartKey;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.TimeBasedCacheRefresher;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * <code>Locales</code> is the central point for accessing
 * <code>Locale</code> information stored in the database. The actual class
 * to use is specified by the "locale.locales_classname" application
 * property. Usage is through a call like: <br>
 * 
 * <code>
 * Locales locales&nbsp;=&nbsp;Locales.get();  
 *        </code><br>
 * 
 * The locale entries are read from the database and kept in a time based
 * cache.
 */

public class Locales implements IResourceDestroyer {

  public static final class Entry {
    private final Id id;
    private final Id localeId;
    private final MultiPartKey localeKey;
    private final Locale locale;
    private final String description;
    /**
     * A "*" country or variant becomes an empty string, so a row of en, US, * gives the Locale
     * en_US and a key split on "_" into en and US. A null column reaches the Locale constructor,
     * which throws NullPointerException.
     */
    private Entry(final int id, final int localeId, final String languageCode, final String countryCode,
    final String variant, final String description) {
      this.id = new Id(id);
      this.localeId = new Id(localeId);
      final String wildcard = "*";
      String cc, vc;
      if (wildcard.equals(countryCode))
        cc = "";
      else cc = countryCode;
      if (wildcard.equals(variant))
        vc = "";
      else vc = variant;
      this.locale = new Locale(languageCode, cc, vc);
      this.localeKey = new MultiPartKey(this.locale.toString(), "_");
      this.description = description;
    }
    public Id getId() {
      return this.id;
    }
    public Id getLocaleId() {
      return this.localeId;
    }
    public MultiPartKey getLocaleKey() {
      return this.localeKey;
    }
    public String getDescription() {
      return this.description;
    }
    public Locale getLocale() {
      return this.locale;
    }
  }
  
  private static class LocalesDBProvider extends BaseDBProvider {
    private static final String LOCALE_ENTRIES_TABLE_NAME = "locale_entries";
    private static final String KEY_COLUMN_NAME = "id";
    private static final String[] LOCALE_ENTRIES_COLUMN_NAME_LIST = {"locale_id", "language_code", "country_code", "variant", "description"};
    /**
     * Built once, when the class initializes; it selects the key column and the five listed
     * columns, which readLocales then reads by name.
     */
    private static final String SELECT_LOCALE_ENTRIES_STATEMENT =
    databaseAgent.normalizeSQLStatement(buildSelectStatement(LOCALE_ENTRIES_TABLE_NAME, null, combineColumnNames(KEY_COLUMN_NAME, LOCALE_ENTRIES_COLUMN_NAME_LIST)));
    /**
     * Set when a read throws, so that getLocaleCache knows not to cache the partial map.
     */
    private boolean failed;
    public LocalesDBProvider(DatabaseResourceAgent dra) {
      super(dra);
    }
    /**
     * On failure, returns the rows read before the error instead of null. Rows with the same
     * locale key overwrite each other, so the last row read wins.
     */
    public Map<MultiPartKey, Entry> readLocales() {
      Map<MultiPartKey, Entry> entries = new HashMap<MultiPartKey, Entry>();
      try {
        this.dbResourceAgent.getConnection(true);
        PreparedStatement pstmt = this.dbResourceAgent.getPreparedStatement(SELECT_LOCALE_ENTRIES_STATEMENT);
        ResultSet rs = this.dbResourceAgent.executeQuery(pstmt);
        while (rs.next()) {
          Entry entry = new Entry(rs.getInt(KEY_COLUMN_NAME), rs.getInt(LOCALE_ENTRIES_COLUMN_NAME_LIST[0]),
                rs.getString(LOCALE_ENTRIES_COLUMN_NAME_LIST[1]), rs.getString(LOCALE_ENTRIES_COLUMN_NAME_LIST[2]),
                rs.getString(LOCALE_ENTRIES_COLUMN_NAME_LIST[3]), rs.getString(LOCALE_ENTRIES_COLUMN_NAME_LIST[4]));
          entries.put(entry.localeKey, entry);
        }
      }
      catch (APException x) {
        ExceptionLogger.log(x, getClass(), "readLocales");
        this.failed = true;
      }
      catch (SQLException e) {
        ExceptionLogger.log(e, getClass(), "readLocales");
        this.failed = true;
      }
      finally {
        // Runs on both success and failure, after all rows have been copied out of the ResultSet.
        this.dbResourceAgent.closeDatabaseResources(this);
      }
      return entries;
    }
  }
  
  /**
   * maxSize is 1 because the whole table is stored under the single key CACHE_KEY.
   */
  private final ObjectCache<String, Map<MultiPartKey, Entry>> localeEntriesCache = initializeCache();
  private static final String CACHE_KEY = "LOCALES_CACHE";
  private final Id defaultId = new Id(1);
  
  private static final Locales SINGLETON = create();

/********************************************************************************************
 * Static Methods
 */
  private static Locales create() {
    try{
      Locales localesInstance = 
        (Locales)GenericFactory.create("locale.locales_classname", Locales.class.getName());
      ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(localesInstance);
      return localesInstance;
    }
    catch (APException apException) {
      // Because this runs from the static SINGLETON initializer, the exception shows up as
      // ExceptionInInitializerError the first time the class is used.
      throw new IllegalArgumentException(apException);
    }
  }
  
  /**
   * Returns the <code>Locales</code> instance.
   *
   * @return this <code>Locales</code>.
   */
  public static Locales get() { return SINGLETON; }
  
  private static ObjectCache<String, Map<MultiPartKey, Entry>> initializeCache() {
    final int whenStale = AppProperties.getAppProperties().getIntProperty("resource_bundle_cache_age_in_minutes", 60);
    final int maxSize = 1;
    return new ObjectCache<String, Map<MultiPartKey, Entry>>(new TimeBasedCacheRefresher(whenStale), maxSize);
  }

/********************************************************************************************
 * Methods
 */
  
  public Collection<Entry> getLocales(DatabaseResourceAgent dra) {
    // Copies the values so that callers cannot change the cached map.
    return new ArrayList<Entry>(getLocaleCache(dra).values());
  }
  
  
  /**
   * Obtains the <code>Locale</code> id of the current locale.
   * 
   * @return an <code>Id</code> for the current <code>Locale</code>.
   */
  public Id getLocaleId() { return getLocaleId( (DatabaseResourceAgent)null ); }
  
  public Id getLocaleId(Locale locale) { return getLocaleId((DatabaseResourceAgent)null, locale); }

  public Id getLocaleId(DatabaseResourceAgent dra) { 
	Locale locale = LocaleStore.getLocale();
    return getLocaleId(dra, locale);
  }

  /**
   * Example: the cache holds en_US and fr. A search for en_GB has no exact match; if no fuzzy
   * match is found either, the language loop matches en against en_US and returns that entry's
   * locale id. A search for de matches nothing and gets id 1.
   */
  public Id getLocaleId(DatabaseResourceAgent dra, Locale locale) {
    Map<MultiPartKey, Entry> entries = getLocaleCache(dra);
    MultiPartKey searchKey = new MultiPartKey(locale.toString(), "_");
    Entry entry = entries.get(searchKey);
    if (entry != null) {
      return entry.getLocaleId();
    }
    else {
      // The map is a HashMap, so when several candidates match, which one is returned depends on
      // iteration order.
      for (Map.Entry<MultiPartKey, Entry> mapEntry : entries.entrySet()) {
        MultiPartKey candidate = mapEntry.getKey();
        if (searchKey.fuzzyEquals(candidate)) {
          return mapEntry.getValue().getLocaleId();
        }
      }
      // no exact or fuzzy match, so at least check for a language-language match
      for (Map.Entry<MultiPartKey, Entry> mapEntry : entries.entrySet()) {
        MultiPartKey candidate = mapEntry.getKey();
        // Part 0 is the language, because the key was built from Locale.toString, which starts
        // with the language.
        if (candidate.getPart(0).equals(searchKey.getPart(0))) {
          return mapEntry.getValue().getLocaleId();
        }
      }
      // Returned when nothing matches, including when the table read failed and the map is empty.
      return defaultId;
    }
  }

  
  // Special handling for the string "${locale_id}"
  private static final String LOCALE_ID_TAG = "locale_id";
  private static final String LOCALE_MARKER = "${" + LOCALE_ID_TAG + "}";
  
  
  public String applyLocaleIdToSQL(String sql) {
    return applyLocaleIdToSQL(null, sql);
  }
  
  public String applyLocaleIdToSQL(DatabaseResourceAgent dra, String sql) {
    // SQL without the marker is returned unchanged and does not touch the cache or the database; a
    // null sql throws NullPointerException.
    if( sql.contains(LOCALE_MARKER) )
    {
      Properties props = new Properties();
      // Uses the current LocaleStore locale, so the same SQL can yield different text for
      // different requesting users.
      props.put(LOCALE_ID_TAG,  getLocaleId(dra).toString());
      return AppProperties.checkForSubstitutions(sql, props);
    }
    return sql;
  }
  
  
  private Map<MultiPartKey, Entry> getLocaleCache(DatabaseResourceAgent dra) {
    Map<MultiPartKey, Entry> entries = this.localeEntriesCache.lookup(CACHE_KEY);
    // A failed read yields the rows read so far, not null; it is used for this call but not cached.
    // Two threads missing at once will each read the table.
    if (entries == null) {
      LocalesDBProvider provider = new LocalesDBProvider(dra);
      entries = provider.readLocales();
      // Skipping the update on failure leaves the cache empty, so the next call reads the table
      // again.
      if (!provider.failed)
        localeEntriesCache.update(CACHE_KEY, entries);
    }
    return entries;
  }

  @Override
  public void release() throws APException {
    // Once cleared, the next lookup misses and the table is read again.
    localeEntriesCache.clear();
  }
}
