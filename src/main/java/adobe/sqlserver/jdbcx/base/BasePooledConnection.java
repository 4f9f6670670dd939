/*
 * Gives a pool one physical connection and hands out one logical connection at a time.
 * getConnection invalidates any handle still out, creates a new wrapper and keeps it as the
 * current handle. When a handle closes, logicalClose clears it and tells the connection listeners.
 * close invalidates the handle and then closes the physical connection. The package-level fire
 * methods pass errors and statement closes to the listeners.
 */
package adobe.sqlserver.jdbcx.base;

import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.DriverSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * A physical connection for a connection pool: getConnection hands out one logical connection at
 * a time (a new one ends the previous); closing a logical connection, or an error that loses the
 * physical one, is told to the listeners.
 */
public class BasePooledConnection implements PooledConnection
{
	protected BaseConnection physicalConnection;
	/**
	 * The only logical handle that is live, or null when none is out. logicalClose compares
	 * against it to spot stale handles.
	 */
	private BaseConnectionWrapper currentHandle;
	/**
	 * Copy-on-write lists let the fire methods iterate without a lock while other threads add or
	 * remove listeners.
	 */
	private final CopyOnWriteArrayList<ConnectionEventListener> connectionListeners = new CopyOnWriteArrayList<ConnectionEventListener>();
	private final CopyOnWriteArrayList<StatementEventListener> statementListeners = new CopyOnWriteArrayList<StatementEventListener>();

	public BasePooledConnection()
	{
	}

	public BasePooledConnection(BaseConnection baseConn)
	{
		initPooledConnection(baseConn);
	}

	public void initPooledConnection(BaseConnection baseConn)
	{
		physicalConnection = baseConn;
	}

	public BaseConnection getPhysicalConnection()
	{
		return physicalConnection;
	}

	@Override
	public synchronized Connection getConnection() throws SQLException
	{
		// A closed physical connection gets an error with SQLState 08003 and no new handle.
		if (physicalConnection.isClosed())
			throw physicalConnection.getExceptions().createException(6009, "08003");
		// Only one handle may be live, so the previous handle is disabled before it is replaced.
		if (currentHandle != null)
			currentHandle.invalidate();
		currentHandle = DriverSupport.classCreator.createConnectionWrapper(this, physicalConnection.getExceptions());
		return currentHandle;
	}

	@Override
	public synchronized void close() throws SQLException
	{
		if (currentHandle != null)
		{
			currentHandle.invalidate();
			currentHandle = null;
		}
		// The handle is invalidated first, so it cannot reach the physical connection while that
		// connection closes.
		physicalConnection.close();
	}

	/**
	 * The logical connection handle was closed: the physical connection is free again.
	 */
	void logicalClose(BaseConnectionWrapper handle)
	{
		synchronized (this)
		{
			// A handle that was already replaced or cleared by close returns here, so
			// connectionClosed fires once per current handle.
			if (currentHandle != handle)
				return;
			currentHandle = null;
		}
		// The event is sent after the lock is released, so listeners run without holding this
		// object's monitor.
		ConnectionEvent event = new ConnectionEvent(this);
		for (ConnectionEventListener listener : connectionListeners)
			listener.connectionClosed(event);
	}

	void fireConnectionError(SQLException e)
	{
		ConnectionEvent event = new ConnectionEvent(this, e);
		for (ConnectionEventListener listener : connectionListeners)
			listener.connectionErrorOccurred(event);
	}

	void fireStatementClosed(PreparedStatement statement)
	{
		StatementEvent event = new StatementEvent(this, statement);
		for (StatementEventListener listener : statementListeners)
			listener.statementClosed(event);
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener)
	{
		// Null is ignored. Duplicates are kept, so a listener added twice is told twice, and one
		// remove drops only one copy.
		if (listener != null)
			connectionListeners.add(listener);
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		connectionListeners.remove(listener);
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener)
	{
		if (listener != null)
			statementListeners.add(listener);
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener)
	{
		statementListeners.remove(listener);
	}
}
