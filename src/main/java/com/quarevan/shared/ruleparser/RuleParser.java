/*
 * Turns rule-language text into node trees. The constructor splits the whole text into tokens
 * ending with an END token. One public entry point then walks the tokens by recursive descent from
 * position zero and calls expectEnd, so any leftover text is an error. All parse methods share
 * m_tokens and m_position: a successful accept or expect advances past the token it read, and
 * unary rewinds the position when its guess fails. An instance parses one text only, and every
 * node it builds gets id 0.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.ruleengine.ModifyActionStatement;
import com.quarevan.shared.ruleengine.WaitActionStatement;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

/**
 * The recursive-descent parser of the rule language. Keywords are case-insensitive.
 * <pre>
 * query      := FIND [ALL] Name [WHERE or] [ORDER BY path [DESC|ASC] {, path [DESC|ASC]}]
 * rule       := [IF or THEN] action {AND action}
 * action     := WAIT | path = expression
 * tag        := SHOW ( or ) | [expression [string]] [CLOSE SHOW]
 * or         := and {OR and}
 * and        := unary {AND unary}
 * unary      := NOT unary | EXISTS Name ( or ) | ( or ) | comparison
 * comparison := expression ( (= | &lt;&gt; | &lt; | &lt;= | &gt; | &gt;=) expression
 *               | (CONTAINS | STARTSWITH | ENDSWITH) expression | IS [NOT] DEFINED | IN path )
 *               | function call or reserved word alone (true when its value is true)
 * expression := term {(+ | -) term}
 * term       := factor {(* | /) factor}
 * factor     := number | -number | 'text' | #date# | ( expression ) | Name ( [expression {, expression}] )
 *               | reserved word | path
 * path       := Name {. Name}
 * </pre>
 * Text is quoted with ' (doubled inside); a date is #yyyy-MM-dd# or #yyyy-MM-dd HH:mm:ss#.
 */
public class RuleParser {

  /**
   * These are the token kinds. END is the sentinel token appended after the last character.
   */
  private static final int NAME = 1;
  private static final int NUMBER = 2;
  private static final int TEXT = 3;
  private static final int DATE = 4;
  private static final int SYMBOL = 5;
  private static final int END = 6;

  /** The bare words that are function calls without parentheses. */
  private static final HashSet RESERVED_WORDS = new HashSet( Arrays.asList( new String[]{ "WAS_CHANGED", "WAS_CHANGED_TO",
      "WAS_CHANGED_BY", "GET_CHANGES", "TYPE", "DOMAIN", "TESTING_MODE", "NATIVE_MOBILE_MODE", "SERVICE_ID", "SEARCH_COUNT",
      "SESSION_ID", "NMB_OF_USERS", "TABLE_PREFIX", "APP_COPYRIGHT", "APP_VERSION", "APP_NAME", "APP_PRODUCT_ID",
      "BSV_VERSION", "LIST_TABLE_END", "LOOP_ITERATION" } ) );

  /**
   * The two-character operators here can match only because tokenize joins <=, >= and <> into
   * single symbols.
   */
  private static final HashSet COMPARISONS = new HashSet( Arrays.asList( new String[]{ "=", "<>", "<", "<=", ">", ">=" } ) );

  private String m_text;
  private Vector m_tokens = new Vector();
  /**
   * Index in m_tokens of the next unread token.
   */
  private int m_position;

  private RuleParser( String text ) throws ParseException {
    m_text = text;
    tokenize();
  }

  public static ASTQuery parseQuery( String text ) throws ParseException {
    RuleParser parser = new RuleParser( text );
    ASTQuery query = parser.query();
    // For example, FIND Order x fails here: query stops before the leftover name x, and expectEnd
    // rejects it.
    parser.expectEnd();
    return query;
  }

  public static IPredicateNode parseCondition( String text ) throws ParseException {
    RuleParser parser = new RuleParser( text );
    IPredicateNode condition = parser.or();
    parser.expectEnd();
    return condition;
  }

