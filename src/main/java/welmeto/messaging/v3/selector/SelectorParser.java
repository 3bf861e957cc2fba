/*
 * Recursive-descent parser with one token of lookahead: next() scans the text into type and token,
 * and each parse method consumes its level's tokens through accept and expect and calls the next
 * tighter level for its operands. BETWEEN is rewritten into two comparisons, LIKE is compiled to a
 * regular expression and IN is reduced to literal values, all at parse time. Operation.evaluate
 * then walks the tree for each message, treating null as unknown.
 */
package welmeto.messaging.v3.selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welmeto.v3types.V3Message;

/**
 * Turns a message selector (DSSelector, the SQL-92 subset of JMS selectors) into an expression.
 * Precedence, loosest first: OR; AND; NOT; comparisons (= <> < <= > >=, [NOT] BETWEEN .. AND ..,
 * [NOT] LIKE 'pattern' [ESCAPE 'c'], [NOT] IN ( literals ), IS [NOT] NULL); + -; * /; unary + -.
 * Identifiers are headers or the JMS fields of PropertyExpression; literals are strings ('it''s'),
 * numbers and TRUE/FALSE; XQUERY 'path' gives an XQueryExpression. A missing header is unknown
 * (null), with SQL's three-valued logic: only a selector that is TRUE matches.
 */
public class SelectorParser
{
  /**
   * An unsigned number with an optional fraction and exponent, such as 12, 3., .5 or 1e-3; a
   * leading sign is never part of it and is parsed as unary minus or plus.
   */
  private static final Pattern NUMBER = Pattern.compile( "(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?" );
  private static final List<String> RESERVED = Arrays.asList( "AND", "OR", "NOT", "BETWEEN", "LIKE", "ESCAPE", "IN", "IS", "NULL" );
  /**
   * Index i maps to kind EQ + i in parseComparison, so this order must match EQ to GE.
   */
  private static final String[] COMPARISONS = { "=", "<>", "<", "<=", ">", ">=" };
  private static final String[] ARITHMETIC = { "+", "-", "*", "/" };

  /**
   * ADD to DIVIDE must stay the highest kinds, because evaluate treats every kind from ADD up as
   * arithmetic.
   */
  private static final int AND = 0, OR = 1, NOT = 2, TEST = 3, IS_NULL = 4, LIKE = 5, IN = 6, NEGATE = 7;
  private static final int EQ = 8, NE = 9, LT = 10, LE = 11, GT = 12, GE = 13;
  private static final int ADD = 14, SUBTRACT = 15, MULTIPLY = 16, DIVIDE = 17;

  private static final char STRING = 'S', NUMERIC = 'N', WORD = 'W', OPERATOR = 'O', END = 'E';

  private final String text;
  /**
   * Index just past the current token; start is where that token began and is what error()
   * reports.
   */
  private int position;
  private int start;
  private char type;
  private String token;

  private SelectorParser( String text ) throws InvalidSelectorException
  {
    this.text = text;
    next();
  }

  public static BooleanExpression parse( String selector ) throws InvalidSelectorException
  {
    SelectorParser parser = new SelectorParser( selector );
    Expression expression = parser.parseOr();

    // Tokens left after a whole expression, such as the ) in a = 1), make the selector invalid.
    if( parser.type != END )
      throw parser.error();

    // Any other expression is wrapped in TEST, which yields its value only when that is a Boolean
    // and unknown otherwise.
    return expression instanceof BooleanExpression ? (BooleanExpression) expression : new Operation( TEST, expression, null, null );
  }

  private InvalidSelectorException error()
  {
    return new InvalidSelectorException( "Invalid selector at position " + start + ": " + text );
  }

