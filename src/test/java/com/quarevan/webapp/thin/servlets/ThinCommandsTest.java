/*
 * Drives the thin client's XML commands over HTTP against a WebTestServer that is started once for
 * the class. start creates the shared data through submit commands as admin. Each test then logs
 * in, posts command documents and checks the replies as text, or loads the stored objects through
 * ServerManager's persistence manager. Objects made in one test stay in the store for later ones,
 * so the checks look only at the rows they name.
 */
package com.quarevan.webapp.thin.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.IEntity;

import java.text.SimpleDateFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The commands of queries, input, references and presentations, through HTTP (processes: ThinProcessTest). */
public class ThinCommandsTest {

  /**
   * The cities assertFiltered checks; orders of any other city in the grid are ignored.
   */
  private static final String[] CITIES = { "Oslo", "Rome", "Kyiv", "Bern" };
  /**
   * One server serves all tests; it is started in start and stopped in stop.
   */
  private static WebTestServer web = new WebTestServer();
  private static String acme;
  private static String bolt;

  /** Three open orders (Kyiv's priority becomes High by a rule) and two customers, made by admin. */
  @BeforeClass
  public static void start() throws Exception {
    web.start();
    web.login( "admin", "admin" );
    // The amounts 50, 500 and 1500 and the month-first dates January 15, January 10 and June 1 are
    // what the filter tests below choose between.
    submit( "Order", "<value name=\"ShipCity\">Oslo</value><value name=\"Amount\">50</value><value name=\"OrderDate\">01/15/2024</value>"
        + "<value name=\"Status\">Open</value><value name=\"Priority\">Normal</value>" );
    submit( "Order", "<value name=\"ShipCity\">Rome</value><value name=\"Amount\">500</value><value name=\"OrderDate\">01/10/2024</value>"
        + "<value name=\"Status\">Open</value>" );
    submit( "Order", "<value name=\"ShipCity\">Kyiv</value><value name=\"Amount\">1500</value><value name=\"OrderDate\">06/01/2024</value>"
        + "<value name=\"Status\">Open</value>" );
    // The ids from the replies are kept so the reference test can point at these customers.
    acme = id( submit( "Customer", "<value name=\"Name\">Acme</value><value name=\"City\">Paris</value><value name=\"Code\">acm</value>" ) );
    bolt = id( submit( "Customer", "<value name=\"Name\">Bolt</value><value name=\"City\">Lyon</value><value name=\"Code\">blt</value>" ) );
  }

  @AfterClass
  public static void stop() throws Exception {
    web.stop();
  }

  private static String submit( String objectName, String values ) throws Exception {
    // Wraps the values in a submit command for the object name and returns the raw reply.
    return web.post( "<submit object_name=\"" + objectName + "\">" + values + "</submit>" );
  }

  private static String id( String reply ) {
    // The greedy .* lets the last object_id in the reply win; negative ids are accepted, and a
    // reply with no id comes back unchanged.
    return reply.replaceAll( ".*object_id=\"(-?\\d+)\".*", "$1" );
  }

  private static IEntity stored( String reply ) throws Exception {
    // Long.parseLong throws if the reply held no id, so a failed save shows up here as a
    // NumberFormatException.
    return ServerManager.getInstance().getPersistenceManager().loadEntity( sales(), "Order", Long.parseLong( id( reply ) ) );
  }

  private static IDomainVersion sales() {
    return ServerManager.getInstance().getDomainVersion( "Sales" );
  }

  /** The open orders' grid with the filter has exactly the orders of the cities (of Oslo, Rome, Kyiv and Bern). */
  private static void assertFiltered( String filter, String cities ) throws Exception {
    // Logs in as admin every time because other tests switch to operator.
    web.login( "admin", "admin" );
    String reply = web.post( "<query query_name=\"OpenOrders\">" + filter + "</query>" );
    for( int i = 0; i < CITIES.length; i++ )
      assertEquals( reply, cities.contains( CITIES[ i ] ), reply.contains( ">" + CITIES[ i ] + "<" ) );
  }

  // queries

