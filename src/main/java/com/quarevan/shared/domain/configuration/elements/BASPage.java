package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Iterator;
import java.util.Vector;

/**
 * A page of a visual perspective: its tabs.
 */
public class BASPage extends ConfigurationElement {

  /** PageTab elements. */
  Vector m_tabs = new Vector();

  /** The tab with that name, or null. */
  public PageTab findTab( String tabName ) {
    return ( PageTab )ConfigurationModelUtils.findElementByName( m_tabs, tabName );
  }

  /** The tab whose id, as text, is tabId; or null. */
  public PageTab findTabById( String tabId ) {
    for( Iterator it = m_tabs.iterator(); it.hasNext(); ) {
      PageTab tab = ( PageTab )it.next();
      if( String.valueOf( tab.getId() ).equals( tabId ) )
        return tab;
    }
    return null;
  }

  String toXML( int indent, IXMLHelper helper ) {
    String lead = " ".repeat( indent );
    StringBuffer xml = new StringBuffer( lead + "<page name=\"" + ParserUtils.toXMLString( getName() ) + "\">\r\n" );
    for( Iterator it = m_tabs.iterator(); it.hasNext(); )
      xml.append( ( ( PageTab )it.next() ).toXML( indent + 1, helper ) );
    return xml.append( lead + "</page>\r\n" ).toString();
  }

  /** A tab of a page; its layout is kept as the XML the client reads. */
  public static class PageTab extends ConfigurationElement {

    String m_layoutXml;

    public String toXML( int indent, IXMLHelper helper ) {
      String lead = " ".repeat( indent );
      return lead + "<tab id=\"" + getId() + "\" name=\"" + ParserUtils.toXMLString( getName() ) + "\">"
          + ( m_layoutXml == null ? "" : m_layoutXml ) + "</tab>\r\n";
    }
  }
}
