/*
 * Checks the XML that the form, custom form, search form and search commands answer over HTTP. The
 * data is stored directly through ServerManager's persistence manager in start. Each request goes
 * through form or assertFound, which log in as admin first. store builds and saves objects from
 * name-value pairs and answers references that later stores and assertions use.
 */
package com.quarevan.webapp.thin.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.EntityImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The commands of forms and search, through HTTP. */
public class ThinFormsTest {

  private static WebTestServer web = new WebTestServer();
  /**
   * Ids of the orders made in start, used to request their forms and to check search rows.
   */
  private static long turku;
  private static long tartu;
  private static long closed;

  /** Orders to Turku (open, small, for customer Zeta) and Tartu (open, large) and Turku (closed), both for Omega. */
  @BeforeClass
  public static void start() throws Exception {
    web.start();
    // Depot is Turku's destination, and its coordinates appear in the map cell test.
    ObjectReference depot = store( "Place", new Object[]{ "Name", "Depot", "Latitude", 51.5, "Longitude", -0.12 } );
    ObjectReference zeta = store( "Customer", new Object[]{ "Name", "Zeta", "City", "Turku" } );
    ObjectReference omega = store( "Customer", new Object[]{ "Name", "Omega", "City", "Tartu" } );
    // Zeta is Turku's customer and both customers are its recipients, so its reference table has
    // two rows.
    turku = store( "Order", new Object[]{ "Customer", zeta, "Recipients", new ObjectReference[]{ zeta, omega }, "Destination", depot,
        "Amount", 50.0, "Status", "Open", "ShipCity", "Turku" } ).m_objectId;
    tartu = store( "Order", new Object[]{ "Customer", omega, "Amount", 2000.0, "Status", "Open", "ShipCity", "Tartu" } ).m_objectId;
    closed = store( "Order", new Object[]{ "Customer", omega, "Status", "Closed", "ShipCity", "Turku" } ).m_objectId;
  }

  @AfterClass
  public static void stop() throws Exception {
    web.stop();
  }

  /** Stores the object of the names and values; a reference value is an ObjectReference or an array of them. */
  private static ObjectReference store( String objectName, Object[] values ) throws Exception {
    IDomainVersion sales = ServerManager.getInstance().getDomainVersion( "Sales" );
    EntityImpl entity = new EntityImpl( objectName, -1, 0, sales.getEntityDefinition( objectName ).getAttributes() );
    // Names and values alternate, so the array length must be even and every name must be a
    // String.
    for( int i = 0; i < values.length; i += 2 ) {
      Object value = values[ i + 1 ];
      // A single reference is wrapped in a one-element array so that it goes through setReferences
      // like a list.
      if( value instanceof ObjectReference )
        value = new ObjectReference[]{ ( ObjectReference )value };
      if( value instanceof ObjectReference[] )
        entity.setReferences( ( String )values[ i ], ( ObjectReference[] )value );
      else
        entity.setAttributeValue( ( String )values[ i ], value );
    }
    // The reference carries the id taken from the stored result.
    return new ObjectReference( objectName, ServerManager.getInstance().getPersistenceManager().storeEntity( sales, entity ).getId() );
  }

  /**
   * objectId is an Object, so long ids, the int 999 and null all fit; null leaves object_id out,
   * as a new form needs.
   */
  private static String form( Object objectId, String formName, String formContext ) throws Exception {
    web.login( "admin", "admin" );
    return web.post( "<form object_name=\"Order\"" + ( objectId == null ? "" : " object_id=\"" + objectId + "\"" ) + " form_name=\""
        + formName + "\" form_context=\"" + formContext + "\"/>" );
  }

  /** The search by the values finds exactly the orders of the ids. */
  private static void assertFound( String values, long[] ids ) throws Exception {
    web.login( "admin", "admin" );
    String reply = web.post( "<search object_name=\"Order\" form_name=\"OrderSearch\">" + values + "</search>" );
    // count must equal the number of ids, so an extra match fails the test even when every
    // expected row is present.
    assertTrue( reply, reply.startsWith( "<grid object_name=\"Order\" mode=\"display\" count=\"" + ids.length + "\">" ) );
    for( int i = 0; i < ids.length; i++ )
      assertTrue( reply, reply.contains( "<row id=\"" + ids[ i ] + "\" object_name=\"Order\">" ) );
  }

