// Stands in for the outside data-object library, which no package registry serves.
package org.openadaptor.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The value of a date-time attribute.
 */
public class DateTimeHolder implements Serializable {

  private Date m_date;

  public DateTimeHolder( Date date ) {
    m_date = date;
  }

  public Date getDate() {
    return m_date;
  }

  public boolean equals( Object other ) {
    return other instanceof DateTimeHolder && m_date.equals( ( ( DateTimeHolder )other ).m_date );
  }

  public int hashCode() {
    return m_date.hashCode();
  }

  public String toString() {
    return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( m_date );
  }
}
