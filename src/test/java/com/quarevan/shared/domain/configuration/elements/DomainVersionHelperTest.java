/*
 * Wraps the loaded Sales domain version in a DomainVersionHelper. It checks group membership, how
 * dotted paths resolve through references, and which presentation handler an attribute gets on a
 * form section.
 */
package com.quarevan.shared.domain.configuration.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class DomainVersionHelperTest {

  private static DomainVersionHelper helper;

  @BeforeClass
  public static void load() throws Exception {
    helper = new DomainVersionHelper( DomainFactory.loadDomainVersion( new File( "src/main/webapp/WEB-INF/domains/Sales.xml" ) ) );
  }

  @Test
  public void groupMembershipFollowsTheGroup() {
    assertTrue( helper.isGroupMember( "SystemUser", "RegularUser" ) );
    assertFalse( helper.isGroupMember( "SystemUser", "Customer" ) );
  }

  @Test
  public void pathFollowsReferencesToTheLastAttribute() {
    // analysePath walks from Order through its Customer reference. The final Name attribute
    // therefore belongs to the Customer entity, not to Order.
    EntityAttribute name = helper.findAttribute( helper.analysePath( "Order.Customer.Name", null, null ) );
    assertEquals( "Customer", name.getParent().getName() );
    assertEquals( "Name", name.getName() );
    // Amount is not a reference, so the path cannot continue to Name, and findAttribute gives null
    // rather than throwing.
    assertNull( helper.findAttribute( helper.analysePath( "Order.Amount.Name", null, null ) ) );
  }

  @Test
  public void referenceAttributesGetReferencePresentation() {
    // The handler type follows the attribute. The Customer reference gets the reference handler.
    assertTrue( helper.getPresentationHandler( "Order", "Customer", "OrderForm", "Main" ) instanceof ReferencePresentationInfoHandler );
    Object amount = helper.getPresentationHandler( "Order", "Amount", "OrderForm", "Main" );
    // The second check rules out the reference handler, so Amount must get the general handler
    // itself.
    assertTrue( amount instanceof GeneralPresentationInfoHandler && !( amount instanceof ReferencePresentationInfoHandler ) );
  }
}
