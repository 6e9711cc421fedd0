/*
 * Runs named server processes over HTTP against one open order and checks the XML reply of each,
 * with one test per UI action kind, plus process status and cancellation, and an unknown process.
 * start builds the shared state once: it starts the web application and an outside-services HTTP
 * server, points the OutsideServicesURL setting at that server, and creates the order with an
 * uploaded invoice. Each test then calls run, which logs the user in again and posts a process
 * element with the order as its context. action checks the reply's envelope and returns its action
 * parameters for the test's own assertions.
 */
package com.quarevan.webapp.thin.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.outside.OutsideServices;
import com.quarevan.shared.domain.configuration.elements.DomainVersionImpl;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Processes of Sales and their replies, through HTTP, with the outside services' stand-in. */
public class ThinProcessTest {

  /**
   * One web server for the whole class; start and stop bracket every test, and the tests share its
   * server state.
   */
  private static WebTestServer web = new WebTestServer();
  private static HttpServer outside;
  /**
   * URL of the outside server, used in assertions on URLs that must point at it, such as
   * /oauth/authorize, /view/ and /op/view.aspx.
   */
  private static String base;
  /**
   * Id of the Oslo order, the context object of every run.
   */
  private static String order;

  /** The stand-in on a free port, and an open order of Oslo with an uploaded invoice. */
  @BeforeClass
  public static void start() throws Exception {
    web.start();
    // Port 0 lets the system pick a free port; the real port is read back on the next line.
    outside = OutsideServices.start( 0 );
    base = "http://localhost:" + outside.getAddress().getPort();
    // Set before any process runs, so processes that call outside services reach the server
    // started above.
    ServerManager.getInstance().getSettings().setProperty( "OutsideServicesURL", base );
    web.login( "admin", "admin" );
    // The upload answers an object id, and the submit below fills ShipCity and Status on that same
    // object, so the order carries the invoice text "Total 50" that the viewer tests read back.
    String uploaded = web.upload( "object_name=Order&attribute_name=Invoice", "invoice.txt", "Total 50".getBytes() );
    order = id( web.post( "<submit object_name=\"Order\" object_id=\"" + id( uploaded )
        + "\"><value name=\"ShipCity\">Oslo</value><value name=\"Status\">Open</value></submit>" ) );
  }

  @AfterClass
  public static void stop() throws Exception {
    outside.stop( 0 );
    web.stop();
  }

  private static String id( String reply ) {
    // (?s) lets .* span line breaks; the lazy .*? stops at the first object_id or process_id
    // attribute, and group 2 keeps its digits, minus sign included: object_id="42" gives "42". A
    // reply with neither attribute comes back unchanged.
    return reply.replaceAll( "(?s).*?(object|process)_id=\"(-?\\d+)\".*", "$2" );
  }

  /** Runs the process, with the order as its context, in a new session of the user. */
  private static String run( String processName, String user ) throws Exception {
    // Login opens a new HTTP session, so nothing from an earlier test's session carries over; each
    // user's password equals its name.
    web.login( user, user );
    return web.post( "<process process_name=\"" + processName + "\" object_name=\"Order\" object_id=\"" + order + "\"/>" );
  }

  /** The reply's action parameters (between the process_reply start tag and its end). */
  private static String action( String reply, String actionName, boolean replyExpected ) {
    assertTrue( reply, reply.startsWith( "<process_reply user_name=\"" ) );
    // replyExpected true means process_id is not -1, that is, the server keeps the process waiting
    // for the client's answer.
    assertEquals( reply, replyExpected, !reply.contains( " process_id=\"-1\"" ) );
    assertTrue( reply, reply.contains( " ui_action_name=\"" + actionName + "\">" ) );
    // Cuts from the first ui_action_param start tag and removes each CRLF with a space before it,
    // so assertions match one-line text; a reply without that tag makes substring throw.
    return reply.substring( reply.indexOf( "<ui_action_param>" ) ).replaceAll( " ?\r\n", "" );
  }

  // one process per UI action group

  @Test
  public void enterNewAnswersTheCreateForm() throws Exception {
    String param = action( run( "NewOrder", "admin" ), "enter_new", true );
    assertTrue( param, param.startsWith( "<ui_action_param><enter_new_action><form_data form_context=\"create\" object_name=\"Order\"" ) );
  }

  @Test
  public void pickAnswersTheQueryGridInPickMode() throws Exception {
    String param = action( run( "PickOpenOrder", "admin" ), "pick", true );
    assertTrue( param, param.contains( "<display_grid no_confirmation_for_one=\"false\" ><grid object_name=\"Order\" query_name=\"OpenOrders\" mode=\"pick\"" ) );
  }

  @Test
  public void findAnswersThePromptedQueryWithItsFields() throws Exception {
    String param = action( run( "FindOrders", "admin" ), "find", true );
    assertTrue( param, param.contains( "<attribute_data attribute_name=\"ShipCity\" label=\"Ship City\">" ) );
  }

