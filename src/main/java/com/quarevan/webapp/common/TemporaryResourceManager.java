package com.quarevan.webapp.common;

import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.IconInfo;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.utils.Utils;

import java.util.Base64;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The images of a business space version that forms show, for one session: each named image is
 * read once from the server's resources and kept as a data URI.
 */
public class TemporaryResourceManager {

  private ApplicationResourceProvider m_resources;
  /** Data URI by image name. */
  private Hashtable m_images = new Hashtable();

  public TemporaryResourceManager( HttpSession session, ServletContext context, IDomainVersion dv ) {
    m_resources = new ApplicationResourceProvider( ( IInteractionSession )session.getAttribute( "ServerSession" ),
        ( ConnectionFactory )context.getAttribute( "ConnectionFactory" ), dv );
  }

  /**
   * The data URI ("data:image/png;base64,...") of the icon an image spec names, which is XML-safe;
   * null for a URL spec or when the server holds no such image.
   */
  public String getImageData( String imageSpec ) {
    String name = IconInfo.fromString( imageSpec ).m_iconName;
    if( name == null )
      return null;
    String data = ( String )m_images.get( name );
    if( data == null ) {
      try {
        BinaryResource image = m_resources.getResource( name );
        if( image == null )
          return null;
        String contentType = Utils.getContentType( name.substring( name.lastIndexOf( '.' ) + 1 ) );
        data = "data:" + ( contentType == null ? "image/png" : contentType ) + ";base64,"
            + Base64.getEncoder().encodeToString( image.getData() );
      }
      catch( Exception e ) {
        System.err.println( "Unable to read image " + name + ": " + e.getMessage() );
        return null;
      }
      m_images.put( name, data );
    }
    return data;
  }
}
