package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.rete.ObjectFactParamKey;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Derived lookups on a business space version: attribute paths, presentations, reference
 * queries, access checks and locale strings.
 */
public class DomainVersionHelper {

  /** The locale of the base strings (English.lcl); the web client also reads a missing locale as it. */
  private static final String DEFAULT_LOCALE_NAME = "English";

  private IDomainVersion m_dv;

  public DomainVersionHelper( IDomainVersion dv ) {
    m_dv = dv;
  }

  /** The outcome of analysePath: the object owning the last attribute of the path, and its name. */
  public static class PathInfo {

    private String m_ownerName;
    private String m_attributeName;
  }

  /**
   * Follows a path "Object.ref1...refN.attribute" through reference attributes.
   * @param p2 not used; callers pass null
   * @param p3 not used; callers pass null
   * @return null when the path has no attribute part or passes through an unknown or plain attribute
   */
  public PathInfo analysePath( String attributePath, Object p2, Object p3 ) {
    String[] names = attributePath.split( "\\." );
    if( names.length < 2 )
      return null;
    String owner = getEntityName( names[ 0 ] );
    for( int i = 1; i < names.length - 1 && owner != null; i++ ) {
      EntityAttribute reference = findAttribute( owner, names[ i ] );
      if( reference == null || !reference.isReference() )
        return null;
      owner = getEntityName( reference.getReferredName() );
    }
    if( owner == null )
      return null;
    PathInfo info = new PathInfo();
    info.m_ownerName = owner;
    info.m_attributeName = names[ names.length - 1 ];
    return info;
  }

  /** The attribute at the end of an analysed path, or null. */
  public EntityAttribute findAttribute( PathInfo analysed ) {
    return analysed == null ? null : findAttribute( analysed.m_ownerName, analysed.m_attributeName );
  }

  /** The EntityAttributes of the object (or of the object standing for a group), or null. */
  public Collection getAttributes( String entityName ) {
    IEntityDefinition def = m_dv.getEntityDefinition( getEntityName( entityName ) );
    return def == null ? null : def.getAttributes();
  }

  /**
   * The business object a key's path ends at: the root, followed through each later path name as a
   * reference. For a list key (Order.Recipients) it is the type of the list members; null when a
   * later name is no reference.
   */
  public String getOwnerName( ObjectFactParamKey key ) {
    Vector pathNames = key.getPathNames();
    String owner = ( String )pathNames.firstElement();
    for( int i = 1; i < pathNames.size() && owner != null; i++ ) {
      EntityAttribute reference = findAttribute( owner, ( String )pathNames.get( i ) );
      owner = reference == null || !reference.isReference() ? null : reference.getReferredName();
    }
    return owner;
  }

  /** The English locale of the business space, or null when it has none. */
  public BASLocale getDefaultLocale() {
    return m_dv.getLocale( DEFAULT_LOCALE_NAME );
  }

  /**
   * The business object standing for a name: the object of that name, or for a group its first
   * member that is an object; null when there is none.
   */
  public String getEntityName( String name ) {
    if( name == null || m_dv.getEntityDefinition( name ) != null )
      return name;
    EntityGroup group = m_dv.getEntityGroup( name );
    if( group != null ) {
      for( Iterator it = group.getMembers().iterator(); it.hasNext(); ) {
        String member = ( String )it.next();
        if( m_dv.getEntityDefinition( member ) != null )
          return member;
      }
    }
    return null;
  }

  /**
   * The presentation of the attribute in a section of a form. Forms do not override the
   * presentation, so it is the attribute's own; null when the attribute is not found.
   */
  public AbstractPresentationInfoHandler getPresentationHandler( String entityName, String attrName, String formName,
      String sectionName ) {
    EntityAttribute attr = findAttribute( entityName, attrName );
    return attr == null ? null : attr.getPresentationHandler();
  }

  /**
   * The presentation of the attribute in a search form. Forms do not override the presentation,
   * so it is the attribute's own.
   */
  public AbstractPresentationInfoHandler getPresentationHandler( String formName, EntityAttribute attr,
      String attributePresentationType, String pkName ) {
    return attr.getPresentationHandler();
  }

  /** The attribute at the end of a shortcut path, such as "Customer.City", of the object; or null. */
  public EntityAttribute getShortcutAttribute( String entityName, String shortcutPath ) {
    return findAttribute( analysePath( entityName + "." + shortcutPath, null, null ) );
  }

  public boolean isGroupMember( String groupName, String entityName ) {
    EntityGroup group = m_dv.getEntityGroup( groupName );
    return group != null && group.hasMember( entityName );
  }