  private void next() throws InvalidSelectorException
  {
    while( position < text.length() && Character.isWhitespace( text.charAt( position ) ) )
      position++;

    start = position;

    if( position == text.length() )
    {
      type = END;
      token = "";
      return;
    }

    char c = text.charAt( position );
    // lookingAt anchors the match at the current position without requiring it to reach the end of
    // the text.
    Matcher number = NUMBER.matcher( text ).region( position, text.length() );

    if( c == '\'' )
    {
      StringBuilder value = new StringBuilder();

      // A doubled quote adds one quote and the scan goes on, a single quote ends the literal, and
      // reaching the end first is an error; 'it''s' gives the token it's.
      while( true )
      {
        if( ++position == text.length() )
          throw error();

        if( text.charAt( position ) != '\'' )
          value.append( text.charAt( position ) );
        else if( position + 1 < text.length() && text.charAt( position + 1 ) == '\'' )
          value.append( text.charAt( position++ ) );
        else
          break;
      }

      position++;
      type = STRING;
      token = value.toString();
    }
    else if( number.lookingAt() )
    {
      position = number.end();
      type = NUMERIC;
      token = number.group();
    }
    else if( Character.isJavaIdentifierStart( c ) )
    {
      while( position < text.length() && Character.isJavaIdentifierPart( text.charAt( position ) ) )
        position++;

      type = WORD;
      token = text.substring( start, position );
    }
    else
    {
      // Two characters are taken only for <>, <= or >=, so <5 gives the token <. Only the first
      // character is checked against the operator set; anything else, such as ! or a lone dot, is
      // an error.
      String pair = text.substring( position, Math.min( position + 2, text.length() ) );
      token = pair.equals( "<>" ) || pair.equals( "<=" ) || pair.equals( ">=" ) ? pair : String.valueOf( c );

      if( "=<>+-*/(),".indexOf( c ) < 0 )
        throw error();

      position += token.length();
      type = OPERATOR;
    }
  }

  private boolean accept( char tokenType, String text ) throws InvalidSelectorException
  {
    // The type must match too, so a string literal 'OR' never counts as the keyword; the token is
    // consumed only on a match, so callers can try alternatives in turn.
    if( type != tokenType || !token.equalsIgnoreCase( text ) )
      return false;

    next();
    return true;
  }

  private void expect( char tokenType, String text ) throws InvalidSelectorException
  {
    if( !accept( tokenType, text ) )
      throw error();
  }

  private String expectString() throws InvalidSelectorException
  {
    String value = token;

    if( type != STRING )
      throw error();

    next();
    return value;
  }

  private static Expression not( boolean negate, Expression expression )
  {
    return negate ? new Operation( NOT, expression, null, null ) : expression;
  }

  private Expression parseOr() throws InvalidSelectorException
  {
    Expression left = parseAnd();

    // Loops build left-nested trees: a OR b OR c becomes (a OR b) OR c.
    while( accept( WORD, "OR" ) )
      left = new Operation( OR, left, parseAnd(), null );

    return left;
  }

  private Expression parseAnd() throws InvalidSelectorException
  {
    Expression left = parseNot();

    while( accept( WORD, "AND" ) )
      left = new Operation( AND, left, parseNot(), null );

    return left;
  }

  private Expression parseNot() throws InvalidSelectorException
  {
    // NOT binds looser than comparisons, so NOT a = 1 negates the whole comparison.
    return accept( WORD, "NOT" ) ? new Operation( NOT, parseNot(), null, null ) : parseComparison();
  }

  private Expression parseComparison() throws InvalidSelectorException
  {
    Expression left = parseSum();

    // Tokens are compared whole, so < never matches a <= token. At most one comparison is taken:
    // in a = b = c the second = stays unread and parse rejects it.
    for( int i = 0; i < COMPARISONS.length; i++ )
      if( accept( OPERATOR, COMPARISONS[ i ] ) )
        return new Operation( EQ + i, left, parseSum(), null );

    if( accept( WORD, "IS" ) )
    {
      boolean negate = accept( WORD, "NOT" );
      expect( WORD, "NULL" );
      return not( negate, new Operation( IS_NULL, left, null, null ) );
    }

    // This NOT must be followed by BETWEEN, LIKE or IN; otherwise, as in a NOT b, the selector is
    // invalid.
    boolean negate = accept( WORD, "NOT" );

    if( accept( WORD, "BETWEEN" ) )
    {
      Expression low = parseSum();
      expect( WORD, "AND" );
      // The bounds come from parseSum, which never consumes AND, so the AND above is the BETWEEN's
      // own. With x = 7, x BETWEEN 1 AND 5 becomes TRUE AND FALSE, so FALSE.
      Operation between = new Operation( AND, new Operation( GE, left, low, null ), new Operation( LE, left, parseSum(), null ), null );
      return not( negate, between );
    }

    if( accept( WORD, "LIKE" ) )
    {
      String pattern = expectString();
      String escape = accept( WORD, "ESCAPE" ) ? expectString() : null;

      if( escape != null && escape.length() != 1 )
        throw error();

      return not( negate, new Operation( LIKE, left, null, likePattern( pattern, escape ) ) );
    }

    if( accept( WORD, "IN" ) )
    {
      List<Object> values = new ArrayList<Object>();
      expect( OPERATOR, "(" );

      // parseLiteral only returns a ConstantExpression, whose evaluate ignores the message, so the
      // cast holds and null can be passed; an identifier in the list is an error.
      do
        values.add( ( (ConstantExpression) parseLiteral() ).evaluate( null ) );
      while( accept( OPERATOR, "," ) );

      expect( OPERATOR, ")" );
      return not( negate, new Operation( IN, left, null, values ) );
    }

    if( negate )
      throw error();

    return left;
  }

