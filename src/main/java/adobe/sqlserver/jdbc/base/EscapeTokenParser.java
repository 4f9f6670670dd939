/*
 * Walks the parse tree of an escape clause and renders chosen subtrees back to SQL text with the
 * inherited sqlWriter. A rendering failure yields null instead of an exception. hasNextArg with
 * getArgument and getCurrentType steps through arguments. hasNextToken with getNextArgument and
 * getArgumentAfterNext steps through tokens. Each pair keeps its own cursor, so the two walks do
 * not disturb each other.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

public class EscapeTokenParser extends TypedValue {
  
  /**  Revision string containing the revision number and current branch/tag name */
  private static String footprint = "$Revision$";
  private ParseNode head;
  private ParseNode cursor;
  private ParseNode lookahead;

  private int currentType;
  /**
   * Token types 1035, 1036 and 1037 are treated alike by isGroupToken as nodes to descend into.
   */
  public static final int TOKEN_GROUP_FIRST = 1036;
  public static final int TOKEN_GROUP_SECOND = 1037;
  public static final int TOKEN_GROUP_THIRD = 1035;
  
  private ParseNode argument = null; 
  private ParseNode nextArgument = null;;
  private boolean firstPass = true;
  private boolean firstCall = true;
  
  public EscapeTokenParser(ParseNode head, BaseExceptions exceptions) {
    super(head,exceptions);
    // The walk starts at the third child of the given node.
    this.head = head.getFirstChild();
    this.head = this.head.getNextSibling();
    this.head = this.head.getNextSibling();
  }

  public boolean hasNextArg() {
    boolean flag = true;
    
    if (firstPass) {
      cursor = head;
      
      // On the first call, steps down through nested group tokens, each time to the third child,
      // until it reaches a node that is not a group.
      while (this.isGroupToken(cursor.tokenType)){
          cursor = cursor.getFirstChild();
          cursor = cursor.getNextSibling();
          cursor = cursor.getNextSibling();
      }
      firstPass = false;
    }
    
    cursor = cursor.getNextSibling();
    
    // A "}" sibling ends the arguments.
    if (cursor.value.equals("}")){
      flag = false;
    }
    
    if (flag) { 
      // The argument is the node after the step, so each call moves two siblings forward.
      argument = cursor.getNextSibling();
      cursor = cursor.getNextSibling();
      currentType = cursor.tokenType;
    }
    else {
      argument = null;
      // At the end no argument is left and the type reads 1016.
      currentType = 1016;
      flag = false;
    }
    
    return flag;
  }
  
  public boolean hasNextToken() {
    boolean flag = true;
    
    if (this.firstCall) {
        // The first call reports the head's own type and points nextArgument at its first child.
        lookahead = head;
        currentType = this.lookahead.tokenType;
        lookahead = lookahead.getFirstChild();
        nextArgument = lookahead;
        firstCall = false;
    }
    
    else {
        // Later calls move two siblings. A 1023 node becomes the next argument, a group node is
        // entered at its first child, and 1038 ends the walk. Any other type returns true with
        // nextArgument left unchanged.
        lookahead = lookahead.getNextSibling();
        lookahead = lookahead.getNextSibling();
        if (lookahead.tokenType == 1023){
            nextArgument = lookahead;
        }
        else if (this.isGroupToken(lookahead.tokenType)){
            lookahead = lookahead.getFirstChild();
            nextArgument = lookahead;
        }
        else if (lookahead.tokenType == 1038){
            flag = false;
            nextArgument = null;
        }
    }
    
    return flag;
  }
  
  private boolean isGroupToken(int currentType){
    return ((1035 == currentType) || (1036 == currentType) || (1037 == currentType));
  }
  
  
  
  public String getArgument() {
    if( argument == null)
        return null;
    
    String str;
    try {
        str = sqlWriter.toSql(argument,false,exceptions);
    }
    catch (SQLException e){
        return null;
    }
    return str;
  }
  
  public int getCurrentType() {
    return currentType;
  }
  
  public String getNextArgument() {
    String str;
    // Renders the first child of the current token; only valid after hasNextToken returned true,
    // since nextArgument is null at the end.
    ParseNode n = nextArgument.getFirstChild();
    
    try {
        str = sqlWriter.toSql(n,false,exceptions);
    }
    catch (SQLException e){
        return null;
    }
    return str;
  }
  
  public String getArgumentAfterNext() {
    // The second child, or null when the token has only one.
    ParseNode n = nextArgument.getFirstChild().getNextSibling();
    if ( n == null)
        return null;
    String str;
    try {
        str = sqlWriter.toSql(n,false,exceptions);
    }
    catch (SQLException e){
        return null;
    }
    return str;
  }
}
