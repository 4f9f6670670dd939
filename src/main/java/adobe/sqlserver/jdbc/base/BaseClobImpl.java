/*
 * Adapts a driver-side CharSource to java.sql.Clob. Every public operation locks on the owning
 * connection, or on this object when there is none. It rejects use when the source is gone, or
 * when a connection is given but has no implementation or is in state 1, and only then delegates
 * to the CharSource. A connection-lost SQLException detaches the connection's implementation and
 * drops the source, so all later calls fail that check. Streams are built in layers, and only the
 * latest reader, input stream and output stream are tracked: opening another closes the previous
 * one, and free() closes all of them and then the source.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.BufferedLengthReader;
import adobe.sqlserver.util.UtilDebug;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class BaseClobImpl implements Clob
{
	private static String footprint = "$Revision$";

	/**
	 * The current source, possibly wrapped for chunking and searching; set to null by free() or a
	 * lost connection, which is what the state checks test.
	 */
	private CharSource nativeClob;
	private InputStream currentInputStream;
	private Reader currentReader;
	/**
	 * Holds either the OutputStream or the Writer last returned by setAsciiStream or
	 * setCharacterStream.
	 */
	private Object currentOutputStream;
	/**
	 * While true, the search wrapper is not added; the first position() call clears it and
	 * performs the wrapping.
	 */
	private boolean wrapPending;
	
	BaseConnection connection;

	/**
	 * Monitor for every operation: the connection when one is given, else this object, so all
	 * clobs on one connection are serialized together.
	 */
	Object lock;
	BaseExceptions exceptions;

	/**
	 * Builds a clob whose search wrapping is deferred until the first position() call.
	 */
	public BaseClobImpl(CharSource driverClob, BaseConnection conn, BaseExceptions exceptions) 
	throws SQLException
	{
		this(driverClob, conn,  true, exceptions);
		connection = conn;
		if (conn != null){
			lock = connection;
		}
		else
			lock = this;
	}

	/**
	 * Stores the source and picks the lock, then wraps the source at once; with wrap true, only
	 * the chunking wrapper can be applied here.
	 */
	public BaseClobImpl(CharSource elemBuf, BaseConnection conn, boolean wrap, BaseExceptions exceptions)
	throws SQLException
	{
		UtilDebug.check("Must supply a native Clob implementation", (elemBuf!=null));
		UtilDebug.check("Must supply a BaseExceptions object", (exceptions != null));
		nativeClob = elemBuf;
		wrapPending = wrap;
		this.exceptions = exceptions;
		connection = conn;
		if (connection!=null)
			lock = connection;
		else
			lock = this;

		currentInputStream = null;
		currentReader = null;
		currentOutputStream = null;

		wrapNativeClob();
	}

	/**
	 * Follows getDelegate() links while the source is a DelegatingClob and returns the innermost
	 * source that is not a delegate.
	 */
	public CharSource unwrapNativeClob(){
		CharSource result = nativeClob;
		while(result instanceof DelegatingClob)
			result = ((DelegatingClob)result).getDelegate();
		return result;
	}

	@Override
	public long length() throws SQLException
	{
		synchronized(lock)
		{
			// Refuses work when the source has been dropped, or when a connection is given but has
			// no implementation or is in state 1; the same check opens every public operation.
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			long length = 0;
			try
			{
				length = nativeClob.getLength();
			}
			catch(SQLException ex)
			{
				// A lost connection detaches the connection implementation and drops the source,
				// so later calls fail the state check; any other SQLException propagates
				// unchanged.
				if ((connection != null) && connection.isConnectionLost(ex))
				{
					connection.setImplConnection((AbstractConnection) null);
					nativeClob = null;
					throw exceptions.createException(
							6150);
				}
				throw ex;
			}
			return length;
		}
	}

	@Override
	public String getSubString(long position, int length) throws SQLException
	{
		String substring = null;

		// Positions are 1-based, as in the JDBC Clob contract.
		if ((position <= 0) || (length < 0))
		{			
			throw exceptions.createException(
					6069, 
					new String[]{"Clob.getSubString"});
		}

		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			long clobLength = length();

			// Starting just past the end is allowed and yields an empty string: for a length-10
			// clob, position 11 passes while position 12 is rejected.
			if ((position - 1) > clobLength)
			{
				throw exceptions.createException(
						6077);
			}
			// Overruns are clamped rather than rejected: with length 10, position 8 and a request
			// of 5, 7 + 5 = 12 > 10, so length becomes 10 - 7 = 3.
			if ((position - 1 +length) > clobLength)
			{
				length = (int)(clobLength - (position -1));
			}

			char buf[] = new char[length];
			int lengthRead;
			try
			{
				lengthRead = nativeClob.read(buf,0,
						position, length);
				// The string uses the count the source actually read, which may be fewer than
				// requested.
				substring = new String(buf, 0, lengthRead);
			}
			catch (SQLException ex)
			{
				if ((connection != null) && connection.isConnectionLost(ex))
				{
					connection.setImplConnection((AbstractConnection) null);
					nativeClob = null;
					throw exceptions.createException(
							6150);
				}
				throw ex;
			}
		}

		return substring;
	}

	@Override
	public Reader getCharacterStream() throws SQLException
	{
		Reader result;
		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			long charLength = nativeClob.getLength();

			// Layers a native reader, then optional buffering for a non-empty clob, then a
			// LobCharReader given the length read above.
			result = new NativeClobReader(this, nativeClob, exceptions);

			if ((connection != null) && (connection.implConnection.isBufferingEnabled()== true) && (charLength > 0))
			{
				result = new BufferedLengthReader(result,charLength);
			}

			result = new LobCharReader(result, charLength, connection, exceptions);	

			// Registering the new reader closes any reader this clob handed out earlier.
			setCurrentReader(result);
		}
		return result;
	}

	/**
	 * Variant for when the length may not be known: buffering is given Long.MAX_VALUE, and the
	 * length layer is added only if the source reports its length as known. closeNativeOnClose
	 * lets closing the reader also close the source.
	 */
	public Reader openCharacterStream(boolean closeNativeOnClose) throws SQLException
	{
		Reader result;

		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			NativeClobReader iter = new NativeClobReader(this, nativeClob, exceptions);
			result = iter;

			if ((connection != null) && (connection.implConnection.isBufferingEnabled()== true))
			{
				result = new BufferedLengthReader(result,Long.MAX_VALUE);
			}
			iter.closeNativeOnClose = closeNativeOnClose;

			if (nativeClob.isLengthKnown())
			{
				result = new LobCharReader(result, nativeClob.getLength(), connection, exceptions);	
			}

			setCurrentReader(result);
		}

		return result;
	}

	@Override
	public InputStream getAsciiStream() throws SQLException
	{
		InputStream result = null;
		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			long clobLength = nativeClob.getLength();

			result = null;
			// An empty clob gets a fresh empty stream, returned without replacing the tracked
			// input stream.
			if (clobLength == 0) 
			{
				return new ByteArrayInputStream(new byte[0]);
			}
			else
			{
				result = new NativeClobInputStream(this, nativeClob, exceptions);
				if ((connection != null) && (connection.implConnection.isBufferingEnabled() == true))
				{
					// buffer at most 128 KB
					int buflen = 128*1024;
					// Example: 1000 chars gives a 1000-byte buffer, while 200000 chars keeps
					// 131072.
					if (clobLength < 128*1024)
						buflen = (int) clobLength;
					result = new BufferedInputStream(result, buflen);
				}
				// Outermost layer, built with the clob length and the connection.
				BoundedInputStream bounder = new BoundedInputStream(result, clobLength, connection, exceptions);
				result = bounder;
			}
			setCurrentInputStream(result);
		}
		return result;
	}

	/**
	 * Builds the same stream layers as getAsciiStream, but passes closeNativeOnClose to the
	 * innermost stream so that closing it can also close the source.
	 */
	public InputStream openAsciiStream(boolean closeNativeOnClose) throws SQLException
	{
		InputStream result = null;
		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			long clobLength = nativeClob.getLength();

			result = null;
			if (clobLength == 0) 
			{
				return new ByteArrayInputStream(new byte[0]);
			}
			else
			{
				NativeClobInputStream icon = new NativeClobInputStream(this, nativeClob, exceptions);
				result = icon;

				if ((connection != null) && (connection.implConnection.isBufferingEnabled() == true))
				{
					// buffer at most 128 KB
					int buflen = 128*1024;
					if (clobLength < 128*1024)
						buflen = (int) clobLength;
					result = new BufferedInputStream(result, buflen);
				}
				icon.closeNativeOnClose = closeNativeOnClose;

				result = new BoundedInputStream(result, clobLength, connection, exceptions);
			}
			setCurrentInputStream(result);
		}
		return result;
	}


	@Override
	public long position(String searchString, long start) throws SQLException
	{
		long result = -1;
		if ((searchString == null) || (start <= 0))
		{			
			throw exceptions.createException(
					6069, 
					new String[]{"Clob.position"});
		}

		// length() takes the lock itself, before this method's own synchronized block.
		if (start > length())
		{
			throw exceptions.createException(
					6077);
		}

		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			// The first search performs the deferred wrapping, adding the search wrapper if the
			// source lacks search support.
			if (wrapPending)
			{
				wrapPending = false;
				wrapNativeClob();
			}
			result = -1;
			try
			{
				result = nativeClob.position(searchString, start);
			}
			catch(SQLException ex)
			{
				if ((connection != null) && connection.isConnectionLost(ex))
				{
					connection.setImplConnection((AbstractConnection) null);
					nativeClob = null;
					throw exceptions.createException(
							6150);
				}
				throw ex;
			}

		}
		return result;
	}

	@Override
	public long position(Clob searchStr, long start) throws SQLException
	{
		long result = -1;
		if ((searchStr == null) || (start <= 0))
		{			
			throw exceptions.createException(
					6069, 
					new String[]{"Clob.position"});
		}

		if (start > length())
		{
			throw exceptions.createException(
					6077);
		}

		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			if (wrapPending)
			{
				wrapPending = false;
				wrapNativeClob();
			}
			// The whole search clob is read into a String; its length is narrowed to int.
			int strLen = (int)searchStr.length();
			result = -1;
			try
			{
				result = nativeClob.position(searchStr.getSubString(1,strLen), start);
			}
			catch(SQLException ex)
			{
				if ((connection != null) && connection.isConnectionLost(ex))
				{
					connection.setImplConnection((AbstractConnection) null);
					nativeClob = null;
					throw exceptions.createException(
							6150);
				}
				throw ex;
			}
		}
		return result;
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException
	{
		OutputStream result = null;
		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			if (pos <= 0)
			{
				throw exceptions.createException(
						6069, 
						new String[]{"setAsciiStream"});		
			}

			// The stream receives the lock, so its writes synchronize on the same monitor as this
			// clob.
			result = new NativeClobOutputStream(this, nativeClob, pos, lock, exceptions);
			// Replacing the tracked output closes the stream or writer returned earlier.
			setCurrentOutput(result);
		}
		return result;
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException
	{
		Writer result = null;
		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			if (pos <= 0)
			{
				throw exceptions.createException(
						6069, 
						new String[]{"setCharacterStream"});		
			}

			result = new NativeClobWriter(this, nativeClob, pos, lock, exceptions);
			setCurrentOutput(result);
		}
		return result;
	}

	@Override
	public int setString(long pos, String str) throws SQLException
	{
		return setString(pos, str, 0, str.length());
	}

	@Override
	public  int setString(long pos, String str, int offset, int len) throws SQLException
	{
		int result = 0;
		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null) 
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}

			// An empty write returns 0 before the position and range checks, so even an invalid
			// pos is accepted here.
			if (len == 0)
			{
				return 0;
			}

			// offset + len must stay within str: a 5-char str with offset 3 and len 3 fails
			// because 6 > 5.
			if ((pos <= 0) || (offset < 0) || ((offset + len) > str.length()))
			{
				throw exceptions.createException(
						6069, 
						new String[]{"setString"});		
			}

			char sourceStr[] = str.toCharArray();
			result = 0;
			try
			{
				// Returns the count the source reports as written.
				result = nativeClob.write(pos, sourceStr, offset,  len);
			}
			catch(SQLException ex)
			{
				if ((connection != null) && connection.isConnectionLost(ex))
				{
					connection.setImplConnection((AbstractConnection) null);
					nativeClob = null;
					throw exceptions.createException(
							6150);
				}
				throw ex;
			}
		}
		return result;
	}

	@Override
	public void truncate(long len) throws SQLException
	{
		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(
						6009);
			}
			// len must lie between 0 and the current length.
			if ((len < 0) || (len > length()))
			{	
				throw exceptions.createException(
						6069, 
						new String[]{"truncate"});				
			}

			try
			{
				nativeClob.truncate(len);
			}
			catch(SQLException ex)
			{
				if ((connection != null) && connection.isConnectionLost(ex))
				{
					connection.setImplConnection((AbstractConnection) null);
					nativeClob = null;
					throw exceptions.createException(
							6150);
				}
				throw ex;
			}
		}
	}

	/**
	 * Closes the tracked streams before the source, then drops the source so that every later call
	 * fails the state check.
	 */
	private void close() throws SQLException
	{
		closeInputStream();
		closeReader();
		closeOutputStream();
		if (nativeClob != null)
		{
			nativeClob.close();
			nativeClob = null;
		}
	}

	private boolean hasNativeClob()
	{
		if (nativeClob == null) return false;
		return true;
	}

	/**
	 * Chunking is applied when the source reports a positive maximum chunk size, and the search
	 * wrapper goes outside it.
	 */
	private void wrapNativeClob() throws SQLException
	{
		int lengthLimit = (int)nativeClob.getMaxChunkSize();
		if (lengthLimit >0)
		{
			nativeClob = new ChunkedCharStream(lengthLimit, nativeClob, exceptions);
		}

		// add search support unless wrapping is deferred or the native clob already searches
		if ((wrapPending == false) && (nativeClob.supportsSearch() == false))
		{
			nativeClob = new SearchingClob(nativeClob, exceptions);
		}
	}

	/**
	 * Only one reader per clob stays open: the previous one is closed, and any IOException from
	 * that close is ignored.
	 */
	private void setCurrentReader(Reader streamRef)
	{
		closeReader();
		currentReader = streamRef;
	}

	private void setCurrentInputStream(InputStream streamRef)
	{
		closeInputStream();
		currentInputStream = streamRef;
	}

	private void closeInputStream()
	{
		if (currentInputStream != null)
		{
			try {currentInputStream.close();}
			catch (IOException e){}
			currentInputStream = null;
		}
	}

	private void closeReader()
	{
		if (currentReader != null)
		{
			try {currentReader.close();}
			catch (IOException e){}
			currentReader = null;
		}
	}

	private void setCurrentOutput(Object streamRef)
	{
		closeOutputStream();
		currentOutputStream = streamRef;
	}

	private void closeOutputStream()
	{
		if (currentOutputStream != null)
		{
			try 
			{
				// The tracked output is closed according to its runtime type.
				if (currentOutputStream instanceof OutputStream)
					((OutputStream)currentOutputStream).close();
				else if (currentOutputStream instanceof Writer)
					((Writer)currentOutputStream).close();
				else UtilDebug.check("Invalid lastOutputStream object", false);
			}
			catch (IOException e){}
			currentOutputStream = null;
		}
	}

	@Override
	public void free() throws SQLException{
		close();
	}

	/**
	 * Unlike getSubString, a range that runs past the end is rejected instead of clamped: with
	 * length 10, offset 8 and length 5, 12 > 10 throws. The returned reader covers exactly that
	 * slice.
	 */
	@Override
	public Reader getCharacterStream(long offset, long length)
			throws SQLException {
		if ((offset <= 0) || (length < 0))
		{			
			throw exceptions.createException(
					6069, 
					new String[]{"Clob.getCharacterStream"});
		}

		Reader result;
		synchronized(lock)
		{
			if ((nativeClob == null) ||
					((connection != null) && ((connection.implConnection == null)
							|| (connection.implConnection.state == 1))))
			{
				throw exceptions.createException(6009);
			}

			long charLength = nativeClob.getLength();

			if ((offset - 1) > charLength)
			{
				throw exceptions.createException(6077);
			}
			if ((offset - 1 +length) > charLength)
			{
				throw exceptions.createException(6069, 
						new String[]{"Clob.getCharacterStream"});
			}

			result = new NativeClobReader(this, nativeClob, offset, length, exceptions);

			if ((connection != null) && (connection.implConnection.isBufferingEnabled()== true))
			{
				result = new BufferedLengthReader(result,length);
			}

			result = new LobCharReader(result, length, connection, exceptions);	

			setCurrentReader(result);
		}
		return result;
	}
}
