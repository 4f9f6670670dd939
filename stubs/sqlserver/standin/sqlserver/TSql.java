// Stand-in for SQL Server (test support, not part of the driver): splits a T-SQL batch into statements.
package standin.sqlserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads a batch as T-SQL does: statements end at ';' or where the next statement's keyword
 * starts (T-SQL needs no separator: "IF @@TRANCOUNT > 0 COMMIT TRAN SET IMPLICIT_TRANSACTIONS OFF"
 * is three statements), IF/ELSE and BEGIN...END group them. Strings, quoted names and comments
 * are skipped whole, so a keyword inside them splits nothing.
 */
final class TSql {
    static final int WORD = 1, STRING = 2, QUOTED = 3, NUMBER = 4, SYMBOL = 5;

    record Token(int kind, String text, int start, int end) {
        boolean is(String word) {
            return kind == WORD && text.equalsIgnoreCase(word);
        }

        boolean isSymbol(String symbol) {
            return kind == SYMBOL && text.equals(symbol);
        }

        String upper() {
            return text.toUpperCase(Locale.ROOT);
        }
    }

    interface Node { }

    /** A statement: its tokens (offsets into the batch), its kind (first keyword, or the one after WITH) and line. */
    record Statement(List<Token> tokens, String kind, int line) implements Node {
        Token token(int i) {
            return i < tokens.size() ? tokens.get(i) : null;
        }
    }

    record If(Statement condition, Node then, Node otherwise) implements Node { }

    record Block(List<Node> body) implements Node { }

