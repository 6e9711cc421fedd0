package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;

import java.util.Comparator;

/**
 * Orders IEntity elements by the ORDER BY items of a query: each item compares the attribute
 * named last in its path; a missing value sorts first; DESC reverses the order.
 */
public class EntitiesSorter implements Comparator {

  private ASTOrderByExpression[] m_sortNodes;

  public EntitiesSorter( ASTOrderByExpression[] sortNodes ) {
    m_sortNodes = sortNodes;
  }

  public int compare( Object a, Object b ) {
    for( int i = 0; i < m_sortNodes.length; i++ ) {
      String attribute = Utils.getAttributeName( m_sortNodes[ i ].getAttributePath() );
      int result = compareValues( getValue( a, attribute ), getValue( b, attribute ) );
      if( result != 0 )
        return m_sortNodes[ i ].isDescending() ? -result : result;
    }
    return 0;
  }

  private static int compareValues( Object a, Object b ) {
    if( a == null || b == null )
      return a == null ? ( b == null ? 0 : -1 ) : 1;
    return TypeUtils.compare( a, b, "<" ) ? -1 : TypeUtils.compare( a, b, ">" ) ? 1 : 0;
  }

  private static Object getValue( Object entity, String attribute ) {
    try {
      return ( ( IEntity )entity ).getAttributeValue( attribute );
    }
    catch( Exception e ) {
      return null;
    }
  }
}
