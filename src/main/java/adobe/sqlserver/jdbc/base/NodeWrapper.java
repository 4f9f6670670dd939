package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * An escape with an argument list. findTarget points targetNode at the first argument; the
 * arguments follow it as its siblings.
 */
public abstract class NodeWrapper extends TypedValue
{
	protected ParseNode targetNode;

	public NodeWrapper(ParseNode node, BaseExceptions exceptions)
	{
		super(node, exceptions);
	}

	abstract void findTarget();

	/**
	 * The arguments as SQL, separated by ", "; empty when there are none.
	 */
	public String getArguments() throws SQLException
	{
		findTarget();
		StringBuilder sb = new StringBuilder();
		for (ParseNode node = targetNode; node != null; node = node.getNextSibling())
		{
			if (node != targetNode)
				sb.append(", ");
			sb.append(sqlWriter.toSql(node, true, exceptions));
		}
		return sb.toString();
	}
}