  // forms

  @Test
  public void newFormAnswersAnUnsavedObjectWithTheChoices() throws Exception {
    String reply = form( null, "OrderSheet", "new" );
    // The context "new" is answered as "create", and the unsaved object's id starts with a minus
    // sign.
    assertTrue( reply, reply.startsWith( "<form_data form_context=\"create\" object_name=\"Order\" form_name=\"OrderSheet\" object_id=\"-" ) );
    assertTrue( reply.contains( "<choice value=\"Shipped\">Shipped</choice>" ) );
  }

  @Test
  public void editFormHoldsTheValuesAndTheReferenceTableRows() throws Exception {
    // Removes the space-and-line-break pairs between elements so the checks can span several
    // elements.
    String reply = form( turku, "OrderSheet", "edit" ).replace( " \r\n", "" );
    assertTrue( reply, reply.contains( "<attribute_data attribute_name=\"ShipCity\"><standard_attribute_data data_type=\"STRING\">"
        + "<attribute_data_val>Turku</attribute_data_val>" ) );
    // A reference value shows the type, the id, then @ and the customer's display text.
    assertTrue( reply.matches( "(?s).*<attribute_data_val>Customer:\\d+@Zeta Turku </attribute_data_val>.*" ) );
    // The Recipients table is a Customer grid owned by this order and holds both recipients.
    assertTrue( reply.matches( "(?s).*<grid object_name=\"Customer\" style=\"table\" owner_name=\"Order\" owner_id=\"" + turku
        + "\" attribute_name=\"Recipients\" count=\"2\">.*<cell name=\"Name\">Zeta</cell>.*<cell name=\"Name\">Omega</cell>.*" ) );
  }

  @Test
  public void viewFormIsReadOnly() throws Exception {
    assertTrue( form( tartu, "OrderSheet", "view" ).contains( "<section name=\"Main\" caption=\"Order\" read_only=\"true\">" ) );
  }

  /** Large hides when the amount is below 1000. */
  @Test
  public void sectionIsHiddenWhileItsConditionIsTrue() throws Exception {
    // Turku's amount of 50 is below 1000, so Large is left out; Tartu's 2000 includes it.
    assertFalse( form( turku, "OrderSheet", "edit" ).contains( "<section name=\"Large\"" ) );
    assertTrue( form( tartu, "OrderSheet", "edit" ).contains( "<section name=\"Large\"" ) );
  }

  @Test
  public void formAnswersItsTour() throws Exception {
    assertTrue( form( null, "OrderSheet", "new" ).contains( "<tour><step target=\"Amount\">The amount of the order</step></tour>" ) );
  }

  @Test
  public void customFormIsPublishedWithTheObjectsValues() throws Exception {
    String reply = form( turku, "OrderCard", "view" );
    // The custom form is answered with the URL of a published file, which published fetches.
    assertTrue( reply, reply.contains( "<custom_form url=\"published/Order_OrderCard_" ) );
    // The published text holds the order's city.
    assertEquals( "<div class=\"order\">Order to Turku <button class=\"k-button\">Edit</button></div>\n", published( reply ) );
    // each showing of the order's photo writes one and the same file
    long pictured = store( "Order", new Object[]{ "ShipCity", "Pori", "Photo.DOCTYPE", "dot.png", "Photo.DOCDATA", "png".getBytes() } ).m_objectId;
    String card = published( form( pictured, "OrderCard", "view" ) );
    // The image file's name is made of word characters and ends in .png, like the stored DOCTYPE.
    assertTrue( card, card.matches( "(?s).*Pori.*<img src=\"\\w+\\.png\">.*" ) );
    // A second showing gives the same text, image name included.
    assertEquals( card, published( form( pictured, "OrderCard", "view" ) ) );
  }

  /** The text of the custom form that the form's reply names. */
  private static String published( String reply ) throws Exception {
    // Takes the url from the reply, with (?s) letting .* cross line breaks, and fetches that file
    // from the server.
    return web.get( reply.replaceAll( "(?s).*url=\"([^\"]*)\".*", "$1" ) );
  }

