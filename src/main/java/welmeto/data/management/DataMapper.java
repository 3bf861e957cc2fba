/*
 * Maps table rows to domain objects and offers generic finders, leaving row parsing, relation
 * loading, persistence and the check-in command to subclasses. Finders build SQL (a table scan or
 * a command built from a dynamic method, plus an Order By part), run it on the Database registered
 * for this mapper's class, turn rows into objects through fill, then load relations per object.
 * Paged or monitored queries are first recorded under a fresh UUID in the current client's query
 * list, and pages are later served from that record. IsInQuery tells whether a changed object
 * belongs to such a query.
 */
package welmeto.data.management;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import welmeto.util.UUID;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/* Base class to map the application data to persistent domain objects.
 * It also provides simple data access methods.
 */
public abstract class DataMapper implements ITableMeta, IDataMapper, ILoggingConstants {
    private IdentityMap identityMap;
    public IDatabaseConnection Connection;
    /**
     * Scope opened by this mapper; it is non-null only between startSynchronization and
     * invokeSynchronization, and only this mapper's invoke runs it.
     */
    private SynchronizationScope synchronizationScope;
    public enum RemovalPolicy {RELATION_ONLY, INCLUDE_RELATED_OBJECT, CLEANUP_UNREFERRED_OBJECTS}

    public abstract Class getDomainObjectClass();

    public abstract ICommandBuilder getCommandBuilder();

    public DataMapper() {
    }

    /**
     * Registers the given database under this concrete subclass, the same key getDatabase later
     * looks up by.
     */
    public DataMapper(Database database) {
        DatabaseFactory.getInstance().registerDatabase(database, getClass());
    }

    protected void startSynchronization() {
        // A scope is opened only when neither the database nor this mapper holds one; in a nested
        // call the database already holds the outer scope, so this mapper opens nothing and the
        // outer one stays in charge.
        if (getDatabase().isSynchEnabled() && getDatabase().getSynchronizationScope() == null && synchronizationScope == null) {
            synchronizationScope = new SynchronizationScope(getDatabase());
            getDatabase().setSynchronizationScope(synchronizationScope);
        }
    }

    protected void invokeSynchronization() throws Exception {
        // Only the mapper that opened the scope has it in its field, so only that mapper runs it;
        // afterwards both this mapper and the database drop the scope so the next
        // startSynchronization can open a new one.
        if (getDatabase().isSynchEnabled() && synchronizationScope != null) {
            synchronizationScope.Invoke();
            synchronizationScope = null;
            getDatabase().setSynchronizationScope(null);
        }
    }

    protected Database getDatabase() {
        return DatabaseFactory.getInstance().getDatabase(getClass());
    }

    /**
     * The map is fetched from DataServiceClientRegistry on first use and then cached for the life
     * of this mapper.
     */
    private IdentityMap getIdentityMap() {
        if (identityMap == null) {
            identityMap = DataServiceClientRegistry.getIdentityMap();
        }
        return identityMap;
    }

    /**
     * The connection handed out is the Database itself, so callers share its state with
     * getDatabase.
     */
    public IDatabaseConnection getConnection() {
        return getDatabase();
    }

    public DomainObject findFirst() throws Exception {
        QueryResult queryResult = findAll(new QueryOptions(0, 1, false).Convert());
        // Only a result reporting exactly one total row yields an object; any other count ends in
        // DataNotFoundException.
        if (queryResult.TotalRows == 1) {
            return (DomainObject) ((ArrayList) queryResult.Result).get(0);
        } else {
            throw new DataNotFoundException("Table " + getTableName() + " doesn't contains any record.");
        }
    }

    public DomainObject findLast() throws Exception {
        DatabaseConnectionMonitor dbConnectionMonitor = null;
        try {
            dbConnectionMonitor = new DatabaseConnectionMonitor(getConnection());
            // The row count of the full table scan becomes the first QueryOptions argument below;
            // a count of zero fails with DataNotFoundException before any fetch.
            int rowCount = getDatabase().getRowCountBySql(getFindAllSql());
            if (rowCount == 0) {
                throw new DataNotFoundException("Table " + getTableName() + " doesn't contains any record.");
            } else {
                QueryResult queryResult = findAll(new QueryOptions(rowCount, 1, false).Convert());
                DomainObject domainObject = (DomainObject) ((ArrayList) queryResult.Result).get(0);
                // On success the monitored transaction is committed; any exception rolls it back
                // and is rethrown, and the monitor is closed in every case.
                dbConnectionMonitor.commitTransaction();
                return domainObject;
            }
        } catch (Exception e) {
            if (dbConnectionMonitor != null)
                dbConnectionMonitor.rollbackTransaction();
            throw e;
        } finally {
            if (dbConnectionMonitor != null)
                dbConnectionMonitor.close();
        }
    }

