// Stands in for the outside data-object library, which no package registry serves.
package org.openadaptor.util;

import java.util.TimeZone;
import java.util.Vector;

public class TimeZoneUtils {

  /**
   * Fills two parallel lists with the JVM's time zones: display labels such as
   * "(GMT+01:00) Europe/Paris" first, time-zone ids second.
   */
  public static void getAvailableTimezones( Vector labels, Vector ids ) {
    String[] available = TimeZone.getAvailableIDs();
    for( int i = 0; i < available.length; i++ ) {
      int offsetMinutes = TimeZone.getTimeZone( available[ i ] ).getRawOffset() / 60000;
      String sign = offsetMinutes < 0 ? "-" : "+";
      offsetMinutes = Math.abs( offsetMinutes );
      labels.add( String.format( "(GMT%s%02d:%02d) %s", sign, offsetMinutes / 60, offsetMinutes % 60, available[ i ] ) );
      ids.add( available[ i ] );
    }
  }
}
