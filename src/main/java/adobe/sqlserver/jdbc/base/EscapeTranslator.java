package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * Translates the JDBC escapes of a SQL string ({d ...}, {t ...}, {ts ...}, {fn ...}, {call ...},
 * {? = call ...}, {oj ...}, {escape ...}) into the database's own SQL. translate parses the
 * string into a tree of ParseNodes: the text outside escapes is kept as written (string
 * literals, quoted identifiers and comments are never searched for escapes), and each escape
 * becomes a node whose children are its parts. Escapes may nest in the arguments of {fn} and
 * {call} and in the body of {oj}. The database's translator decides how each escape is written
 * through getParameterKind and the translate methods.
 */
public abstract class EscapeTranslator
{
	/** escape types, the tokenType of an escape's node */
	public static final int ESCAPE_TIME = 8193;
	public static final int ESCAPE_DATE = 8194;
	public static final int ESCAPE_TIMESTAMP = 8196;
	public static final int ESCAPE_FUNCTION = 8200;
	public static final int ESCAPE_LIKE = 8208;
	public static final int ESCAPE_CALL = 8209;
	public static final int ESCAPE_CALL_RETURN = 8210;
	public static final int ESCAPE_OUTER_JOIN = 8212;

	/** types of the other nodes */
	static final int NODE_TEXT = 1;
	static final int NODE_SYMBOL = 2;
	static final int NODE_KEYWORD = 3;
	static final int NODE_LITERAL = 4;
	static final int NODE_NAME = 5;
	static final int NODE_LIST = 6;
	static final int NODE_SQL = 7;

	/** where parseSql stops besides the end of the string */
	private static final int STOP_NONE = 0;
	private static final int STOP_ARGUMENT = 1;
	private static final int STOP_BRACE = 2;

	/** message number of a malformed escape */
	static final int ERR_ESCAPE_SYNTAX = 6011;

	protected BaseExceptions exceptions;
	protected WarningChain warnings;

	private String sql;
	private int pos;

	/**
	 * How the escape type is written: 2 by the translate method of its kind (translateDateTime,
	 * translateFunction, translateCall), 1 as its body ({oj}), 0 as the SQL keyword with its literal
	 * ({escape}).
	 */
	public abstract int getParameterKind(int escapeType);

	public abstract String translateCall(StringBuilderSource sbSrc) throws SQLException;

	/**
	 * Returns null when the function escape is to be sent as written.
	 */
	public abstract String translateFunction(FunctionEscape oje) throws SQLException;

	public abstract String translateDateTime(DateStringParts ds);

	/**
	 * The SQL with its escapes translated; warnings go to the translator's warnings.
	 */
	public String translate(String sql) throws SQLException
	{
		if (sql == null || sql.indexOf('{') < 0)
			return sql;
		this.sql = sql;
		pos = 0;
		ParseNode root = parseSql(STOP_NONE);
		this.sql = null;
		return toSql(root, false, exceptions);
	}

	/**
	 * The SQL with its escapes translated; warnings (7008: fractional seconds truncated) go to
	 * the given chain, the statement's.
	 */
	public String translate(String sql, WarningChain warnings) throws SQLException
	{
		WarningChain own = this.warnings;
		if (warnings != null)
			this.warnings = warnings;
		try
		{
			return translate(sql);
		}
		finally
		{
			this.warnings = own;
		}
	}

	/**
	 * The SQL of a node: an escape translated, text as written, a part with its children's SQL.
	 * trim drops the white space around it.
	 */
	public String toSql(ParseNode node, boolean trim, BaseExceptions exceptions) throws SQLException
	{
		String s;
		if (node.tokenType > NODE_SQL)
			s = translateEscape(node, exceptions);
		else if (node.tokenType == NODE_SQL || node.tokenType == NODE_LIST)
		{
			StringBuilder sb = new StringBuilder();
			for (ParseNode child = node.getFirstChild(); child != null; child = child.getNextSibling())
				sb.append(toSql(child, false, exceptions));
			s = sb.toString();
		}
		else
			s = node.value;
		return trim ? s.trim() : s;
	}