    /**
     * Every finder built on this scans the whole table; sorting and paging are added by the
     * callers.
     */
    private String getFindAllSql() {
        return "Select * From " + getTableName();
    }

    /**
     * Runs a full table scan with the sort order from options. Paged queries return page 1 of a
     * registered query; otherwise rows from fill are returned directly and the database is closed
     * afterwards.
     */
    public QueryResult findAll(Hashtable options) throws Exception {
        String sqlQuery = getFindAllSql();
        QueryOptions queryOptions = new QueryOptions(options, this);
        sqlQuery += getOrderBySqlPart(queryOptions.SortFields);
        // The fresh key names this query; paged and monitored results are looked up by it later.
        String queryId = new UUID().getKey();
        if (queryOptions.IsPaged || queryOptions.IsMonitored) {
            // Registration must happen before getQueryPage, which finds the query by this id in
            // the client's list and throws if it is absent.
            registerCollection(sqlQuery, queryId, queryOptions);
        }
        if (queryOptions.IsPaged) {
            return getQueryPage(queryId, 1, queryOptions);
        } else {
            try {
                // Runs with autocommit so the read needs no explicit commit; the finally block
                // closes the database even when fill or loadRelations fails.
                PreparedStatement sqlCommand = getDatabase().withAutocommit(true).createCommand(sqlQuery);
                ArrayList domainObjectList = fill(sqlCommand, queryOptions.Offset, queryOptions.Limit);
                loadRelations(domainObjectList, queryOptions);
                return new QueryResult(queryId, queryOptions.IsMonitored, domainObjectList);
            } catch (Exception we) {
                throw we;
            } finally {
                getDatabase().close();
            }
        }
    }

    public QueryResult findDynamic(String method, ArrayList args, Hashtable options) throws Throwable {
        return findDynamic(method, args, options, null);
    }

    public QueryResult findDynamic(String method, ArrayList args, Hashtable options, Database db) throws Throwable {
        // A null options table is replaced by an empty one, so the QueryOptions defaults apply.
        QueryOptions queryOptions = new QueryOptions((options == null) ? new Hashtable() : options, this);
        DynamicMethod dynamicMethod = new DynamicMethod(method, args);
        String queryId = new UUID().getKey();
        boolean haveToClose = false;
        ArrayList domainObjectList = null;
        PreparedStatement dbCommand = null;
        try {
            // The command builder turns the parsed dynamic method into SQL; the sort order is
            // appended after it.
            String query = getCommandBuilder().Create(dynamicMethod.CommandOptions, this);
            query += getOrderBySqlPart(queryOptions.SortFields);
            // With no caller database, this mapper's own database is used with autocommit and
            // closed in finally; a caller-supplied database is left open for the caller.
            if (db == null) {
                db = getDatabase().withAutocommit(true);
                haveToClose = true;
            }
            dbCommand = db.prepareStatement(query);
            if (Log.isLogging(INFO))
                Log.log(INFO, "Executing dynamic method " + method + "; SQL:" + query);
            if (queryOptions.IsMonitored || queryOptions.IsPaged) {
                // Only a strong condition passes its field values on as the query filter, which
                // lets IsInQuery match objects by fields instead of running SQL; otherwise an
                // empty filter forces the SQL check.
                Hashtable filter = dynamicMethod.CommandOptions.IsStrongCondition() ? dynamicMethod.CommandOptions.Fields : new Hashtable();
                registerCollection(query, queryId, queryOptions, filter);
            }

            // The paged path returns here, so it never reaches the create-if-not-found step below.
            if (queryOptions.IsPaged)
                return getQueryPage(queryId, 1, queryOptions);
            domainObjectList = fill(dbCommand, queryOptions.Offset, queryOptions.Limit);
            loadRelations(domainObjectList, queryOptions);
        } catch (Exception we) {
            throw we;
        } finally {
            if (haveToClose)
                db.close();
            // according to the specs ResultSet is implicitly closed after we close prepared statement
            if (dbCommand != null)
                dbCommand.close();
        }
        // When nothing matched and the method asks for it, an object is built from the condition
        // fields through doLoad; only CreateIfNotFound also persists it with create, while
        // InitializeIfNotFound returns it unsaved.
        if (domainObjectList.size() == 0 && (dynamicMethod.CommandOptions.CreateIfNotFound || dynamicMethod.CommandOptions.InitializeIfNotFound)) {
            DomainObject domainObject = doLoad(dynamicMethod.CommandOptions.Fields);
            if (dynamicMethod.CommandOptions.CreateIfNotFound)
                create(domainObject);
            domainObjectList.add(domainObject);
        }
        return new QueryResult(queryId, queryOptions.IsMonitored, domainObjectList);
    }

