package adobe.sqlserver.jdbc.base;

/**
 * One token of SQL text. The values of all tokens of a text, in order, give the text back.
 */
public class SqlToken {

	public static final int COMMA = 1;
	public static final int LITERAL = 2;
	public static final int OPEN_PAREN = 3;
	public static final int QUOTED_IDENTIFIER = 4;
	public static final int DOT = 5;
	public static final int END = 6;
	public static final int EQUALS = 7;
	public static final int MARKER = 8;
	public static final int WORD = 9;
	public static final int CLOSE_PAREN = 10;
	public static final int OPERATOR = 11;
	public static final int OPEN_BRACE = 12;
	public static final int CLOSE_BRACE = 13;
	public static final int SEMICOLON = 15;
	public static final int NUMBER = 16;
	public static final int SPACE = 17;

	public int tokenType;
	public String value;

	public SqlToken(int tokenType, String value) {
		this.tokenType = tokenType;
		this.value = value;
	}
}