  public static IArithmeticNode parseExpression( String text ) throws ParseException {
    RuleParser parser = new RuleParser( text );
    IArithmeticNode expression = parser.expression();
    parser.expectEnd();
    return expression;
  }

  public static ASTRule parseRule( String text ) throws ParseException {
    RuleParser parser = new RuleParser( text );
    ASTRule rule = parser.rule();
    parser.expectEnd();
    return rule;
  }

  /** @param tagText the text between &lt;&lt; and &gt;&gt; */
  public static ASTTagStatement parseTag( String tagText ) throws ParseException {
    RuleParser parser = new RuleParser( tagText );
    ASTTagStatement tag = parser.tag();
    parser.expectEnd();
    return tag;
  }

  private ASTQuery query() throws ParseException {
    expectKeyword( "FIND" );
    boolean all = acceptKeyword( "ALL" );
    String entityName = expectName();
    // Without WHERE the query's condition is null.
    IPredicateNode condition = acceptKeyword( "WHERE" ) ? or() : null;
    Vector sortList = new Vector();
    if( acceptKeyword( "ORDER" ) ) {
      expectKeyword( "BY" );
      do {
        String path = path();
        // A sort path may take DESC or ASC but not both. With neither, descending is false.
        boolean descending = acceptKeyword( "DESC" );
        if( !descending )
          acceptKeyword( "ASC" );
        sortList.add( new ASTOrderByExpression( path, descending ) );
      }
      while( acceptSymbol( "," ) );
    }
    return new ASTQuery( entityName, all, condition, ( ASTOrderByExpression[] )sortList.toArray( new ASTOrderByExpression[ 0 ] ) );
  }

  private ASTRule rule() throws ParseException {
    IPredicateNode condition = null;
    // Without IF the rule is only actions and its condition stays null.
    if( acceptKeyword( "IF" ) ) {
      condition = or();
      expectKeyword( "THEN" );
    }
    Vector actions = new Vector();
    do {
      if( acceptKeyword( "WAIT" ) )
        actions.add( new WaitActionStatement() );
      else {
        // An action's target is always a path, never a general expression.
        ASTAttributeIdentifier target = new ASTAttributeIdentifier( 0, path() );
        expectSymbol( "=" );
        actions.add( new ModifyActionStatement( target, expression() ) );
      }
    }
    while( acceptKeyword( "AND" ) );
    return new ASTRule( condition, actions );
  }

  private ASTTagStatement tag() throws ParseException {
    if( acceptKeyword( "SHOW" ) ) {
      expectSymbol( "(" );
      IPredicateNode condition = or();
      expectSymbol( ")" );
      return new ASTTagStatement( condition );
    }
    IArithmeticNode node = null;
    String format = null;
    // CLOSE first means a tag with no expression. A text token right after the expression is the
    // format: Order.OrderDate 'dd/MM/yyyy' gives the path plus the format dd/MM/yyyy.
    if( !isKeyword( "CLOSE" ) ) {
      node = expression();
      if( peek().m_kind == TEXT )
        format = next().m_text;
    }
    boolean sectionEnd = acceptKeyword( "CLOSE" );
    // CLOSE must be followed by SHOW; a lone CLOSE is an error.
    if( sectionEnd )
      expectKeyword( "SHOW" );
    return new ASTTagStatement( node, format, sectionEnd );
  }

  private IPredicateNode or() throws ParseException {
    IPredicateNode left = and();
    while( acceptKeyword( "OR" ) )
      left = new ASTLOPNode( 0, false, left, and() );
    return left;
  }

  private IPredicateNode and() throws ParseException {
    IPredicateNode left = unary();
    while( acceptKeyword( "AND" ) )
      left = new ASTLOPNode( 0, true, left, unary() );
    return left;
  }