    public QueryResult findBySql(String sqlQuery) throws Exception {
        return findBySql(sqlQuery, new Hashtable());
    }

    /**
     * Same flow as findAll, but the caller's SQL is used as given and no Order By part is
     * appended.
     */
    public QueryResult findBySql(String sqlQuery, Hashtable options) throws Exception {
        String queryId = new UUID().getKey();
        QueryOptions queryOptions = new QueryOptions(options, this);
        if (queryOptions.IsPaged || queryOptions.IsMonitored) {
            registerCollection(sqlQuery, queryId, queryOptions);
        }
        if (queryOptions.IsPaged) {
            return getQueryPage(queryId, 1, queryOptions);
        } else {
            try {
                PreparedStatement dbCommand = getDatabase().withAutocommit(true).createCommand(sqlQuery);
                ArrayList domainObjectList = fill(dbCommand, queryOptions.Offset, queryOptions.Limit);
                loadRelations(domainObjectList, queryOptions);
                return new QueryResult(queryId, queryOptions.IsMonitored, domainObjectList);
            } catch (Exception we) {
                throw we;
            } finally {
                getDatabase().close();
            }
        }
    }

    public QueryResult getQueryPage(String queryId, int pageNumber, Hashtable options) throws Exception {
        return getQueryPage(queryId, pageNumber, new QueryOptions(options, this));
    }

    /**
     * Finds the registered query by id in the current client's list, then reads one page through
     * fill, starting at the page's start index and reading up to the stored page size.
     */
    protected QueryResult getQueryPage(String queryId, int pageNumber, QueryOptions options) throws Exception {
        ActiveQuery activeQuery = null;
        DataServiceClient client = DataServiceClientRegistry.getClient();
        for (ActiveQuery item : client.MonitoredQueries) {
            if (item.QueryId.equals(queryId)) {
                activeQuery = item;
                break;
            }
        }
        if (activeQuery == null) {
            throw new Exception("Query with id \"" + queryId + "\" not found");
        }
        QueryResult queryResult = new QueryResult(activeQuery, pageNumber);
        try {
            // The total is counted only for page 1 and stored on the query; later pages keep that
            // stored count.
            if (pageNumber == 1) {
                queryResult.TotalRows = getDatabase().withAutocommit(true).getRowCountBySql(activeQuery.SqlQuery);
                activeQuery.TotalRows = queryResult.TotalRows;
            }
            PreparedStatement sqlCommand = getDatabase().withAutocommit(true).prepareStatement(activeQuery.SqlQuery);
            ArrayList domainObjectList = fill(sqlCommand, queryResult.StartIndex, activeQuery.PageSize);
            // Relations are loaded with the options passed in now, not options stored at
            // registration.
            loadRelations(domainObjectList, options);
            queryResult.Result = domainObjectList;
        } catch (Exception we) {
            throw we;
        } finally {
            getDatabase().close();
        }
        return queryResult;
    }

    protected void registerCollection(String sqlQuery, String collectionId, QueryOptions options, Hashtable filter) {
        registerCollection(sqlQuery, collectionId, options.PageSize, options.IsMonitored, filter);
    }

    protected void registerCollection(String sqlQuery, String collectionId, QueryOptions options) {
        registerCollection(sqlQuery, collectionId, options.PageSize, options.IsMonitored, new Hashtable());
    }

    /**
     * Without a current client the query is only logged, not recorded, so a later paged lookup by
     * this id will not find it.
     */
    protected void registerCollection(String sqlQuery, String collectionId, int pageSize, boolean monitored, Hashtable filter) {
        DataServiceClient client = DataServiceClientRegistry.getClient();
        if (client != null)
            client.MonitoredQueries.add(new ActiveQuery(sqlQuery, collectionId, pageSize, monitored, getDomainObjectClass(), filter));
        else {
            if (Log.isLogging(INFO))
                Log.log(INFO, "Unable to locate data service client. Collection cannot be monitored");
        }
    }

