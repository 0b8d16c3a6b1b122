package com.quatator.product.install;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.LoggingManager;
import com.quatator.product.install.exception.PartialDatabaseInstallException;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the install and drop scripts of sql packages found under baseDir/<package>/<database type>/
 * against the current database.
 */
public class SqlScriptManager 
{
	private static final Logger LOGGER = LoggingManager.getLogger( SqlScriptManager.class.getPackage().getName() );
	
	private final String  baseDir;
	private final String  dbTypePath;
	/**
	 * This flag is never reset, so after any statement succeeds in any package run by this
	 * instance, a later failure in loadSQLPackage is reported as partial.
	 */
	private boolean someSQLHasSucceeded = false;
	
	public SqlScriptManager(String installationBaseDir) 
	{
		super();
		this.baseDir = installationBaseDir;
		this.dbTypePath = getDBTypePath();
	}
	
	/**
	 * Executes the sql scripts specified by the scripts & procedureFiles properties at the specified path.  
	 * @param sqlPackageDir path to a directory containing a sqlOrder.properties file specifying the files to run, 
	 * and all accompanying sql files.  
	 * 
	 * @throws IOException
	 * @throws SQLException
	 * @throws APException
	 */
	public void loadSQLPackage(String sqlPackageDir) throws IOException, SQLException, APException, PartialDatabaseInstallException
	{
		LOGGER.info( "Begin Processing sql package: " + sqlPackageDir );
		
		AppProperties properties = AppProperties.getAppProperties();
		
		// A null result means the order file could not be loaded; a missing directory throws
		// instead.
		File packageDir = readSQLPackage(sqlPackageDir);
		
		if (packageDir == null)
		{
			LOGGER.warning( "Could not read sql package. Skipping sql package: " + sqlPackageDir );
			return;
		}
		
		DatabaseResourceAgent dbResourceAgent = null;
		
		dbResourceAgent = new DatabaseResourceAgent( this );
		
		try
		{
			List<String> sqlFiles = properties.getPropertyAsTokens( InstallerConstants.ORDERED_SQL_SCRIPT_LIST, null, false);
			List<String> procedureFiles = properties.getPropertyAsTokens( InstallerConstants.PROCEDURE_FILES, null, false);

			LOGGER.info( "SQL execution order for this package ('" + InstallerConstants.ORDERED_SQL_SCRIPT_LIST + "' AppProperty): " 
				+ (sqlFiles.isEmpty() ? "none" : sqlFiles.toString()) );
			
			if (!sqlFiles.isEmpty())
			{
				try
				{
					dbResourceAgent.getConnection( false );
					processSqlScripts( packageDir.toString(), sqlFiles, procedureFiles, dbResourceAgent );
				}
				catch (APException | IOException | SQLException ex)
				{
					// Once a statement has run, the failure is wrapped so that callers can tell an
					// aborted install from one that never started. Before that, the original
					// exception is rethrown unchanged.
					if (someSQLHasSucceeded)
					{
						throw new PartialDatabaseInstallException(
							"Database SQL has been partially executed. Interruption caused by error: " + ex.getMessage(), ex);
					}
					else
					{
						throw ex;
					}
				}
			}
			else
			{
				LOGGER.warning( "No sql files configured for run ('" + InstallerConstants.ORDERED_SQL_SCRIPT_LIST + "' AppProperty). Skipping sql package at " + packageDir.toString() );
			}
		}
		finally 
		{
			// Runs on every path, including when the wrapped exception is thrown.
			dbResourceAgent.closeDatabaseResources( this );
		}
		
		LOGGER.info( "Finished processing sql package: " + sqlPackageDir );
	}
	
