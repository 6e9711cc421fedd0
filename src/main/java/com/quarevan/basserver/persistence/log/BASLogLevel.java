package com.quarevan.basserver.persistence.log;

import org.apache.log4j.Level;

/**
 * The log levels of rule evaluation: RULES is the normal rule log, ALL_NO_SQL the detailed one
 * (everything but SQL), so it lies below RULES.
 */
public class BASLogLevel extends Level {

  public static final BASLogLevel RULES = new BASLogLevel( 25000, "RULES", 6 );
  public static final BASLogLevel ALL_NO_SQL = new BASLogLevel( 15000, "ALL_NO_SQL", 7 );

  protected BASLogLevel( int level, String name, int syslogEquivalent ) {
    super( level, name, syslogEquivalent );
  }
}
