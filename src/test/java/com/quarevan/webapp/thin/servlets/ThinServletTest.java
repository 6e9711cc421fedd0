/*
 * Posts commands to /thin over HTTP and checks the replies for login, locale switching,
 * translation updates saved to disk, audits and the dynamic rules run when an attribute changes.
 * Every test logs in first, which opens a new session, because each command depends on the
 * session's user and locale. Saved translations land in the DLOCALE folder of the web application.
 * stop deletes that folder's files and the folder itself, so a later run starts with no saved
 * translations.
 */
package com.quarevan.webapp.thin.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The commands of the web start, through HTTP. */
public class ThinServletTest {

  /**
   * Folder where saved translations are written; the tests expect names such as
   * French_Sales_1.0.lcl.
   */
  private static final File DLOCALE = new File( WebTestServer.WEBAPP, "DLOCALE" );
  /**
   * Left open after translation=, so each use appends the quoted value and the closing "/>".
   */
  private static final String UPDATE = "<update_translation text=\"Discount (%)\" locale_name=\"French\" translation=";
  private static WebTestServer web = new WebTestServer();

  @BeforeClass
  public static void start() throws Exception {
    web.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    web.stop();
    // listFiles answers null when the folder was never created; only the files directly inside it
    // are deleted, which lets the folder itself be removed.
    File[] files = DLOCALE.listFiles();
    for( int i = 0; files != null && i < files.length; i++ )
      files[ i ].delete();
    DLOCALE.delete();
  }

  // login

  @Test
  public void loginAnswersTheUserTheLocaleStringsAndThePreferences() throws Exception {
    String reply = web.login( "operator", "operator" );
    assertTrue( reply.contains( " user_name=\"operator\"" ) );
    assertTrue( reply.contains( "<locale_string key=\"C_Save\" >Enregistrer</locale_string>" ) );
    // The preferences arrive as key/value elements; GridPageSize is one of them.
    assertTrue( reply.contains( " key=\"GridPageSize\" value=\"25\" />" ) );
    // a second login in the same HTTP session answers for the new user, in its locale
    web.login( "admin", "admin" );
    // A plain post after the admin login changes user inside the same session, and the reply
    // switches to the French culture.
    reply = web.post( "<login user_name=\"operator\" password=\"operator\"/>" );
    assertTrue( reply.contains( "culture=\"fr-FR\"" ) && reply.contains( ">Enregistrer</locale_string>" ) );
    // The date is day first and the amount uses a decimal comma, so the save succeeds only if the
    // session now parses values in the operator's format.
    assertTrue( web.post( "<submit object_name=\"Order\"><value name=\"OrderDate\">26/12/2026</value>"
        + "<value name=\"Amount\">1234,5</value></submit>" ).startsWith( "<saved object_name=\"Order\"" ) );
  }

  @Test
  public void loginWithAWrongPasswordIsRefused() throws Exception {
    assertEquals( "<error>Invalid user name or password</error>", web.login( "admin", "nimda" ) );
  }

  // locale

  @Test
  public void setLocaleAnswersTheClientStringsOfTheLocale() throws Exception {
    web.login( "admin", "admin" );
    assertTrue( web.post( "<set_locale locale_name=\"French\"/>" ).contains( "<string key=\"C_Save\">Enregistrer</string>" ) );
  }

  @Test
  public void setLocaleOfAnUnknownLocaleFails() throws Exception {
    web.login( "admin", "admin" );
    assertEquals( "<error>Locale with the name Klingon was not found.</error>", web.post( "<set_locale locale_name=\"Klingon\"/>" ) );
  }

  /**
   * The French user's next provider starts from the saved file, so it takes a new edit at once;
   * a file saved under an older version leaves the current version's file as it is.
   */
  @Test
  public void updatedTranslationIsSavedForTheNextSession() throws Exception {
    web.login( "admin", "admin" );
    web.post( UPDATE + "\"Rabais (%)\"/>" );
    File saved = new File( DLOCALE, "French_Sales_1.0.lcl" );
    // These bytes hold the Rabais edit; they are later written under the older 0.9 name.
    byte[] rabais = Files.readAllBytes( saved.toPath() );
    web.login( "operator", "operator" );
    assertEquals( "<translation>Escompte (%)</translation>", web.post( UPDATE + "\"Escompte (%)\"/>" ) );
    Files.write( new File( DLOCALE, "French_Sales_0.9.lcl" ).toPath(), rabais );
    web.login( "operator", "operator" );
    // The 1.0 file still holds the second edit after a login that found the 0.9 file.
    assertTrue( Files.readString( saved.toPath() ).contains( "Escompte (%)" ) );
  }