  private static Pattern likePattern( String pattern, String escape )
  {
    // % becomes .*, _ becomes ., the escape character quotes the character after it, and
    // everything else is quoted. 'a!%b%' with ESCAPE '!' matches a%bcd but not abcd. An escape
    // character at the very end stays literal.
    StringBuilder regex = new StringBuilder();

    for( int i = 0; i < pattern.length(); i++ )
    {
      char c = pattern.charAt( i );

      if( escape != null && c == escape.charAt( 0 ) && i + 1 < pattern.length() )
        regex.append( Pattern.quote( String.valueOf( pattern.charAt( ++i ) ) ) );
      else if( c == '%' )
        regex.append( ".*" );
      else if( c == '_' )
        regex.append( '.' );
      else
        regex.append( Pattern.quote( String.valueOf( c ) ) );
    }

    return Pattern.compile( regex.toString(), Pattern.DOTALL );
  }

  private Expression parseSum() throws InvalidSelectorException
  {
    Expression left = parseProduct();

    while( true )
      if( accept( OPERATOR, "+" ) )
        left = new Operation( ADD, left, parseProduct(), null );
      else if( accept( OPERATOR, "-" ) )
        left = new Operation( SUBTRACT, left, parseProduct(), null );
      else
        return left;
  }

  private Expression parseProduct() throws InvalidSelectorException
  {
    Expression left = parseUnary();

    while( true )
      if( accept( OPERATOR, "*" ) )
        left = new Operation( MULTIPLY, left, parseUnary(), null );
      else if( accept( OPERATOR, "/" ) )
        left = new Operation( DIVIDE, left, parseUnary(), null );
      else
        return left;
  }

  private Expression parseUnary() throws InvalidSelectorException
  {
    // Unary minus nests and unary plus is dropped, so -5 becomes NEGATE of the literal 5.
    if( accept( OPERATOR, "-" ) )
      return new Operation( NEGATE, parseUnary(), null, null );

    if( accept( OPERATOR, "+" ) )
      return parseUnary();

    if( accept( OPERATOR, "(" ) )
    {
      Expression expression = parseOr();
      expect( OPERATOR, ")" );
      return expression;
    }

    if( accept( WORD, "XQUERY" ) )
      return new XQueryExpression( expectString() );

    // Any other word that is not reserved, TRUE or FALSE names a header; those words fall through
    // to parseLiteral, which rejects the reserved ones.
    if( type == WORD && !RESERVED.contains( token.toUpperCase() ) && !token.equalsIgnoreCase( "TRUE" ) && !token.equalsIgnoreCase( "FALSE" ) )
    {
      String name = token;
      next();
      return new PropertyExpression( name );
    }

    return parseLiteral();
  }

  private Expression parseLiteral() throws InvalidSelectorException
  {
    Object value;

    // All digits give a Long, anything with a point or exponent a Double: 3 is Long 3, while 3.
    // and 1e2 are Doubles.
    if( type == STRING )
      value = token;
    else if( type == NUMERIC )
      value = token.matches( "\\d+" ) ? (Object) Long.valueOf( token ) : (Object) Double.valueOf( token );
    else if( type == WORD && ( token.equalsIgnoreCase( "TRUE" ) || token.equalsIgnoreCase( "FALSE" ) ) )
      value = Boolean.valueOf( token.toLowerCase() );
    else
      throw error();

    next();
    return new ConstantExpression( value );
  }

  /**
   * An operation of a selector on the values of its operands.
   */
  private static final class Operation implements BooleanExpression
  {
    private final int kind;
    private final Expression left;
    private final Expression right;
    /**
     * The compiled Pattern for LIKE, the list of literal values for IN, otherwise null.
     */
    private final Object data;