  @Test
  public void queryAnswersItsHeaderAndTheGridOfItsObjects() throws Exception {
    web.login( "admin", "admin" );
    String reply = web.post( "<query query_name=\"OpenOrders\"/>" );
    // The caption names the logged-in user.
    assertTrue( reply.startsWith( "<query_result query_name=\"OpenOrders\"><new_caption>Open orders of admin</new_caption><grid" ) );
    assertTrue( reply.contains( "<column name=\"ShipCity\"" ) );
    int kyiv = reply.indexOf( "<cell name=\"ShipCity\">Kyiv</cell>" );
    // Rows run Kyiv, Oslo, Rome; requiring kyiv to be above 0 also fails the test when the Kyiv
    // cell is missing, because indexOf then gives -1.
    assertTrue( reply, 0 < kyiv && kyiv < reply.indexOf( ">Oslo<" ) && reply.indexOf( ">Oslo<" ) < reply.indexOf( ">Rome<" ) );
  }

  @Test
  public void textFilterKeepsTheObjectsContainingTheText() throws Exception {
    // "sl" occurs only in Oslo.
    assertFiltered( "<filter field=\"ShipCity\" operator=\"contains\" value=\"sl\"/>", "Oslo" );
  }

  @Test
  public void numberRangeFilterJoinsItsTwoConditions() throws Exception {
    // Of 50, 500 and 1500, only Rome's 500 lies between 100 and 1000, both bounds included; Bern
    // orders have no amount.
    assertFiltered( "<filter field=\"Amount\" operator=\"gte\" value=\"100\" field2=\"Amount\" operator2=\"lte\" value2=\"1000\" logic=\"and\"/>",
        "Rome" );
  }

  @Test
  public void dateFilterReadsTheUsersDateFormat() throws Exception {
    // 05/01/2024 is read month-first as May 1, so only Kyiv's June 1 is later.
    assertFiltered( "<filter field=\"OrderDate\" operator=\"gt\" value=\"05/01/2024\"/>", "Kyiv" );
  }

  /** Empty text, which input never gives (it gives no value: Rome's priority), is stored directly. */
  @Test
  public void isEmptyFilterKeepsTheObjectsWithEmptyText() throws Exception {
    // The order is built and stored through the persistence manager, because submitting through
    // input never stores empty text.
    EntityImpl bern = new EntityImpl( "Order", -1, 0, sales().getEntityDefinition( "Order" ).getAttributes() );
    bern.setAttributeValue( "ShipCity", "Bern" );
    bern.setAttributeValue( "Status", "Open" );
    bern.setAttributeValue( "Priority", "" );
    ServerManager.getInstance().getPersistenceManager().storeEntity( sales(), bern );
    // Rome's order has no priority at all, so isempty keeps only Bern.
    assertFiltered( "<filter field=\"Priority\" operator=\"isempty\" value=\"\"/>", "Bern" );
  }

  /** Bern's order has neither amount nor date. */
  @Test
  public void isNullFilterTestsWhetherTheValueIsDefined() throws Exception {
    EntityImpl bern = new EntityImpl( "Order", -1, 0, sales().getEntityDefinition( "Order" ).getAttributes() );
    bern.setAttributeValue( "ShipCity", "Bern" );
    bern.setAttributeValue( "Status", "Open" );
    ServerManager.getInstance().getPersistenceManager().storeEntity( sales(), bern );
    // isnotnull keeps the three submitted orders, which all have amounts; isnull on OrderDate
    // keeps only Bern, because every submitted order has a date.
    assertFiltered( "<filter field=\"Amount\" operator=\"isnotnull\" value=\"\"/>", "Oslo Rome Kyiv" );
    assertFiltered( "<filter field=\"OrderDate\" operator=\"isnull\" value=\"\"/>", "Bern" );
  }

  // input

  @Test
  public void submitConvertsTextInTheUsersFormatAndSaves() throws Exception {
    // The operator's formats differ from admin's: a decimal comma and day-first dates, as the
    // values below show.
    web.login( "operator", "operator" );
    IEntity order = stored( submit( "Order", "<value name=\"Amount\">1234,5</value><value name=\"OrderDate\">15/01/2024</value>" ) );
    // "1234,5" becomes 1234.5, and "15/01/2024" becomes January 15.
    assertEquals( Double.valueOf( 1234.5 ), order.getAttributeValue( "Amount" ) );
    assertEquals( new SimpleDateFormat( "yyyy-MM-dd" ).parse( "2024-01-15" ), order.getAttributeValue( "OrderDate" ) );
  }

