/*
 * Tests the persistence manager directly, without a server: each test loads the Sales domain from
 * its XML file, creates its tables in a fresh in-memory H2 database and works in one transaction
 * context. The store helper builds a new entity with id and version zero, sets one attribute and
 * returns the stored copy carrying the assigned id. Sequence numbers, stable versions, stored
 * procedures, entity round trips, documents and the resource store are each checked against that
 * otherwise empty database.
 */
package com.quarevan.basserver.persistence;

import static org.junit.Assert.*;

import com.quarevan.basserver.bsmanager.TransactionContext;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.EntityImpl;

import java.io.File;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PersistenceManagerTest {

  /**
   * Counts instances; JUnit creates a new instance for each test method, so the initializer below
   * names a new database, pm1, pm2 and so on, for every test.
   */
  private static int databases;
  private String url = "jdbc:h2:mem:pm" + ( ++databases ) + ";DB_CLOSE_DELAY=-1";
  private IDomainVersion dv;
  private PersistenceManager pm;
  private TransactionContext tx;

  /**
   * Public and static so H2 can bind the DESCRIBE alias to it; the second procedure argument
   * arrives as an Integer.
   */
  public static String describe( String text, Integer number ) {
    return text + number;
  }

  @Before
  public void setUp() throws Exception {
    dv = DomainFactory.loadDomainVersion( new File( "src/main/webapp/WEB-INF/domains/Sales.xml" ) );
    pm = new PersistenceManager( url );
    pm.createTables( dv );
    tx = new TransactionContext( dv );
  }

  @After
  public void tearDown() {
    pm.close();
  }

  private EntityImpl store( String entityName, String attribute, Object value ) throws Exception {
    EntityImpl entity = new EntityImpl( entityName, 0, 0, dv.getEntityDefinition( entityName ).getAttributes() );
    entity.setAttributeValue( attribute, value );
    return pm.storeEntity( dv, entity );
  }

  @Test
  public void sequenceNumbersCountPerGroupFromTheStartValue() throws Exception {
    EntityAttribute code = new EntityAttribute( "Code", null );
    // A group with no counter starts at its start value, or at 1 when that is null; later calls
    // add one and ignore the start value, so 50 still yields 2.
    assertEquals( 1, pm.getNextSequenceNmb( tx, "Customer", code, null, null ) );
    assertEquals( 2, pm.getNextSequenceNmb( tx, "Customer", code, null, 50 ) );
    // Groups count separately: A starts at 100 and moves to 101, while B, new and without a start
    // value, begins at 1.
    assertEquals( 100, pm.getNextSequenceNmb( tx, "Customer", code, "A", 100 ) );
    assertEquals( 101, pm.getNextSequenceNmb( tx, "Customer", code, "A", 100 ) );
    assertEquals( 1, pm.getNextSequenceNmb( tx, "Customer", code, "B", null ) );
  }

  @Test
  public void lastStableVersionIsTheStoredObject() throws Exception {
    EntityImpl customer = store( "Customer", "City", "Lyon" );
    assertEquals( "Lyon", pm.getLastStableVersion( tx, "Customer", customer.getId() ).getAttributeValue( "City" ) );
    // An id with no row answers null instead of throwing; the fresh database holds only the one
    // customer.
    assertNull( pm.getLastStableVersion( tx, "Customer", customer.getId() + 1 ) );
  }

  @Test
  public void storedProcedureAnswersItsOutValue() throws Exception {
    // Binds DESCRIBE to the static method through H2's CREATE ALIAS, on a separate connection to
    // the same named database.
    DriverManager.getConnection( url ).createStatement().execute( "CREATE ALIAS DESCRIBE FOR '" + getClass().getName() + ".describe'" );
    // The Vector's members become the procedure arguments, text then number, so the answer is the
    // two joined.
    assertEquals( "Order7", pm.executeStoredProcedure( tx, "DESCRIBE", null, new Vector( Arrays.asList( "Order", 7 ) ) ) );
  }

  @Test
  public void entitiesKeepValuesAndReferencesInOrder() throws Exception {
    EntityImpl first = store( "Customer", "Name", "First" );
    EntityImpl second = store( "Customer", "Name", "Second" );
    EntityImpl order = new EntityImpl( "Order", 0, 0, dv.getEntityDefinition( "Order" ).getAttributes() );
    order.setAttributeValue( "OrderDate", new SimpleDateFormat( "yyyy-MM-dd" ).parse( "2024-05-01" ) );
    order.setReferences( "Customer", new ObjectReference[]{ new ObjectReference( "Customer", first.getId() ) } );
    ObjectReference[] recipients = { new ObjectReference( "Customer", second.getId() ), new ObjectReference( "Customer", first.getId() ) };
    order.setReferences( "Recipients", recipients );
    EntityImpl stored = pm.storeEntity( dv, order );
    // Amount is set as the Integer 12 and reads back as the Double 12.0 after storing.
    stored.setAttributeValue( "Amount", 12 );
    EntityImpl updated = pm.storeEntity( dv, stored );
    // Storing the already stored entity updates it, raising the version from 1 to 2.
    assertEquals( 2, updated.getVersionNo() );
    assertEquals( 12.0, updated.getAttributeValue( "Amount" ) );
    assertEquals( order.getAttributeValue( "OrderDate" ), updated.getAttributeValue( "OrderDate" ) );
    // Recipients come back in the order set, second customer before first.
    assertArrayEquals( recipients, updated.getReferences( "Recipients" ) );
    assertEquals( first.getId(), updated.getReferences( "Customer" )[ 0 ].m_objectId );
    // Only the two customers are loaded; the order is stored under its own entity name.
    assertEquals( 2, pm.loadEntities( dv, "Customer" ).length );
  }

  @Test
  public void documentKeepsItsBytesAndType() throws Exception {
    EntityImpl order = new EntityImpl( "Order", 0, 0, dv.getEntityDefinition( "Order" ).getAttributes() );
    order.setAttributeValue( "Invoice.DOCTYPE", "invoice.pdf" );
    order.setAttributeValue( "Invoice.DOCDATA", new byte[]{ 1, 2 } );
    order = pm.storeEntity( dv, order );
    assertEquals( "invoice.pdf", order.getAttributeValue( "Invoice.DOCTYPE" ) );
    // The bytes are read back by entity name, id and attribute part rather than from the returned
    // entity.
    assertArrayEquals( new byte[]{ 1, 2 }, pm.loadBinaryData( dv, "Order", order.getId(), "Invoice.DOCDATA" ) );
  }

  @Test
  public void resourcesMatchPlainPrefixes() throws Exception {
    ResourcesPersister persister = pm.getResourcesPersister( false );
    persister.storeResource( tx, "Sales_1.0/Images", new BinaryResource( "a.png", new byte[]{ 1 } ) );
    persister.storeData( tx, "Sales_1.0/Images/b.png", new byte[]{ 2 } );
    persister.storeData( tx, "Sales2_1.0/c.png", new byte[]{ 3 } );
    // All three paths start with Sales, so a plain prefix matches every one.
    assertEquals( 3, persister.listResources( tx, "Sales" ).size() );
    // Both the resource stored under the folder and the data stored by its full path are found
    // under that folder.
    assertEquals( 2, persister.loadResources( tx, "Sales_1.0/Images" ).length );
    assertArrayEquals( new byte[]{ 2 }, persister.readResource( tx, "Sales_1.0/Images/b.png" ) );
    assertTrue( persister.removeResource( tx, "Sales_1.0/Images", "a.png" ) );
    // Removing a name that is already gone answers false.
    assertFalse( persister.removeResource( tx, "Sales_1.0/Images", "a.png" ) );
    // The underscore must match only itself: Sales2_1.0 also starts with Sales plus one character,
    // yet it has to survive this deletion.
    persister.deleteResources( tx, "Sales_" );
    // A folder emptied by the deletion yields null, not an empty array.
    assertNull( persister.loadResources( tx, "Sales_1.0/Images" ) );
    // An empty prefix lists every remaining path.
    assertEquals( new Vector( Arrays.asList( "Sales2_1.0/c.png" ) ), persister.listResources( tx, "" ) );
  }
}