    // Words that start a statement, and so end the one before.
    private static final Set<String> STARTERS = Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE", "SET", "IF",
            "BEGIN", "COMMIT", "ROLLBACK", "SAVE", "USE", "CREATE", "DROP", "ALTER", "TRUNCATE", "EXEC", "EXECUTE",
            "DECLARE", "PRINT", "RETURN", "GRANT", "REVOKE", "DENY", "WHILE", "RAISERROR", "THROW", "REVERT");
    // After these words a starter belongs to the statement: UNION SELECT, FOR UPDATE, AS SELECT, DROP TABLE IF
    // (and ON DELETE / ON UPDATE, see joined).
    private static final Set<String> JOINERS = Set.of("UNION", "ALL", "EXCEPT", "INTERSECT", "AS", "FOR", "THEN");
    private static final Set<String> OBJECTS = Set.of("TABLE", "VIEW", "INDEX", "PROCEDURE", "PROC", "FUNCTION",
            "TRIGGER", "SCHEMA", "SEQUENCE", "TYPE", "DATABASE");
    // Statements that run to ';' whatever they hold, and CREATE/ALTER forms that take the rest of the batch.
    private static final Set<String> WHOLE = Set.of("MERGE", "GRANT", "REVOKE", "DENY");
    private static final Set<String> WHOLE_CREATE = Set.of("PROC", "PROCEDURE", "FUNCTION", "TRIGGER", "VIEW");

    private TSql() {
    }

    static List<Node> parse(String sql) throws ServerError {
        return new Parser(sql, lex(sql)).list(false);
    }

    static List<Token> lex(String sql) throws ServerError {
        List<Token> tokens = new ArrayList<>();
        int n = sql.length(), i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            int start = i, kind;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (sql.startsWith("--", i)) {
                i = sql.indexOf('\n', i) < 0 ? n : sql.indexOf('\n', i);
                continue;
            } else if (sql.startsWith("/*", i)) {
                i = endOfComment(sql, i);
                continue;
            } else if (c == '\'' || (c == 'N' || c == 'n') && sql.startsWith("'", i + 1)) {
                i = endOfQuote(sql, sql.indexOf('\'', i), '\'');
                kind = STRING;
            } else if (c == '"' || c == '[') {
                i = endOfQuote(sql, i, c == '[' ? ']' : '"');
                kind = QUOTED;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
                for (i++; i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.'
                        || (sql.charAt(i) == '+' || sql.charAt(i) == '-') && "eE".indexOf(sql.charAt(i - 1)) >= 0); i++) {
                }
                kind = NUMBER;
            } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
                for (i++; i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_@#$".indexOf(sql.charAt(i)) >= 0); i++) {
                }
                kind = WORD;
            } else {
                i += i + 1 < n && Set.of("<>", "<=", ">=", "!=", "!<", "!>").contains(sql.substring(i, i + 2)) ? 2 : 1;
                kind = SYMBOL;
            }
            tokens.add(new Token(kind, sql.substring(start, i), start, i));
        }
        return tokens;
    }

    /** The text of a string literal or quoted name without its quotes (and N prefix). */
    static String unquote(Token t) {
        String s = t.text();
        if (t.kind() == STRING) {
            s = s.substring(s.indexOf('\'') + 1, s.length() - 1).replace("''", "'");
        } else if (t.kind() == QUOTED) {
            char close = s.charAt(0) == '[' ? ']' : '"';
            s = s.substring(1, s.length() - 1).replace("" + close + close, "" + close);
        }
        return s;
    }

    static int line(String sql, int offset) {
        int line = 1;
        for (int i = 0; i < offset; i++) {
            line += sql.charAt(i) == '\n' ? 1 : 0;
        }
        return line;
    }

    private static int endOfQuote(String sql, int open, char close) throws ServerError {
        for (int i = open + 1; i < sql.length(); i++) {
            if (sql.charAt(i) == close) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == close) {
                    i++;
                } else {
                    return i + 1;
                }
            }
        }
        if (close == '\'') {
            throw new ServerError(105, 15, "Unclosed quotation mark after the character string '" + sql.substring(open + 1) + "'.");
        }
        throw new ServerError(1038, 15, "An object or column name is missing or empty, or is not closed: " + sql.substring(open));
    }

    // Comments nest in T-SQL.
    private static int endOfComment(String sql, int open) throws ServerError {
        int depth = 0;
        for (int i = open; i + 1 < sql.length(); i++) {
            if (sql.startsWith("/*", i)) {
                depth++;
                i++;
            } else if (sql.startsWith("*/", i)) {
                i++;
                if (--depth == 0) {
                    return i + 1;
                }
            }
        }
        throw new ServerError(113, 15, "Missing end comment mark '*/'.");
    }

    private static final class Parser {
        private final String sql;
        private final List<Token> tokens;
        private int pos;

        Parser(String sql, List<Token> tokens) {
            this.sql = sql;
            this.tokens = tokens;
        }

        List<Node> list(boolean block) throws ServerError {
            List<Node> nodes = new ArrayList<>();
            while (pos < tokens.size()) {
                if (tokens.get(pos).isSymbol(";")) {
                    pos++;
                } else if (block && tokens.get(pos).is("END")) {
                    pos++;
                    return nodes;
                } else {
                    nodes.add(node());
                }
            }
            if (block) {
                throw syntax();
            }
            return nodes;
        }

        private Node node() throws ServerError {
            if (pos >= tokens.size()) {
                throw syntax();
            }
            Token t = tokens.get(pos);
            if (t.is("IF")) {
                pos++;
                Statement condition = statement(true);
                Node then = node();
                int after = pos;
                while (pos < tokens.size() && tokens.get(pos).isSymbol(";")) {
                    pos++;
                }
                if (pos < tokens.size() && tokens.get(pos).is("ELSE")) {
                    pos++;
                    return new If(condition, then, node());
                }
                pos = after;
                return new If(condition, then, null);
            }
            if (t.is("BEGIN") && !(pos + 1 < tokens.size() && Set.of("TRAN", "TRANSACTION", "DISTRIBUTED")
                    .contains(tokens.get(pos + 1).upper()))) {
                pos++;
                return new Block(list(true));
            }
            return statement(false);
        }

        // A condition (after IF) ends at the first statement keyword; a statement as described above.
        private Statement statement(boolean condition) throws ServerError {
            int first = pos, depth = 0, cases = 0;
            String kind = condition ? "IF" : tokens.get(pos).upper();
            int object = pos + 1 < tokens.size() && tokens.get(pos + 1).is("OR") ? pos + 3 : pos + 1; // CREATE OR ALTER
            boolean restOfBatch = (kind.equals("CREATE") || kind.equals("ALTER")) && object < tokens.size()
                    && WHOLE_CREATE.contains(tokens.get(object).upper());
            boolean whole = restOfBatch || WHOLE.contains(kind);
            boolean absorbed = false;
            Token previous = null;
            for (; pos < tokens.size(); previous = tokens.get(pos++)) {
                Token t = tokens.get(pos);
                if (t.isSymbol("(")) {
                    depth++;
                } else if (t.isSymbol(")")) {
                    depth--;
                } else if (depth == 0 && t.isSymbol(";") && !restOfBatch) {
                    break;
                } else if (depth == 0 && t.kind() == WORD && !whole) {
                    String w = t.upper();
                    if (w.equals("CASE")) {
                        cases++;
                    } else if (w.equals("END") || w.equals("ELSE")) {
                        if (cases == 0) {
                            break;
                        }
                        cases -= w.equals("END") ? 1 : 0;
                    } else if (w.equals("VALUES") && kind.equals("INSERT")) {
                        absorbed = true;
                    } else if (pos > first && STARTERS.contains(w) && !joined(previous, w)) {
                        if (!absorbed && continues(kind, w)) {
                            // The statement's own clause: INSERT ... SELECT, UPDATE ... SET, WITH ... SELECT.
                            absorbed = !kind.equals("WITH");
                            kind = kind.equals("WITH") ? w : kind;
                        } else if (!(kind.equals("ALTER") && alterClause(w, pos + 1 < tokens.size() ? tokens.get(pos + 1) : null))) {
                            break;
                        }
                    }
                }
            }
            if (pos == first) {
                throw syntax();
            }
            return new Statement(List.copyOf(tokens.subList(first, pos)), kind, line(sql, tokens.get(first).start()));
        }

        private static boolean joined(Token previous, String word) {
            return previous.kind() == WORD && (JOINERS.contains(previous.upper()) || OBJECTS.contains(previous.upper())
                    || previous.is("ON") && (word.equals("DELETE") || word.equals("UPDATE")));
        }

        // ALTER TABLE t ALTER COLUMN / DROP COLUMN / SET (...): a clause, unless an object word follows (ALTER TABLE u).
        private static boolean alterClause(String word, Token next) {
            return word.equals("SET") || (word.equals("ALTER") || word.equals("DROP"))
                    && !(next != null && next.kind() == WORD && OBJECTS.contains(next.upper()));
        }

        private static boolean continues(String kind, String word) {
            return switch (kind) {
                case "INSERT" -> Set.of("SELECT", "EXEC", "EXECUTE").contains(word);
                case "UPDATE" -> word.equals("SET");
                case "WITH" -> Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE").contains(word);
                default -> false;
            };
        }

        private ServerError syntax() {
            String near = pos < tokens.size() ? tokens.get(pos).text() : tokens.isEmpty() ? "" : tokens.get(tokens.size() - 1).text();
            return new ServerError(102, 15, "Incorrect syntax near '" + near + "'.");
        }
    }
}