  @Test
  public void resetLocaleDeletesTheSavedTranslations() throws Exception {
    web.login( "admin", "admin" );
    web.post( UPDATE + "\"Rabais (%)\"/>" );
    web.post( "<reset_locale locale_name=\"French\"/>" );
    // The reset removes the file written by the update just before it.
    assertFalse( new File( DLOCALE, "French_Sales_1.0.lcl" ).exists() );
  }

  // audits

  @Test
  public void createdAuditIsFoundByName() throws Exception {
    web.login( "admin", "admin" );
    String audit = web.post( "<create_audit name=\"Orders\" descr=\"All orders\" bo=\"Order\" type=\"export\"/>" );
    assertTrue( audit.startsWith( "<audit name=\"Orders\" id=\"" ) );
    // A found audit answers the same XML as its creation, and an unknown name answers an empty
    // audit element.
    assertEquals( audit, web.post( "<find_audit name=\"Orders\"/>" ) );
    assertEquals( "<audit/>", web.post( "<find_audit name=\"Nothing\"/>" ) );
    audit = web.post( "<create_audit name=\"Ann's orders\" bo=\"Order\" type=\"export\"/>" );
    // A name with an apostrophe is stored and found unchanged.
    assertEquals( audit, web.post( "<find_audit name=\"Ann's orders\"/>" ) );
  }

  @Test
  public void copyNameTakesTheFirstFreeSuffix() throws Exception {
    web.login( "admin", "admin" );
    web.post( "<create_audit name=\"Customers\" bo=\"Customer\" type=\"import\"/>" );
    assertEquals( "<copy_name>Customers_Copy</copy_name>", web.post( "<copy_audit_name name=\"Customers\"/>" ) );
    web.post( "<create_audit name=\"Customers_Copy\" bo=\"Customer\" type=\"import\"/>" );
    // With Customers_Copy taken, the next free suffix is Customers_Copy1.
    assertEquals( "<copy_name>Customers_Copy1</copy_name>", web.post( "<copy_audit_name name=\"Customers\"/>" ) );
  }

  // rules in the browser session

  @Test
  public void attributeChangedRunsTheDynamicRules() throws Exception {
    web.login( "admin", "admin" );
    String reply = web.post( "<attribute_changed object_name=\"Order\" attribute_name=\"Amount\" value=\"200\"/>" );
    // The first call carries no object_id, so the reply names a new object with a negative id;
    // later calls pass that id so the rules work on the same object.
    String id = reply.replaceAll( ".*object_id=\"(-\\d+)\".*", "$1" );
    // NetAmount is 200 less 10 percent, which is 180.
    assertEquals( "<attribute_changed object_id=\"" + id + "\"><value name=\"NetAmount\">180</value></attribute_changed>",
        web.post( "<attribute_changed object_name=\"Order\" object_id=\"" + id + "\" attribute_name=\"Discount\" value=\"10\"/>" ) );
    // The expected DueDate 02/14/2026 lies 30 days after 01/15/2026, written month first as the
    // admin's format.
    assertTrue( web.post( "<attribute_changed object_name=\"Order\" object_id=\"" + id + "\" attribute_name=\"OrderDate\" value=\"01/15/2026\"/>" )
        .contains( "<value name=\"DueDate\">02/14/2026</value>" ) );
    // A value that does not parse answers an error prefixed with the attribute name.
    assertEquals( "<error>OrderDate:Attribute has invalid format.</error>",
        web.post( "<attribute_changed object_name=\"Order\" attribute_name=\"OrderDate\" value=\"not a date\"/>" ) );
    // an unchecked Yes/No box sends no value
    assertTrue( web.post( "<attribute_changed object_name=\"Order\" attribute_name=\"Rush\"/>" ).startsWith( "<attribute_changed " ) );
    // the changed values are written in the user's format, as the form writes them
    web.login( "operator", "operator" );
    id = web.post( "<attribute_changed object_name=\"Order\" attribute_name=\"Amount\" value=\"12,5\"/>" )
        .replaceAll( ".*object_id=\"(-\\d+)\".*", "$1" );
    // 12,5 less 10 percent gives 11,25, written back with the operator's decimal comma.
    assertEquals( "<attribute_changed object_id=\"" + id + "\"><value name=\"NetAmount\">11,25</value></attribute_changed>",
        web.post( "<attribute_changed object_name=\"Order\" object_id=\"" + id + "\" attribute_name=\"Discount\" value=\"10\"/>" ) );
  }
}
