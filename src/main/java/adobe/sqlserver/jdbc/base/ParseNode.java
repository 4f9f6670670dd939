package adobe.sqlserver.jdbc.base;

/**
 * One node of the parse tree EscapeTranslator builds for a JDBC escape. tokenType is an escape
 * type (8193 and up, see EscapeTranslator) for the node of a whole escape, else one of
 * EscapeTranslator's node types; value is the node's own SQL text.
 */
public class ParseNode
{
	public int tokenType;
	public String value;

	private ParseNode firstChild;
	private ParseNode lastChild;
	private ParseNode nextSibling;
	private ParseNode previousSibling;

	public ParseNode(int tokenType, String value)
	{
		this.tokenType = tokenType;
		this.value = value;
	}

	public ParseNode getFirstChild()
	{
		return firstChild;
	}

	public ParseNode getNextSibling()
	{
		return nextSibling;
	}

	public ParseNode getPreviousSibling()
	{
		return previousSibling;
	}

	/**
	 * Appends child as the last child of this node and returns it.
	 */
	ParseNode addChild(ParseNode child)
	{
		if (lastChild == null)
			firstChild = child;
		else
		{
			lastChild.nextSibling = child;
			child.previousSibling = lastChild;
		}
		lastChild = child;
		return child;
	}
}
