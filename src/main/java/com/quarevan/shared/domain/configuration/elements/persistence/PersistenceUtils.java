package com.quarevan.shared.domain.configuration.elements.persistence;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;

/**
 * The testing-mode decoration of business-space names: a testing copy of the business space
 * "Sales" is named "Sales-Testing". The decoration holds no "_", because domain names are split
 * on "_" in locale file names.
 */
public class PersistenceUtils {

  private static final String TESTING_SUFFIX = "-Testing";

  /** True when the name carries the testing decoration; the client takes no part in it. */
  public static boolean isTestingDomain( String domainName, IDatabaseClientInterface client ) {
    return domainName != null && domainName.endsWith( TESTING_SUFFIX );
  }

  /** The business-space name without the testing decoration. */
  public static String stripTestingDomainName( String domainName, IDatabaseClientInterface client ) {
    if( !isTestingDomain( domainName, client ) )
      return domainName;
    return domainName.substring( 0, domainName.length() - TESTING_SUFFIX.length() );
  }
}
