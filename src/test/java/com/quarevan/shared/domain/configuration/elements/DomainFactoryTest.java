/*
 * Loads the Sales domain XML once per class and checks what DomainFactory builds from it. The
 * checks cover attribute types and choice lists, reference targets and multiplicity, form sections
 * and their layouts, access-level restrictions, entity groups, locales and version info. Every
 * test reads the shared domain version and none changes it, so test order does not matter.
 */
package com.quarevan.shared.domain.configuration.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openadaptor.dataobjects.SDOType;

public class DomainFactoryTest {

  /**
   * Filled once by load before any test runs.
   */
  private static DomainVersionImpl dv;

  @BeforeClass
  public static void load() throws Exception {
    // A relative File resolves against the working directory, so these tests must run from the
    // project root.
    dv = DomainFactory.loadDomainVersion( new File( "src/main/webapp/WEB-INF/domains/Sales.xml" ) );
  }

  private static EntityAttribute attribute( String object, String name ) {
    // Looks the attribute up by name among one entity definition's attributes. The cast assumes
    // the element found is an EntityAttribute.
    return ( EntityAttribute )ConfigurationModelUtils.findElementByName(
        dv.getEntityDefinition( object ).getAttributes(), name );
  }

  @Test
  public void attributesGetTheirTypes() {
    assertEquals( SDOType.DOUBLE, attribute( "Order", "Amount" ).getType() );
    assertEquals( SDOType.DATE, attribute( "Order", "OrderDate" ).getType() );
    assertEquals( SDOType.INT, attribute( "BAS_UDIT", "DataStartsAt" ).getType() );
    // Invoice has a document type rather than one fixed SDOType constant, so it is checked through
    // isDocumentType.
    assertTrue( EntityAttributeType.isDocumentType( attribute( "Order", "Invoice" ).getType() ) );
    // m_choices is read directly and must list the choices in this exact order.
    assertEquals( Arrays.asList( "Open", "Shipped", "Closed" ), attribute( "Order", "Status" ).m_choices );
  }

  @Test
  public void referencesNameTheirTargetAndMultiplicity() {
    EntityAttribute customer = attribute( "Order", "Customer" );
    EntityAttribute recipients = attribute( "Order", "Recipients" );
    assertTrue( customer.isReference() && recipients.isReference() );
    assertFalse( customer.isArray() );
    assertTrue( recipients.isArray() );
    assertEquals( "Customer", recipients.getReferredName() );
  }

  @Test
  public void formsHoldSectionsWithCaptionsAndCells() {
    // getAppropriateForm picks one of the Order forms using the two flags and the Operator access
    // level. The Sales file must yield OrderForm, which has two sections.
    EntityForm form = EntityForm.getAppropriateForm( dv.getEntityDefinition( "Order" ).getForms(), true, false, "Operator" );
    assertEquals( "OrderForm", form.getName() );
    assertEquals( 2, form.getFormSections().size() );
    EntityFormSection delivery = form.getSection( "Delivery" );
    assertEquals( "Delivery", delivery.getLayout().getCaption() );
    // The cell at index 1 of the Delivery layout must hold the Invoice key. The cast assumes
    // m_cells holds LayoutCell objects.
    assertEquals( "Invoice", ( ( FormSectionLayout.LayoutCell )delivery.getLayout().m_cells.get( 1 ) ).m_key );
    // Asking for a section name the form lacks gives null, not an exception.
    assertNull( form.getSection( "Missing" ) );
  }

  @Test
  public void accessLevelRestrictionsApply() {
    AccessLevel operator = dv.getAccessLevel( "Operator" );
    assertFalse( operator.isEntityAccessible( "BAS_UDIT" ) );
    assertFalse( operator.isAttributeAccessible( "RegularUser", "Password" ) );
    assertTrue( operator.isAttributeModifiable( "RegularUser", "LoginName" ) );
  }

  @Test
  public void groupsAndLocalesAreRead() {
    assertTrue( dv.getEntityGroup( "SystemUser" ).hasMember( "RegularUser" ) );
    assertEquals( "dd/MM/yyyy", dv.getLocale( "French" ).getDateFormat() );
    assertEquals( "1.0", dv.getVersionInfo().toString() );
  }
}