  @Test
  public void submitWithTheIdOfAStoredObjectSavesItsChanges() throws Exception {
    web.login( "admin", "admin" );
    String id = id( submit( "Order", "<value name=\"ShipCity\">Minsk</value><value name=\"Amount\">10</value><value name=\"Status\">Open</value>" ) );
    // Posting with the id updates that object and answers the same id in a saved element.
    assertEquals( "<saved object_name=\"Order\" object_id=\"" + id + "\"/>", web.post( "<submit object_name=\"Order\" object_id=\"" + id
        + "\"><value name=\"Status\">Shipped</value><value name=\"Amount\">20</value></submit>" ) );
    String reply = web.post( "<query query_name=\"FindOrdersByCity\"/>" );
    // A single row, on one line, has the id, the new amount 20, status Shipped and city Minsk, in
    // that order.
    assertTrue( reply, reply.matches( "(?s).*<row id=\"" + id + "\"[^\n]*>20<[^\n]*>Shipped<[^\n]*>Minsk<.*" ) );
    // Minsk appears only once, so the update did not create a second order.
    assertEquals( reply.indexOf( ">Minsk<" ), reply.lastIndexOf( ">Minsk<" ) );
    // An id with no stored object answers an error that names the object and the id.
    assertEquals( "<error>Object Order 99 not found</error>", web.post( "<submit object_name=\"Order\" object_id=\"99\"/>" ) );
  }

  @Test
  public void badNumberAnswersTheConversionError() throws Exception {
    web.login( "admin", "admin" );
    // The error puts the attribute name before the message.
    assertEquals( "<error>Amount:Attribute has invalid format.</error>", submit( "Order", "<value name=\"Amount\">12x</value>" ) );
  }

  @Test
  public void uploadedDocumentIsSavedWithItsObject() throws Exception {
    web.login( "admin", "admin" );
    // The client path, with its backslashes, is cut down to the file name, and the reply carries
    // the id of the object the document belongs to.
    String uploaded = web.upload( "object_name=Order&attribute_name=Invoice", "C:\\bills\\invoice.txt", "Total 50".getBytes() );
    assertTrue( uploaded, uploaded.endsWith( " attribute_name=\"Invoice\" file_name=\"invoice.txt\"/>" ) );
    // The document is stored when that object is submitted under the same id.
    IEntity order = stored( web.post( "<submit object_name=\"Order\" object_id=\"" + id( uploaded ) + "\"/>" ) );
    // The DOCTYPE part of the attribute holds the file name and the DOCDATA part holds the bytes.
    assertEquals( "invoice.txt", order.getAttributeValue( "Invoice.DOCTYPE" ) );
    assertArrayEquals( "Total 50".getBytes(), ( byte[] )order.getAttributeValue( "Invoice.DOCDATA" ) );
  }

  // references

  @Test
  public void addedReferencesAnswerTheirDisplayText() throws Exception {
    web.login( "admin", "admin" );
    String reply = web.post( "<add_references object_name=\"Order\" attribute_name=\"Recipients\"><ref object_name=\"Customer\" object_id=\""
        + acme + "\"/><ref object_name=\"Customer\" object_id=\"" + bolt + "\"/></add_references>" );
    // Each reference text puts @ after the id and ends with the name, the city and the code, the
    // code in capitals.
    assertTrue( reply, reply.matches( "<references .*<reference>[^<]*@Acme Paris ACM</reference><reference>[^<]*@Bolt Lyon BLT</reference></references>" ) );
  }

  // presentations

  @Test
  public void presentationAnswersItsPagesAndTabs() throws Exception {
    web.login( "admin", "admin" );
    String reply = web.post( "<presentation presentation_name=\"SalesDesk\"/>" );
    // The first tab of the Sales page shows the OpenOrders query under a numeric id; (?s) lets the
    // pattern span line breaks.
    assertTrue( reply, reply.matches( "(?s)<presentation name=\"SalesDesk\">\\s*<frame area=\"1\">\\s*<page name=\"Sales\">\\s*"
        + "<tab id=\"\\d+\" name=\"Open orders\"><query name=\"OpenOrders\"/></tab>.*</presentation>\\s*" ) );
  }

  // errors

  @Test
  public void engineFailureAnswersItsText() throws Exception {
    web.login( "admin", "admin" );
    // Order 999 does not exist, and the engine's message is answered as text.
    assertEquals( "<error>There is no Order with id 999</error>", web.post(
        "<add_references object_name=\"Order\" object_id=\"999\" attribute_name=\"Customer\"><ref object_name=\"Customer\" object_id=\"1\"/></add_references>" ) );
  }
}
