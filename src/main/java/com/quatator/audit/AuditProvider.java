package com.quatator.audit;

import com.quatator.database.provider.BaseDBProvider;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

/**
 * Provider class responsible for persisting and retrieving audit records from the Database.
 * 
 */
public class AuditProvider extends BaseDBProvider {

    /**
     * Database table name and key column name.
     */
    private static final String AUDIT_LOG_TABLE_NAME = "auditlog";

    private static final String KEY_COLUMN_NAME = "audit_id";

    /**
     * The order here fixes the insert parameter positions. write binds audit_id at 1 and these
     * columns at 2 through 17 in this order, so reordering or inserting an entry shifts every
     * hard-coded index in write.
     */
    private static final String AUDIT_LOG_COLUMN_NAMELIST [] = {
            "audit_realm",
            "actor_link_value",
            "actor_link_type",
            "actor_link_short_name",
            "action_code",
            "success_flag",
            "target_link_value",
            "target_link_type",
            "target_link_short_name",
            "target2_link_value",
            "target2_link_type",
            "target2_link_short_name",
            "create_time",
            "user_group_id",
            "user_group_name",
            "description"
        };

	

    /**
     * SQL Statement used to persist audit records.
     */
    private static final String INSERT_AUDIT_LOG_STATEMENT = AuditProvider.databaseAgent
            .normalizeSQLStatement(buildInsertStatement(AUDIT_LOG_TABLE_NAME, KEY_COLUMN_NAME, AUDIT_LOG_COLUMN_NAMELIST));

    /**
     * SQL Statement to retrieve audit records.
     */
    private static final String SELECT_AUDIT_LOG_STATEMENT = AuditProvider.databaseAgent
            .normalizeSQLStatement(buildSelectStatement(AUDIT_LOG_TABLE_NAME,
                    null, combineColumnNames(KEY_COLUMN_NAME, AUDIT_LOG_COLUMN_NAMELIST)));

    /**
     * @return the Audit log Select Statement.
     */
    public static String getCoreSelectStatement(){
    	return SELECT_AUDIT_LOG_STATEMENT;
    }
    
    /**
     * This method will associate an audit link to the prepared statement.
     * @param auditLink
     *            the audit link to be associated.
     * @param columnNumberBasis
     *            the column number offset to assign and increment.
     * @param pstmt
     *            the prepared statment to associate to.
     * @throws SQLException
     *             If exception occurs.
     */
    private void transferAuditLink2Statement(AuditLink auditLink,
            int columnNumberBasis, PreparedStatement pstmt) throws SQLException {

        // Each link takes three consecutive parameters: key, type, short name. A missing link
        // binds three SQL NULLs so that later positions stay filled.
        if (auditLink != null) {
            pstmt.setString(columnNumberBasis, auditLink.getKey().toString());
            pstmt.setString(columnNumberBasis + 1, auditLink.getType());
            pstmt.setString(columnNumberBasis + 2, auditLink.getShortName());
        }
        else{
            pstmt.setString(columnNumberBasis, null);
            pstmt.setString(columnNumberBasis + 1, null);
            pstmt.setString(columnNumberBasis + 2, null);
        }
    }