	private String translateEscape(ParseNode node, BaseExceptions exceptions) throws SQLException
	{
		ParseNode keyword = node.getFirstChild().getNextSibling();
		switch (getParameterKind(node.tokenType))
		{
		case 0:
			return keyword.value.toUpperCase() + " " + keyword.getNextSibling().value;
		case 1:
			return toSql(keyword.getNextSibling(), false, exceptions);
		default:
			break;
		}
		switch (node.tokenType)
		{
		case ESCAPE_FUNCTION:
			FunctionEscape function = new FunctionEscape(node, exceptions);
			function.sqlWriter = this;
			String s = translateFunction(function);
			if (s == null)
				s = "{fn " + function.getName() + "(" + function.getArguments() + ")}";
			return s;
		case ESCAPE_CALL:
		case ESCAPE_CALL_RETURN:
			StringBuilderSource call = new StringBuilderSource(node, exceptions);
			call.sqlWriter = this;
			return translateCall(call);
		default:
			DateStringParts dateTime = new DateStringParts(node, exceptions);
			dateTime.sqlWriter = this;
			return translateDateTime(dateTime);
		}
	}

	// ------------------------------------------------------------------ parser

	/**
	 * SQL text up to the end of the string, or (STOP_ARGUMENT) a comma or closing parenthesis
	 * outside parentheses, or (STOP_BRACE) a closing brace outside parentheses.
	 */
	private ParseNode parseSql(int stop) throws SQLException
	{
		ParseNode node = new ParseNode(NODE_SQL, null);
		int depth = 0;
		int textStart = pos;
		int length = sql.length();
		while (pos < length)
		{
			char c = sql.charAt(pos);
			if (c == '\'' || c == '"')
				pos = SqlTokenizer.quotedEnd(sql, pos, c);
			else if (c == '[')
				pos = SqlTokenizer.quotedEnd(sql, pos, ']');
			else if (c == '-' && sql.startsWith("--", pos))
			{
				int end = sql.indexOf('\n', pos);
				pos = end < 0 ? length : end + 1;
			}
			else if (c == '/' && sql.startsWith("/*", pos))
				pos = SqlTokenizer.commentEnd(sql, pos);
			else if (c == '{')
			{
				if (pos > textStart)
					node.addChild(new ParseNode(NODE_TEXT, sql.substring(textStart, pos)));
				node.addChild(parseEscape());
				textStart = pos;
			}
			else if (depth == 0 && stop == STOP_ARGUMENT && (c == ',' || c == ')'))
				break;
			else if (depth == 0 && stop == STOP_BRACE && c == '}')
				break;
			else
			{
				if (c == '(')
					depth++;
				else if (c == ')' && depth > 0)
					depth--;
				pos++;
			}
		}
		if (pos > textStart)
			node.addChild(new ParseNode(NODE_TEXT, sql.substring(textStart, pos)));
		return node;
	}

	/**
	 * The escape at pos (its '{'). Its node's children: "{", the keyword ("?", "=" and "call" for
	 * a call with a return value), the parts of its kind, "}".
	 */
	private ParseNode parseEscape() throws SQLException
	{
		int start = pos;
		ParseNode node = new ParseNode(0, null);
		node.addChild(new ParseNode(NODE_SYMBOL, "{"));
		pos++;
		skipSpace();
		if (pos < sql.length() && sql.charAt(pos) == '?')
		{
			pos++;
			node.addChild(new ParseNode(NODE_SYMBOL, "?"));
			skipSpace();
			expect('=', start);
			node.addChild(new ParseNode(NODE_SYMBOL, "="));
			skipSpace();
			if (!"call".equalsIgnoreCase(readWord()))
				throw syntaxError(start);
			node.addChild(new ParseNode(NODE_KEYWORD, "call"));
			node.tokenType = ESCAPE_CALL_RETURN;
		}
		else
		{
			String keyword = readWord().toLowerCase();
			node.addChild(new ParseNode(NODE_KEYWORD, keyword));
			if (keyword.equals("d"))
				node.tokenType = ESCAPE_DATE;
			else if (keyword.equals("t"))
				node.tokenType = ESCAPE_TIME;
			else if (keyword.equals("ts"))
				node.tokenType = ESCAPE_TIMESTAMP;
			else if (keyword.equals("fn"))
				node.tokenType = ESCAPE_FUNCTION;
			else if (keyword.equals("call"))
				node.tokenType = ESCAPE_CALL;
			else if (keyword.equals("oj"))
				node.tokenType = ESCAPE_OUTER_JOIN;
			else if (keyword.equals("escape"))
				node.tokenType = ESCAPE_LIKE;
			else
				throw syntaxError(start);
		}
		skipSpace();
		switch (node.tokenType)
		{
		case ESCAPE_DATE:
		case ESCAPE_TIME:
		case ESCAPE_TIMESTAMP:
		case ESCAPE_LIKE:
			if (pos >= sql.length() || sql.charAt(pos) != '\'')
				throw syntaxError(start);
			int end = SqlTokenizer.quotedEnd(sql, pos, '\'');
			if (!isValidLiteral(node.tokenType, sql.substring(pos, end)))
				throw syntaxError(start);
			String literal = sql.substring(pos, end);
			node.addChild(new ParseNode(NODE_LITERAL, literal));
			pos = end;
			break;
		case ESCAPE_FUNCTION:
			String name = readWord();
			if (name.length() == 0)
				throw syntaxError(start);
			node.addChild(new ParseNode(NODE_NAME, name));
			skipSpace();
			if (pos >= sql.length() || sql.charAt(pos) != '(')
				throw syntaxError(start);
			node.addChild(parseList(start));
			break;
		case ESCAPE_CALL:
		case ESCAPE_CALL_RETURN:
			String path = readName();
			if (path.length() == 0)
				throw syntaxError(start);
			node.addChild(new ParseNode(NODE_NAME, path));
			skipSpace();
			if (pos < sql.length() && sql.charAt(pos) == '(')
				node.addChild(parseList(start));
			else
				node.addChild(new ParseNode(NODE_LIST, null));
			break;
		default:
			node.addChild(parseSql(STOP_BRACE));
			break;
		}
		skipSpace();
		expect('}', start);
		node.addChild(new ParseNode(NODE_SYMBOL, "}"));
		node.value = sql.substring(start, pos);
		return node;
	}

