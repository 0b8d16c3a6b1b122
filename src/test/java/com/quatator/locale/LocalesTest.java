/*
 * Tests locale ids read from the locale_entries table on the local MariaDB. The id of the user's
 * locale is put into SQL text, found by exact match, then by language, then by a default, and used
 * to choose code list titles. configure fixes the JVM default to "xr" before setting up the
 * database, then inserts the fixture rows. "replace into" lets a rerun overwrite rows instead of
 * failing on duplicate keys.
 */
package com.quatator.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.MariaDB;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reads locale_entries and code_list on the local MariaDB. Rows use locales xq_QQ and xr, and
 * ids 1101-1102, that no other test uses; xr is the JVM default locale here.
 */
class LocalesTest {

    private static final Locale XQ_QQ = new Locale("xq", "QQ");

    @BeforeAll
    static void configure() throws Exception {
        // Making "xr" the default means its row 1112 supplies titles when the user's locale has
        // none.
        Locale.setDefault(new Locale("xr"));
        MariaDB.setUp("locale.sql");
        try (Connection connection = MariaDB.root()) {
            // "*" in the country and variant columns matches any value, which is why xr_ZZ later
            // resolves to the xr row.
            insert(connection, "replace into locale_entries (id, locale_id, language_code, country_code, variant, description)"
                + " values (?, ?, ?, ?, ?, ?)",
                new Object[] {1101, 1111, "xq", "QQ", "*", "test xq_QQ"}, new Object[] {1102, 1112, "xr", "*", "*", "test xr"});
            insert(connection, "replace into code_list (code_list_id, locale_id, value, title) values (?, ?, ?, ?)",
                new Object[] {200, 1111, "AUTOB", "Business auto (xq)"}, new Object[] {200, 1112, "HOME11", "Homeowners (xr)"});
        }
    }

    /**
     * Each row binds its values in order to 1-based parameters, and one prepared statement is
     * reused for every row.
     */
    private static void insert(final Connection connection, final String sql, final Object[]... rows) throws Exception {
        try (PreparedStatement insert = connection.prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int ix = 0; ix < row.length; ix++) {
                    insert.setObject(ix + 1, row[ix]);
                }
                insert.executeUpdate();
            }
        }
    }

    @AfterEach
    void clear() {
        LocaleStore.clearLocale();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void putsTheUsersLocaleIdIntoSql() {
        LocaleStore.setLocale(XQ_QQ);
        // The table prefix placeholder becomes empty here, and the locale_id placeholder becomes
        // 1111, the id of the stored xq_QQ.
        assertEquals("select title from code_list where locale_id = 1111",
            DatabaseAgent.getDatabaseInstance().normalizeSQLStatement("select title from ${db_table_prefix}code_list where locale_id = ${locale_id}"));
    }

    @Test
    void matchesExactThenLanguageThenDefaultId() {
        assertEquals("1111", Locales.get().getLocaleId(XQ_QQ).toString());
        // xr_ZZ has no exact row, so the language row xr gives 1112. "qz" has no row at all and
        // gets the default id "1".
        assertEquals("1112", Locales.get().getLocaleId(new Locale("xr", "ZZ")).toString());
        assertEquals("1", Locales.get().getLocaleId(new Locale("qz")).toString());
    }

    @Test
    void codeListTitlesComeFromTheUsersLocaleThenTheDefaultLocale() {
        LocaleStore.setLocale(XQ_QQ);
        assertEquals("Business auto (xq)", LOBCode.getLOBType("AUTOB").getDescription());
        // HOME11 has a title only for locale 1112, so the lookup for xq_QQ falls back to the
        // default locale's title.
        assertEquals("Homeowners (xr)", LOBCode.getLOBType("HOME11").getDescription());
        assertTrue(LOBCode.getRecognizedLobCodes().containsKey("HOME11"));
    }
}
