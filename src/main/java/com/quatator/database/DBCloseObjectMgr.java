package com.quatator.database;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * Static helper methods used for the closing SQL-based objects.
 */
public final class DBCloseObjectMgr {

    /** The logger. */
    private static final Logger LOGGER = LoggingManager.getLogger(DBCloseObjectMgr.class
        .getPackage().getName());

    /**
     * Private no-op constructor to prevent instantiation.
     */
    private DBCloseObjectMgr() {
    }

    /**
     * Attempts to close the sql Statement.
     * 
     * @param stmt The Statement to close.
     */
    public static void closeStatement(Statement stmt) {
        String funcName = "closeStatement";
        LOGGER.entering(DBCloseObjectMgr.class.getName(), funcName);
        try {
            // Null is accepted so a finally block can pass a statement that was never created.
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException closeException) {
            // Close failures are logged and swallowed, so cleanup cannot replace an exception
            // already propagating.
            ExceptionLogger.log(closeException, DBCloseObjectMgr.class, "closeStatement");
        }
    }

    /**
     * Attempts to close a sql ResultSet.
     * 
     * @param rs The ResultSet to close.
     */
    public static void closeResultSet(ResultSet rs) {
        String funcName = "closeResultSet";
        LOGGER.entering(DBCloseObjectMgr.class.getName(), funcName);
        try {
            // Null is accepted for a result set that was never opened.
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException closeException) {
            // Logged and swallowed for the same reason as in closeStatement.
            ExceptionLogger.log(closeException, DBCloseObjectMgr.class, "closeResultSet");
        }
    }
}
