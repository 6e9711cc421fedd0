/*
 * Checks rule-language system functions two ways: by running a one-rule collection through a
 * RuleProcess on an entity, and by evaluating a tag expression through a DocumentDataSource built
 * from a fact resolver and a SystemFunctionResolver. Setup stores one order with two recipient
 * customers and then changes its status in memory only, so the stored and live values differ.
 * Every test reads this shared static order. The database URL is kept in a constant so a test can
 * open its own JDBC connection to the server's in-memory database.
 */
package com.quarevan.basserver.executionengine.rliproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.documents.DocumentDataSource;
import com.quarevan.basserver.executionengine.ExecutionEngine;
import com.quarevan.basserver.executionengine.RequestContext;
import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.docengines.DocEngineInstruction;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.functions.IFunctionLibrary;
import com.quarevan.shared.rete.WSContextInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SystemFunctionsTest {

  private static final File WEBAPP = new File( "src/main/webapp" );
  private static final String DATABASE = "jdbc:h2:mem:SystemFunctionsTest;DB_CLOSE_DELAY=-1";
  private static IInteractionSession session;
  private static ExecutionEngine engine;
  private static IEntity order;

  @BeforeClass
  public static void start() throws Exception {
    Properties settings = new Properties();
    try( FileInputStream in = new FileInputStream( new File( WEBAPP, "WEB-INF/bas.properties" ) ) ) {
      settings.load( in );
    }
    settings.setProperty( "DatabaseURL", DATABASE );
    ServerManager.getInstance().start( settings, WEBAPP );
    // The engine is fetched after start and handed to every resolver and process the tests build.
    engine = ServerManager.getInstance().getExecutionEngine();
    session = new ConnectionFactory().login( "admin", "admin", "Sales" );
    IEntityTemplate template = DomainFactory.createEntityTemplate( session.getDomainVersion().getEntityDefinition( "Order" ) );
    template.setAttributeValue( "Status", "Open" );
    // Recipients are stored in this order, which the LIST and LIST_TABLE results depend on.
    template.setReferences( "Recipients", new ObjectReference[]{ customer( "Ann", "Lyon" ), customer( "Bob", "Nice" ) } );
    order = ( IEntity )session.sendMessage( "createEntity", new Object[]{ template, null } );
    // Changed after saving and never stored again, so the stored status stays Open while the live
    // object says Shipped.
    order.setAttributeValue( "Status", "Shipped" );
  }

  @AfterClass
  public static void stop() {
    ServerManager.getInstance().stop();
  }

  private static ObjectReference customer( String name, String city ) throws Exception {
    IEntityTemplate template = DomainFactory.createEntityTemplate( session.getDomainVersion().getEntityDefinition( "Customer" ) );
    template.setAttributeValue( "Name", name );
    template.setAttributeValue( "City", city );
    return new ObjectReference( "Customer", ( ( IEntity )session.sendMessage( "createEntity", new Object[]{ template, null } ) ).getId() );
  }

  /** The value of the tag in a document filled for the changed, unsaved order. */
  private static Object tag( String text ) throws Exception {
    // The order is the only object in the store, placed under context info 1, so Order in an
    // expression resolves to it.
    ObjectNodeSet store = new ObjectNodeSet();
    store.addObject( order, new WSContextInfo( 1 ) );
    RequestContext rc = new RequestContext( session, null, engine );
    return new DocumentDataSource( new FactResolver( store, engine, rc ), new SystemFunctionResolver( rc ) ).getExpressionValue( text, false );
  }

  /**
   * Public and static so H2 can bind a database alias to it in the EXEC_SPF test.
   */
  public static int twice( int value ) {
    return 2 * value;
  }

  @Test
  public void ruleReadsTheOldValueOfAChangedAttribute() throws Exception {
    RuleCollection rules = new RuleCollection();
    rules.getRules().add( new Rule( "IF WAS_CHANGED(Order.Status) THEN Order.ShipCity = OLD_VALUE(Order.Status)" ) );
    // ShipCity is written on the shared order in memory; no other test reads that attribute.
    new RuleProcess( new RequestContext( session, null, engine ), engine, "Order" ).runRules( order, rules, null );
    // OLD_VALUE yields the stored status, not the live Shipped one.
    assertEquals( "Open", order.getAttributeValue( "ShipCity" ) );
  }

  @Test
  public void documentComparesWithTheStoredObject() throws Exception {
    // Both functions compare the live order with its stored copy: stored status Open against live
    // status Shipped.
    assertEquals( "Open", tag( "OLD_VALUE(Order.Status)" ) );
    assertEquals( Boolean.TRUE, tag( "WAS_CHANGED(Order.Status)" ) );
  }

  @Test
  public void listPrintsTheMembersOfAReferenceList() throws Exception {
    // Members are joined by CRLF, and each member's named attributes by the given separator, in
    // Recipients order.
    assertEquals( "Ann-Lyon\r\nBob-Nice", tag( "LIST(Order.Recipients, '-', 'Name', 'City')" ) );
  }

  @Test
  public void listTableGivesATableInstruction() throws Exception {
    DocEngineInstruction table = ( DocEngineInstruction )tag( "LIST_TABLE(Order.Recipients, 'Name', 'City')" );
    // Row index 1 holds the second recipient, with one column per named attribute.
    assertEquals( Arrays.asList( "Bob", "Nice" ), ( ( DocEngineInstruction.TableToPrint )table.getData() ).m_data.get( 1 ) );
  }

  @Test
  public void listTableTakesASingleAttribute() throws Exception {
    DocEngineInstruction table = ( DocEngineInstruction )tag( "LIST_TABLE(Order.Recipients, 'Name')" );
    // With one attribute named, each row has a single column.
    assertEquals( Arrays.asList( "Bob" ), ( ( DocEngineInstruction.TableToPrint )table.getData() ).m_data.get( 1 ) );
  }

  @Test
  public void getChangesEscapesTheValues() throws Exception {
    IEntityTemplate template = DomainFactory.createEntityTemplate( session.getDomainVersion().getEntityDefinition( "Customer" ) );
    template.setAttributeValue( "Name", "Ann" );
    IEntity customer = ( IEntity )session.sendMessage( "createEntity", new Object[]{ template, null } );
    // The name changes in memory from the stored plain text to text with markup.
    customer.setAttributeValue( "Name", "<b>Ann</b>" );
    RuleCollection rules = new RuleCollection();
    rules.getRules().add( new Rule( "Customer.Code = GET_CHANGES(Customer)" ) );
    new RuleProcess( new RequestContext( session, null, engine ), engine, "Customer" ).runRules( customer, rules, null );
    // The changes text holds the new value HTML-escaped inside a table cell, followed by a
    // newline.
    assertTrue( ( ( String )customer.getAttributeValue( "Code" ) ).contains( "<td>&lt;b&gt;Ann&lt;/b&gt;\n</td>" ) );
  }

  @Test
  public void exactKeepsTheText() throws Exception {
    // EXACT returns its argument as literal text instead of resolving it as an attribute path.
    assertEquals( "Order.Status", tag( "EXACT('Order.Status')" ) );
  }

  @Test
  public void nextSequenceNumberCountsUp() throws Exception {
    assertEquals( 7, tag( "NEXT_SEQUENCE_NMB('Order', 'Amount', 'A', 7)" ) );
    // The first call for group A answers the start value 7 and the next counts on to 8; the
    // counter lives in the shared database, so only this test may use this group.
    assertEquals( 8, tag( "NEXT_SEQUENCE_NMB('Order', 'Amount', 'A', 7)" ) );
  }

  @Test
  public void execSpfCallsADatabaseProcedure() throws Exception {
    try( Connection connection = DriverManager.getConnection( DATABASE ) ) {
      // Registers TWICE as a database function bound to the static method above through H2's
      // CREATE ALIAS; the connection closes, but DB_CLOSE_DELAY keeps the database.
      connection.createStatement().execute( "CREATE ALIAS TWICE FOR '" + getClass().getName() + ".twice'" );
    }
    // 21 doubled gives 42; the result is read as any Number, since its exact type comes from the
    // database.
    assertEquals( 42, ( ( Number )tag( "EXEC_SPF('TWICE', 'MAIN', 21)" ) ).intValue() );
  }

  @Test
  public void groupMemberReadsTheGroupsOfTheBusinessSpace() throws Exception {
    assertEquals( Boolean.TRUE, tag( "GROUP_MEMBER('RegularUser', 'SystemUser')" ) );
    assertEquals( Boolean.FALSE, tag( "GROUP_MEMBER('Order', 'SystemUser')" ) );
  }

  @Test
  public void urlContentsReadsTheUrl() throws Exception {
    File file = File.createTempFile( "contents", ".txt" );
    file.deleteOnExit();
    Files.write( file.toPath(), "<p>hello</p>".getBytes( "UTF-8" ) );
    // The temp file's URI is a file URL, so URL_CONTENTS reads it from local disk and returns the
    // text unchanged.
    assertEquals( "<p>hello</p>", tag( "URL_CONTENTS('" + file.toURI() + "')" ) );
  }

  @Test
  public void systemFunctionsAreFoundByNameAndArity() {
    SystemFunctionResolver resolver = new SystemFunctionResolver( new RequestContext( session, null, engine ) );
    // A lower-case name with three arguments still finds the library, so the lookup ignores case.
    IFunctionLibrary library = resolver.getFunctionHandler( "list", 3 );
    assertTrue( Arrays.stream( library.getAvailableFunctions() ).anyMatch( f -> f.m_functionName.equals( "LIST_TABLE" ) ) );
    // OLD_VALUE takes one argument, so a two-argument lookup answers null instead of throwing.
    assertNull( resolver.getFunctionHandler( "OLD_VALUE", 2 ) );
  }
}
