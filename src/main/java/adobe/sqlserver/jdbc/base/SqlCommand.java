package adobe.sqlserver.jdbc.base;

import java.util.ArrayList;

/**
 * One SQL text as a statement runs it: the text the application gave (raw) and the text to send
 * (formatted: escapes translated), with what the statement needs to know of it - its kind, its
 * parameter markers (which can be renamed, e.g. to @P1), and for an INSERT ... VALUES its table,
 * column list and values.
 */
public class SqlCommand {

	public static final int TYPE_OTHER = 3;
	public static final int TYPE_QUERY = 1;
	public static final int TYPE_CALL = 2;
	public static final int TYPE_INSERT = 4;
	public static final int TYPE_UPDATE = 5;
	public static final int TYPE_DELETE = 6;

	private final String rawText;
	/** The formatted text around the markers: one piece more than markers. */
	private final ArrayList<String> pieces = new ArrayList<String>();
	private final ArrayList<String> markers = new ArrayList<String>();
	private final ArrayList<SqlToken> tokens = new ArrayList<SqlToken>();

	private int type = TYPE_OTHER;
	private String firstKeyword = "";
	private int commandCount;
	private String tableName;
	private String columnList;
	private final ArrayList<String> valueItems = new ArrayList<String>();
	private boolean forUpdate;
	private boolean forBrowse;

	public SqlCommand(String rawText, String formatted) {
		this.rawText = rawText;
		SqlTokenizer tokenizer = new SqlTokenizer();
		tokenizer.setInput(formatted, '\'', '"');
		StringBuilder piece = new StringBuilder();
		for (SqlToken token = tokenizer.next(); token.tokenType != SqlToken.END; token = tokenizer.next()) {
			if (token.tokenType == SqlToken.MARKER) {
				pieces.add(piece.toString());
				markers.add(token.value);
				piece.setLength(0);
			} else {
				piece.append(token.value);
			}
			if (token.tokenType != SqlToken.SPACE) {
				tokens.add(token);
			}
		}
		pieces.add(piece.toString());
		analyze();
	}

	private boolean isWord(int i, String word) {
		return i < tokens.size() && tokens.get(i).tokenType == SqlToken.WORD && tokens.get(i).value.equalsIgnoreCase(word);
	}

	private void analyze() {
		// commands: the non-empty pieces between top-level semicolons (name;n is a procedure number)
		boolean inCommand = false;
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			SqlToken token = tokens.get(i);
			if (token.tokenType == SqlToken.OPEN_PAREN) {
				depth++;
			} else if (token.tokenType == SqlToken.CLOSE_PAREN) {
				depth--;
			}
			boolean procedureNumber = i > 0 && i + 1 < tokens.size() && tokens.get(i + 1).tokenType == SqlToken.NUMBER
				&& (tokens.get(i - 1).tokenType == SqlToken.WORD || tokens.get(i - 1).tokenType == SqlToken.QUOTED_IDENTIFIER);
			if (token.tokenType == SqlToken.SEMICOLON && depth <= 0 && !procedureNumber) {
				inCommand = false;
			} else if (!inCommand) {
				inCommand = true;
				commandCount++;
			}
		}