    /**
     * Subclasses run the statement and turn rows into domain objects, using offset and limit as
     * the finders pass them: query options, or a page's start index and page size.
     */
    abstract protected ArrayList fill(PreparedStatement sqlCommand, int offset, int limit) throws Exception;

    /* Works with database. You have to override it to load relations. */
    protected void loadRelations(DomainObject domainObject, QueryOptions queryOptions) throws Exception {
        // to be overridden
    }

    /* Loads relations for each object in the list; failures are logged and skipped. */
    protected void loadRelations(ArrayList domainObjectList, QueryOptions queryOptions) {
        // Each object is handled on its own; a failure is logged and the loop moves on to the next
        // object.
        for (int i = 0; i < domainObjectList.size(); i++) {
            DomainObject domainObject = (DomainObject) domainObjectList.get(i);
            try {
                loadRelations(domainObject, queryOptions);
            } catch (Exception e) {
                if (Log.isLogging(EXCEPTION))
                    Log.log(EXCEPTION, e.getMessage());
            }
        }
    }

    /**
     * Builds one domain object from the current row of the given result set.
     */
    abstract protected DomainObject doLoad(ResultSet set) throws Exception;

    /**
     * Builds a domain object from field values; findDynamic uses it with the condition fields when
     * nothing was found.
     */
    abstract protected DomainObject doLoad(Hashtable fields) throws Exception;

    abstract public DomainObject create(DomainObject domainObject) throws Exception;

    abstract public DomainObject update(DomainObject domainObject) throws Exception;

    abstract public DomainObject remove(DomainObject domainObject) throws Exception;

    abstract public DomainObject save(DomainObject domainObject) throws Exception;

    abstract public Hashtable getRelation(String relationName) throws Exception;

    /**
     * Affected objects reach the database only with synchronization enabled; otherwise the call
     * does nothing.
     */
    protected void raiseAffected(DomainObject domainObject, int operation) {
        Database db = getDatabase();
        if (db.isSynchEnabled())
            db.registerAffected(domainObject, this, operation);
    }

    /* Store domainObject in IdentityMap and returns it. */
    protected DomainObject registerRecord(DomainObject domainObject) throws Exception {
        // Without synchronization, or without an identity map, the object is returned
        // unregistered.
        if (!getDatabase().isSynchEnabled())
            return domainObject;
        IdentityMap idMap = getIdentityMap();
        if (idMap != null)
            idMap.register(domainObject);
        return domainObject;
    }

    /**
     * It determinates does the given domain object is included to the specified query.
     *
     * @param domainObject modified domain object
     * @param activeQuery  modified query
     * @return true if the domain object is included to the query
     * @throws Exception query
     */
    public boolean IsInQuery(DomainObject domainObject, ActiveQuery activeQuery) throws Exception {
        // trivial case - we does not have to analyse query without condition
        if (activeQuery.SqlQuery.toLowerCase().indexOf("where") == -1)
            return true;
        // trivial case - we have an detailed condition
        if (activeQuery.Filter.size() > 0)
            return domainObject.contains(activeQuery.Filter);
        // general case - we have a general condition
        // we have to change SQL query to involve only specified domain object and then execute it
        DatabaseConnectionMonitor databaseConnectionMonitor = null;
        PreparedStatement dbCommand = null;
        boolean exists = false;
        try {
            databaseConnectionMonitor = new DatabaseConnectionMonitor(getDatabase());
            // The subclass builds the check-in command from the stored SQL and the object; its
            // result decides inclusion.
            dbCommand = prepareCheckInCommand(domainObject, activeQuery.SqlQuery);
            // execute returns true only when the statement yields a result set; any row in it
            // marks the object as included.
            if (dbCommand.execute()) {
                exists = dbCommand.getResultSet().next();
            }
            // Committed after the read; an exception skips the commit, and the monitor is still
            // closed in finally.
            databaseConnectionMonitor.commitTransaction();
        } finally {
            if (databaseConnectionMonitor != null && dbCommand != null) {
                dbCommand.close();
            }
            if (databaseConnectionMonitor != null)
                databaseConnectionMonitor.close();
        }
        return exists;
    }

