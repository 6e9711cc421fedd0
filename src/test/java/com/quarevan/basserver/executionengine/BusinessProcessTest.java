/*
 * Starts a full server once per class against its own in-memory H2 database, logs in as admin to
 * the Sales domain, and drives business processes through the session's message interface. Each
 * test sends runProcess, then reads the UI action in the reply and asks getProcessStatus whether
 * that process id is still running. The static session is shared by all tests and is only usable
 * between start and stop.
 */
package com.quarevan.basserver.executionengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.ContextInfo;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ProcessReply;
import com.quarevan.shared.data.ProcessStatus;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BusinessProcessTest {

  private static IInteractionSession session;

  @BeforeClass
  public static void start() throws Exception {
    // Settings come from the webapp's bas.properties, and only the database URL is replaced, so
    // every other setting is the deployed one.
    File webapp = new File( "src/main/webapp" );
    Properties settings = new Properties();
    try( FileInputStream in = new FileInputStream( new File( webapp, "WEB-INF/bas.properties" ) ) ) {
      settings.load( in );
    }
    // A named in-memory database per test class keeps these records apart from other classes;
    // DB_CLOSE_DELAY=-1 keeps it alive across connections until the JVM ends.
    settings.setProperty( "DatabaseURL", "jdbc:h2:mem:BusinessProcessTest;DB_CLOSE_DELAY=-1" );
    ServerManager.getInstance().start( settings, webapp );
    session = new ConnectionFactory().login( "admin", "admin", "Sales" );
  }

  @AfterClass
  public static void stop() {
    ServerManager.getInstance().stop();
  }

  /**
   * Sends the process name and the context array together as the two arguments of one runProcess
   * message; a null context is passed as it stands.
   */
  private static ProcessReply run( String processName, ContextInfo[] context ) throws Exception {
    return ( ProcessReply )session.sendMessage( "runProcess", new Object[]{ processName, context } );
  }

  /**
   * Looks the process up by the numeric id carried in the reply, boxed as a Long for the message.
   */
  private static boolean isRunning( ProcessReply reply ) throws Exception {
    return ( ( ProcessStatus )session.sendMessage( "getProcessStatus", new Object[]{ Long.valueOf( reply.processId ) } ) ).m_running;
  }

  @Test
  public void uiActionExpectingAReplyKeepsTheProcessRunning() throws Exception {
    ProcessReply reply = run( "NewOrder", null );
    assertEquals( "enter_new", reply.uiAction.toXMLActionName() );
    assertTrue( isRunning( reply ) );
  }

  @Test
  public void uiActionExpectingNoReplyEndsTheProcess() throws Exception {
    ProcessReply reply = run( "OrderSaved", null );
    assertEquals( "Order saved", reply.uiAction.getServiceParameters()[ 0 ] );
    assertFalse( isRunning( reply ) );
  }

  @Test
  public void modifyActionBeforeTheUiActionIsAppliedAndStored() throws Exception {
    // An open order is stored first so the process has a saved entity to work on; its id and
    // entity name become the process context.
    IEntityTemplate template = DomainFactory.createEntityTemplate( session.getDomainVersion().getEntityDefinition( "Order" ) );
    template.setAttributeValue( "Status", "Open" );
    Long id = Long.valueOf( ( ( IEntity )session.sendMessage( "createEntity", new Object[]{ template, null } ) ).getId() );
    ProcessReply reply = run( "ShipOrder", new ContextInfo[]{ new ContextInfo( new EntityIdAndName( id, "Order" ) ) } );
    // Checks the entity carried by the UI action and then the one read back from storage, so the
    // new status must be both in the reply and persisted.
    assertEquals( "Shipped", ( ( IEntity )reply.uiAction.getServiceParameters()[ 0 ] ).getAttributeValue( "Status" ) );
    assertEquals( "Shipped", ( ( IEntity )session.sendMessage( "getEntity", new Object[]{ "Order", id } ) ).getAttributeValue( "Status" ) );
  }

  @Test
  public void unknownProcessNameFails() {
    try {
      run( "NoSuchProcess", null );
    }
    catch( Exception e ) {
      assertTrue( e.getMessage().contains( "NoSuchProcess" ) );
      return;
    }
    // Reached only when runProcess returned normally; the return inside the catch skips it when
    // the expected failure occurs.
    throw new AssertionError( "no failure" );
  }
}
