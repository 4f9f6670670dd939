package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * A scalar function escape, {fn name(arguments)}. Its node's children: "{", "fn", the name, the
 * argument list, "}".
 */
public class FunctionEscape extends NodeWrapper
{
	/**
	 * The scalar functions of the JDBC escape syntax in alphabetical order; a function's id is its
	 * index here.
	 */
	static final String[] FUNCTION_NAMES = { "ABS", "ACOS", "ASCII", "ASIN", "ATAN", "ATAN2", "BIT_LENGTH",
			"CEILING", "CHAR", "CHAR_LENGTH", "CHARACTER_LENGTH", "CONCAT", "CONVERT", "COS", "COT", "CURDATE",
			"CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURTIME", "DATABASE", "DAYNAME", "DAYOFMONTH",
			"DAYOFWEEK", "DAYOFYEAR", "DEGREES", "DIFFERENCE", "EXP", "EXTRACT", "FLOOR", "HOUR", "IFNULL", "INSERT",
			"LCASE", "LEFT", "LENGTH", "LOCATE", "LOG", "LOG10", "LTRIM", "MINUTE", "MOD", "MONTH", "MONTHNAME",
			"NOW", "OCTET_LENGTH", "PI", "POSITION", "POWER", "QUARTER", "RADIANS", "RAND", "REPEAT", "REPLACE",
			"RIGHT", "ROUND", "RTRIM", "SECOND", "SIGN", "SIN", "SOUNDEX", "SPACE", "SQRT", "SUBSTRING", "TAN",
			"TIMESTAMPADD", "TIMESTAMPDIFF", "TRUNCATE", "UCASE", "USER", "WEEK", "YEAR" };

	public FunctionEscape(ParseNode node, BaseExceptions exceptions)
	{
		super(node, exceptions);
	}

	/**
	 * The function's name as written.
	 */
	public String getName()
	{
		return rootNode.getFirstChild().getNextSibling().getNextSibling().value;
	}

	/**
	 * The function's id (its index in FUNCTION_NAMES, CONVERT is 12), or -1 for a name the escape
	 * syntax does not know.
	 */
	public int getFunctionId()
	{
		String name = getName();
		for (int i = 0; i < FUNCTION_NAMES.length; i++)
			if (FUNCTION_NAMES[i].equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/**
	 * The argument at index (from 1) as SQL, or null past the last one.
	 */
	public String getArgument(int index) throws SQLException
	{
		findTarget();
		ParseNode node = targetNode;
		for (int i = 1; i < index && node != null; i++)
			node = node.getNextSibling();
		if (node == null)
			return null;
		return sqlWriter.toSql(node, true, exceptions);
	}

	@Override
	void findTarget()
	{
		targetNode = rootNode.getFirstChild().getNextSibling().getNextSibling().getNextSibling().getFirstChild();
	}
}
