package com.quarevan.webapp.thin.servlets;

import com.quarevan.basserver.bsmanager.ServerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp on an embedded Jetty at a free port, its server on an
 * in-memory database, and a client holding one session cookie.
 */
public class WebTestServer {

  public static final File WEBAPP = new File( "src/main/webapp" );
  private Server jetty;
  private HttpClient client;

  public void start() throws Exception {
    ServerManager server = ServerManager.getInstance();
    if( !server.isStarted() ) {
      Properties settings = new Properties();
      try( FileInputStream in = new FileInputStream( new File( WEBAPP, "WEB-INF/bas.properties" ) ) ) {
        settings.load( in );
      }
      settings.setProperty( "DatabaseURL", "jdbc:h2:mem:WebTestServer" );
      server.start( settings, WEBAPP );
    }
    jetty = new Server( 0 );
    WebAppContext context = new WebAppContext( WEBAPP.getPath(), "/" );
    context.setParentLoaderPriority( true );
    jetty.setHandler( context );
    jetty.start();
    newSession();
  }

  public void stop() throws Exception {
    jetty.stop();
    ServerManager.getInstance().stop();
  }

  /** Drops the session cookie: the next request opens a new HTTP session. */
  public void newSession() {
    client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
  }

  /** Posts the XML to /thin and returns the reply. */
  public String post( String xml ) throws Exception {
    return send( "", "text/xml", xml.getBytes( StandardCharsets.UTF_8 ) );
  }

  /** Posts the file as a multipart upload to /thin?command=upload&amp;arguments and returns the reply. */
  public String upload( String arguments, String fileName, byte[] data ) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write( ( "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n" )
        .getBytes( StandardCharsets.UTF_8 ) );
    body.write( data );
    body.write( "\r\n--XYZ--\r\n".getBytes( StandardCharsets.UTF_8 ) );
    return send( "?command=upload&" + arguments, "multipart/form-data; boundary=XYZ", body.toByteArray() );
  }

  /** Gets the file of the web application at the path (such as a published resource) and returns its text. */
  public String get( String path ) throws Exception {
    return client.send( HttpRequest.newBuilder( uri( "/" + path ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
  }

  private URI uri( String path ) {
    return URI.create( "http://localhost:" + ( ( ServerConnector )jetty.getConnectors()[ 0 ] ).getLocalPort() + path );
  }

  private String send( String query, String contentType, byte[] body ) throws Exception {
    HttpRequest request = HttpRequest.newBuilder( uri( "/thin" + query ) )
        .header( "Content-Type", contentType ).POST( HttpRequest.BodyPublishers.ofByteArray( body ) ).build();
    return client.send( request, HttpResponse.BodyHandlers.ofString() ).body();
  }

  /** In a new session, logs in to Sales. */
  public String login( String user, String password ) throws Exception {
    newSession();
    return post( "<login user_name=\"" + user + "\" password=\"" + password + "\" business_space=\"Sales\"/>" );
  }
}