    /**
     * This method will create an audit link from a result set.
     * @param resultSetBasis the number of the column hosting the key value.
     * @param resultSet the containing result set.
     * @return an audit link object or null.
     * @throws SQLException
     */
    private AuditLink createAuditLinkFromResultSet(int resultSetBasis, ResultSet resultSet) throws SQLException{
        AuditLink auditLink=null;
        String auditValue = resultSet
            .getString(resultSetBasis);
        // A NULL key column means no link, and the type and short name are ignored.
        if (auditValue != null) {
            String auditType = resultSet
                    .getString(resultSetBasis + 1);
            String auditShortName = resultSet
                    .getString(resultSetBasis + 2);
            auditLink = AuditLink.create(new Id(auditValue),
                    auditType, auditShortName);
        }
        return auditLink;
    }
    /**
     * Persists the audit record under the given realm; failures are logged.
     * 
     * @param auditRealmId the realm where the record is grouped.
     * @param auditRecord the audit record to persist.
     */
    public void write(String auditRealmId, AuditRecord auditRecord) {
        try {
            // The id is assigned to the record before the insert. The record keeps it even if the
            // insert then fails.
            final Id auditId = createKeyValue("audit");
            auditRecord.setAuditId(auditId);
            // The insert is committed explicitly after executeUpdate.
            dbResourceAgent.getConnection(false);
            final PreparedStatement pstmt = dbResourceAgent
                    .getPreparedStatement(INSERT_AUDIT_LOG_STATEMENT);
            pstmt.setLong(1, auditRecord.getAuditId().longValue());
            pstmt.setString(2, auditRealmId);
            final AuditLink actor = auditRecord.getActor();
            this.transferAuditLink2Statement(actor, 3, pstmt);
            pstmt.setString(6, auditRecord.getActionCode());
            // Stored as "1" or "0". create reads back only the first character: '0' means false,
            // anything else means true.
            if (auditRecord.isSuccessFlag()){
                pstmt.setString(7, "1");
            }
            else{
                pstmt.setString(7, "0");
            }
            this.transferAuditLink2Statement(auditRecord.getTarget(), 8, pstmt);
            this.transferAuditLink2Statement(auditRecord.getTarget2(), 11, pstmt);
            // Defaults to the time the record object was built, not the time of this write.
            pstmt.setTimestamp(14, auditRecord.getCreateTime().getTimestamp());
            // A record without an actor stores NULL for the user group id and name.
            final Id userGroupId = actor != null ? actor.getUserGroupId() : null;
            if (userGroupId != null){
                pstmt.setString(15, userGroupId.toString());
            }
            else{
                pstmt.setString(15, null);
            }
            pstmt.setString(16, actor != null ? actor.getUserGroupName() : null);
            pstmt.setString(17, auditRecord.getDescription());
            
            pstmt.executeUpdate();
            dbResourceAgent.commit(this);
        } catch (Exception ex) {
            // Every failure is logged and swallowed, so callers never learn whether the row was
            // stored.
            ExceptionLogger.log(ex, this.getClass(), "write");
        } finally {
            // Runs on success and on failure.
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

    /**
     * Creates an audit record from the current row of the result set.
     * 
     * @param resultSet the result set positioned on the row to read.
     * @return the audit record.
     * @throws APException if the row cannot be read.
     */
    public AuditRecord create(ResultSet resultSet) throws APException {
        // Expects the column layout of getCoreSelectStatement: 1 id, 2 realm (not kept), 3-5 actor,
        // 6 action, 7 success flag, 8-10 target, 11-13 target2, 14 create time, 15 user group id,
        // 16 user group name (not kept), 17 description.
        final AuditRecord auditRecord;
        try {
            auditRecord = AuditRecord.create();
            // Per JDBC, getLong returns 0 for SQL NULL.
            auditRecord.setAuditId(new Id(resultSet.getLong(1)));
            auditRecord.setActor(this.createAuditLinkFromResultSet(3, resultSet));
            auditRecord.setActionCode(resultSet.getString(6));
            final String successFlag = resultSet.getString(7);
            // A NULL or empty flag throws a runtime exception here, which is not wrapped in
            // APException.
            if (successFlag.charAt(0) == '0') {
                auditRecord.setSuccessFlag(false);
            } else {
                auditRecord.setSuccessFlag(true);
            }
            auditRecord.setTarget(this.createAuditLinkFromResultSet(8, resultSet));
            auditRecord.setTarget2(this.createAuditLinkFromResultSet(11, resultSet));
            final Timestamp createTime = resultSet.getTimestamp(14);
            auditRecord.setCreateTime(new APDate(createTime));
            final AuditLink actor = auditRecord.getActor();
            final String userGroupId = resultSet.getString(15);
            // The group id is attached to the actor, so a non-null value needs an actor link on
            // this row.
            if (userGroupId != null){
                actor.setUserGroupId(new Id(userGroupId));
            }
            auditRecord.setDescription(resultSet.getString(17));
        } catch (SQLException e) {
            ExceptionLogger.log(e, this.getClass(), "create");
            throw APException.create(e);
        }
        return auditRecord;
    }

    /**
     * Reads all remaining rows of the result set into audit records.
     * 
     * @param resultSet the result set to read.
     * @return the list of audit records.
     * @throws APException if the rows cannot be read.
     */
    public List<AuditRecord> read(ResultSet resultSet) throws APException {
        try {
            final List<AuditRecord> records = new LinkedList<AuditRecord>();
            // Reads from the current cursor position to the end. An empty result gives an empty
            // list, and the result set is not closed here.
            while (resultSet.next()) {
                final AuditRecord auditRecord = this.create(resultSet);
                records.add(auditRecord);
            }
            return records;
        } catch (SQLException e) {
            ExceptionLogger.log(e, this.getClass(), "read");
            throw APException.create(e);
        }
    }
}
