/*
 * Checks rule-engine parts against the Sales domain. These are ObjectTreeNode ordering, how
 * SemanticRuleAnalysis binds attribute identifiers to entity attributes, and which entity owns an
 * IN aggregate pattern.
 */
package com.quarevan.shared.ruleengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.rete.InAggregateFactPattern;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class RuleEngineTest {

  private static IDomainVersion sales;

  @BeforeClass
  public static void loadSales() throws Exception {
    sales = DomainFactory.loadDomainVersion( new File( "src/main/webapp/WEB-INF/domains/Sales.xml" ) );
  }

  /**
   * Every node gets an entity with no attributes, the same 0 and the same context info, so only
   * the name and id tell nodes apart.
   */
  private static ObjectTreeNode node( String name, long id ) {
    return new ObjectTreeNode( new EntityImpl( name, id, 0, new Vector() ), 0, new WSContextInfo( 1 ) );
  }

  @Test
  public void nodeOrderKeepsDistinctObjectsWithTheSameIdx() {
    // Four nodes go in and one repeats. The set keeps Customer 1, Customer 2 and Order 1, so the
    // ordering separates nodes by name and id and treats the repeat as equal.
    TreeSet nodes = new TreeSet( Arrays.asList( node( "Customer", 1 ), node( "Customer", 2 ), node( "Order", 1 ), node( "Customer", 1 ) ) );
    assertEquals( 3, nodes.size() );
  }

  @Test
  public void bindsPathsThroughReferencesAndLeavesBareNamesUnbound() throws Exception {
    ASTAttributeIdentifier name = new ASTAttributeIdentifier( 0, "Order.Customer.Name" );
    ASTAttributeIdentifier bare = new ASTAttributeIdentifier( 0, "Customer" );
    // Order.Customer.Name follows the Customer reference, so the bound attribute's parent is
    // Customer. The bare name Customer is an entity, not an attribute, and stays unbound. Passing
    // the same identifier twice is accepted.
    SemanticRuleAnalysis.resolveAttributeIdentifiers( Arrays.asList( name, bare, name ), null, sales, null );
    assertEquals( "Customer", name.getEntityAttribute().getParent().getName() );
    assertNull( bare.getEntityAttribute() );
  }

  @Test( expected = Exception.class )
  public void unknownAttributeThrows() throws Exception {
    // Customer has no Amount attribute in the Sales file, so resolution throws.
    SemanticRuleAnalysis.resolveAttributeIdentifiers( Arrays.asList( new ASTAttributeIdentifier( 0, "Order.Customer.Amount" ) ), null, sales, null );
  }

  @Test
  public void ownerOfAnInListIsTheMemberType() {
    // Pattern for Customer being a member of Order.Recipients. The aggregate object's key leads to
    // the member type, so the owner is Customer, not Order.
    InAggregateFactPattern in = new InAggregateFactPattern( new ASTAttributeIdentifier( 0, "Customer" ).getAttributeFactPattern(),
        new ASTAttributeIdentifier( 0, "Order.Recipients" ).getAttributeFactPattern() );
    assertEquals( "Customer", new DomainVersionHelper( sales ).getOwnerName( in.getAggregateObjectPattern().getParameterKey() ) );
  }
}