    /**
     * Inserts the key condition just after the first "where" and the character after it, keeping
     * the original condition as the right operand of And. Example: in "Select * From t Where a=1"
     * the word is at index 16, so insertion starts at 22, giving "Select * From t Where  (pk) And
     * a=1".
     */
    protected static String modifyQueryForCheckIn(String originalQuery, String primaryKeyPart) {
        int insertIndex = originalQuery.toLowerCase().indexOf("where") + 6;
        String modifiedQuery = originalQuery.substring(0, insertIndex) +
                " (" + primaryKeyPart + ") And " +
                originalQuery.substring(insertIndex);
        return modifiedQuery;
    }

    /**
     * IsInQuery executes the returned statement and treats any returned row as inclusion of the
     * object in the query.
     */
    protected abstract PreparedStatement prepareCheckInCommand(DomainObject domainObject, String sqlQuery) throws Exception;

    /**
     * Example: fields name ascending and age descending give " Order By " plus the safe name, a
     * comma, the safe age and " Desc"; every name passes through getSafeName, and an empty list
     * gives "".
     */
    protected String getOrderBySqlPart(ArrayList sortFields) {
        if (sortFields.size() == 0)
            return "";
        StringBuilder sql = new StringBuilder(" Order By ");
        for (int i = 0; i < sortFields.size(); i++) {
            QueryOptions.SortField sortField = (QueryOptions.SortField) sortFields.get(i);
            if (i > 0)
                sql.append(",");
            sql.append(getSafeName(sortField.Name));
            if (!sortField.IsAsc)
                sql.append(" Desc");
        }
        return sql.toString();
    }

    /* Returns an array of Java objects contained in the input SQL array.*/
    protected Object getTypedArray(Array inputArray) {
        try {
            // The SQL base type name picks the Java element type of the returned array.
            String baseType = inputArray.getBaseTypeName();
            // Parsing works on the array's text form: braces are stripped and the rest split on
            // every comma, so "{a,b}" gives tokens a and b.
            String[] tokens = inputArray.toString().replaceAll("[{}]", "").split(","); //normalize string for parsing
            // date-time types

            if (baseType.equals("abstime") || baseType.equals("reltime") || baseType.equals("timetz") || baseType.equals("time") ||
                    baseType.equals("timestamptz") || baseType.equals("timestamp")) {
                Date dates[] = new Date[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    // Quotes are removed, then a space separates date from time; one part with "-"
                    // and no ":" is a date only, one part with ":" is a time only, otherwise the
                    // first part is the date and the second the time.
                    String tok[] = tokens[i].replaceAll("\"", "").split(" ");
                    String d[] = null;
                    String t[] = null;
                    if (tok.length < 2 && tok[0].contains("-") && !tok[0].contains(":")) {
                        d = tok[0].split("-");
                    } else if (tok.length < 2 && tok[0].contains(":")) {
                        t = tok[0].split(":");
                    } else {
                        d = tok[0].split("-");
                        t = tok[1].split(":");
                    }
                    // Each entry starts from the current moment, so a date-only value keeps the
                    // current time of day, a time-only value keeps today's date, and milliseconds
                    // are left from now.
                    dates[i] = new Date();
                    if (d != null) {
                        // Date keeps years relative to 1900 and zero-based months
                        dates[i].setYear((Integer.parseInt(d[0]) - 1900));
                        dates[i].setMonth((Integer.parseInt(d[1]) - 1));
                        dates[i].setDate((Integer.parseInt(d[2])));
                    }
                    if (t != null) {
                        // A zone offset after "+" or "-" is cut from the seconds and a fractional
                        // part is dropped, so "10:20:30.5+02" sets 10, 20 and 30.
                        t[2] = t[2].split("\\+")[0];
                        t[2] = t[2].split("-")[0];
                        dates[i].setHours((Integer.parseInt(t[0])));
                        dates[i].setMinutes((Integer.parseInt(t[1])));
                        if (t[2].contains(".")) {
                            dates[i].setSeconds((Integer.parseInt(t[2].split("\\.")[0])));
                        } else {
                            dates[i].setSeconds((Integer.parseInt(t[2])));
                        }
                    }
                }
                return dates;

                // strings
            } else if (baseType.equals("char") || baseType.equals("aclitem") || baseType.equals("box") || baseType.equals("path") ||
                    baseType.equals("polygon") || baseType.equals("point") || baseType.equals("text") || baseType.equals("cidr") ||
                    baseType.equals("circle") || baseType.equals("inet") || baseType.equals("interval") || baseType.equals("line") ||
                    baseType.equals("macaddr") || baseType.equals("money") || baseType.equals("tinterval") || baseType.equals("regproc") ||
                    baseType.equals("regprocedure") || baseType.equals("regtype") || baseType.equals("macaddr") || baseType.equals("tid")) {
                // Tokens are copied as text; surrounding quotes are kept for these types.
                String strings[] = new String[tokens.length];
                System.arraycopy(tokens, 0, strings, 0, tokens.length);
                return strings;

                // numeric
            } else if (baseType.equals("int8") || baseType.equals("bool") || baseType.equals("varchar") || baseType.equals("bpchar") ||
                    baseType.equals("date") || baseType.equals("float8") || baseType.equals("float4") || baseType.equals("int4") ||
                    baseType.equals("int8") || baseType.equals("name") || baseType.equals("numeric") || baseType.equals("oid")) {
                // These types are converted by the driver's own getArray instead of the token
                // list.
                return inputArray.getArray();

                // bit strings
            } else if (baseType.equals("varbit") || baseType.equals("bit")) {
                boolean bits[] = new boolean[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    // Only a token equal to "1" becomes true.
                    bits[i] = tokens[i].equals("1");
                }
                return bits;

                // bytes
            } else if (baseType.equals("bytea")) {
                byte bytes[][] = new byte[tokens.length][];
                for (int i = 0; i < tokens.length; i++) {
                    // Each token's bytes use the platform default charset; no escape decoding is
                    // applied.
                    bytes[i] = tokens[i].getBytes();
                }
                return bytes;

                // integers
            } else if (baseType.equals("cid") || baseType.equals("xid")) {
                int ints[] = new int[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    // Tokens are parsed as decimal int; a parse failure propagates to the caller.
                    ints[i] = Integer.parseInt(tokens[i]);
                }
                return ints;

                // long integers
            } else if (baseType.equals("refcursor") || baseType.equals("regclass") || baseType.equals("regoper") ||
                    baseType.equals("regoperator")) {
                long longs[] = new long[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    longs[i] = Long.parseLong(tokens[i]);
                }
                return longs;

                // unsupported type
            } else {
                // Any base type not listed yields null.
                return null;
            }
        } catch (SQLException e) {
            // A driver error while reading the array is logged and null is returned, as for an
            // unsupported type.
            if (Log.isLogging(EXCEPTION))
                Log.log(EXCEPTION, e.getMessage());
            return null;
        }
    }

