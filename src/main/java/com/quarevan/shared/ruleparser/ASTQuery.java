/*
 * A parsed FIND query that holds the entity, an optional condition and sort items, and rebuilds
 * its own text.
 */
package com.quarevan.shared.ruleparser;

import java.io.Serializable;

/**
 * FIND [ALL] Obj [WHERE condition] [ORDER BY path [DESC], ...].
 */
public class ASTQuery implements Serializable {

  private String m_entityName;
  /**
   * In this class it only selects "FIND ALL" over "FIND" in the text form.
   */
  private boolean m_all;
  private IPredicateNode m_condition;
  private ASTOrderByExpression[] m_sortList;

  public ASTQuery( String entityName, boolean all, IPredicateNode condition, ASTOrderByExpression[] sortList ) {
    m_entityName = entityName;
    m_all = all;
    m_condition = condition;
    m_sortList = sortList;
  }

  public String getEntityName() {
    return m_entityName;
  }

  /** Null when there is none. */
  public IPredicateNode getCondition() {
    return m_condition;
  }

  /** Empty when there is none. */
  public ASTOrderByExpression[] getSortList() {
    return m_sortList;
  }

  public String toFullForm() {
    StringBuffer text = new StringBuffer( m_all ? "FIND ALL " : "FIND " ).append( m_entityName );
    if( m_condition != null )
      text.append( " WHERE " ).append( m_condition.toFullForm() );
    // The first item gets " ORDER BY " and later ones a comma, giving for example FIND Client
    // ORDER BY Client.Name, Client.Age DESC.
    for( int i = 0; i < m_sortList.length; i++ )
      text.append( i == 0 ? " ORDER BY " : ", " ).append( m_sortList[ i ].toFullForm() );
    return text.toString();
  }
}