    Operation( int kind, Expression left, Expression right, Object data )
    {
      this.kind = kind;
      this.left = left;
      this.right = right;
      this.data = data;
    }

    public boolean matches( V3Message message )
    {
      return Boolean.TRUE.equals( evaluate( message ) );
    }

    public Object evaluate( V3Message message )
    {
      if( kind == AND || kind == OR )
      {
        // decisive settles the result alone: TRUE for OR, FALSE for AND, and once the left side is
        // decisive the right is not evaluated. Non-Boolean sides count as unknown, so NULL AND
        // FALSE is FALSE but NULL AND TRUE is unknown.
        Boolean decisive = kind == OR;
        Boolean a = toBoolean( left.evaluate( message ) );

        if( decisive.equals( a ) )
          return decisive;

        Boolean b = toBoolean( right.evaluate( message ) );

        if( decisive.equals( b ) )
          return decisive;

        return a == null || b == null ? null : !decisive;
      }

      Object a = left.evaluate( message );

      // Tested before the null check below, being the one kind that gives a value for a null
      // operand.
      if( kind == IS_NULL )
        return a == null;

      if( kind == TEST )
        return toBoolean( a );

      if( a == null )
        return null;

      if( kind == NOT )
        return a instanceof Boolean ? !(Boolean) a : null;

      // Computed as 0 - a with a Long zero, so -5 stays a Long and -2.5 a Double.
      if( kind == NEGATE )
        return arithmetic( SUBTRACT, 0L, a );

      if( kind == LIKE )
        return a instanceof String ? ( (Pattern) data ).matcher( (String) a ).matches() : null;

      if( kind == IN )
      {
        // Mismatched types compare as null, which counts as not equal, so 'x' IN (1, 2) is FALSE
        // rather than unknown.
        for( Object value : (List) data )
          if( Integer.valueOf( 0 ).equals( compare( a, value ) ) )
            return true;

        return false;
      }

      Object b = right.evaluate( message );

      if( b == null )
        return null;

      if( kind >= ADD )
        return arithmetic( kind, a, b );

      Integer c = compare( a, b );

      if( c == null )
        return null;

      switch( kind )
      {
        case EQ:
          return c == 0;
        case NE:
          return c != 0;
        case LT:
          return c < 0;
        case LE:
          return c <= 0;
        case GT:
          return c > 0;
        default:
          return c >= 0;
      }
    }

    private static Boolean toBoolean( Object value )
    {
      return value instanceof Boolean ? (Boolean) value : null;
    }

    private static boolean isIntegral( Object value )
    {
      return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    /**
     * Numbers compare by value, strings by text, booleans only for equality; other pairs are
     * unknown.
     */
    private static Integer compare( Object a, Object b )
    {
      if( a instanceof Number && b instanceof Number )
      {
        double x = ( (Number) a ).doubleValue();
        double y = ( (Number) b ).doubleValue();

        // Two integral values compare as longs, which keeps precision that doubles lose beyond
        // 2^53.
        if( isIntegral( a ) && isIntegral( b ) )
          return Long.compare( ( (Number) a ).longValue(), ( (Number) b ).longValue() );

        return x < y ? -1 : x > y ? 1 : 0;
      }

      if( a instanceof String && b instanceof String )
        return ( (String) a ).compareTo( (String) b );

      if( a instanceof Boolean && b instanceof Boolean )
        return a.equals( b ) ? 0 : 1;

      return null;
    }

    /**
     * Whole numbers stay whole except in division; anything but numbers is unknown.
     */
    private static Object arithmetic( int kind, Object a, Object b )
    {
      if( !( a instanceof Number ) || !( b instanceof Number ) )
        return null;

      // 7 * 2 gives Long 14 while 7 / 2 gives Double 3.5; division by zero then yields Infinity or
      // NaN instead of throwing.
      if( isIntegral( a ) && isIntegral( b ) && kind != DIVIDE )
      {
        long x = ( (Number) a ).longValue();
        long y = ( (Number) b ).longValue();
        return kind == ADD ? x + y : kind == SUBTRACT ? x - y : x * y;
      }

      double x = ( (Number) a ).doubleValue();
      double y = ( (Number) b ).doubleValue();
      return kind == ADD ? x + y : kind == SUBTRACT ? x - y : kind == MULTIPLY ? x * y : x / y;
    }
  }
}
