/*
 * Exercises the document template manager of a server started once for the class on an in-memory
 * H2 database, with the printer spool sent to a fresh temporary folder. The setup empties the
 * template directory, logs in as admin to Sales, and keeps that session, its domain version and
 * one transaction context in static fields the tests use. Tests create entities through the
 * session, then fill, merge, print, upload, reset, extract, copy and delete templates and check
 * the documents or files on disk. The template files are shared, so tests that replace or purge
 * CustomerCard change what later tests find.
 */
package com.quarevan.basserver.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.bsmanager.TransactionContext;
import com.quarevan.basserver.executionengine.ExecutionEngine;
import com.quarevan.basserver.executionengine.RequestContext;
import com.quarevan.basserver.executionengine.RequestExecutor;
import com.quarevan.basserver.executionengine.RuntimeModel;
import com.quarevan.basserver.executionengine.rliproc.FactResolver;
import com.quarevan.basserver.executionengine.rliproc.ObjectNodeSet;
import com.quarevan.basserver.executionengine.rliproc.SystemFunctionResolver;
import com.quarevan.basserver.persistence.EntityResultSet;
import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DocumentTemplateManagerTest {

  private static final File WEBAPP = new File( "src/main/webapp" );
  private static final ServerManager server = ServerManager.getInstance();
  private static File spool;
  private static IInteractionSession session;
  private static IDomainVersion sales;
  private static TransactionContext tx;
  private static DocumentTemplateManager manager;

  @BeforeClass
  public static void start() throws Exception {
    Properties settings = new Properties();
    try( FileInputStream in = new FileInputStream( new File( WEBAPP, "WEB-INF/bas.properties" ) ) ) {
      settings.load( in );
    }
    settings.setProperty( "DatabaseURL", "jdbc:h2:mem:DocumentTemplateManagerTest;DB_CLOSE_DELAY=-1" );
    // A new directory each run, so the print test can take the first file listed as the one it
    // wrote.
    spool = Files.createTempDirectory( "spool" ).toFile();
    settings.setProperty( "PrinterSpoolFolder", spool.getPath() );
    server.start( settings, WEBAPP );
    manager = server.getDocumentTemplateManager();
    // Runs after start, so the manager exists, and before any test reads or writes template files.
    manager.clearTemplateDirectory();
    session = new ConnectionFactory().login( "admin", "admin", "Sales" );
    sales = session.getDomainVersion();
    // This context over the Sales version goes to every manager call that takes one, except where
    // a copied version needs its own.
    tx = new TransactionContext( sales );
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  /** values: attribute name, value or ObjectReference[], ... */
  private static IEntity create( String name, Object[] values ) throws Exception {
    IEntityTemplate template = DomainFactory.createEntityTemplate( sales.getEntityDefinition( name ) );
    // Entries come in pairs, name at the even index and value at the next; for
    // {"Name","Ann","City","Lyon"} the loop runs for i = 0 and i = 2. An ObjectReference[] value
    // is set as references, anything else as an attribute; an odd length ends in
    // ArrayIndexOutOfBoundsException at values[i + 1].
    for( int i = 0; i < values.length; i += 2 ) {
      if( values[ i + 1 ] instanceof ObjectReference[] )
        template.setReferences( ( String )values[ i ], ( ObjectReference[] )values[ i + 1 ] );
      else
        template.setAttributeValue( ( String )values[ i ], values[ i + 1 ] );
    }
    // Sent like a client request, so the returned entity carries its stored id.
    return ( IEntity )session.sendMessage( "createEntity", new Object[]{ template, null } );
  }

  private static ObjectReference customer( String name, String city ) throws Exception {
    return new ObjectReference( "Customer", create( "Customer", new Object[]{ "Name", name, "City", city } ).getId() );
  }

  private static DataPresentationTemplate template( String name ) {
    return sales.getDocumentTemplate( name ).getTemplate();
  }

  private static String groupKey( String templateName ) {
    // Joins DocTemplates, the template's id in the Sales version and its name with slashes; an id
    // of 7 would give DocTemplates/7/OrderSummary.
    return "DocTemplates/" + sales.getDocumentTemplate( templateName ).getId() + "/" + templateName;
  }

  @Test
  public void filledTemplateShowsValuesListsAndSubDocuments() throws Exception {
    ObjectReference ann = customer( "Ann", "Lyon" );
    // Ann is both the customer and a recipient and Bob only a recipient, so the checks can tell
    // the single reference from the list.
    IEntity order = create( "Order", new Object[]{ "Status", "Open", "Customer", new ObjectReference[]{ ann }, "Recipients",
        new ObjectReference[]{ ann, customer( "Bob", "Nice" ) } } );
    ExecutionEngine engine = server.getExecutionEngine();
    RequestContext rc = new RequestContext( session, null, engine );
    // Facts and system functions are resolved through the same request context that the executor
    // passed to fillTemplate uses.
    DocumentDataSource data = new DocumentDataSource( new FactResolver( new ObjectNodeSet(), engine, rc ), new SystemFunctionResolver( rc ) );
    data.setResultSet( new EntityResultSet( new IEntity[]{ order }, "Order" ) );
    // Arguments other than the template, data source, executor, version and transaction are null,
    // 0 or false; the first report's bytes are read back as text.
    String document = new String( manager.fillTemplate( template( "OrderSummary" ), null, data, new RequestExecutor( rc, engine ), sales, 0, null,
        false, tx ).getFirstReport().getData() );
    assertTrue( document, document.contains( "Order of Ann" ) );
    assertTrue( document, document.contains( "<tr><td>Bob</td><td>Nice</td></tr>" ) );
    assertTrue( document, document.contains( "<li>Bob in Nice</li>" ) );
    // One customer div per recipient, separated by a newline, in the order the recipients were
    // set.
    assertTrue( document, document.contains( "<div class=\"customer\">Ann, Lyon</div>\n<div class=\"customer\">Bob, Nice</div>" ) );
  }

  @Test
  public void mergeJoinsTheDocuments() throws Exception {
    Vector documents = new Vector();
    documents.add( new BinaryResource( "a.html", "<p>A</p>".getBytes() ) );
    documents.add( new BinaryResource( "b.html", "<p>B</p>".getBytes() ) );
    // Merged HTML is the bytes in Vector order with nothing inserted between them.
    assertEquals( "<p>A</p><p>B</p>", new String( manager.mergeDocuments( documents ).getData() ) );
  }

  @Test
  public void printWritesIntoTheSpoolFolder() throws Exception {
    manager.printDocument( "bill.html", "<p>Bill</p>".getBytes(), null );
    // Only this test prints, and the folder is new to this run, so the first file listed holds its
    // output.
    assertEquals( "<p>Bill</p>", FileUtils.readTextFile( spool.listFiles()[ 0 ].getPath() ) );
  }

  @Test
  public void templateOfAnUnsupportedTypeIsRefused() {
    try {
      // A PDF template must end in DocumentException naming the template; fail() catches the case
      // where fillTemplate returns normally.
      manager.fillTemplate( new DataPresentationTemplate( "Scan", "PDF", null ), null, null, null, sales, 0, null, false, tx );
      fail();
    }
    catch( DocumentException e ) {
      assertEquals( "Document template Scan is of unsupported type", e.getMessage() );
    }
  }

  @Test
  public void resetRestoresTheTemplateAnUploadReplaced() throws Exception {
    // Saved before the upload so the reset can be compared against it.
    String file = manager.getTemplatePath( template( "CustomerCard" ), sales, tx ) + "/CustomerCard.html";
    String original = FileUtils.readTextFile( file );
    // The upload's own name upload.html is not kept; its content lands in CustomerCard.html inside
    // the template folder.
    manager.updateTemplate( "CustomerCard", new BinaryResource( "upload.html", "<p>new</p>".getBytes() ), sales, tx );
    assertEquals( "<p>new</p>", FileUtils.readTextFile( file ) );
    manager.resetTemplate( "CustomerCard", sales, tx );
    assertEquals( original, FileUtils.readTextFile( file ) );
  }

  @Test
  public void userDefinedTemplateIsMadeFromAnObjectAndDeleted() throws Exception {
    // DOCTYPE and DOCDATA set the file name and bytes of the template attribute; the bytes are
    // read back below unchanged, markers included.
    IEntity entity = create( "BAS_UDD", new Object[]{ "UDD_Name", "Note", "UDD_Type", "HTML", "UDD_Template.DOCTYPE", "note.html",
        "UDD_Template.DOCDATA", "<<Order.Status>>".getBytes() } );
    DataPresentationTemplate template = manager.createUserDefinedTemplate( entity, server.getExecutionEngine(), new RuntimeModel( sales ) ).getTemplate();
    File folder = new File( manager.getTemplatePath( template, sales, tx ) );
    assertEquals( "<<Order.Status>>", FileUtils.readTextFile( folder + "/note.html" ) );
    // Deleting by entity removes the whole folder, not just the file in it.
    manager.deleteUserDefinedTemplate( entity, sales );
    assertFalse( folder.exists() );
  }

  @Test
  public void extractedResourcesAreLoaded() throws Exception {
    // Index 0 of the group's resources is the template's HTML file, and the version's whole
    // resource map holds two entries.
    assertEquals( "OrderSummary.html", manager.loadResources( groupKey( "OrderSummary" ), sales, tx )[ 0 ].getName() );
    assertEquals( 2, manager.getAllResources( sales, tx ).getMap().size() );
  }

  @Test
  public void updateFromAnOlderVersionPurgesARemovedTemplate() throws Exception {
    File folder = new File( manager.getTemplatePath( template( "CustomerCard" ), sales, tx ) );
    // A fresh load of Sales.xml with CustomerCard taken out serves as the newer version; updating
    // to it deletes that template's folder.
    IDomainVersion newer = DomainFactory.loadDomainVersion( new File( WEBAPP, "WEB-INF/domains/Sales.xml" ) );
    newer.getDocumentTemplates().remove( "CustomerCard" );
    manager.updateResources( sales, newer, tx );
    assertFalse( folder.exists() );
  }

  @Test
  public void copiedVersionResourcesAreDeletedWithTheVersion() throws Exception {
    File file = File.createTempFile( "Sales", ".xml" );
    // A domain element with no children gives a version with no templates of its own, so the
    // OrderSummary group found under it comes from the copy.
    Files.write( file.toPath(), "<domain name=\"Sales\" version=\"2.0\"/>".getBytes() );
    IDomainVersion copy = DomainFactory.loadDomainVersion( file );
    TransactionContext copyTx = new TransactionContext( copy );
    manager.copyVersionResources( copy, sales, copyTx, tx );
    assertNotNull( manager.loadResources( groupKey( "OrderSummary" ), copy, copyTx ) );
    manager.deleteVersionResources( copy, copyTx );
    // After deletion loadResources returns null for the group rather than throwing.
    assertNull( manager.loadResources( groupKey( "OrderSummary" ), copy, copyTx ) );
  }

  @Test
  public void serverInformationListsTheStandInEngine() {
    // getDocEngineInfo lists class names of the loaded document engines; exactly one, the HTML
    // engine, is expected.
    assertArrayEquals( new String[]{ "com.quarevan.docengines.html.HtmlDocumentEngine" }, server.getServerInfo().getDocEngineInfo() );
  }
}
