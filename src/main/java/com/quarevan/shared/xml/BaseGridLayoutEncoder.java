package com.quarevan.shared.xml;

import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

/**
 * Writes the operations of form and grid panels.
 */
public class BaseGridLayoutEncoder {

  /**
   * Writes {@code <operation type name object_name [image]/>} for one operation of a
   * {@code <panel_operations>} element.
   * @param helper not used, nor is dv
   */
  public static void encodeOperation( PanelOperation op, String objectName, IXMLHelper helper, IDomainVersion dv, StringBuffer buffer )
      throws Exception {
    buffer.append( "<operation type=\"" ).append( op.getOperationType() ).append( "\"" );
    buffer.append( " name=\"" ).append( ParserUtils.toXMLString( op.getName() ) ).append( "\"" );
    buffer.append( " object_name=\"" ).append( ParserUtils.toXMLString( objectName ) ).append( "\"" );
    if( op.getImageName() != null )
      buffer.append( " image=\"" ).append( ParserUtils.toXMLString( op.getImageName() ) ).append( "\"" );
    buffer.append( "/>\r\n" );
  }
}
