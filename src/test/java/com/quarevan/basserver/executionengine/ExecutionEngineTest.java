/*
 * Exercises the execution engine's session messages end to end: entity creation with rules,
 * reference lists, sorted and paged queries, aggregate queries over session objects, initial-value
 * calculation, binary data access and process cancellation. Like the other server tests it starts
 * the server once on its own in-memory database and shares one admin session. The send helper
 * wraps sendMessage, and template builds an unsaved entity template with one attribute set. All
 * tests write to the same database in any order, so assertions that count rows rely on each test
 * using values no other test stores.
 */
package com.quarevan.basserver.executionengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.executionengine.rliproc.RuleProcess;
import com.quarevan.connectionserver.server.AccessDeniedException;
import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.ProcessStatus;
import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExecutionEngineTest {

  private static final File WEBAPP = new File( "src/main/webapp" );
  private static IInteractionSession session;

  @BeforeClass
  public static void start() throws Exception {
    Properties settings = new Properties();
    try( FileInputStream in = new FileInputStream( new File( WEBAPP, "WEB-INF/bas.properties" ) ) ) {
      settings.load( in );
    }
    settings.setProperty( "DatabaseURL", "jdbc:h2:mem:ExecutionEngineTest;DB_CLOSE_DELAY=-1" );
    ServerManager.getInstance().start( settings, WEBAPP );
    session = new ConnectionFactory().login( "admin", "admin", "Sales" );
  }

  @AfterClass
  public static void stop() {
    ServerManager.getInstance().stop();
  }

  /**
   * Varargs packs the arguments into the Object array sendMessage expects; an array passed alone
   * must be cast to Object or Java spreads it into separate arguments.
   */
  private static Object send( String message, Object... args ) throws Exception {
    return session.sendMessage( message, args );
  }

  private static IEntityTemplate template( String entityName, String attribute, Object value ) throws Exception {
    IEntityTemplate template = DomainFactory.createEntityTemplate( session.getDomainVersion().getEntityDefinition( entityName ) );
    template.setAttributeValue( attribute, value );
    return template;
  }

  /**
   * Saves a customer and returns the stored entity, whose id later references point at.
   */
  private static IEntity customer( String name, String city ) throws Exception {
    IEntityTemplate template = template( "Customer", "Name", name );
    template.setAttributeValue( "City", city );
    return ( IEntity )send( "createEntity", template, null );
  }

  /**
   * Pairs the stored id with the entity name, the form addReferences and getEntities take.
   */
  private static EntityIdAndName ref( IEntity entity ) {
    return new EntityIdAndName( Long.valueOf( entity.getId() ), entity.getName() );
  }

  @Test
  public void createdOrderIsStoredWithTheValuesItsRulesSet() throws Exception {
    IEntityTemplate order = template( "Order", "Amount", Double.valueOf( 1500.456 ) );
    // A reference names the entity and its id, so the customer is stored before the order that
    // points to it.
    order.setReferences( "Customer", new ObjectReference[]{ new ObjectReference( "Customer", customer( "Ann", "Lyon" ).getId() ) } );
    long id = ( ( IEntity )send( "createEntity", order, null ) ).getId();
    IEntity stored = ( IEntity )send( "getEntity", "Order", Long.valueOf( id ) );
    assertEquals( "Lyon", stored.getAttributeValue( "ShipCity" ) );
    assertEquals( "admin", stored.getAttributeValue( "CreatedBy" ) );
    assertEquals( "High", stored.getAttributeValue( "Priority" ) );
    // 1500.456 comes back as 1500.46, so the amount is rounded to two decimals on the way in;
    // ShipCity, CreatedBy and Priority were never set by the test and come from the rules and the
    // logged-in user.
    assertEquals( Double.valueOf( 1500.46 ), stored.getAttributeValue( "Amount" ) );
  }

  @Test
  public void addedReferencesRunTheRulesAndAreFollowed() throws Exception {
    IEntity nice = customer( "Bob", "Nice" );
    IEntity brest = customer( "Cid", "Brest" );
    IEntity order = ( IEntity )send( "createEntity", template( "Order", "Status", "Open" ), null );
    Long id = Long.valueOf( order.getId() );
    // The single Customer reference is added first, then the two-member Recipients list; ShipCity
    // is checked afterwards to show that adding references runs the rules.
    send( "addReferences", "Order", id, "Customer", new EntityIdAndName[]{ ref( nice ) } );
    send( "addReferences", "Order", id, "Recipients", new EntityIdAndName[]{ ref( nice ), ref( brest ) } );
    order = ( IEntity )send( "getEntity", "Order", id );
    assertEquals( "Nice", order.getAttributeValue( "ShipCity" ) );
    // The path answers the customer entity itself rather than its City value, as the compared id
    // shows.
    assertEquals( nice.getId(), ( ( IEntity )send( "getEntityFromPath", "Customer.City", order ) ).getId() );
    assertEquals( 2, ( ( IEntity[] )send( "getAllReferences", order, "Recipients" ) ).length );
    // getAllReferences2 answers id-and-name pairs in the order the references were added.
    assertArrayEquals( new EntityIdAndName[]{ ref( nice ), ref( brest ) }, ( EntityIdAndName[] )send( "getAllReferences2", order, "Recipients" ) );
    // The result follows the request order, so the customer asked for first, the Brest one, comes
    // back first.
    IEntity[] entities = ( IEntity[] )send( "getEntities", ( Object )new EntityIdAndName[]{ ref( brest ), ref( nice ) } );
    assertEquals( "Brest", entities[ 0 ].getAttributeValue( "City" ) );
  }

  @Test
  public void queryKeepsTheMatchesSortedAndPaged() throws Exception {
    customer( "Ada", "Paris" );
    customer( "Eve", "Paris" );
    customer( "Kim", "Paris" );
    customer( "Zoe", "Rome" );
    // Sorted by name descending, the three Paris customers run from last name to first, and the
    // Rome customer is filtered out.
    Query query = Query.createFromRuleLanguageString( "FIND Customer WHERE Customer.City = 'Paris' ORDER BY Customer.Name DESC" );
    // Arguments 2 and 1 yield one row, the second of the three sorted matches, while getCount
    // still reports all three; this needs no other test to store Paris customers.
    QueryResult result = ( QueryResult )send( "executeQuery", query, Integer.valueOf( 2 ), Integer.valueOf( 1 ), null, null );
    assertEquals( 3, result.getCount() );
    assertEquals( 1, result.getEntities().length );
    assertEquals( "Eve", result.getEntities()[ 0 ].getAttributeValue( "Name" ) );
  }

  @Test
  public void aggregateQueryTestsTheListsOfTheSessionObjects() throws Exception {
    IEntityTemplate order = template( "Order", "Status", "Open" );
    order.setReferences( "Recipients", new ObjectReference[]{ new ObjectReference( "Customer", customer( "Max", "Oslo" ).getId() ) } );
    // The order is only added to the session, never stored, so the aggregate query finds it as a
    // session object.
    send( "addSessionObject", order );
    // EXISTS is tested against the order's Recipients list: true for the Oslo member, false for a
    // city no member has.
    assertEquals( Boolean.TRUE, send( "executeAggregateQuery", "EXISTS Customer (Customer IN Order.Recipients AND Customer.City = 'Oslo')" ) );
    assertEquals( Boolean.FALSE, send( "executeAggregateQuery", "EXISTS Customer (Customer IN Order.Recipients AND Customer.City = 'Bonn')" ) );
  }

  @Test
  public void initialValuesComeFromTheRulesAndAreNotStored() throws Exception {
    IEntityTemplate order = template( "Order", "OrderDate", new SimpleDateFormat( "yyyy-MM-dd" ).parse( "2024-01-10" ) );
    order.setAttributeValue( "Amount", Double.valueOf( 2500 ) );
    // Fills the template in place; the two nulls are passed as they stand.
    send( "calculateInitialValues", order, null, null );
    assertEquals( "High", order.getAttributeValue( "Priority" ) );
    // The due date lands thirty days after the order date.
    assertEquals( new SimpleDateFormat( "yyyy-MM-dd" ).parse( "2024-02-09" ), order.getAttributeValue( "DueDate" ) );
    Query query = Query.createFromRuleLanguageString( "FIND Order WHERE Order.Amount = 2500" );
    // Zero matches shows calculateInitialValues saved nothing; it needs no other test to store an
    // order with this amount.
    assertEquals( 0, ( ( QueryResult )send( "executeQuery", query, null, null, null, null ) ).getCount() );
  }

  @Test
  public void binaryDataIsReadFromTheStoredDocument() throws Exception {
    // The document attribute is set through its DOCDATA and DOCTYPE parts, and its bytes are later
    // read back by entity name, id and part.
    IEntityTemplate order = template( "Order", "Invoice.DOCDATA", new byte[]{ 1, 2, 3 } );
    order.setAttributeValue( "Invoice.DOCTYPE", "invoice.txt" );
    Long id = Long.valueOf( ( ( IEntity )send( "createEntity", order, null ) ).getId() );
    assertArrayEquals( new byte[]{ 1, 2, 3 }, ( byte[] )send( "getBinaryData", "Order", id, "Invoice.DOCDATA" ) );
  }

  @Test( expected = AccessDeniedException.class )
  public void binaryDataOfAHiddenAttributeIsDenied() throws Exception {
    // A separate login as operator; the request must raise AccessDeniedException for the test to
    // pass.
    new ConnectionFactory().login( "operator", "operator", "Sales" ).sendMessage( "getBinaryData", new Object[]{ "BAS_UDIT", Long.valueOf( 1 ), "Rules" } );
  }

  @Test
  public void cancelRemovesAProcessFromTheProcessTable() throws Exception {
    ExecutionEngine engine = ServerManager.getInstance().getExecutionEngine();
    // Adds a rule process straight to the engine's table without runProcess; addProcess answers
    // the id that the status and cancel messages use.
    Long id = Long.valueOf( engine.addProcess( new RuleProcess( new ExecutionContext( session, null, engine ), engine, "Order" ) ) );
    assertTrue( ( ( ProcessStatus )send( "getProcessStatus", id ) ).m_running );
    assertEquals( Boolean.TRUE, send( "cancelProcess", id ) );
    assertFalse( ( ( ProcessStatus )send( "getProcessStatus", id ) ).m_running );
    // A second cancel answers false rather than failing, because the id is no longer in the table.
    assertEquals( Boolean.FALSE, send( "cancelProcess", id ) );
  }
}