	/**
	 * Executes the DROP sequence specified by the DROP properties at the specified path.  
	 * it is assummed that the DROP properties exist in the same properties file as the install 
	 * scripts
	 * @param sqlPackageDir path to a directory containing a sqlOrder.properties file specifying the files to run, 
	 * and all accompanying sql files.  
	 * 
	 * @throws IOException
	 * @throws SQLException
	 * @throws APException
	 */
	public void dropSQLPackage(String sqlPackageDir) throws IOException, SQLException, APException
	{
		LOGGER.info( "Begin DROP sequence for sql package: " + sqlPackageDir );
		
		AppProperties properties = AppProperties.getAppProperties();
		
		File packageDir = readSQLPackage(sqlPackageDir);
		
		if (packageDir == null)
		{
			LOGGER.warning( "Could not read sql package. Skipping sql package: " + sqlPackageDir );
			return;
		}
		
		DatabaseResourceAgent dbResourceAgent = null;
		
		dbResourceAgent = new DatabaseResourceAgent( this );
		
		try
		{
			// Unlike loadSQLPackage, failures here are never wrapped as partial installs.
			List<String> sqlFiles = properties.getPropertyAsTokens( InstallerConstants.ORDERED_DROP_SEQUENCE_LIST);
			List<String> procedureFiles = properties.getPropertyAsTokens( InstallerConstants.PROCEDURE_FILES);

			LOGGER.info( "SQL execution order for this package ('" + InstallerConstants.ORDERED_DROP_SEQUENCE_LIST + "' AppProperty): "
				+ (sqlFiles.isEmpty() ? "none" : sqlFiles.toString()) );
			
			if (!sqlFiles.isEmpty())
			{
				dbResourceAgent.getConnection( false );
				processSqlScripts( packageDir.toString(), sqlFiles, procedureFiles, dbResourceAgent );
			}
			else
			{
				LOGGER.warning( "No sql files configured for run ('" + InstallerConstants.ORDERED_DROP_SEQUENCE_LIST + "' AppProperty). Skipping sql package at " + packageDir.toString() );
			}
		}
		finally
		{
			dbResourceAgent.closeDatabaseResources( this );
		}
		LOGGER.info( "Finished processing sql package: " + sqlPackageDir );
	}
	
	/**
	 * Reads the sqlOrder.properties file of a sql package, replacing the previously
	 * loaded sql order properties.
	 * @param sqlPackageDir - path to the sql directory
	 * @return the sql package directory, or null if the order file could not be loaded
	 * @throws APException if the package directory does not exist
	 */
	private File readSQLPackage(String sqlPackageDir) throws APException
	{
		AppProperties properties = AppProperties.getAppProperties();

		// Get the sql installation re the package
		String sqlBasePath = baseDir + File.separator + sqlPackageDir + File.separator;
		File packageDir = new File(sqlBasePath);
		
		LOGGER.info( "Opening sql package at directory: "  + packageDir.toPath() );
		
		if (!packageDir.exists())
		{
			throw new APException("Sql package directory does not exist. Path: " + packageDir.toPath());
		}
		
		String sqlControlFile = sqlBasePath + "sqlOrder.properties";
		
		// Read the order of the installation files
		try
		{
			// clear currently loaded properties. they need to be removed to 
			// avoid conflicts with the new properties
			properties.removeProperty(InstallerConstants.ORDERED_SQL_SCRIPT_LIST);
			// These keys are removed before loading because a package whose file omits a key would
			// otherwise inherit the previous package's list.
			properties.removeProperty(InstallerConstants.ORDERED_DROP_SEQUENCE_LIST);
			properties.removeProperty(InstallerConstants.PROCEDURE_FILES);
			
			LOGGER.info( "Loading sql order file for package at path: "  + sqlControlFile );
			// Read as a stream, so that a package loaded before is read again.
			AppProperties.loadApplicationPropertiesFile( new FileInputStream( sqlControlFile ), true, null );

			return packageDir;
		}
		catch (Exception ex)
		{
			LOGGER.log( Level.WARNING, "Could not open sql package order file for reading at " + sqlControlFile, ex );
			return null;
		}
	}
	
