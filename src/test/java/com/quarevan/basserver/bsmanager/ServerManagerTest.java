/*
 * Starts the server once for the class from the webapp's properties, with the database switched to
 * a named in-memory H2 database, and stops it after the last test. Each test logs in as admin to
 * the Sales domain, sends messages through the interaction session and checks what the server
 * stored or counted. The tests share the one instance from getInstance, so the test that stops and
 * restarts it changes the server that the others use.
 */
package com.quarevan.basserver.bsmanager;

import static org.junit.Assert.assertEquals;

import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerManagerTest {

  private static final File WEBAPP = new File( "src/main/webapp" );
  private static Properties settings = new Properties();

  @BeforeClass
  public static void start() throws Exception {
    try( FileInputStream in = new FileInputStream( new File( WEBAPP, "WEB-INF/bas.properties" ) ) ) {
      settings.load( in );
    }
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so its
    // rows survive the stop and start in initialObjectsAreStoredOnlyIntoAnEmptyTable; the name
    // keeps it apart from other test classes' databases.
    settings.setProperty( "DatabaseURL", "jdbc:h2:mem:ServerManagerTest;DB_CLOSE_DELAY=-1" );
    ServerManager.getInstance().start( settings, WEBAPP );
  }

  @AfterClass
  public static void stop() {
    ServerManager.getInstance().stop();
  }

  private static IInteractionSession login() throws Exception {
    return new ConnectionFactory().login( "admin", "admin", "Sales" );
  }

  private static IEntityTemplate template( IInteractionSession session, String entityName ) throws Exception {
    // Builds an empty template from the entity definition of the session's domain version;
    // attributes and references are set on it before it is sent with createEntity.
    return DomainFactory.createEntityTemplate( session.getDomainVersion().getEntityDefinition( entityName ) );
  }

  @Test
  public void createdOrderIsStoredWithTheValuesOfItsRules() throws Exception {
    IInteractionSession session = login();
    IEntityTemplate customer = template( session, "Customer" );
    customer.setAttributeValue( "City", "Lyon" );
    // createEntity takes the template plus a second argument left null, and returns the stored
    // entity whose id the order then references.
    IEntity storedCustomer = ( IEntity )session.sendMessage( "createEntity", new Object[]{ customer, null } );
    IEntityTemplate order = template( session, "Order" );
    order.setReferences( "Customer", new ObjectReference[]{ new ObjectReference( "Customer", storedCustomer.getId() ) } );
    session.sendMessage( "createEntity", new Object[]{ order, null } );
    // Index 0 of the FIND ALL result is read, so the check relies on this order being the only one
    // stored.
    QueryResult result = ( QueryResult )session.sendMessage( "executeQuery",
        new Object[]{ Query.createFromRuleLanguageString( "FIND ALL Order" ), null, null, null, null } );
    // Neither ShipCity nor CreatedBy is set on the template, so these check values the server
    // filled in: the customer's city and the logged-in user's name.
    assertEquals( "Lyon", result.getEntities()[ 0 ].getAttributeValue( "ShipCity" ) );
    assertEquals( "admin", result.getEntities()[ 0 ].getAttributeValue( "CreatedBy" ) );
  }

  @Test
  public void initialObjectsAreStoredOnlyIntoAnEmptyTable() throws Exception {
    ServerManager server = ServerManager.getInstance();
    // Restarting against the same in-memory database runs startup over rows already present; two
    // RegularUser rows afterwards shows the initial objects were not inserted again.
    server.stop();
    server.start( settings, WEBAPP );
    assertEquals( 2, server.getPersistenceManager().loadEntities( server.getDomainVersion( "Sales" ), "RegularUser" ).length );
  }

  @Test
  public void numberOfSessionsCountsTheSessionsOfAUserInItsDomain() throws Exception {
    IInteractionSession first = login();
    IInteractionSession second = login();
    long id = first.getEntity().getId();
    SessionManager sessions = ServerManager.getInstance().getSessionManager();
    // Both logins use the admin account, so the first session's entity id names the user both
    // sessions belong to; the count drops as sessions log out and is zero for a domain named
    // Other.
    assertEquals( 2, sessions.numberOfSessions( "Sales", "RegularUser", id ) );
    second.logout();
    assertEquals( 1, sessions.numberOfSessions( "Sales", "RegularUser", id ) );
    assertEquals( 0, sessions.numberOfSessions( "Other", "RegularUser", id ) );
    // Logging out the remaining session leaves none of this user's sessions open for later tests.
    first.logout();
  }
}
