package com.quatator.database;

import com.quatator.shared.APException;

import java.sql.Connection;

/**
 * A handy helper class used to create unique ids.
 */
public class IDCreator {

    /** The Database agent. */
    private static final DatabaseAgent DATABASEAGENT = DatabaseAgent.getDatabaseInstance();
    /** The database connection. */
    private Connection dbConnection;

    /**
     * Default constructor.
     */
    public IDCreator() {
    }

    /**
     * Constructor specifying the database connection to use.
     * 
     * @param conn
     *            The database connection.
     */
    public IDCreator(Connection conn) {
        // The connection is held, not opened or closed, by this object.
        dbConnection = conn;
    }

    /**
     * Set the Database Connection to use.
     * 
     * @param conn
     *            The database connection.
     */
    public void setDBConnection(Connection conn) {
        dbConnection = conn;
    }

    /**
     * Utilizing the supplied connection and sequence/key name, create a
     * previously unused value.
     * 
     * @param keyName
     *            The name of the key/sequence for which a new Id is being
     *            generated.
     * 
     * @return a Database Id.
     * 
     * @throws APException
     *             If one occurs.
     */
    public Long createId(String keyName) throws APException{
        // DATABASEAGENT is fetched when this class initialises, so loading IDCreator fails if no
        // agent was configured. dbConnection must be set before this call.
        return DATABASEAGENT.createId(dbConnection, keyName);
    }

    /**
     * Utilize a stand-alone database connection to create a new, unique
     * id.
     * 
     * @param keyName
     *            The name of the key/sequence for which a new Id is being
     *            generated.
     * 
     * @return a Database Id.
     * 
     * @throws APException
     *             If one occurs.
     */
    public Long createIdUsingTransaction(String keyName) throws APException {
        TranManager tranManager = new TranManager();
        try {
            // Replaces any connection set earlier. Afterwards the field still holds the closed
            // connection, so set a new one before calling createId(String) again.
            dbConnection = tranManager.getConnectionByJNDI();
            return createId(keyName);
        } finally {
            // Closed whether or not createId throws.
            tranManager.closeConnection();
        }
    }
}
