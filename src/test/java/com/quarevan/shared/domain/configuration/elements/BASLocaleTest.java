/*
 * Round-trips locale strings through a temporary file with BASLocale.export and importFromFile,
 * then checks that the text, the translation, the client flag and a missing key all survive.
 */
package com.quarevan.shared.domain.configuration.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class BASLocaleTest {

  @Test
  public void exportThenImportGivesTheSameStrings() throws Exception {
    File file = File.createTempFile( "English", ".lcl" );
    // deleteOnExit removes the file when the JVM ends, so repeated runs leave no files behind.
    file.deleteOnExit();
    Vector strings = new Vector();
    // The string holds a tab, a newline and a backslash. Equality after reading back shows these
    // characters survive the file format. The entry must also come back with isClient true.
    strings.add( new BASLocale.LocaleString( "S_Key", "Two\tlines\nback\\slash", "Deux", "Client" ) );
    // This entry has no key. After import its raw key stays null, while getKey and getTranslation
    // both give the string itself.
    strings.add( new BASLocale.LocaleString( null, "Customer", "@", "Configuration" ) );
    BASLocale.export( file.getPath(), strings );
    Vector read = BASLocale.importFromFile( file.getPath() );
    BASLocale.LocaleString keyed = ( BASLocale.LocaleString )read.get( 0 );
    BASLocale.LocaleString plain = ( BASLocale.LocaleString )read.get( 1 );
    assertEquals( "Two\tlines\nback\\slash", keyed.getString() );
    assertEquals( "Deux", keyed.getTranslation() );
    assertEquals( true, keyed.isClient() );
    assertNull( plain.getRawKey() );
    assertEquals( "Customer", plain.getKey() );
    assertEquals( "Customer", plain.getTranslation() );
  }
}
