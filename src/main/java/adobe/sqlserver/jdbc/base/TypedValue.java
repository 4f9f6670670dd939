package adobe.sqlserver.jdbc.base;

/**
 * An escape of the parse tree as the translator hands it to its translate methods: the escape's
 * node and its type. sqlWriter prints the nodes below it as SQL.
 */
public class TypedValue
{
	protected ParseNode rootNode;
	protected BaseExceptions exceptions;
	protected EscapeTranslator sqlWriter;

	public TypedValue(ParseNode node, BaseExceptions exceptions)
	{
		this.rootNode = node;
		this.exceptions = exceptions;
	}

	/**
	 * The escape type (EscapeTranslator.ESCAPE_*).
	 */
	public final int getTokenType()
	{
		return rootNode.tokenType;
	}
}
