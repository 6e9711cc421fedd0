package com.quarevan.shared.functions;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.FunctionDescription;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * The base of the built-in function libraries: functions registered with their argument count
 * and help text, names matching case-insensitively. Libraries hold no state after construction,
 * so one instance serves all requests. The static helpers read a function's first argument, an
 * attribute identifier, from the facts.
 */
public abstract class AbstractFunctionLibrary implements IFunctionLibrary {

  private String m_name;
  /** Argument count by upper-case function name; a negative count -n means n or more. */
  private HashMap m_argumentCounts = new HashMap();
  private Vector m_descriptions = new Vector();

  protected AbstractFunctionLibrary( String name ) {
    m_name = name;
  }

  /**
   * @param fnName the name in upper case
   * @param argumentCount the exact count, or -n for n or more arguments
   */
  protected void addFunction( String fnName, int argumentCount, String helpText ) {
    m_argumentCounts.put( fnName, Integer.valueOf( argumentCount ) );
    m_descriptions.add( new FunctionDescription( fnName, helpText ) );
  }

  public String getName() {
    return m_name;
  }

  public boolean hasFunction( String fnName, int nParams ) {
    Integer count = ( Integer )m_argumentCounts.get( fnName.toUpperCase() );
    if( count == null )
      return false;
    return count.intValue() < 0 ? nParams >= -count.intValue() : nParams == count.intValue();
  }

  public FunctionDescription[] getAvailableFunctions() {
    return ( FunctionDescription[] )m_descriptions.toArray( new FunctionDescription[ 0 ] );
  }

  public Object calculate( String fnName, Object[] params, INodeHelper helper ) throws ParseException {
    Object[] args = params == null ? new Object[ 0 ] : params;
    if( !hasFunction( fnName, args.length ) )
      throw new ParseException( "Unsupported function " + fnName + " with " + args.length + " parameters" );
    return calculateFunction( fnName.toUpperCase(), args );
  }

  /** The value of one of this library's functions; fnName is upper case and the argument count fits. */
  protected abstract Object calculateFunction( String fnName, Object[] args ) throws ParseException;

  public String toSQL( String fnName, Collection argNodes, ISQLBuilderHelper helper ) throws Exception {
    return null;
  }

  public HashSet getRequiredFactPatterns( String fnName, Collection params ) {
    return null;
  }

  /** True when an argument has no value: null or an UndefinedValue. */
  protected static boolean hasUndefined( Object[] args ) {
    for( int i = 0; i < args.length; i++ ) {
      if( UndefinedValue.getValue( args[ i ] ) == null )
        return true;
    }
    return false;
  }

  /** A number or numeric text as a double. */
  protected static double toDouble( String fnName, Object value ) throws ParseException {
    Object number = TypeUtils.convertValue( value, Double.class, null );
    if( !( number instanceof Double ) )
      throw new ParseException( fnName + " expects a number, not " + value );
    return ( ( Double )number ).doubleValue();
  }

  /** A date, date-time or date text as a Date. */
  protected static Date toDate( String fnName, Object value ) throws ParseException {
    Object date = TypeUtils.convertValue( value, Date.class, null );
    if( !( date instanceof Date ) )
      throw new ParseException( fnName + " expects a date, not " + value );
    return ( Date )date;
  }

  /** The TYPE function: the name of the object the first argument names, e.g. the member of a group. */
  public static Object getObjectType( Collection params, FactsTuple tuple ) throws Exception {
    AttributeInfo info = getAttributeInfo( params, tuple );
    return info == null ? null : info.m_entityName;
  }

  /**
   * The object, attribute and current value of the first argument, or null when they cannot be
   * determined. The object is the last one on the argument's path.
   */
  public static AttributeInfo getAttributeInfo( Collection params, FactsTuple tuple ) throws Exception {
    Fact fact = getAttributeFact( params, tuple );
    if( fact == null )
      return null;
    AttributeFactPattern pattern = ( AttributeFactPattern )fact.getPattern();
    Object value = UndefinedValue.getValue( fact.getValue() );
    Vector ids = fact.getParamValue().getIds();
    EntityAttribute attribute = ( ( ASTAttributeIdentifier )params.iterator().next() ).getEntityAttribute();
    if( pattern.getAttributeName() == null && attribute != null && attribute.isReference() && ids.size() > 1 ) {
      // a fact of a member of a reference list: the list attribute of the owner
      Vector names = pattern.getParameterKey().getObjectNames();
      return new AttributeInfo( fact, attribute.getName(), ( String )names.get( names.size() - 2 ), ( Long )ids.get( ids.size() - 2 ), null, true );
    }
    if( pattern.getAttributeName() == null ) {
      if( !( value instanceof EntityIdAndName ) )
        return null;
      EntityIdAndName object = ( EntityIdAndName )value;
      return new AttributeInfo( fact, null, object.m_name, object.m_id, value, false );
    }
    Object entityName = pattern.getParameterKey().getObjectNames().lastElement();
    if( !( entityName instanceof String ) )
      return null;
    Long entityId = ids.isEmpty() ? null : ( Long )ids.lastElement();
    return new AttributeInfo( fact, pattern.getAttributeName(), ( String )entityName, entityId, value,
        attribute != null && attribute.isReference() );
  }

  /**
   * The first fact of the first argument, an attribute identifier; null when the argument is
   * something else or has no fact. For an argument naming an object the value is an EntityIdAndName.
   */
  public static Fact getAttributeFact( Collection params, FactsTuple tuple ) throws Exception {
    if( params == null || params.isEmpty() || tuple == null )
      return null;
    Object first = params.iterator().next();
    if( !( first instanceof ASTAttributeIdentifier ) )
      return null;
    AttributeFactPattern pattern = ( ( ASTAttributeIdentifier )first ).getAttributeFactPattern();
    Collection facts = pattern == null ? null : tuple.getFacts( pattern );
    return facts == null || facts.isEmpty() ? null : ( Fact )facts.iterator().next();
  }

  /** What a function argument names: an attribute of an object, or the object itself. */
  public static class AttributeInfo {

    /** Null for the object itself. */
    public String m_attrName;
    public String m_entityName;
    /** -1 when unknown. */
    public long m_entityId;
    /** The current value; null when undefined. */
    public Object m_attrValue;
    public boolean m_isReference;

    public AttributeInfo( Fact fact, String attrName, String entityName, Long entityId, Object attrValue, boolean isReference ) {
      m_attrName = attrName;
      m_entityName = entityName;
      m_entityId = entityId == null ? -1 : entityId.longValue();
      m_attrValue = attrValue;
      m_isReference = isReference;
    }
  }
}
