package com.quarevan.webapp.thin.audit;

import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.xml.ILocaleProvider;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.TemporaryResourceManager;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;

import java.util.HashSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * A tree view of a part-of hierarchy: the objects an object references through the attribute,
 * the objects each of those references through an attribute of the same name, and so on.
 * <pre>
 * &lt;tree_ref attribute_name="Parts" query_on_name="Part" [read_only="true"] [node_image_src=".."]&gt;
 *   &lt;node object_name="Part" object_id="7"&gt;&lt;text&gt;key@values&lt;/text&gt; (child nodes) &lt;/node&gt;
 * &lt;/tree_ref&gt;
 * </pre>
 * A node's text is the reference's display text (ThinWebUtils.presentReference). An object met
 * again below itself is not expanded a second time.
 */
public class ReferenceTreeEncoder {

  private Object m_owner;
  private EntityAttribute m_attr;
  private ReferencePresentationInfoHandler m_pres;
  private boolean m_readOnly;
  private IDomainVersion m_domainVersion;
  private AccessLevel m_acl;
  private TemporaryResourceManager m_resourceManager;
  private HttpSession m_session;
  private ServletContext m_context;

  /** @param objectId the owner's id, or the negative session id of an unsaved one */
  public ReferenceTreeEncoder( String entityName, long objectId, EntityAttribute attr, ReferencePresentationInfoHandler pres,
      String formName, String sectionName, boolean readOnly, IDomainVersion dv, AccessLevel acl, TemporaryResourceManager rm,
      HttpSession session, ServletContext context ) throws Exception {
    m_owner = ThinWebUtils.resolveObjectById( entityName, String.valueOf( objectId ), session, context );
    m_attr = attr;
    m_pres = pres;
    m_readOnly = readOnly;
    m_domainVersion = dv;
    m_acl = acl;
    m_resourceManager = rm;
    m_session = session;
    m_context = context;
  }

  public void encode( StringBuffer buffer ) throws Exception {
    buffer.append( "<tree_ref attribute_name=\"" ).append( m_attr.getName() ).append( "\" query_on_name=\"" );
    buffer.append( ParserUtils.toXMLString( m_attr.getReferredName() ) ).append( "\"" );
    if( m_readOnly )
      buffer.append( " read_only=\"true\"" );
    String imageSrc = m_pres.m_labelImage == null ? null : m_resourceManager.getImageData( m_pres.m_labelImage );
    if( imageSrc != null )
      buffer.append( " node_image_src=\"" ).append( imageSrc ).append( "\"" );
    buffer.append( "> \r\n" );
    encodeChildren( getReferences( m_owner, m_attr.getName() ), new HashSet(), buffer );
    buffer.append( "</tree_ref> \r\n" );
  }

  private void encodeChildren( ObjectReference[] refs, HashSet path, StringBuffer buffer ) throws Exception {
    IEntity[] children = ThinWebUtils.fetchQueryResult( refs, m_session, m_context ).getEntities();
    ILocaleProvider localeProvider = ThinSessionHelper.getLocaleProvider( m_session, m_context );
    for( int i = 0; children != null && i < children.length; i++ ) {
      IEntity child = children[ i ];
      ObjectReference ref = new ObjectReference( child.getName(), child.getId() );
      buffer.append( "<node object_name=\"" ).append( child.getName() ).append( "\" object_id=\"" ).append( child.getId() ).append( "\">" );
      buffer.append( "<text>" ).append( ParserUtils.toXMLString( ThinWebUtils.presentReference( null, child, null, null, null, m_pres,
          false, null, localeProvider, m_domainVersion, m_acl, m_session, m_context ) ) ).append( "</text> \r\n" );
      if( path.add( ref ) ) {
        IEntityDefinition def = m_domainVersion.getEntityDefinition( child.getName() );
        EntityAttribute attr = def == null ? null
            : ( EntityAttribute )ConfigurationModelUtils.findElementByName( def.getAttributes(), m_attr.getName() );
        if( attr != null && attr.isReference() )
          encodeChildren( child.getReferences( attr.getName() ), path, buffer );
        path.remove( ref );
      }
      buffer.append( "</node> \r\n" );
    }
  }

  /** The references an entity or a template holds for the attribute; null when none. */
  static ObjectReference[] getReferences( Object owner, String attrName ) throws Exception {
    return owner instanceof IEntity ? ( ( IEntity )owner ).getReferences( attrName ) : ( ( IEntityTemplate )owner ).getReferences( attrName );
  }
}
