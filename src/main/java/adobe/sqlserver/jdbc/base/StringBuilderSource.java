/*
 * Walks a fixed sibling path in the wrapped parse tree, chosen by the escape token type, and
 * renders the node found there back to SQL through the inherited sqlWriter.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * StringBuilderSource builds the text of a node
 * located in the wrapped parse tree.
 */
public class StringBuilderSource extends NodeWrapper {

    private static String footprint = "$Revision$";

    /**
     * Create a StringBuilderSource wrapping the specified
     * parse node.
     */

    public StringBuilderSource(ParseNode sel, BaseExceptions x) {
        super(sel, x);
    }

    public final StringBuilder buildPath() throws SQLException {
        ParseNode node = rootNode.getFirstChild();
        // For ESCAPE_CALL the rendered node is the root's third child; for any other type it is
        // the fifth.
        if (getTokenType() == EscapeTranslator.ESCAPE_CALL)
            node = node.getNextSibling().getNextSibling();
        else
            node = node.getNextSibling().getNextSibling().getNextSibling().getNextSibling();
        return new StringBuilder(sqlWriter.toSql(node, false, exceptions));
    }

    @Override
    void findTarget() {

        targetNode = rootNode.getFirstChild();
        // ESCAPE_CALL_RETURN shifts the walk by two siblings, so the target is the first child of
        // the root's sixth child instead of its fourth.
        if (getTokenType() == EscapeTranslator.ESCAPE_CALL_RETURN)
            targetNode = targetNode.getNextSibling().getNextSibling();

        targetNode = targetNode.getNextSibling();
        targetNode = targetNode.getNextSibling();
        targetNode = targetNode.getNextSibling();
        targetNode = targetNode.getFirstChild();
    }
}
