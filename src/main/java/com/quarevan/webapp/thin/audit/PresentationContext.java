package com.quarevan.webapp.thin.audit;

import com.quarevan.shared.data.IconInfo;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.WebAppUtils;
import com.quarevan.webapp.common.WebRuleEvaluator;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;

import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The context in which parts of the model are written as XML for a session: the business space
 * version and the objects (IEntity or IEntityTemplate) whose values fill &lt;&lt;tags&gt;&gt;.
 */
public class PresentationContext implements IXMLHelper {

  private IDomainVersion m_domainVersion;
  private Vector m_contextObjects;
  private HttpSession m_session;
  private ServletContext m_context;

  /**
   * @param flag not used
   * @param contextObjects may be null
   */
  public PresentationContext( IDomainVersion dv, boolean flag, Vector contextObjects, HttpSession session, ServletContext context ) {
    m_domainVersion = dv;
    m_contextObjects = contextObjects;
    m_session = session;
    m_context = context;
  }

  /**
   * Writes the attributes of a named image into the open tag: "&lt;prefix&gt;image_src" for an
   * icon of the server's resources (none when it has no data), "&lt;prefix&gt;image_url" for a
   * URL.
   */
  public void encodeImage( String imageName, String prefix, StringBuffer buffer ) {
    IconInfo info = IconInfo.fromString( imageName );
    if( info.m_iconName == null ) {
      info.toXML( prefix, buffer );
      return;
    }
    String imageSrc = WebAppUtils.getTemporaryResourceManager( m_session, m_context, m_domainVersion ).getImageData( imageName );
    if( imageSrc != null )
      buffer.append( " " ).append( prefix ).append( "image_src=\"" ).append( imageSrc ).append( "\"" );
  }

  /** The text with its &lt;&lt;tags&gt;&gt; filled from the context objects, escaped for XML. */
  public String encodeStringWithTags( String text ) {
    WebRuleEvaluator evaluator = new WebRuleEvaluator( m_contextObjects, ThinSessionHelper.getLocaleProvider( m_session, m_context ) );
    return ParserUtils.toXMLString( evaluator.processTemplate( text, null, m_session, m_context ) );
  }
}
