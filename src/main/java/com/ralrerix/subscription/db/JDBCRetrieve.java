/*
 * Looks up an action's ActionEntry through ActionInfo and opens a connection to the DSN that the
 * entry names for the site. The SQL then runs either as a bound PreparedStatement or as the
 * substituted text from ActionInfo.getCommand. Each single call commits on its own connection and
 * closes it in finally. Updates and batches roll back on SQLException, and every SQLException is
 * rethrown as a SubscriptionException with code 0x006. The SubBatch overload shares one connection
 * per DSN across all batches and commits only after every batch has run.
 */
package com.ralrerix.subscription.db;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.configsql.ActionEntry;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.factories.ConnectionManagerFactory;
import com.ralrerix.subscription.utils.PreparedStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.RowSet;
import javax.sql.RowSetMetaData;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Runs the actions of ActionInfo over JDBC: prepared actions bind their parameters in
 * order, the others are text-substituted. Queries come back as disconnected, scrollable
 * row sets whose column names are the labels of the SQL.
 */
public class JDBCRetrieve implements IRetrieve
{
    /**
     * Protected, so instances are made inside the package, as RetrieveFactory does.
     */
    protected JDBCRetrieve()
    {
    }

    public RowSet executeQuery(String action, Map params, String site) throws SubscriptionException
    {
        ActionEntry entry = ActionInfo.instance().getAction(action);
        Connection con = getConnection(entry, site);
        try
        {
            Statement stmt = createStatement(con, entry, params, site);
            // A prepared statement already holds its SQL and bound values; a plain statement is
            // given the substituted text at run time.
            ResultSet rs = stmt instanceof PreparedStatement ? ((PreparedStatement)stmt).executeQuery()
                : stmt.executeQuery(ActionInfo.instance().getCommand(entry, params, site));
            // The cached row set copies the rows, so the result stays readable after the
            // connection is closed in finally.
            CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
            crs.populate(rs);
            RowSetMetaData md = (RowSetMetaData)crs.getMetaData();
            // Each column name is replaced by its label, so a column selected as "X AS Y" is read
            // by the name Y; JDBC columns count from 1.
            for(int i = 1; i <= md.getColumnCount(); i++)
                md.setColumnName(i, md.getColumnLabel(i));
            rs.close();
            stmt.close();
            // The query is committed too, because connections arrive with auto-commit off and the
            // caller must end the transaction.
            con.commit();
            return crs;
        }
        catch(SQLException e)
        {
            // Unlike updates, a failed query is wrapped without a rollback; the connection is
            // still closed.
            throw wrap(action, e);
        }
        finally
        {
            close(con);
        }
    }

    public int executeUpdate(String action, Map params, String site) throws SubscriptionException
    {
        return executeUpdate(ActionInfo.instance().getAction(action), params, site);
    }

    public int executeUpdate(ActionEntry entry, Map params, String site) throws SubscriptionException
    {
        Connection con = getConnection(entry, site);
        try
        {
            Statement stmt = createStatement(con, entry, params, site);
            int count = stmt instanceof PreparedStatement ? ((PreparedStatement)stmt).executeUpdate()
                : stmt.executeUpdate(ActionInfo.instance().getCommand(entry, params, site));
            stmt.close();
            con.commit();
            return count;
        }
        catch(SQLException e)
        {
            // The rollback comes before the close in finally, so partial changes from this
            // statement are undone.
            rollback(con);
            throw wrap(entry.id, e);
        }
        finally
        {
            close(con);
        }
    }

    public int[] executeBatch(String action, Map[] rows, String site) throws SubscriptionException
    {
        return executeBatch(ActionInfo.instance().getAction(action), rows, site);
    }

    public int[] executeBatch(ActionEntry entry, Map[] rows, String site) throws SubscriptionException
    {
        Connection con = getConnection(entry, site);
        try
        {
            int[] counts = addBatch(con, entry, rows, site);
            con.commit();
            return counts;
        }
        catch(SQLException e)
        {
            rollback(con);
            throw wrap(entry.id, e);
        }
        finally
        {
            close(con);
        }
    }

