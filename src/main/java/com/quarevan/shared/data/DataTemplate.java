package com.quarevan.shared.data;

import java.io.Serializable;
import java.util.Vector;

/**
 * The display template of referenced objects: an HTML-like body with <<tags>> and the columns it uses.
 */
public class DataTemplate implements Serializable {

  private String body;
  private Vector attributesUsed;
  private boolean showSurround;

  public DataTemplate( String body, Vector attributesUsed, boolean showSurround ) {
    this.body = body;
    this.attributesUsed = attributesUsed;
    this.showSurround = showSurround;
  }

  public void encodeAttributes( StringBuffer buffer ) {
    buffer.append( " show_surround=\"" ).append( showSurround ).append( "\"" );
  }

  public String getBody() {
    return body;
  }

  public Vector getAttributesUsed() {
    return attributesUsed;
  }
}
