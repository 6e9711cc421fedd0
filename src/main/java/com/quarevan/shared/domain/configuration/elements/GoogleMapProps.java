package com.quarevan.shared.domain.configuration.elements;

/**
 * The extra key of a Google map cell: "&lt;address attribute&gt;#&lt;zoom expression&gt;", where
 * either part may be empty.
 */
public class GoogleMapProps {

  private String m_addressAttributeName;
  private String m_zoomExpression;

  public static GoogleMapProps fromString( String extraKey ) {
    GoogleMapProps props = new GoogleMapProps();
    String[] parts = ( extraKey == null ? "" : extraKey ).split( "#" );
    props.m_addressAttributeName = parts.length > 0 && parts[ 0 ].length() > 0 ? parts[ 0 ] : null;
    props.m_zoomExpression = parts.length > 1 && parts[ 1 ].length() > 0 ? parts[ 1 ] : null;
    return props;
  }

  /** An arithmetic expression giving the zoom; may be null. */
  public String getZoomExpression() {
    return m_zoomExpression;
  }

  public void setZoomExpression( String expression ) {
    m_zoomExpression = expression;
  }

  /** May be null. */
  public String getAddressAttributeName() {
    return m_addressAttributeName;
  }

  /** The extra key, without a trailing "#". */
  public String toString() {
    return ( m_addressAttributeName == null ? "" : m_addressAttributeName ) + "#"
        + ( m_zoomExpression == null ? "" : m_zoomExpression );
  }
}