  /**
   * A null access level allows everything. Otherwise the object must be accessible, and Delete (3),
   * Edit (5) and creating a referenced object (19) need it to be modifiable.
   */
  public boolean isOperationAllowed( PanelOperation op, String entityName, AccessLevel acl ) {
    if( acl == null )
      return true;
    if( !acl.isEntityAccessible( entityName ) )
      return false;
    int type = op.getOperationType();
    if( type == 3 || type == 5 || type == 19 )
      return acl.isAttributeModifiable( entityName, null );
    return true;
  }

  /**
   * The query for one object, named after the presentation to show it in (a named query gives a
   * grid its presentation).
   */
  public static Query prepareQueryForEntityPresentation( String entityName, long objectId, String presentationName ) {
    Query query = new Query( entityName, "FIND " + entityName + " WHERE " + entityName + ".ID=" + objectId );
    query.setName( presentationName );
    return query;
  }

  /**
   * The query listing the objects a user may pick for the reference attribute, shown with the
   * attribute's embedded presentation.
   * @param addClause callers pass true; the configuration holds no clause to add
   */
  public Query prepareQueryToAddReferences( EntityAttribute attr, boolean addClause, ReferencePresentationInfoHandler pres ) {
    Query query = new Query( attr.getReferredName() );
    query.setDefaultPresentation( pres.m_embeddedPresentation );
    return query;
  }

  /**
   * The query for the objects referenced by the attribute of the object, or, for a checkbox list,
   * for all objects that it may reference. Its getQueryOnName() is the referred object or group.
   * @param p4 not used; callers pass null
   * @param p5 not used; callers pass null
   */
  public Query prepareQueryToGetReferences( String entityName, EntityAttribute attr, ReferencePresentationInfoHandler pres,
      Object p4, Object p5, boolean checkboxList ) {
    String referred = attr.getReferredName();
    Query query = checkboxList ? new Query( referred )
        : new Query( referred, "FIND " + referred + " WHERE " + referred + " IN " + entityName + "." + attr.getName() );
    query.setDefaultPresentation( pres.m_embeddedPresentation );
    return query;
  }

  /**
   * True when the user may create an object for the reference list: the attribute is modifiable
   * and the referred object accessible and modifiable. A null access level allows it.
   */
  public static boolean canGenerateCreateButtonForReferenceList( String entityName, EntityAttribute attr, AccessLevel acl ) {
    if( acl == null )
      return true;
    String referred = attr.getReferredName();
    return acl.isAttributeModifiable( entityName, attr.getName() ) && acl.isEntityAccessible( referred )
        && acl.isAttributeModifiable( referred, null );
  }

  /**
   * The strings of the given English.lcl file, followed by the business space's own strings that
   * the file does not hold.
   */
  public Collection getCombinedLocaleStrings( String englishLclPath ) throws Exception {
    Vector combined = BASLocale.importFromFile( englishLclPath );
    Vector keys = new Vector();
    for( Iterator it = combined.iterator(); it.hasNext(); )
      keys.add( ( ( BASLocale.LocaleString )it.next() ).getKey() );
    for( Iterator it = getLocaleStrings().iterator(); it.hasNext(); ) {
      String text = ( String )it.next();
      if( !keys.contains( text ) )
        combined.add( new BASLocale.LocaleString( null, text, "@", "Configuration" ) );
    }
    return combined;
  }

  /** The translatable texts of the business space (String): attribute labels and section captions. */
  public Collection getLocaleStrings() {
    Vector strings = new Vector();
    for( Iterator defs = m_dv.getEntityDefinitions().values().iterator(); defs.hasNext(); ) {
      IEntityDefinition def = ( IEntityDefinition )defs.next();
      for( Iterator it = def.getAttributes().iterator(); it.hasNext(); ) {
        AbstractPresentationInfoHandler pres = ( ( EntityAttribute )it.next() ).getPresentationHandler();
        if( pres instanceof GeneralPresentationInfoHandler )
          addString( strings, ( ( GeneralPresentationInfoHandler )pres ).m_label );
      }
      for( Iterator forms = def.getForms().iterator(); forms.hasNext(); ) {
        for( Iterator it = ( ( EntityForm )forms.next() ).getFormSections().iterator(); it.hasNext(); )
          addString( strings, ( ( EntityFormSection )it.next() ).getLayout().getCaption() );
      }
    }
    return strings;
  }

  private static void addString( Vector strings, String text ) {
    if( text != null && !strings.contains( text ) )
      strings.add( text );
  }

  private EntityAttribute findAttribute( String entityName, String attrName ) {
    return ( EntityAttribute )ConfigurationModelUtils.findElementByName( getAttributes( entityName ), attrName );
  }
}