  private IPredicateNode unary() throws ParseException {
    if( acceptKeyword( "NOT" ) ) {
      // NOT negates the parsed node in place rather than wrapping it, so NOT NOT x calls negate
      // twice.
      IPredicateNode node = unary();
      node.negate();
      return node;
    }
    if( acceptKeyword( "EXISTS" ) ) {
      ASTId variable = new ASTId( 0, expectName() );
      expectSymbol( "(" );
      IPredicateNode condition = or();
      expectSymbol( ")" );
      // EXISTS Name ( condition ) builds an aggregate whose variable is that name.
      return new ASTAggregatePredicate( 0, "EXISTS", variable, condition );
    }
    if( isSymbol( "(" ) ) {
      // a condition in parentheses, unless the parentheses group an operand: then parse again
      int start = m_position;
      try {
        next();
        IPredicateNode node = or();
        expectSymbol( ")" );
        if( !isOperatorNext() )
          return node;
      }
      catch( ParseException e ) {
        // not a condition
      }
      // Example: in (a + 1) > 2, the comparison inside the parentheses throws because a + 1 is no
      // condition. The position rewinds, and comparison then reads (a + 1) as an operand through
      // factor.
      m_position = start;
    }
    return comparison();
  }

  private boolean isOperatorNext() {
    Token token = peek();
    // An operator after the closing parenthesis shows the parentheses grouped an operand. For
    // example, (TESTING_MODE) = 'x' parses as a condition first, sees =, and is reparsed as a
    // comparison.
    return token.m_kind == SYMBOL && ( COMPARISONS.contains( token.m_text ) || "+-*/".contains( token.m_text ) )
        || isKeyword( "CONTAINS" ) || isKeyword( "STARTSWITH" ) || isKeyword( "ENDSWITH" ) || isKeyword( "IS" ) || isKeyword( "IN" );
  }

  private IPredicateNode comparison() throws ParseException {
    IArithmeticNode left = expression();
    Token token = peek();
    // Operators are tried in this order: a comparison symbol, a text keyword, IS [NOT] DEFINED,
    // then IN path.
    if( token.m_kind == SYMBOL && COMPARISONS.contains( token.m_text ) ) {
      next();
      return new ASTOPNode( 0, left, expression(), token.m_text );
    }
    String[] textOperators = { "CONTAINS", "STARTSWITH", "ENDSWITH" };
    for( int i = 0; i < textOperators.length; i++ ) {
      if( acceptKeyword( textOperators[ i ] ) )
        return new ASTStringExprNode( 0, left, expression(), textOperators[ i ] );
    }
    if( acceptKeyword( "IS" ) ) {
      // isUndefined is true for IS NOT DEFINED.
      boolean isUndefined = acceptKeyword( "NOT" );
      expectKeyword( "DEFINED" );
      return new ASTIsDefinedExpr( 0, identifier( left ), isUndefined );
    }
    if( acceptKeyword( "IN" ) )
      return new ASTInAggregate( 0, identifier( left ), new ASTAttributeIdentifier( 0, path() ) );
    if( left instanceof ASTSystemFunction || left instanceof ASTReservedWord )
      return new ASTOPNode( 0, left, null, null );
    // Any other lone operand, such as a path or a literal, fails here.
    throw error( "a comparison" );
  }

  private ASTAttributeIdentifier identifier( IArithmeticNode node ) throws ParseException {
    // IS and IN need a plain path on the left. A call or literal there is rejected only after the
    // keyword was read.
    if( !( node instanceof ASTAttributeIdentifier ) )
      throw new ParseException( "A path is expected before IS and IN in " + m_text );
    return ( ASTAttributeIdentifier )node;
  }

  private IArithmeticNode expression() throws ParseException {
    IArithmeticNode left = term();
    while( isSymbol( "+" ) || isSymbol( "-" ) )
      left = new ASTArithmeticNode( 0, left, next().m_text, term() );
    return left;
  }

