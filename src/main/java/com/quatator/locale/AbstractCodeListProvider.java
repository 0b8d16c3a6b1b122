package com.quatator.locale;

import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A default provider for code list based instances of {@code IResourceBundleDataProvider}.
 */
public abstract class AbstractCodeListProvider extends BaseDBProvider implements IResourceBundleDataProvider {

    /**
     * Built once when the class loads, passing the ${db_table_prefix} form through the agent's
     * normalizeSQLStatement.
     */
    private static final String SELECT_CODE_LIST_TABLE = databaseAgent.normalizeSQLStatement("select value, title " +
            "from ${db_table_prefix}code_list where locale_id = ? and code_list_id = ?");

    /**
     * Creates a provider which will use the default database resource agent.
     */
    public AbstractCodeListProvider() {
        super();
    }

    /**
     * Creates a provider which will use the specified database agent.
     *
     * @param dbResourceAgent
     *            a database agent used to retrieve a connection for database operations.
     */
    public AbstractCodeListProvider(DatabaseResourceAgent dbResourceAgent) {
        super(dbResourceAgent);
    }

    @Override
    public final Map<String, String> load(ResourceBundleName resourceBundleName, Locale locale) {
    	
    	try {
    		
            Map<String, String> bundle = new HashMap<String, String>();

	    	dbResourceAgent.getConnection(true);
	   	    PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_CODE_LIST_TABLE);
	   	    pstmt.setInt(1,  Locales.get().getLocaleId(dbResourceAgent,locale).intValue());
	   	    // Bind order matches the two placeholders: locale id first, then code list id.
	   	    pstmt.setInt(2,  getCodeListId());

	   	    ResultSet rs = dbResourceAgent.executeQuery(pstmt);
	
	   	    while(rs.next()){
	   	    	
	   	        String mnemonic = rs.getString("value");
	   	        String title = rs.getString("title");
	   	        // If two rows share a value, the later row's title replaces the earlier one.
	   	        bundle.put(mnemonic, title);
	   	    }
	   	    
	   	    return bundle;	   	    

    	} catch (APException | SQLException exception) {
            //an exception needs to be logged, but is accepted.
            ExceptionLogger.log(exception, getClass(), "load");
        } finally {
        	// Runs on both the return and the failure path, so database resources are released
        	// either way.
        	dbResourceAgent.closeDatabaseResources(this);
        }            

    	// Reached only after a logged failure. AbstractResourceBundle turns this null into
    	// MissingResourceException.
    	return null;
    }

    /**
     * @return the ID that identifies the code list that this instance of {@code AbstractCodeListProvider} is responsible for and will look up using its database agent and a
     *         prepared statement.
     */
    protected abstract int getCodeListId();
}