    public int[] executeBatch(SubBatch[] batches) throws SubscriptionException
    {
        String site = null;
        // The site is the SITE_ID of the first row of the first batch, or null when there is no
        // such row, and it is used for every batch.
        if(batches.length > 0 && batches[0].rows != null && batches[0].rows.length > 0)
            site = (String)batches[0].rows[0].get("SITE_ID");
        // Keyed by DSN, so batches on the same DSN share one connection; the linked map keeps the
        // opening order for commit and cleanup.
        Map connections = new LinkedHashMap();
        // Tracks the action currently running, so a failure is reported under that action's name.
        String action = null;
        int total = 0;
        boolean committed = false;
        try
        {
            for(int i = 0; i < batches.length; i++)
            {
                action = batches[i].action;
                ActionEntry entry = ActionInfo.instance().getAction(action);
                String dsn = entry.getDSN(site);
                Connection con = (Connection)connections.get(dsn);
                if(con == null)
                {
                    con = ConnectionManagerFactory.create().getConnection(dsn);
                    connections.put(dsn, con);
                }
                // The row counts of all batches are summed into one number; for example, counts
                // {1,1,2} and {3} give {7}.
                int[] counts = addBatch(con, entry, batches[i].rows, site);
                for(int j = 0; j < counts.length; j++)
                    total += counts[j];
            }
            // Commits start only after every batch has run without error.
            for(Iterator it = connections.values().iterator(); it.hasNext();)
                ((Connection)it.next()).commit();
            committed = true;
            return new int[] { total };
        }
        catch(SQLException e)
        {
            throw wrap(action, e);
        }
        finally
        {
            // Unless every commit passed, each connection is rolled back, and each is closed
            // either way. This also runs when a SubscriptionException passes through uncaught.
            for(Iterator it = connections.values().iterator(); it.hasNext();)
            {
                Connection con = (Connection)it.next();
                if(!committed)
                    rollback(con);
                close(con);
            }
        }
    }

    private int[] addBatch(Connection con, ActionEntry entry, Map[] rows, String site)
        throws SQLException, SubscriptionException
    {
        PreparedStruct ps = entry.getCommand(site);
        int[] counts;
        // Prepared path: one statement is prepared once, and each row is bound and added to its
        // batch.
        if(ps.isPrepared())
        {
            PreparedStatement stmt = con.prepareStatement(ps.statement);
            for(int i = 0; i < rows.length; i++)
            {
                bind(stmt, entry, ps, rows[i]);
                stmt.addBatch();
            }
            counts = stmt.executeBatch();
            stmt.close();
        }
        else
        {
            Statement stmt = con.createStatement();
            for(int i = 0; i < rows.length; i++)
                stmt.addBatch(ActionInfo.instance().getCommand(entry, rows[i], site));
            counts = stmt.executeBatch();
            stmt.close();
        }
        // SUCCESS_NO_INFO means the driver gave no count, so such rows are counted as 1 each.
        for(int i = 0; i < counts.length; i++)
            if(counts[i] == Statement.SUCCESS_NO_INFO)
                counts[i] = 1;
        return counts;
    }

    // a site without this action answers 0x370 before its DSN is looked up
    private Connection getConnection(ActionEntry entry, String site) throws SubscriptionException
    {
        // The result is discarded; the call is made only so that a missing action fails before any
        // connection is opened.
        entry.getCommand(site);
        return ConnectionManagerFactory.create().getConnection(entry.getDSN(site));
    }

    // a PreparedStatement, bound, for a prepared action; a plain Statement otherwise
    private Statement createStatement(Connection con, ActionEntry entry, Map params, String site)
        throws SQLException, SubscriptionException
    {
        PreparedStruct ps = entry.getCommand(site);
        if(!ps.isPrepared())
            return con.createStatement();
        PreparedStatement stmt = con.prepareStatement(ps.statement);
        bind(stmt, entry, ps, params);
        return stmt;
    }

    private void bind(PreparedStatement stmt, ActionEntry entry, PreparedStruct ps, Map params)
        throws SubscriptionException
    {
        // Parameters are bound by their position in ordering, starting at 1, each through the
        // handler of its definition; a null map or a missing key binds null.
        for(int i = 0; i < ps.ordering.size(); i++)
        {
            String name = (String)ps.ordering.get(i);
            entry.parameters.get(name).handler.set(stmt, i + 1, params == null ? null : params.get(name));
        }
    }

    private static SubscriptionException wrap(String action, SQLException e)
    {
        // The error carries the action id, the vendor error code and the driver's message.
        return new SubscriptionException("0x006", new String[] {
            action, Integer.toString(e.getErrorCode()), e.getMessage()
        });
    }

    private static void rollback(Connection con)
    {
        // Errors in rollback and close are swallowed, so a cleanup failure does not replace the
        // exception already being thrown.
        try
        {
            con.rollback();
        }
        catch(Exception e)
        {
        }
    }

    private static void close(Connection con)
    {
        try
        {
            con.close();
        }
        catch(Exception e)
        {
        }
    }
}