    /**
     * Dispatches one of the four IDataMapper operation codes to the matching abstract method; any
     * other code throws RuntimeException.
     */
    public DomainObject executeOperation(DomainObject domainObject, int operation) throws Exception {
        switch (operation) {
            case IDataMapper.OPERATION_CREATE:
                return create(domainObject);
            case IDataMapper.OPERATION_REMOVE:
                return remove(domainObject);
            case IDataMapper.OPERATION_UPDATE:
                return update(domainObject);
            case IDataMapper.OPERATION_SAVE:
                return save(domainObject);
            default:
                throw new RuntimeException("Invalid operation");
        }
    }

    /**
     * Extracts column names from the given ResultSet instance.
     * It returns both not qualified (column name only) and
     * qualified (table and column name) names for each column.
     */
    public static List<String> extractColumnNames(ResultSet rs) throws SQLException {
        List<String> result = new ArrayList<String>();
        ResultSetMetaData metaData = rs.getMetaData();
        // The table name of column 1 qualifies every column, so for a result spanning several
        // tables all qualified names use that first table. Example: table Users with columns ID
        // and Name gives id, users.id, name, users.name.
        String tableName = metaData.getTableName(1).toLowerCase();
        int columnCount = metaData.getColumnCount();

        for (int i = 1; i < columnCount + 1; i++) {
            String columnName = metaData.getColumnName(i).toLowerCase();
            result.add(columnName);
            result.add(tableName + "." + columnName);
        }

        return result;
    }

    /**
     * Returns true when the given list is null or contains the given column name.
     */
    public static boolean containsColumnName(List<String> list, String element) {
        // A null list stands for no column restriction and matches every name; the element is
        // lowercased to match the lowercased entries from extractColumnNames.
        return list == null || list.contains(element.toLowerCase());
    }

    public static interface Relation	{
    }


}
