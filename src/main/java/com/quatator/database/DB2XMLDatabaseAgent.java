/*
 * A DB2 agent whose text LOBs are read with getString and returned as UTF-8 bytes; CLOB text,
 * binary and any other type go to the DB2 handling.
 */
package com.quatator.database;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The Class DB2XMLDatabaseAgent.
 */
public class DB2XMLDatabaseAgent extends DB2DatabaseAgent {

    /* (non-Javadoc)
     * @see com.quatator.database.DatabaseAgent#getLOB(java.sql.ResultSet, int, int)
     */
    @Override
    public InputStream getLOB(ResultSet rs, int columnNumber, int lobType) throws SQLException {
        if (lobType == LOB_TEXT_TYPE) {
            return getXmlLOBAsString(rs, columnNumber);
        }
        return super.getLOB(rs, columnNumber, lobType);
    }
}
