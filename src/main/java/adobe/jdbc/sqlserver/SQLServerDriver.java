/*
 * Registers one instance with the base driver class when the class loads. main prints driver
 * information, and getParentLogger always throws SQLFeatureNotSupportedException.
 */
package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseDriver;

import java.sql.SQLFeatureNotSupportedException;

public class SQLServerDriver extends BaseDriver
{
	private static String footprint = "$Revision$";

	static 
	{
		registerDriver(new SQLServerDriver());
	}

	public static void main(String[] args)
	{
		try 
		{
			showDriverInfo(new SQLServerDriver());
		} 
		catch (Exception e) 
		{
			System.err.println(e.getMessage());
		}
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException 
	{
		throw new SQLFeatureNotSupportedException( "Unsupported method" );
	}

}
