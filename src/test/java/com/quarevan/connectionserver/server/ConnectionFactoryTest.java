/*
 * Starts a server with only a database URL and a domains folder, logs in through the connection
 * factory, and checks the session it returns and how refusals read. A successful login must yield
 * a session with the user's access level, locale and entity, registered with the session manager
 * under its id. The refusal messages for a wrong password and for an unknown user must be
 * identical.
 */
package com.quarevan.connectionserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.bsmanager.SessionManager;

import java.io.File;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionFactoryTest {

  @BeforeClass
  public static void start() throws Exception {
    Properties settings = new Properties();
    settings.setProperty( "DatabaseURL", "jdbc:h2:mem:ConnectionFactoryTest;DB_CLOSE_DELAY=-1" );
    settings.setProperty( "DomainsFolder", "WEB-INF/domains" );
    ServerManager.getInstance().start( settings, new File( "src/main/webapp" ) );
  }

  @AfterClass
  public static void stop() {
    ServerManager.getInstance().stop();
  }

  @Test
  public void loginOpensASessionWithTheUsersAccessLevelAndLocale() throws Exception {
    IInteractionSession session = new ConnectionFactory().login( "operator", "operator", "Sales" );
    assertEquals( "Operator", session.getAccessLevel().getName() );
    assertEquals( "French", session.getLocale() );
    assertEquals( "RegularUser", session.getEntity().getName() );
    // The session manager must hand back the very same session object for the new session id.
    assertSame( session, SessionManager.getInstance().getSession( session.getSessionId() ) );
  }

  @Test
  public void wrongPasswordAndUnknownUserAreRefusedAlike() throws Exception {
    assertEquals( refusal( "admin", "wrong" ), refusal( "nobody", "admin" ) );
  }

  private static String refusal( String userName, String password ) throws Exception {
    try {
      new ConnectionFactory().login( userName, password, "Sales" );
      // fail throws an AssertionError, which the AccessDeniedException handler does not catch; the
      // return only satisfies the compiler.
      fail( "login accepted" );
      return null;
    }
    catch( AccessDeniedException e ) {
      return e.getMessage();
    }
  }
}
