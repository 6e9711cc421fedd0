/*
 * Checks Utils' string helpers: splitting dotted names, literal replacement, and finding and
 * filling tags between delimiters, which are << and >> unless others are given.
 */
package com.quarevan.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class UtilsTest {

  @Test
  public void attributeNameIsAfterLastDot() {
    // With several dots only the last part is kept, and a name with no dot is returned whole.
    assertEquals( "pdf", Utils.getAttributeName( "report.v2.pdf" ) );
    assertEquals( "Width", Utils.getAttributeName( "Width" ) );
  }

  @Test
  public void objectNameIsBeforeFirstDot() {
    assertEquals( "Screen", Utils.getObjectName( "Screen.Ref.Width" ) );
    assertEquals( "Screen", Utils.getObjectName( "Screen" ) );
  }

  @Test
  public void replaceStringIsLiteral() {
    // The backslash is matched literally, not as a regular expression escape.
    assertEquals( "a/b/c", Utils.replaceString( "a\\b\\c", "\\", "/" ) );
  }

  @Test
  public void extractsTagsInOrder() {
    // Tags come back in the order they appear, without their delimiters, and text with no tag
    // gives an empty list.
    assertEquals( Arrays.asList( "A.x", "B" ), Utils.extractParameters( "Hi <<A.x>> and <<B>>!" ) );
    assertTrue( Utils.extractParameters( "no tags" ).isEmpty() );
  }

  @Test
  public void extractsTagsWithGivenDelimiters() {
    assertEquals( Arrays.asList( "A" ), Utils.extractParameters( "x &lt;&lt;A&gt;&gt; y", "&lt;&lt;", "&gt;&gt;" ) );
  }

  @Test
  public void replacesEachTagWithItsValue() {
    Vector values = new Vector( Arrays.asList( "1", "<<2>>" ) );
    // Values fill the tags in order, and a value that itself looks like a tag is inserted as it is
    // rather than filled again.
    assertEquals( "a 1 b <<2>>.", Utils.replaceParameters( "a <<X>> b <<Y>>.", values ) );
  }

  @Test
  public void replacesTagsWithGivenDelimiters() {
    Vector values = new Vector( Arrays.asList( "1" ) );
    assertEquals( "a 1", Utils.replaceParameters( "a &lt;&lt;X&gt;&gt;", values, "&lt;&lt;", "&gt;&gt;" ) );
  }

  @Test
  public void insertsSpacesBeforeCapitals() {
    assertEquals( "Order Item", Utils.insertSpacesBeforeCapitals( "OrderItem", true ) );
  }
}