  @Test
  public void displayDocumentPublishesTheFilledTemplate() throws Exception {
    String param = action( run( "ShowOrderSummary", "admin" ), "display_document", false );
    // The display_url is a path in the web application, which get fetches through the session
    // client; the filled template shows the order's Status.
    String url = param.replaceAll( ".*<display_url is_binary=\"false\">([^<]+)</display_url>.*", "$1" );
    assertTrue( url, web.get( url ).contains( "status: Open" ) );
  }

  @Test
  public void displayMessageAnswersTheTranslatedText() throws Exception {
    // The operator user works in French, so the message comes back translated.
    assertEquals( "<ui_action_param><display_message title=\"Sales\">Commande enregistrée</display_message></ui_action_param></process_reply>",
        action( run( "OrderSaved", "operator" ), "display_message", false ) );
  }

  @Test
  public void displayPerspectiveAnswersItsName() throws Exception {
    assertTrue( action( run( "OpenSalesDesk", "admin" ), "display_perspective", false ).contains( "<display_perspective>SalesDesk</display_perspective>" ) );
  }

  @Test
  public void accessTokenAnswersTheProvidersAuthorizationUrl() throws Exception {
    String param = action( run( "ConnectProvider", "admin" ), "handleaccesstoken", true );
    // The token is "rt" followed by digits, as the outside server issues it.
    assertTrue( param, param.matches( ".*<url_action method=\"get\" url=\"" + base + "/oauth/authorize\\?oauth_token=rt\\d+\" />.*" ) );
  }

  @Test
  public void mobileLocationAnswersTheContextObject() throws Exception {
    assertTrue( action( run( "LocateOrder", "admin" ), "mobile_get_location_into", true ).contains(
        "<mobile_location object_name=\"Order\" object_id=\"" + order + "\" high_accuracy=\"true\"/>" ) );
  }

  @Test
  public void processAwaitingItsReplyRunsUntilCancelled() throws Exception {
    // NewOrder waits for its enter_new answer, so it stays running until it is cancelled.
    String processId = id( run( "NewOrder", "admin" ) );
    String status = "<process_status process_id=\"" + processId + "\"/>";
    assertEquals( "<process_status process_id=\"" + processId + "\" name=\"NewOrder\" running=\"true\"/>", web.post( status ) );
    assertEquals( "<cancel_process process_id=\"" + processId + "\" cancelled=\"true\"/>", web.post( "<cancel_process process_id=\"" + processId + "\"/>" ) );
    // After the cancel, the same status request reports the process as stopped.
    assertTrue( web.post( status ).endsWith( " running=\"false\"/>" ) );
  }

  @Test
  public void documentIsShownThroughTheViewer() throws Exception {
    String param = action( run( "ViewInvoice", "admin" ), "display_document", false );
    String url = param.replaceAll( ".*<display_url is_binary=\"false\">([^<]+)</display_url>.*", "$1" );
    assertTrue( url, url.startsWith( base + "/view/" ) );
    // A plain client without the session cookie is enough here, because the URL is served by the
    // outside server.
    assertEquals( "Total 50", HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( url ) ).build(),
        HttpResponse.BodyHandlers.ofString() ).body() );
  }

  @Test
  public void documentIsShownThroughTheOfficeOnlinePageWithoutTheViewersOptions() throws Exception {
    Field field = DomainVersionImpl.class.getDeclaredField( "m_oauthOptions" );
    field.setAccessible( true );
    // Reads the private option table of the Sales domain version through reflection; removing the
    // entry under key 3 changes how the document is shown until the finally block puts it back.
    Hashtable options = ( Hashtable )field.get( ServerManager.getInstance().getDomainVersion( "Sales" ) );
    Object viewer = options.remove( Integer.valueOf( 3 ) );
    try {
      String param = action( run( "ViewInvoice", "admin" ), "display_document", false );
      String page = web.get( param.replaceAll( ".*<display_url is_binary=\"false\">([^<]+oo_[^<]+\\.html)</display_url>.*", "$1" ) );
      // The published oo_*.html page embeds the outside server's /op/view.aspx URL; it is
      // extracted from the src attribute and fetched directly.
      String src = page.replaceAll( "(?s).*src=\"(" + base + "/op/view\\.aspx\\?src=[^\"]+)\".*", "$1" );
      assertEquals( "Total 50", HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( src ) ).build(),
          HttpResponse.BodyHandlers.ofString() ).body() );
    }
    finally {
      // Restores the entry, because every later test uses the same domain version.
      options.put( Integer.valueOf( 3 ), viewer );
    }
  }

  // errors

  @Test
  public void unknownProcessAnswersItsName() throws Exception {
    // An unknown name answers a bare error element instead of a process_reply.
    assertEquals( "<error>Unknown process Nope</error>", run( "Nope", "admin" ) );
  }
}
