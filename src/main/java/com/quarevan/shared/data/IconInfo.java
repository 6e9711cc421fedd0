package com.quarevan.shared.data;

import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

/**
 * An image or icon spec: a URL (http:, https:, or a path starting with "/"), or the name of an
 * icon kept in the server's resources.
 */
public class IconInfo implements Serializable {

  public String m_iconName;
  public String m_url;

  public static IconInfo fromString( String spec ) {
    IconInfo info = new IconInfo();
    if( spec == null )
      return info;
    String lower = spec.toLowerCase();
    if( lower.startsWith( "http:" ) || lower.startsWith( "https:" ) || spec.startsWith( "/" ) )
      info.m_url = spec;
    else
      info.m_iconName = spec;
    return info;
  }

  /** Writes the image attributes, each led by a space, into an open tag. */
  public void toXML( String prefix, StringBuffer buffer ) {
    if( m_url != null )
      buffer.append( " " ).append( prefix ).append( "image_url=\"" ).append( ParserUtils.toXMLString( m_url ) ).append( "\"" );
  }
}
