/*
 * Holds one business-space version as keyed Hashtables that are filled through package-visible
 * fields and read through IDomainVersion. Each named lookup goes through the private get helper,
 * so a null name yields null instead of the NullPointerException that Hashtable.get throws. The
 * Map getters hand out the live tables, so changes made through them alter this version's own
 * state. Every lookup casts the stored value to the interface's return type, so each table must
 * hold only values of that type.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.OAuthOptions;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * One loaded version of a business space; DomainFactory.loadDomainVersion fills it.
 */
public class DomainVersionImpl implements IDomainVersion, Serializable {

  /**
   * getDomainForTableName calls equals on this field, so it must be set before that method is
   * used.
   */
  String m_domainName;
  String m_version;
  /**
   * Keyed by object name; supportsUserPreferences checks this table for the key "BAS_User_Prefs".
   */
  Hashtable m_entityDefinitions = new Hashtable();
  Hashtable m_entityGroups = new Hashtable();
  Hashtable m_applicationPresentations = new Hashtable();
  Hashtable m_documentTemplates = new Hashtable();
  Hashtable m_images = new Hashtable();
  Hashtable m_queries = new Hashtable();
  Hashtable m_accessLevels = new Hashtable();
  /** RuleCollection by BusinessRuleKey. */
  Hashtable m_ruleCollections = new Hashtable();
  Hashtable m_locales = new Hashtable();
  /** OAuthOptions by Integer kind. */
  Hashtable m_oauthOptions = new Hashtable();
  /**
   * Values are returned uncast, so callers can only rely on a non-null result meaning the
   * definition exists.
   */
  Hashtable m_notificationDefinitions = new Hashtable();
  Hashtable m_processes = new Hashtable();
  /** The objects stored at the first start (EntityTemplateImpl), in file order. */
  Vector m_initialObjects = new Vector();

  public String getDomainName() {
    return m_domainName;
  }

  public Object getVersionInfo() {
    return m_version;
  }

  /** True when the business space defines BAS_User_Prefs, which holds user preferences. */
  public boolean supportsUserPreferences() {
    return m_entityDefinitions.containsKey( "BAS_User_Prefs" );
  }

  /** The objects (EntityTemplateImpl) the server stores at start when their table is empty. */
  public Vector getInitialObjects() {
    return m_initialObjects;
  }

  public Map getEntityDefinitions() {
    return m_entityDefinitions;
  }

  public Map getEntityGroups() {
    return m_entityGroups;
  }

  public Map getApplicationPresentations() {
    return m_applicationPresentations;
  }

  public Map getDocumentTemplates() {
    return m_documentTemplates;
  }

  public Map getImages() {
    return m_images;
  }

  public IDocTemplateDefinition getDocumentTemplate( String name ) {
    return ( IDocTemplateDefinition )get( m_documentTemplates, name );
  }

  public IEntityDefinition getEntityDefinition( String entityName ) {
    return ( IEntityDefinition )get( m_entityDefinitions, entityName );
  }

  public EntityGroup getEntityGroup( String name ) {
    return ( EntityGroup )get( m_entityGroups, name );
  }

  public Query getQuery( String name ) {
    return ( Query )get( m_queries, name );
  }

  public AccessLevel getAccessLevel( String name ) {
    return ( AccessLevel )get( m_accessLevels, name );
  }

  public IApplicationPresentation getApplicationPresentation( String name ) {
    return ( IApplicationPresentation )get( m_applicationPresentations, name );
  }

  public RuleCollection getRuleCollection( BusinessRuleKey key ) {
    return ( RuleCollection )get( m_ruleCollections, key );
  }

  public BASLocale getLocale( String name ) {
    return ( BASLocale )get( m_locales, name );
  }

  public OAuthOptions getOauthOptions( int kind ) {
    // The int is boxed to Integer, so entries must be stored under Integer keys; a Long key with
    // the same value would not match.
    return ( OAuthOptions )m_oauthOptions.get( Integer.valueOf( kind ) );
  }

  public Process getProcess( String name ) {
    return ( Process )get( m_processes, name );
  }

  public Object getNotificationDefinition( String name ) {
    return get( m_notificationDefinitions, name );
  }

  /** The business space name is the table-name prefix. */
  public String getDomainForTableName( String domain ) {
    // The match is exact and case-sensitive: with the name "sales", "sales" returns "sales" and
    // "Sales" returns null.
    return m_domainName.equals( domain ) ? m_domainName : null;
  }

  /**
   * A null key returns null before the table is consulted.
   */
  private static Object get( Hashtable table, Object key ) {
    return key == null ? null : table.get( key );
  }
}