  private IArithmeticNode term() throws ParseException {
    IArithmeticNode left = factor();
    while( isSymbol( "*" ) || isSymbol( "/" ) )
      left = new ASTArithmeticNode( 0, left, next().m_text, factor() );
    return left;
  }

  private IArithmeticNode factor() throws ParseException {
    Token token = peek();
    // A minus is part of a number only where a factor starts, as in 3 * -5. In a - 5, the
    // expression loop takes the minus as subtraction first. Reading m_position + 1 stays in range
    // because END always follows a symbol.
    boolean negative = isSymbol( "-" ) && ( ( Token )m_tokens.get( m_position + 1 ) ).m_kind == NUMBER;
    if( token.m_kind == NUMBER || negative ) {
      // The two next calls join sign and digits: '-' and '2.5' give -2.5. That literal is a
      // DECIMAL_LITERAL because it has a dot.
      String number = negative ? next().m_text + next().m_text : next().m_text;
      return new ASTLiteral( 0, number, number.indexOf( '.' ) >= 0 ? ASTLiteral.DECIMAL_LITERAL : ASTLiteral.INTEGER_LITERAL );
    }
    if( token.m_kind == TEXT )
      return new ASTLiteral( 0, next().m_text );
    if( token.m_kind == DATE )
      return new ASTLiteral( 0, next().m_text, ASTLiteral.DATE_LITERAL );
    if( acceptSymbol( "(" ) ) {
      IArithmeticNode node = expression();
      expectSymbol( ")" );
      return node;
    }
    String name = expectName();
    if( acceptSymbol( "(" ) ) {
      Vector parameters = new Vector();
      if( !acceptSymbol( ")" ) ) {
        do
          parameters.add( expression() );
        while( acceptSymbol( "," ) );
        expectSymbol( ")" );
      }
      return new ASTSystemFunction( 0, name, parameters );
    }
    // Reserved words match in any case. A reserved word followed by a dot starts a path instead,
    // as in TYPE.Name.
    if( !isSymbol( "." ) && RESERVED_WORDS.contains( name.toUpperCase() ) )
      return new ASTReservedWord( 0, name );
    // Steps back over the name just read, so path reads it again as its first segment.
    m_position--;
    return new ASTAttributeIdentifier( 0, path() );
  }

  private String path() throws ParseException {
    StringBuffer path = new StringBuffer( expectName() );
    while( acceptSymbol( "." ) )
      path.append( "." ).append( expectName() );
    return path.toString();
  }

  // tokens

  private static class Token {

    int m_kind;
    String m_text;
    int m_start;

    Token( int kind, String text, int start ) {
      m_kind = kind;
      m_text = text;
      m_start = start;
    }
  }