	private String getDBTypePath() 
	{
		return DatabaseAgent.getDatabaseInstance().getDatabaseType();
	}
	
	private void processSqlScripts( String sqlBasePath, List<String> sqlFiles, List<String> procedureFiles,
		final DatabaseResourceAgent dbResourceAgent )
		throws APException, IOException, SQLException
	{
		// Scripts are resolved per database type, e.g. base/pkg/oracle/create.sql.
		String sqlScriptBasePath = sqlBasePath + File.separator +  dbTypePath + File.separator;

		for( int i = 0; i < sqlFiles.size(); i++ )
		{
			File sqlFile = new File( sqlScriptBasePath + sqlFiles.get( i ) );
			
			LOGGER.info( "Attempting to read sql file: "  + sqlFile.toPath() );
			
			// A listed file that is missing is only logged, and the remaining files still run.
			if (!sqlFile.exists())
			{
				LOGGER.warning( "SQL File " + (sqlScriptBasePath + sqlFiles.get( i )) + " not found");
			}
			else
			{
				FileReader fileData = null;
				try
				{
					fileData = new FileReader( sqlFile );

					if ( fileData != null )
					{
						// stored procedures are only loaded as a whole on oracle
						if (procedureFiles.contains(sqlFile.getName()) && dbTypePath.equals("oracle"))
						{
							loadProcedure( fileData, dbResourceAgent, sqlFile.getName() );
						}
						else
						{
							loadScript( fileData, dbResourceAgent, sqlFile.getName() );
						}
					}
				}
				catch (FileNotFoundException e)
				{
					throw new APException("Expected sql file: " + sqlScriptBasePath + sqlFiles.get( i ) + " contains no data", e);
				}
				finally
				{
					if (fileData != null)
					{
						fileData.close();
					}
				}
			}
		}
		
		// Finish transaction
		dbResourceAgent.commit( this );
	}

	/**
	 * Trims every line, drops blank lines and joins the rest with line breaks, then executes the
	 * result as one statement.
	 */
	private void loadProcedure( FileReader fileData, final DatabaseResourceAgent dbResourceAgent, String name )
		throws IOException, SQLException, APException
	{
		LOGGER.info( "Loading procedure: "  + name );
		
		BufferedReader reader = new BufferedReader( fileData );
		StringBuilder query = new StringBuilder();
		String rawline;	
		
		// Read procedure file in as is
		while( (rawline = reader.readLine()) != null )
		{
			String line = rawline.trim();
			
			if(line.isEmpty())
			{
				continue;
			}
			
			query.append(line);
			query.append("\n");
		}
		
		Connection conn = dbResourceAgent.getConnection(false);
		Statement stmt = conn.createStatement();
		
		try 
		{
			LOGGER.finest( "Execute sql update " + query.toString() );
			stmt.executeUpdate( query.toString() );
			someSQLHasSucceeded = true;
		} 
		catch (SQLException ex) 
		{
			String errMsg = "Problem executing stored procedure file: " + name + ". Cause: " + ex.getMessage();
			LOGGER.severe(errMsg);
			throw new SQLException(errMsg, ex);
		}
		finally
		{
			stmt.close();
		}
	}

