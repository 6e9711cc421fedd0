/*
 * Checks TypeUtils' comparison by operator text and its conversion between text, numbers, booleans
 * and DateTimeHolder values, including how UndefinedValue passes through and how a time is moved
 * between zones. Each test passes literal inputs and asserts the exact result, so the cases also
 * serve as examples of the accepted operators and formats.
 */
package com.quarevan.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.openadaptor.util.DateTimeHolder;

public class TypeUtilsTest {

  @Test
  public void undefinedValueEqualsNull() {
    // An UndefinedValue counts as equal to null but not to a defined value.
    assertTrue( TypeUtils.compare( new UndefinedValue( null ), null, "=" ) );
    assertFalse( TypeUtils.compare( new UndefinedValue( null ), "x", "=" ) );
  }

  @Test
  public void numbersCompareNumerically() {
    // Integer 5 equals Long 5, and 9 is less than 10.5, so numbers of different classes are
    // compared by value.
    assertTrue( TypeUtils.compare( Integer.valueOf( 5 ), Long.valueOf( 5 ), "=" ) );
    assertTrue( TypeUtils.compare( Integer.valueOf( 9 ), Double.valueOf( 10.5 ), "<" ) );
  }

  @Test
  public void datesCompareByTime() {
    // A DateTimeHolder and a plain Date that hold the same milliseconds compare equal, whichever
    // side of the operator each is on.
    assertTrue( TypeUtils.compare( new DateTimeHolder( new Date( 1000 ) ), new Date( 1000 ), "=" ) );
    assertTrue( TypeUtils.compare( new Date( 2000 ), new DateTimeHolder( new Date( 1000 ) ), ">=" ) );
  }

  @Test
  public void notEqualNegatesEqual() {
    assertTrue( TypeUtils.compare( "a", "b", "<>" ) );
    // Two nulls are equal, so "<>" on them is false.
    assertFalse( TypeUtils.compare( null, null, "<>" ) );
  }

  @Test
  public void convertsToTextWithFormat() {
    // The pattern "000" pads 7 to three digits.
    assertEquals( "007", TypeUtils.convertValue( Integer.valueOf( 7 ), String.class, "000" ) );
    assertEquals( "1970", TypeUtils.convertValue( new DateTimeHolder( new Date( 0 ) ), String.class, "yyyy" ) );
  }

  @Test
  public void convertsTextToNumbersAndBooleans() {
    // Surrounding spaces are trimmed before parsing, and text that is not a number gives null
    // instead of an exception.
    assertEquals( Integer.valueOf( 12 ), TypeUtils.convertValue( " 12 ", Integer.class, null ) );
    assertEquals( Double.valueOf( 2.5 ), TypeUtils.convertValue( "2.5", Double.class, null ) );
    assertEquals( Boolean.TRUE, TypeUtils.convertValue( "yes", Boolean.class, null ) );
    assertNull( TypeUtils.convertValue( "abc", Long.class, null ) );
  }

  @Test
  public void convertsTextToDateTimeHolder() {
    // The holder's text shows midnight because the pattern has no time part.
    DateTimeHolder holder = ( DateTimeHolder )TypeUtils.convertValue( "2020-03-04", DateTimeHolder.class, "yyyy-MM-dd" );
    assertEquals( "2020-03-04 00:00:00", holder.toString() );
  }

  @Test
  public void undefinedValuePassesThroughConversion() {
    UndefinedValue undefined = new UndefinedValue( null );
    // The same instance comes back, not a converted value.
    assertSame( undefined, TypeUtils.convertValue( undefined, Integer.class, null ) );
  }

  @Test
  public void convertToIntGivesNullForNonNumbers() {
    assertEquals( Integer.valueOf( 13 ), TypeUtils.convertToInt( "13" ) );
    assertNull( TypeUtils.convertToInt( "zoom" ) );
  }

  @Test
  public void convertTimeToCurrentMovesUserWallClockToServerZone() {
    TimeZone serverZone = TimeZone.getDefault();
    try {
      // The default zone is shared by the whole JVM, so it is set to UTC here and restored in
      // finally to keep other tests unaffected.
      TimeZone.setDefault( TimeZone.getTimeZone( "UTC" ) );
      DateTimeHolder entered = new DateTimeHolder( new Date( 10 * 3600000L ) );
      // 10:00 entered by a user at GMT+02:00 is 08:00 in the UTC server zone: 10 h minus 2 h gives
      // 8 * 3600000 ms.
      assertEquals( 8 * 3600000L, TypeUtils.convertTimeToCurrent( entered, "GMT+02:00" ).getDate().getTime() );
      // A blank zone leaves the value as it was and returns the same holder.
      assertSame( entered, TypeUtils.convertTimeToCurrent( entered, " " ) );
    }
    finally {
      TimeZone.setDefault( serverZone );
    }
  }
}
