package com.quarevan.webapp.thin.audit;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ILocaleProvider;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.WebAppUtils;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * A grid of objects: the results of a query, or the references of an object's attribute.
 * <pre>
 * &lt;grid object_name="Customer" [query_name=".."] (kind attributes) count="2"&gt;
 *   [&lt;object_reference object_name object_id/&gt; of the context objects]
 *   &lt;column name="Name" label="Name" [hidden="true"]/&gt; ...
 *   &lt;row id="1" object_name="Customer" [selected="true"]&gt;&lt;cell name="Name"&gt;text&lt;/cell&gt; ... &lt;/row&gt;
 * &lt;/grid&gt;
 * </pre>
 * The columns are the query's presentation, or the object's default columns. A cell holds the
 * value as a form field shows it; a reference as its display text, a document as its file name.
 */
public class QueryGridEncoder {

  private static final String[] MODES = { "display", "browse", "pick" };
  private static final String[] STYLES = { "table", "single", "multiple" };

  private Query m_query;
  /** The attributes of the grid tag that tell its kind. */
  private String m_kindAttributes;
  private Vector m_contextObjRefs;
  /** The references of the owner object for a reference grid; null for a query grid. */
  private ObjectReference[] m_ownerRefs;
  /** True when the grid lists the owner's references, false when it runs the query. */
  private boolean m_referencesOnly;
  private IDomainVersion m_domainVersion;
  private AccessLevel m_acl;
  private HttpSession m_session;
  private ServletContext m_context;

  /**
   * The results of a query.
   * @param mode 0 display, 1 browse, 2 pick
   * @param presentation true when the grid shows one object in a named presentation
   * @param selectable true when the user selects rows
   * @param contextObjRefs ObjectReferences of the context objects, or null
   */
  public QueryGridEncoder( Query q, int mode, boolean presentation, boolean selectable, Vector contextObjRefs, IDomainVersion dv,
      AccessLevel acl, HttpSession session, ServletContext context ) throws Exception {
    this( q, dv, acl, session, context );
    m_kindAttributes = " mode=\"" + MODES[ mode ] + "\"" + ( presentation ? " presentation=\"true\"" : "" )
        + ( selectable ? " selectable=\"true\"" : "" );
    m_contextObjRefs = contextObjRefs;
  }

  /** The results of the query of a named document. */
  public QueryGridEncoder( Query q, String documentName, IDomainVersion dv, AccessLevel acl, HttpSession session, ServletContext context )
      throws Exception {
    this( q, dv, acl, session, context );
    m_kindAttributes = " doc_name=\"" + ParserUtils.toXMLString( documentName ) + "\"";
  }

  /**
   * The references of an object's attribute: as a table of them (style 0), or as a checkbox list
   * of every object the query finds, the referenced ones selected (1 single, 2 multiple selection).
   * @param objectId the owner's id, or the negative session id of an unsaved one
   * @param b8 not used
   * @param b10 not used
   */
  public QueryGridEncoder( Query q, int style, String entityName, EntityAttribute refAttr, long objectId, String formName,
      String sectionName, boolean b8, boolean readOnly, boolean b10, IDomainVersion dv, AccessLevel acl, HttpSession session,
      ServletContext context ) throws Exception {
    this( q, dv, acl, session, context );
    m_kindAttributes = " style=\"" + STYLES[ style ] + "\" owner_name=\"" + entityName + "\" owner_id=\"" + objectId
        + "\" attribute_name=\"" + refAttr.getName() + "\"" + ( readOnly ? " read_only=\"true\"" : "" );
    Object owner = ThinWebUtils.resolveObjectById( entityName, String.valueOf( objectId ), session, context );
    m_ownerRefs = ReferenceTreeEncoder.getReferences( owner, refAttr.getName() );
    m_referencesOnly = style == 0;
  }

  private QueryGridEncoder( Query q, IDomainVersion dv, AccessLevel acl, HttpSession session, ServletContext context ) {
    m_query = q;
    m_domainVersion = dv;
    m_acl = acl;
    m_session = session;
    m_context = context;
  }

