package com.quatator.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.database.DatabaseAgent;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Locale;
import java.util.Scanner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reads locale_entries and code_list on the local MariaDB. Rows use locales xq_QQ and xr, and
 * ids 1101-1102, that no other test uses; xr is the JVM default locale here.
 */
class LocalesTest {

    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/test?password=";
    private static final Locale XQ_QQ = new Locale("xq", "QQ");

    @BeforeAll
    static void configure() throws Exception {
        Locale.setDefault(new Locale("xr"));
        final String[][] settings = {{"database_agent_class_name", "com.quatator.database.MySQLDatabaseAgent"},
            {"force_use_jdbc", "true"}, {"jdbc_driver", "org.mariadb.jdbc.Driver"}, {"database_url", URL},
            {"database_username", "root"}, {"database_password", "unused"}};
        for (String[] setting : settings) {
            AppProperties.getAppProperties().setProperty(setting[0], setting[1], false);
        }
        try (Connection connection = DriverManager.getConnection(URL + "&user=root");
             Statement statement = connection.createStatement();
             InputStream ddl = LocalesTest.class.getResourceAsStream("/db/mysql/locale.sql")) {
            for (String sql : new Scanner(ddl, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().split(";")) {
                if (sql.contains("CREATE")) {
                    statement.execute(sql);
                }
            }
            insert(connection, "replace into locale_entries (id, locale_id, language_code, country_code, variant, description)"
                + " values (?, ?, ?, ?, ?, ?)",
                new Object[] {1101, 1111, "xq", "QQ", "*", "test xq_QQ"}, new Object[] {1102, 1112, "xr", "*", "*", "test xr"});
            insert(connection, "replace into code_list (code_list_id, locale_id, value, title) values (?, ?, ?, ?)",
                new Object[] {200, 1111, "AUTOB", "Business auto (xq)"}, new Object[] {200, 1112, "HOME11", "Homeowners (xr)"});
        }
    }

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
        assertEquals("select title from code_list where locale_id = 1111",
            DatabaseAgent.getDatabaseInstance().normalizeSQLStatement("select title from ${db_table_prefix}code_list where locale_id = ${locale_id}"));
    }

    @Test
    void matchesExactThenLanguageThenDefaultId() {
        assertEquals("1111", Locales.get().getLocaleId(XQ_QQ).toString());
        assertEquals("1112", Locales.get().getLocaleId(new Locale("xr", "ZZ")).toString());
        assertEquals("1", Locales.get().getLocaleId(new Locale("qz")).toString());
    }

    @Test
    void codeListTitlesComeFromTheUsersLocaleThenTheDefaultLocale() {
        LocaleStore.setLocale(XQ_QQ);
        assertEquals("Business auto (xq)", LOBCode.getLOBType("AUTOB").getDescription());
        assertEquals("Homeowners (xr)", LOBCode.getLOBType("HOME11").getDescription());
        assertTrue(LOBCode.getRecognizedLobCodes().containsKey("HOME11"));
    }
}