  /**
   * Scans the text once. Each token records its start offset for error messages.
   */
  private void tokenize() throws ParseException {
    int i = 0;
    int length = m_text.length();
    while( i < length ) {
      char c = m_text.charAt( i );
      int start = i;
      if( Character.isWhitespace( c ) )
        i++;
      else if( Character.isLetter( c ) || c == '_' ) {
        while( i < length && ( Character.isLetterOrDigit( m_text.charAt( i ) ) || m_text.charAt( i ) == '_' ) )
          i++;
        m_tokens.add( new Token( NAME, m_text.substring( start, i ), start ) );
      }
      else if( Character.isDigit( c ) ) {
        while( i < length && Character.isDigit( m_text.charAt( i ) ) )
          i++;
        // A dot belongs to a number only when a digit follows it. So 1.x gives NUMBER 1, the
        // symbol '.', then NAME x.
        if( i + 1 < length && m_text.charAt( i ) == '.' && Character.isDigit( m_text.charAt( i + 1 ) ) ) {
          i++;
          while( i < length && Character.isDigit( m_text.charAt( i ) ) )
            i++;
        }
        m_tokens.add( new Token( NUMBER, m_text.substring( start, i ), start ) );
      }
      else if( c == '\'' ) {
        StringBuffer text = new StringBuffer();
        // A doubled quote inside text stands for one quote: the loop appends the first and skips
        // the second. So 'it''s' gives it's.
        for( i++; i < length && ( m_text.charAt( i ) != '\'' || m_text.startsWith( "''", i ) ); i++ ) {
          text.append( m_text.charAt( i ) );
          if( m_text.charAt( i ) == '\'' )
            i++;
        }
        // Running off the end without a closing quote is an error.
        if( i >= length )
          throw new ParseException( "Unterminated text at position " + start + " in " + m_text );
        i++;
        m_tokens.add( new Token( TEXT, text.toString(), start ) );
      }
      else if( c == '#' ) {
        // The date text is what lies between the # signs, trimmed; its form is not checked here.
        i = m_text.indexOf( '#', start + 1 );
        if( i < 0 )
          throw new ParseException( "Unterminated date at position " + start + " in " + m_text );
        m_tokens.add( new Token( DATE, m_text.substring( start + 1, i ).trim(), start ) );
        i++;
      }
      else {
        // Two-character operators are matched first, so <= becomes one symbol rather than <
        // followed by =.
        String symbol = m_text.startsWith( "<=", i ) || m_text.startsWith( ">=", i ) || m_text.startsWith( "<>", i ) ? m_text.substring( i, i + 2 ) : String.valueOf( c );
        // Any other character, such as ; or !, stops tokenizing with an error that gives its
        // offset.
        if( symbol.length() == 1 && "=<>+-*/(),.".indexOf( c ) < 0 )
          throw new ParseException( "Unexpected character " + c + " at position " + start + " in " + m_text );
        i += symbol.length();
        m_tokens.add( new Token( SYMBOL, symbol, start ) );
      }
    }
    // The END token sits at offset length. next never moves past it, so peek always stays within
    // m_tokens.
    m_tokens.add( new Token( END, "", length ) );
  }

  private Token peek() {
    return ( Token )m_tokens.get( m_position );
  }

  private Token next() {
    Token token = peek();
    if( token.m_kind != END )
      m_position++;
    return token;
  }

  private boolean isKeyword( String word ) {
    // Keywords match names case-insensitively, so where one is expected, a name spelled like it is
    // taken as that keyword.
    return peek().m_kind == NAME && peek().m_text.equalsIgnoreCase( word );
  }

  private boolean acceptKeyword( String word ) {
    boolean found = isKeyword( word );
    if( found )
      m_position++;
    return found;
  }

  private void expectKeyword( String word ) throws ParseException {
    if( !acceptKeyword( word ) )
      throw error( word );
  }

  private boolean isSymbol( String symbol ) {
    return peek().m_kind == SYMBOL && peek().m_text.equals( symbol );
  }

  private boolean acceptSymbol( String symbol ) {
    boolean found = isSymbol( symbol );
    if( found )
      m_position++;
    return found;
  }

  private void expectSymbol( String symbol ) throws ParseException {
    if( !acceptSymbol( symbol ) )
      throw error( symbol );
  }

  private String expectName() throws ParseException {
    if( peek().m_kind != NAME )
      throw error( "a name" );
    return next().m_text;
  }

  private void expectEnd() throws ParseException {
    // Only checks the position; END is not consumed.
    if( peek().m_kind != END )
      throw error( "the end of the text" );
  }

  private ParseException error( String expected ) {
    Token token = peek();
    String found = token.m_kind == END ? "the end" : "'" + token.m_text + "'";
    // The message gives what was expected, the token found and its offset. For (a = 1 it reads:
    // Expected ) but found '=' at position 3 in (a = 1.
    return new ParseException( "Expected " + expected + " but found " + found + " at position " + token.m_start + " in " + m_text );
  }
}