	/**
	 * Splits on ';' that occurs outside string literals and comments. Only text ending in ';' is
	 * executed, so any text after the last ';' is dropped.
	 */
	protected void loadScript( final FileReader fileData, final DatabaseResourceAgent dbResourceAgent, final String fileName )
		throws IOException, SQLException
	{
		LOGGER.info( "Loading sql script: "  + fileName );
		
		BufferedReader reader = new BufferedReader( fileData );
		
		String line;
		
		StringBuilder queryBuilder = new StringBuilder();
		// Holds the statement text without the literal contents. It decides which failures are
		// fatal, so keywords inside quotes don't count.
		StringBuilder syntaxBuilder = new StringBuilder();

		boolean literalMode = false;
		// flag for '/*'...'*/' comment blocks
		boolean commentMode = false;
		boolean apotEscape = false;

		while ((line = reader.readLine()) != null) 
		{
			char[] chars = line.toCharArray();
			
			for (int i = 0; i < chars.length; i++) 
			{
				char currentChar = getChar(chars, i);
				char nextChar = getChar(chars, i + 1);
				
				if (!commentMode && currentChar == '\'') 
				{
					// we are going in or out of string literal
					if (literalMode) 
					{
						// For 'it''s', the first quote of the doubled pair sets apotEscape and the
						// second clears it, so literalMode stays on through both quotes.
						if (nextChar == '\'' && !apotEscape) 
						{
							// we've got a single quote next to another
							// this means the escape the 1st one so we don't
							// exit literal mode
							// but we need this check so we appended both
							// instances into the query string
							apotEscape = true;
						} 
						else if (apotEscape)
						{
							// it was an escaping quote, so we can reset the flag
							apotEscape = false;
						} 
						else 
						{
							// we have reached the end of the string literal
							// as the current char was NOT escaping
							literalMode = false;
						}
					} 
					else 
					{
						// we are not in literal mode and since we have
						// a literal, we have entered the literal mode
						literalMode = true;
					}
				}
				
				// The '*' and '/' that close a block comment are both skipped and never reach the
				// query.
				if (!literalMode && commentMode && currentChar == '*' && nextChar == '/' ) 
				{
					commentMode = false;
					// skip the slash
					i++;
				} 
				else
				{
					if (!literalMode && !commentMode) 
					{
						if (currentChar == '/' && nextChar == '*')
						{
							commentMode = true;
							// we have entered comment block mode, so we effectively
							// ignore this iteration
							continue;
						} 
						else if (currentChar == '-' && nextChar == '-')
						{
							// skip the rest of the line as we have reached
							// a -- type comment
							break;
						}
						else if (currentChar == ';') 
						{
							String query = queryBuilder.toString();
							String syntax = syntaxBuilder.toString().toLowerCase();
							
							PreparedStatement pstmt = dbResourceAgent.getPreparedStatement( query );
							
							try
							{
								// exec query
								// failures are only fatal for non-drop table or
								// constraint statements, all others are ignored
								LOGGER.finest( "Execute sql: "  + query );
								pstmt.execute();
								someSQLHasSucceeded = true;
							}
							catch (SQLException ex)
							{
								// A failure aborts the script only when the statement does not
								// mention "drop" and does mention "table" or "constraint". All
								// other failures are ignored.
								if (!syntax.contains( "drop" ))
								{
									if (syntax.contains( "table" ) || syntax.contains( "constraint" ))
									{
										String errMsg = "Problem executing SQL script file: " + fileName + ". Cause: " + ex.getMessage();
										LOGGER.severe(errMsg);
										throw new SQLException(errMsg, ex);
									}
								}
							}
							finally 
							{
								pstmt.close();
							}
							
							// Both builders are reset so the next statement starts empty.
							queryBuilder.setLength( 0 );
							queryBuilder.trimToSize();						
							syntaxBuilder.setLength( 0 );
							syntaxBuilder.trimToSize();
							continue;
						}
						else
						{
							syntaxBuilder.append( currentChar );
						}
					}

					if( !commentMode ) 
					{
						queryBuilder.append( currentChar );
					}
				}
			}
			
			// Inside a literal or a block comment no line break is added, so a literal that spans
			// several lines joins its lines with nothing between them.
			if (!literalMode && !commentMode) 
			{
				queryBuilder.append( ' ' );
				syntaxBuilder.append( ' ' );
			}
		}
	}

	/**
	 * Past the end of the line this returns a space, so looking ahead from the last character
	 * never matches a quote, '*', '/' or '-'.
	 */
	private char getChar(char[] chars, int index) 
	{
		if (index < chars.length) 
		{
			return chars[index];
		}
		return ' ';
	}
	
}