  /** OrderLinks shows Contacts as a checkbox list, Branches as a tree (through Customer.Branches) and Buyer in CustomerForm. */
  @Test
  public void formHoldsCheckboxListTreeAndEmbeddedForm() throws Exception {
    ObjectReference kiel = store( "Customer", new Object[]{ "Name", "Kiel" } );
    // Hub's branch is Kiel, so the tree shows Kiel under Hub.
    ObjectReference hub = store( "Customer", new Object[]{ "Name", "Hub", "City", "Bonn", "Branches", kiel } );
    String reply = form( store( "Order", new Object[]{ "Contacts", kiel, "Branches", hub, "Buyer", hub } ).m_objectId, "OrderLinks", "edit" )
        .replace( " \r\n", "" );
    // Kiel, the order's contact, is a selected row of the checkbox list.
    assertTrue( reply, reply.contains( "<row id=\"" + kiel.m_objectId + "\" object_name=\"Customer\" selected=\"true\"><cell name=\"Name\">Kiel" ) );
    // The tree starts at Hub, the order's branch, and its child node is Kiel, reached through
    // Customer.Branches.
    assertTrue( reply.contains( "<tree_ref attribute_name=\"Branches\" query_on_name=\"Customer\"><node object_name=\"Customer\" object_id=\""
        + hub.m_objectId + "\"><text>Customer:" + hub.m_objectId + "@Hub Bonn </text><node object_name=\"Customer\" object_id=\"" + kiel.m_objectId ) );
    // The embedded form's City field is named from Buyer and City and holds Hub's city, Bonn.
    assertTrue( reply.contains( "<attribute_data attribute_name=\"BAS_REF_ATTR_Buyer_City\"><standard_attribute_data data_type=\"STRING\">"
        + "<attribute_data_val>Bonn</attribute_data_val>" ) );
  }

  // map cells

  @Test
  public void mapCellHoldsTheAddressOfItsPlace() throws Exception {
    // The cell text is Depot's latitude and longitude joined by @.
    assertTrue( form( turku, "OrderSheet", "view" ).contains( "<cell type=\"4\" extra_key=\"Destination#12\">51.5@-0.12</cell>" ) );
    // The chart's markup sits escaped inside an attribute value.
    assertTrue( form( tartu, "OrderSheet", "view" ).contains( "max=&quot;4000&quot;/&gt;&lt;/chart&gt;\">" ) );
  }

  // search

  @Test
  public void searchFormAnswersItsFieldsAndOperations() throws Exception {
    web.login( "admin", "admin" );
    String reply = web.post( "<search_form object_name=\"Order\" form_name=\"OrderSearch\"/>" ).replace( " \r\n", "" );
    // The search form answers with the search context and begins with the ShipCity field of its
    // Main section.
    assertTrue( reply, reply.startsWith( "<form_data form_context=\"search\" object_name=\"Order\" form_name=\"OrderSearch\" object_id=\"1\">"
        + "<section name=\"Main\" caption=\"Orders\"><layout><attribute_data attribute_name=\"ShipCity\">" ) );
    // Search and Clear are listed in that order, on lines ending in CR LF.
    assertTrue( reply.contains( "<operation type=\"8\" name=\"Search\" object_name=\"Order\"/>\r\n<operation type=\"9\" name=\"Clear\"" ) );
  }

  @Test
  public void searchByTwoFieldsFindsTheObjectsMatchingBoth() throws Exception {
    // "Tur" matches both turku and closed, and Status Open leaves only turku.
    assertFound( "<value name=\"ShipCity\">Tur</value><value name=\"Status\">Open</value>", new long[]{ turku } );
  }

  @Test
  public void searchByReferenceFindsTheObjectsReferringToTheMatch() throws Exception {
    // Omega is the customer of tartu and closed; turku lists Omega only among its recipients, so
    // it is not found.
    assertFound( "<value name=\"Customer\">Omega</value>", new long[]{ tartu, closed } );
  }

  // errors

  @Test
  public void unknownFormAnswersAnError() throws Exception {
    // An unknown form name answers an error that names the form and the object.
    assertEquals( "<error>Form Nope not found in object Order</error>", form( turku, "Nope", "edit" ) );
  }

  @Test
  public void unknownObjectAnswersAnError() throws Exception {
    // No order has the id 999.
    assertEquals( "<error>Unable to find the record. The record may have been deleted.</error>", form( 999, "OrderSheet", "edit" ) );
  }
}

