package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
* WarningChain represents a linked list of SQLWarnings.
*/

public final class WarningChain {
    private static String footprint = "$Revision$";
		
	private BaseMessages messages;
	private WarningEntry head;
	private WarningEntry tail;
	
	/**
	* Create a new WarningChain whose warning messages are built by
	* messages.
	*
	* @param messages  The BaseMessages object used to build the warning
	*                  messages of this warning chain.
	*/
    public WarningChain(BaseMessages messages) throws SQLException
    {
        this.messages = messages;
        head = tail = null;
    }
    	
	public void addWarning(int errorCode, String[] args, String sqlState, int vendor)
	{
		append(new WarningEntry(errorCode, args, sqlState, new Integer(vendor), false));
	}
	
	public void addSQLWarning(SQLException sqlException)
	{
		String[] args = new String[1];
		args[0] = sqlException.getMessage();
		append(new WarningEntry(6001, args, sqlException.getSQLState(), new Integer(sqlException.getErrorCode()), true));
	}
	
	/**
	* Add a warning that is identified only by its message code.
	*/
	public void addWarning(int warningCode)
	{
		append(new WarningEntry(warningCode, null, null, null, false));
	}
	
	public void addWarning(int errorCode, String[] args)
	{
		append(new WarningEntry(errorCode, args, null, null, false));
	}
	
	public void addWarningWithSqlState(int errorCode, String[] args, String sqlState)
	{
		append(new WarningEntry(errorCode, args, sqlState, null, false));
	}

	public void addWarningWithText(int errorCode, String sqlState)
	{
		append(new WarningEntry(errorCode, null, sqlState, null, false));
	}
	
	public void addWarningWithErrorCode (int errorCode, String sqlState, int vendor)
	{
		append(new WarningEntry(errorCode, null, sqlState, new Integer(vendor), false));
	}
	
    /**
    * append will add the specified WarningEntry to the end of the WarningChain.
    */
	private void append(WarningEntry newWarning)
	{
		// We need to special-case the head pointer if this is the first
		// warning which will be added to the chain (when head is null)
        if (null == head)
		{
            head = newWarning;
		}				
		if (null != tail)
		{
			// Add this warning to the end of the existing WarningChain
			tail.setNext(newWarning);
		}
		tail = newWarning;
	}
		
    /**
    * Build a SQLWarning chain starting at the specified WarningEntry and
    * following the entries after it.
    */
	public SQLWarning buildChain(WarningEntry chainHead)
	{
		boolean firstWarning = true;
		SQLWarning firstSQLWarning = null;
		SQLWarning lastSQLWarning = null;
		WarningEntry currentWarning = chainHead;
		
		while (null != currentWarning)
		{
			SQLWarning lastWarning = null;
			String calculatedSqlState = "";
		
			if (null != currentWarning.sqlState)
				calculatedSqlState = currentWarning.sqlState;
        
			if (null != currentWarning.errorCode) {
                // Construct the SQLWarning using a full error code.
                if (currentWarning.isRaw) {
                    lastWarning = new SQLWarning(currentWarning.args[0], calculatedSqlState, currentWarning.errorCode.intValue());
                } else {
                    lastWarning = new SQLWarning(messages.formatMessage(currentWarning.messageId, currentWarning.args, true), calculatedSqlState, currentWarning.errorCode.intValue());
                }
            } else {
                // Construct the SQLWarning without an error code
                if (currentWarning.isRaw) {
                    lastWarning = new SQLWarning(currentWarning.args[0], calculatedSqlState);
                } else {
                    lastWarning = new SQLWarning(messages.formatMessage(currentWarning.messageId, currentWarning.args, false), calculatedSqlState);
                }
            }
	
			if (firstWarning)
			{
				// We need to special-case the head pointer for the first warning
				// which will be added to this WarningChain
				firstWarning = false;
				firstSQLWarning = lastWarning;
				lastSQLWarning = lastWarning;
			}
			else
			{
				lastSQLWarning.setNextWarning(lastWarning);
				lastSQLWarning = lastWarning;
			}
			
			currentWarning = currentWarning.next;
		}
		
		return firstSQLWarning;
	}
	
	public SQLWarning getWarnings()
	{
		return buildChain(head);
	}
	
	public SQLWarning getLastWarning()
	{
		WarningEntry currentWarning = head;
		
		while (currentWarning != null && currentWarning.next != null)
			currentWarning = currentWarning.next;

		return buildChain(currentWarning);
	}
	
	public void clear()
	{
		head = tail = null;
	}
	
    /**
    * WarningEntry holds the state of one (potential) warning and allows entry
    * to the linked list which makes up a WarningChain.
    */
	private class WarningEntry
	{
        int        messageId;
        String[]   args;
        String     sqlState;
        Integer    errorCode;
        WarningEntry next = null;
        boolean    isRaw;
		
		public WarningEntry(int messageId, String[] args, String sqlState, Integer errorCode, boolean isRaw)
		{
            this.messageId  = messageId;
			this.args       = args;
			this.sqlState   = sqlState;
			this.errorCode  = errorCode;
			this.isRaw      = isRaw;
		}
		
		public void setNext(WarningEntry e)
		{
			next = e;
		}
	}
}
