// Stands in for the outside services the web side calls (the online document viewer, the Office
// Online viewer and the OAuth providers): one small HTTP server on this machine, so that no run or
// test reaches an outside host.
package com.quarevan.outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The endpoints, under the base address that the setting OutsideServicesURL names:
 * <ul>
 * <li>POST /writer/remotedoc.im, /sheet/remotedoc.im, /show/remotedoc.im: the viewer upload, a
 * multipart body with one file part; answers <code>RESULT=TRUE</code> and <code>URL=</code> the
 * viewer address of the document, /view/&lt;n&gt;, which answers the uploaded file.</li>
 * <li>GET /op/view.aspx?src=&lt;address&gt;: the Office Online page's viewer; answers the document
 * fetched from the address.</li>
 * <li>POST /oauth/request_token: an OAuth 1.0a request token,
 * <code>oauth_token=..&amp;oauth_token_secret=..&amp;oauth_callback_confirmed=true</code>.</li>
 * <li>GET /oauth/authorize: the user's consent, given at once: redirects to the callback with
 * oauth_token and oauth_verifier (1.0a), or to redirect_uri with code and state (2.0).</li>
 * </ul>
 */
public class OutsideServices {

  private static final Pattern CALLBACK = Pattern.compile( "oauth_callback=\"([^\"]*)\"" );
  private static Hashtable documents = new Hashtable();
  private static Hashtable callbacks = new Hashtable();
  private static int counter;

  /** Runs the stand-in on the port of the first argument (default 8090) until the process ends. */
  public static void main( String[] args ) throws IOException {
    start( args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 8090 );
  }

  /** Starts the stand-in on the port (0: a free one) of this machine. */
  public static HttpServer start( int port ) throws IOException {
    HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
    server.createContext( "/", OutsideServices::handle );
    server.start();
    return server;
  }

  private static synchronized void handle( HttpExchange exchange ) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    String base = "http://" + exchange.getRequestHeaders().getFirst( "Host" );
    byte[] body = exchange.getRequestBody().readAllBytes();
    String id = String.valueOf( ++counter );
    if( path.endsWith( "/remotedoc.im" ) ) {
      documents.put( id, filePart( body, exchange.getRequestHeaders().getFirst( "Content-Type" ) ) );
      reply( exchange, 200, "RESULT=TRUE\r\nURL=" + base + "/view/" + id + "\r\n" );
    }
    else if( path.startsWith( "/view/" ) && documents.containsKey( path.substring( 6 ) ) )
      reply( exchange, 200, ( byte[] )documents.get( path.substring( 6 ) ) );
    else if( path.equals( "/op/view.aspx" ) )
      try( InputStream in = URI.create( parameter( query, "src" ) ).toURL().openStream() ) {
        reply( exchange, 200, in.readAllBytes() );
      }
    else if( path.equals( "/oauth/request_token" ) ) {
      Matcher callback = CALLBACK.matcher( String.valueOf( exchange.getRequestHeaders().getFirst( "Authorization" ) ) );
      callbacks.put( "rt" + id, callback.find() ? URLDecoder.decode( callback.group( 1 ), StandardCharsets.UTF_8 ) : base );
      reply( exchange, 200, "oauth_token=rt" + id + "&oauth_token_secret=secret" + id + "&oauth_callback_confirmed=true" );
    }
    else if( path.equals( "/oauth/authorize" ) ) {
      String token = parameter( query, "oauth_token" );
      String callback = token == null ? parameter( query, "redirect_uri" ) : ( String )callbacks.get( token );
      String answer = token == null ? "code=code" + id + "&state=" + parameter( query, "state" )
          : "oauth_token=" + token + "&oauth_verifier=verifier" + id;
      if( callback == null )
        reply( exchange, 400, "Unknown token or no redirect_uri" );
      else {
        exchange.getResponseHeaders().set( "Location", callback + ( callback.contains( "?" ) ? "&" : "?" ) + answer );
        reply( exchange, 302, "" );
      }
    }
    else
      reply( exchange, 404, "Not found: " + path );
  }

  /** The value of the first part of a multipart body: the bytes between its blank line and the next boundary. */
  private static byte[] filePart( byte[] body, String contentType ) {
    String text = new String( body, StandardCharsets.ISO_8859_1 );
    String boundary = "--" + contentType.substring( contentType.indexOf( "boundary=" ) + 9 );
    int start = text.indexOf( "\r\n\r\n", text.indexOf( boundary ) ) + 4;
    return Arrays.copyOfRange( body, start, text.indexOf( "\r\n" + boundary, start ) );
  }

  /** The decoded value of the parameter in the query, or null. */
  private static String parameter( String query, String name ) {
    String[] pairs = query == null ? new String[ 0 ] : query.split( "&" );
    for( int i = 0; i < pairs.length; i++ )
      if( pairs[ i ].startsWith( name + "=" ) )
        return URLDecoder.decode( pairs[ i ].substring( name.length() + 1 ), StandardCharsets.UTF_8 );
    return null;
  }

  private static void reply( HttpExchange exchange, int status, String text ) throws IOException {
    reply( exchange, status, text.getBytes( StandardCharsets.UTF_8 ) );
  }

  private static void reply( HttpExchange exchange, int status, byte[] data ) throws IOException {
    exchange.sendResponseHeaders( status, data.length == 0 ? -1 : data.length );
    try( OutputStream out = exchange.getResponseBody() ) {
      out.write( data );
    }
  }
}
