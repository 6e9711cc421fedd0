/*
 * Checks EntityImpl, built on the Order attribute list of the Sales domain, together with
 * EntityTemplateImpl. Document attributes are read and written through dotted sub-paths, and
 * unknown attributes are refused. A template writes through to the entity it wraps. Each test
 * builds a fresh entity, so values never leak between tests.
 */
package com.quarevan.shared.domain.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;

public class EntityImplTest {

  private static IEntityDefinition order;

  @BeforeClass
  public static void load() throws Exception {
    order = DomainFactory.loadDomainVersion( new File( "src/main/webapp/WEB-INF/domains/Sales.xml" ) ).getEntityDefinition( "Order" );
  }

  @Test
  public void documentPartsAreReachedByDottedPaths() throws Exception {
    EntityImpl entity = new EntityImpl( "Order", 7, 1, order.getAttributes() );
    // A document part reads as null until it is set.
    assertNull( entity.getAttributeValue( "Invoice.DOCTYPE" ) );
    entity.setAttributeValue( "Invoice.DOCTYPE", "invoice.pdf" );
    entity.setAttributeValue( "Invoice.DOCDATA", new byte[]{ 1, 2 } );
    assertEquals( "invoice.pdf", entity.getAttributeValue( "Invoice.DOCTYPE" ) );
    assertArrayEquals( new byte[]{ 1, 2 }, ( byte[] )entity.getAttributeValue( "Invoice.DOCDATA" ) );
    // The document attribute itself reads as a DataObject array, and the dotted paths reach its
    // DOCTYPE and DOCDATA parts. DOCDATA is typed OPAQUE.
    assertTrue( entity.getAttributeValue( "Invoice" ) instanceof DataObject[] );
    assertEquals( SDOType.OPAQUE, entity.getTypeForPath( "Invoice.DOCDATA" ) );
  }

  @Test( expected = InvalidParameterException.class )
  public void unknownAttributesAreRefused() throws Exception {
    // Price is not an Order attribute in the Sales file, so setAttributeValue throws
    // InvalidParameterException.
    new EntityImpl( "Order", 7, 1, order.getAttributes() ).setAttributeValue( "Price", "12" );
  }

  @Test
  public void templateWritesToTheEntityItWraps() throws Exception {
    EntityImpl entity = new EntityImpl( "Order", 7, 1, order.getAttributes() );
    EntityTemplateImpl template = new EntityTemplateImpl( entity );
    template.setAttributeValue( "Invoice.DOCTYPE", "a.txt" );
    // The value set through the template is visible on the wrapped entity.
    assertEquals( "a.txt", entity.getAttributeValue( "Invoice.DOCTYPE" ) );
    assertSame( entity, template.getEntity() );
    // A template that DomainFactory makes from a definition alone wraps no entity, so getEntity is
    // null.
    assertNull( ( ( EntityTemplateImpl )DomainFactory.createEntityTemplate( order ) ).getEntity() );
  }
}
