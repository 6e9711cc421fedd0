package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.DataTemplate;
import com.quarevan.shared.data.PanelHeader;

import java.io.Serializable;
import java.util.Vector;

/**
 * How a list of objects is shown: its columns, row operations, header and display template.
 */
public class QueryPresentationInfo implements Serializable, Cloneable {

  private AttributeDisplayOptions[] m_attrsToReturn;
  /** PanelOperation elements; may be null. */
  private Vector m_itemOperations;
  PanelHeader m_panelHeader;
  DataTemplate m_dataTemplate;

  public QueryPresentationInfo() {
  }

  public void setAttrsToReturn( AttributeDisplayOptions[] options ) {
    m_attrsToReturn = options;
  }

  /** The columns; may be null or empty. */
  public AttributeDisplayOptions[] getAttrsToReturn() {
    return m_attrsToReturn;
  }

  /** The names of the columns; empty when there are none. */
  public String[] getAttrsToReturnNames() {
    int count = m_attrsToReturn == null ? 0 : m_attrsToReturn.length;
    String[] names = new String[ count ];
    for( int i = 0; i < count; i++ )
      names[ i ] = m_attrsToReturn[ i ].m_attrName;
    return names;
  }

  public void setItemOperations( Vector operations ) {
    m_itemOperations = operations;
  }

  public PanelHeader getPanelHeader() {
    return m_panelHeader;
  }

  public DataTemplate getDataTemplate() {
    return m_dataTemplate;
  }

  /** A copy whose columns and operations can be set without changing this one. */
  public QueryPresentationInfo deepCopy() {
    try {
      return ( QueryPresentationInfo )clone();
    }
    catch( CloneNotSupportedException e ) {
      throw new IllegalStateException( e );
    }
  }
}
