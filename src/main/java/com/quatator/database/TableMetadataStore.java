package com.quatator.database;

import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.ReadWriteMap;

import java.sql.Connection;
import java.util.Map;

/**
 * A store for all Table metadata
 */
public abstract class TableMetadataStore implements IResourceDestroyer {
  /** a cache of the table name to column info map */
  private final ReadWriteMap<String, Map<String, ColumnInfo>> metaStore = new ReadWriteMap<String, Map<String, ColumnInfo>>();

  /**
   * The singleton.
   */
  private static final TableMetadataStore SINGLETON = createSingleton();

  /**
   * Static constructor for the singleton
   * @return the singleton
   */
  private static TableMetadataStore createSingleton() {
    // This runs during class initialization, so DatabaseAgent must already supply its instance
    // when TableMetadataStore is first loaded. The concrete store type follows the database agent.
    return DatabaseAgent.getDatabaseInstance().createTableMetadataStore();
  }

  /**
   * Constructs the table metadata store
   */
  protected TableMetadataStore () {
    // Registration lets the shutdown officer call release(), which clears the cache.
    ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
  }

  /**
   * Return the singleton
   * @return the singleton
   */
  public static TableMetadataStore get() {
    return SINGLETON;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void release() throws APException {
    metaStore.clear();
  }

  /**
   * Retrieves column info for a table
   * @param tableName the table name
   * @param connection the connection to the database
   * @return the column info
   * @throws APException on error
   */
  public final Map<String, ColumnInfo> getColumnInfo(final String tableName, final Connection connection) throws APException {
    // The check and the put are separate steps. Two threads missing the same table may both query
    // the metadata, and the later put replaces the earlier one.
    Map<String, ColumnInfo> columnInfoMap = metaStore.get(tableName);
    if (columnInfoMap == null) {
      columnInfoMap = getColumnInfoMap(tableName, connection);
      // Empty maps are cached too, so a table that gains columns later keeps reporting none until
      // release().
      metaStore.put(tableName, columnInfoMap);
    }
    return columnInfoMap;
  }

  /**
   * Retrieves column info for a table
   * @param tableName the table name
   * @param connection the connection to the database
   * @return the column info
   * @throws APException on error
   */
  protected abstract Map<String, ColumnInfo> getColumnInfoMap(String tableName, Connection connection) throws APException ;
}
