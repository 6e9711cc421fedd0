package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.OAuthOptions;

import java.util.Map;

/**
 * One loaded version of a business space (implemented by DomainVersionImpl). Lookups by name
 * return null on a miss.
 */
public interface IDomainVersion {

  /** The business space name; it may carry a testing-mode decoration. */
  String getDomainName();

  /** Its toString() is the version text, such as "1.0". */
  Object getVersionInfo();

  /** The values of the five maps are IResourceContainers, keyed by name. */
  Map getEntityDefinitions();

  Map getEntityGroups();

  Map getApplicationPresentations();

  Map getDocumentTemplates();

  Map getImages();

  IDocTemplateDefinition getDocumentTemplate( String name );

  IEntityDefinition getEntityDefinition( String entityName );

  EntityGroup getEntityGroup( String name );

  Query getQuery( String name );

  AccessLevel getAccessLevel( String name );

  IApplicationPresentation getApplicationPresentation( String name );

  /** The rule collection of the key, or null when there are no rules. */
  RuleCollection getRuleCollection( BusinessRuleKey key );

  BASLocale getLocale( String name );

  /** The OAuth options for an outside service (3: the online document editor), or null. */
  OAuthOptions getOauthOptions( int kind );

  /** The process of that name, or null. */
  Process getProcess( String name );

  /** Non-null when a notification type with that name exists. */
  Object getNotificationDefinition( String name );

  /** The table-name prefix of the business space, or null when domain is not this one. */
  String getDomainForTableName( String domain );
}