  public void encode( StringBuffer buffer ) throws Exception {
    QueryResult result = m_referencesOnly ? ThinWebUtils.fetchQueryResult( m_ownerRefs, m_session, m_context )
        : ( QueryResult )WebAppUtils.sendMessageToExecutionEngine( m_context, m_session, "executeQuery",
            new Object[]{ m_query, null, null, null, null }, 3600000 );
    IEntity[] entities = result.getEntities() == null ? new IEntity[ 0 ] : result.getEntities();
    AttributeDisplayOptions[] columns = getColumns();
    ILocaleProvider localeProvider = ThinSessionHelper.getLocaleProvider( m_session, m_context );

    buffer.append( "<grid object_name=\"" ).append( ParserUtils.toXMLString( m_query.getQueryOnName() ) ).append( "\"" );
    if( m_query.getName() != null )
      buffer.append( " query_name=\"" ).append( ParserUtils.toXMLString( m_query.getName() ) ).append( "\"" );
    buffer.append( m_kindAttributes ).append( " count=\"" ).append( result.getCount() ).append( "\"> \r\n" );
    ThinWebUtils.appendObjectReferencesXml( ThinWebUtils.toContextInfos( m_contextObjRefs, m_session ), false, m_session, buffer );

    for( int i = 0; i < columns.length; i++ ) {
      String name = columns[ i ].m_attrName;
      buffer.append( "<column name=\"" ).append( name ).append( "\" label=\"" );
      buffer.append( ParserUtils.toXMLString( localeProvider.getString( null, getLabel( name ) ) ) ).append( "\"" );
      buffer.append( columns[ i ].m_hidden ? " hidden=\"true\"" : "" ).append( " /> \r\n" );
    }

    List selected = m_ownerRefs == null ? null : Arrays.asList( m_ownerRefs );
    for( int i = 0; i < entities.length; i++ ) {
      IEntity entity = entities[ i ];
      buffer.append( "<row id=\"" ).append( entity.getId() ).append( "\" object_name=\"" ).append( entity.getName() ).append( "\"" );
      if( !m_referencesOnly && selected != null && selected.contains( new ObjectReference( entity.getName(), entity.getId() ) ) )
        buffer.append( " selected=\"true\"" );
      buffer.append( ">" );
      for( int c = 0; c < columns.length; c++ ) {
        buffer.append( "<cell name=\"" ).append( columns[ c ].m_attrName ).append( "\">" );
        buffer.append( ParserUtils.toXMLString( presentCell( entity, columns[ c ].m_attrName, localeProvider ) ) ).append( "</cell>" );
      }
      buffer.append( "</row> \r\n" );
    }
    buffer.append( "</grid> \r\n" );
  }

  /** The query's own columns, else those of its presentation or the object's defaults. */
  private AttributeDisplayOptions[] getColumns() throws Exception {
    QueryPresentationInfo qpi = m_query.getDefaultPresentation();
    if( qpi == null || qpi.getAttrsToReturn() == null || qpi.getAttrsToReturn().length == 0 )
      qpi = ThinWebUtils.resolveQueryPresentation( m_query.getQueryOnName(), m_query.getName(), null, null, null, null,
          m_domainVersion, m_acl, m_session, m_context );
    AttributeDisplayOptions[] columns = qpi.getAttrsToReturn();
    return columns == null ? new AttributeDisplayOptions[ 0 ] : columns;
  }

  /** The attribute's label, or its name with spaces before the capitals. */
  private String getLabel( String name ) {
    EntityAttribute attr = findAttribute( new DomainVersionHelper( m_domainVersion ).getEntityName( m_query.getQueryOnName() ), name );
    String label = attr == null ? null : ( ( GeneralPresentationInfoHandler )attr.getPresentationHandler() ).m_label;
    return label == null ? Utils.insertSpacesBeforeCapitals( name, true ) : label;
  }

  private String presentCell( IEntity entity, String name, ILocaleProvider localeProvider ) throws Exception {
    String entityName = entity.getName();
    EntityAttribute attr = findAttribute( entityName, name );
    if( attr == null || !m_acl.isAttributeAccessible( entityName, name ) )
      return "";
    if( attr.isReference() )
      return ThinWebUtils.presentReferenceAttribute( attr, ( ReferencePresentationInfoHandler )attr.getPresentationHandler(), null,
          entity, null, entityName, false, null, localeProvider, m_domainVersion, m_acl, m_session, m_context );
    if( EntityAttributeType.isDocumentOrPictureType( attr.getType() ) ) {
      Object fileName = entity.getAttributeValue( name + ".DOCTYPE" );
      return fileName == null ? "" : ThinWebUtils.getFileName( fileName.toString() );
    }
    return WebAppUtils.convertAttributeValue( entityName, entity, null, attr, ( GeneralPresentationInfoHandler )attr.getPresentationHandler(),
        entity.getAttributeValue( name ), true, true, false, null, localeProvider, m_domainVersion, m_session, m_context );
  }

  private EntityAttribute findAttribute( String entityName, String name ) {
    IEntityDefinition def = entityName == null ? null : m_domainVersion.getEntityDefinition( entityName );
    return def == null ? null : ( EntityAttribute )ConfigurationModelUtils.findElementByName( def.getAttributes(), name );
  }
}
