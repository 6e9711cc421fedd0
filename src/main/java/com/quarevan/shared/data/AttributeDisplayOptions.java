/*
 * Display settings of one attribute column: its name, whether attribute styles apply and whether
 * the column is hidden.
 */
package com.quarevan.shared.data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * One column of a list or query presentation, named by attribute.
 */
public class AttributeDisplayOptions implements Serializable {

  public String m_attrName;
  public boolean m_useAttrStyles;
  public boolean m_hidden;

  public AttributeDisplayOptions( String attrName ) {
    m_attrName = attrName;
  }

  /**
   * A linear search that returns the first option whose m_attrName equals attrName. Null options,
   * a null name or no match give null, and every element must be an AttributeDisplayOptions or the
   * cast fails.
   */
  public static Object findOption( Vector options, String attrName ) {
    if( options == null || attrName == null )
      return null;
    for( Iterator it = options.iterator(); it.hasNext(); ) {
      AttributeDisplayOptions option = ( AttributeDisplayOptions ) it.next();
      if( attrName.equals( option.m_attrName ) )
        return option;
    }
    return null;
  }
}
