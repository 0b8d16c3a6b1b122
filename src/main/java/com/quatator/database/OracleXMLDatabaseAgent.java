package com.quatator.database;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

/**
 * The agent that encapsulates all the database-specific methods
 */
public class OracleXMLDatabaseAgent extends OracleDatabaseAgent {


  /**
   * Reads the column as an XMLType and returns its clob value.
   */
  @Override
  protected Clob getClob(final ResultSet resultSet, final int columnNumber) throws SQLException {
    // The Oracle driver returns XMLType columns as OPAQUE. A null column gives null, matching
    // getClobText.
    OPAQUE opaque = (OPAQUE) resultSet.getObject(columnNumber);
    if (opaque == null) {
      return null;
    }
    XMLType xmlType = XMLType.createXML(opaque);
    return xmlType.getClobVal();
  }



}
