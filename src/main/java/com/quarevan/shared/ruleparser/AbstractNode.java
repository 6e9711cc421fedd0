package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import org.openadaptor.util.DateTimeHolder;

/**
 * The common part of the nodes: the fact patterns and attribute identifiers of a node are those
 * of its children, unless it says otherwise.
 */
abstract class AbstractNode implements INode {

  /** The child nodes; none by default. */
  protected INode[] getChildren() {
    return new INode[ 0 ];
  }

  public HashSet getRequiredFactPatterns( INodeHelper helper ) {
    HashSet result = new HashSet();
    INode[] children = getChildren();
    for( int i = 0; i < children.length; i++ ) {
      HashSet patterns = children[ i ].getRequiredFactPatterns( helper );
      if( patterns != null )
        result.addAll( patterns );
    }
    return result;
  }

  public Collection getAttributeIdentifiers() {
    Vector result = new Vector();
    INode[] children = getChildren();
    for( int i = 0; i < children.length; i++ ) {
      Collection identifiers = children[ i ].getAttributeIdentifiers();
      if( identifiers != null )
        result.addAll( identifiers );
    }
    return result;
  }

  public String toString() {
    return toFullForm();
  }

  /**
   * The value of a pattern's facts: the first fact's, or the one the helper picks when there are
   * several. Null when there is none.
   */
  static Object readValue( IFactPattern pattern, FactsTuple facts, INodeHelper helper ) {
    Collection found = facts == null || pattern == null ? null : facts.getFacts( pattern );
    if( found == null || found.isEmpty() )
      return null;
    Fact fact = found.size() > 1 && helper != null ? helper.resolveMultipleAttributeFacts( found ) : null;
    if( fact == null )
      fact = ( Fact )found.iterator().next();
    return fact.getValue();
  }

  /** True when a value reads as Boolean true (an aggregate's result). */
  static boolean isTrue( Object value ) {
    return Boolean.TRUE.equals( TypeUtils.convertValue( UndefinedValue.getValue( value ), Boolean.class, null ) );
  }

  /**
   * A String value converted to the kind of the other value (number, boolean or date), so that
   * text such as "800" or a date typed as text compares with it; other values are unchanged.
   */
  static Object coerce( Object value, Object other ) {
    if( !( value instanceof String ) )
      return value;
    Class target = null;
    if( other instanceof Number )
      target = Double.class;
    else if( other instanceof Boolean )
      target = Boolean.class;
    else if( other instanceof Date || other instanceof DateTimeHolder )
      target = Date.class;
    Object converted = target == null ? null : TypeUtils.convertValue( value, target, null );
    return converted == null ? value : converted;
  }
}