		int first = 0;
		while (first < tokens.size() && tokens.get(first).tokenType == SqlToken.OPEN_PAREN) {
			first++;
		}
		if (first < tokens.size() && tokens.get(first).tokenType == SqlToken.WORD) {
			firstKeyword = tokens.get(first).value;
		}
		String keyword = firstKeyword.toLowerCase();
		if (keyword.equals("select") || keyword.equals("with")) {
			type = TYPE_QUERY;
		} else if (keyword.equals("exec") || keyword.equals("execute") || keyword.equals("call")) {
			type = TYPE_CALL;
		} else if (keyword.equals("insert")) {
			type = TYPE_INSERT;
			analyzeInsert(first + 1);
		} else if (keyword.equals("update") || keyword.equals("merge")) {
			type = TYPE_UPDATE;
		} else if (keyword.equals("delete")) {
			type = TYPE_DELETE;
		}

		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (isWord(i, "for")) {
				forUpdate |= isWord(i + 1, "update");
				forBrowse |= isWord(i + 1, "browse");
			}
		}
	}

	/** Reads a dotted name from token i; returns the index after it, name in out[0]. */
	private int readName(int i, String[] out) {
		StringBuilder name = new StringBuilder();
		while (i < tokens.size()) {
			SqlToken token = tokens.get(i);
			if (token.tokenType == SqlToken.WORD || token.tokenType == SqlToken.QUOTED_IDENTIFIER) {
				name.append(token.value);
				i++;
				if (i < tokens.size() && tokens.get(i).tokenType == SqlToken.DOT) {
					name.append('.');
					i++;
					continue;
				}
			}
			break;
		}
		out[0] = name.length() == 0 ? null : name.toString();
		return i;
	}

	/** Text of tokens from..to-1, single spaces between words. */
	private String textOf(int from, int to) {
		StringBuilder text = new StringBuilder();
		for (int i = from; i < to; i++) {
			SqlToken token = tokens.get(i);
			if (text.length() > 0 && token.tokenType != SqlToken.COMMA && token.tokenType != SqlToken.DOT
					&& tokens.get(i - 1).tokenType != SqlToken.DOT) {
				text.append(' ');
			}
			text.append(token.value);
		}
		return text.toString();
	}

	/** INSERT [INTO] table [(columns)] VALUES (items) */
	private void analyzeInsert(int i) {
		if (isWord(i, "into")) {
			i++;
		}
		String[] name = new String[1];
		i = readName(i, name);
		if (name[0] == null || name[0].startsWith("@")) {
			return;
		}
		tableName = name[0];
		if (i < tokens.size() && tokens.get(i).tokenType == SqlToken.OPEN_PAREN) {
			int close = matching(i);
			if (close < 0) {
				return;
			}
			columnList = textOf(i + 1, close);
			i = close + 1;
		}
		if (!isWord(i, "values") || i + 1 >= tokens.size() || tokens.get(i + 1).tokenType != SqlToken.OPEN_PAREN) {
			return;
		}
		int close = matching(i + 1);
		if (close < 0) {
			return;
		}
		int start = i + 2;
		int depth = 0;
		for (int j = start; j <= close; j++) {
			int t = tokens.get(j).tokenType;
			if (t == SqlToken.OPEN_PAREN) {
				depth++;
			} else if (t == SqlToken.CLOSE_PAREN && depth > 0) {
				depth--;
			} else if ((t == SqlToken.COMMA && depth == 0) || j == close) {
				valueItems.add(textOf(start, j));
				start = j + 1;
			}
		}
	}

	/** Index of the parenthesis closing the one at open; -1 when none. */
	private int matching(int open) {
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			if (tokens.get(i).tokenType == SqlToken.OPEN_PAREN) {
				depth++;
			} else if (tokens.get(i).tokenType == SqlToken.CLOSE_PAREN && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	public String getRawText() {
		return rawText;
	}

	/** The text to send, with the markers as they stand now. */
	public String getFormatted() {
		StringBuilder text = new StringBuilder(pieces.get(0));
		for (int i = 0; i < markers.size(); i++) {
			text.append(markers.get(i)).append(pieces.get(i + 1));
		}
		return text.toString();
	}

	/** TYPE_QUERY, TYPE_CALL, TYPE_INSERT, TYPE_UPDATE, TYPE_DELETE or TYPE_OTHER. */
	public int getType() {
		return type;
	}

	/** The first word of the text as written, "" when none. */
	public String getFirstKeyword() {
		return firstKeyword;
	}

	/** Commands in the text, separated by semicolons. */
	public int getCommandCount() {
		return commandCount;
	}

	public int getParameterCount() {
		return markers.size();
	}

	/** The text before marker index (from 0), back to the previous marker. */
	public String getParamAt(int index) {
		return index < 0 || index >= markers.size() ? null : pieces.get(index);
	}

	/** Replaces marker index (from 0) in the formatted text. */
	public void setParamAt(int index, String text) {
		markers.set(index, text);
	}

	/** Table of an INSERT, as written; null when it cannot be told. */
	public String getTableName() {
		return tableName;
	}

	/** Column list of an INSERT, without the parentheses; null when none is given. */
	public String getColumnList() {
		return columnList;
	}

	/** Items of the VALUES list of an INSERT. */
	public int getColumnCount() {
		return valueItems.size();
	}

	/** Item column (from 1) of the VALUES list, "" past the end. */
	public String getParamText(int column) {
		return column >= 1 && column <= valueItems.size() ? valueItems.get(column - 1) : "";
	}

	/** A query with a FOR UPDATE clause: it needs a cursor that locks its rows. */
	public boolean isForUpdate() {
		return type == TYPE_QUERY && forUpdate;
	}

	/** A query with a FOR BROWSE clause. */
	public boolean isForBrowse() {
		return type == TYPE_QUERY && forBrowse;
	}

	/**
	 * The one table a query reads from (its rows can be updated or inserted through a cursor);
	 * null when it reads from none or from several.
	 */
	public String getQueryTableName(BaseConnection connection) throws java.sql.SQLException {
		if (type != TYPE_QUERY) {
			return null;
		}
		int from = -1;
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			int t = tokens.get(i).tokenType;
			if (t == SqlToken.OPEN_PAREN) {
				depth++;
			} else if (t == SqlToken.CLOSE_PAREN) {
				depth--;
			} else if (depth == 0 && isWord(i, "from")) {
				if (from >= 0) {
					return null;
				}
				from = i;
			} else if (depth == 0 && (isWord(i, "join") || isWord(i, "union") || isWord(i, "apply"))) {
				return null;
			}
		}
		if (from < 0) {
			return null;
		}
		String[] name = new String[1];
		int i = readName(from + 1, name);
		if (isWord(i, "as")) {
			i++;
		}
		if (i < tokens.size() && tokens.get(i).tokenType == SqlToken.WORD && !isClauseWord(i)) {
			i++;
		}
		if (i < tokens.size() && tokens.get(i).tokenType == SqlToken.COMMA) {
			return null;
		}
		return name[0];
	}

	private boolean isClauseWord(int i) {
		return isWord(i, "where") || isWord(i, "order") || isWord(i, "group") || isWord(i, "having")
			|| isWord(i, "for") || isWord(i, "option") || isWord(i, "with");
	}
}