	/**
	 * A parenthesized argument list at pos; each argument is a child of the list.
	 */
	private ParseNode parseList(int start) throws SQLException
	{
		ParseNode list = new ParseNode(NODE_LIST, null);
		pos++;
		skipSpace();
		if (pos < sql.length() && sql.charAt(pos) == ')')
		{
			pos++;
			return list;
		}
		while (true)
		{
			list.addChild(parseSql(STOP_ARGUMENT));
			if (pos >= sql.length())
				throw syntaxError(start);
			if (sql.charAt(pos++) == ')')
				return list;
		}
	}

	/**
	 * The literals the date, time and timestamp escapes take: 'yyyy-mm-dd', 'hh:mm:ss[.f]',
	 * 'yyyy-mm-dd hh:mm:ss[.f]' (f up to 9 digits); {escape} takes one quoted character.
	 */
	private static boolean isValidLiteral(int type, String literal)
	{
		switch (type)
		{
		case ESCAPE_DATE:
			return literal.matches("'\\d{4}-\\d{2}-\\d{2}'");
		case ESCAPE_TIME:
			return literal.matches("'\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?'");
		case ESCAPE_TIMESTAMP:
			return literal.matches("'\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?'");
		default:
			return literal.length() >= 3;
		}
	}

	private SQLException syntaxError(int start)
	{
		int end = sql.indexOf('}', start);
		String escape = end < 0 ? sql.substring(start) : sql.substring(start, end + 1);
		return exceptions.createException(ERR_ESCAPE_SYNTAX, new String[] { escape, String.valueOf(start + 1) });
	}

	private void expect(char c, int start) throws SQLException
	{
		if (pos >= sql.length() || sql.charAt(pos) != c)
			throw syntaxError(start);
		pos++;
	}

	private void skipSpace()
	{
		while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos)))
			pos++;
	}

	private String readWord()
	{
		int start = pos;
		while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_'))
			pos++;
		return sql.substring(start, pos);
	}

	/**
	 * A procedure name: its parts (plain, "quoted" or [bracketed]) with the dots between them and
	 * a ";n" number, up to white space, '(' or '}'.
	 */
	private String readName()
	{
		int start = pos;
		while (pos < sql.length())
		{
			char c = sql.charAt(pos);
			if (c == '"')
				pos = SqlTokenizer.quotedEnd(sql, pos, '"');
			else if (c == '[')
				pos = SqlTokenizer.quotedEnd(sql, pos, ']');
			else if (Character.isWhitespace(c) || c == '(' || c == '}')
				break;
			else
				pos++;
		}
		return sql.substring(start, pos);
	}
}
