/*
 * Checks the rete fact classes. FactsTuple must find facts by pattern. Attribute and list patterns
 * must build the right keys and paths. Partial ids must be padded, and WSContextInfo must merge
 * and match correctly. An aggregate pattern must print as rule text that parses back to the same
 * condition.
 */
package com.quarevan.shared.rete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarevan.shared.ruleparser.RuleParser;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class FactsTest {

  private static Vector names( Object... names ) {
    return new Vector( Arrays.asList( names ) );
  }

  /**
   * Builds a pattern for Name reached from Order through Customer. objectName replaces the second
   * entry of the second name list, and contextInfo and related vary per test while the first path
   * list stays fixed.
   */
  private static AttributeFactPattern customerName( String objectName, int contextInfo, IFactPattern related ) {
    return new AttributeFactPattern( new ObjectFactParamKey( names( "Order", "Customer" ), names( "Order", objectName ), contextInfo ), "Name", related );
  }

  @Test
  public void tupleFindsFactsUnderAnEqualRebuiltPattern() {
    FactsTuple tuple = new FactsTuple();
    // Two facts under equal patterns but with different ids are both kept.
    tuple.addFact( new Fact( customerName( "Customer", 1, null ), new ObjectFactParamValue( 1L ), "Ann" ) );
    tuple.addFact( new Fact( customerName( "Customer", 1, null ), new ObjectFactParamValue( 2L ), "Bob" ) );
    // The lookup pattern differs in object name and has a related pattern, yet it finds both facts
    // in insertion order. Neither difference separates the patterns for lookup.
    Vector facts = ( Vector )tuple.getFacts( customerName( "Client", 1, new ReferenceListChangePattern( null, 0 ) ) );
    assertEquals( 2, facts.size() );
    assertEquals( "Ann", ( ( Fact )facts.get( 0 ) ).getValue() );
  }

  @Test
  public void tupleKeepsPatternsApartByContextAndKind() {
    FactsTuple tuple = new FactsTuple();
    tuple.addFact( new Fact( customerName( "Customer", 1, null ), new ObjectFactParamValue(), "Ann" ) );
    // Context info 8 instead of 1 makes a different pattern, so nothing is found.
    assertTrue( tuple.getFacts( customerName( "Customer", 8, null ) ).isEmpty() );
    // Wrapping the same attribute pattern in a RefListFactPattern makes another kind of pattern,
    // so nothing is found.
    assertTrue( tuple.getFacts( new RefListFactPattern( customerName( "Customer", 1, null ) ) ).isEmpty() );
  }

  @Test
  public void listPatternKeyIsCompositeWithTheListAttributeLast() {
    ObjectFactParamKey client = new ObjectFactParamKey( "Client", "Client", 1 );
    RefListFactPattern list = new RefListFactPattern( new AttributeFactPattern( client, "Children", null ) );
    assertFalse( client.isComposite() );
    // The list pattern's key appends the list attribute Children to the owner path Client.
    assertEquals( names( "Client", "Children" ), list.getParameterKey().getPathNames() );
    assertEquals( "Client.Children", list.getAttributePath() );
  }

  @Test
  public void partialValuePadsIdsToThePathWithNull() {
    ObjectFactParamKey key = new ObjectFactParamKey( names( "Order", "Customer", "Account" ), names( "Order", "Customer", "Account" ), 1 );
    // Ids given for the first path step only are padded with null up to the key's three steps, so
    // [7] becomes [7, null, null].
    assertEquals( names( 7L, null, null ), new ObjectFactParamValue( names( 7L ) ).createPartialValue( key ).getIds() );
  }

  @Test
  public void mergeAddsFlagsAndAMissingReferrer() {
    WSContextInfo info = new WSContextInfo( 1 );
    WSContextInfo member = new WSContextInfo( 16 );
    member.setReferrer( "Order", 5, "Recipients" );
    // Merging an equal type changes nothing and returns false. Merging type 16 with a referrer
    // adds its bit, so 1 | 16 = 17, takes over the referrer and returns true.
    assertFalse( info.merge( new WSContextInfo( 1 ) ) );
    assertTrue( info.merge( member ) );
    assertEquals( 17, info.getType() );
    assertTrue( info.isCompatible( 16, "Order", 5, "Recipients" ) );
  }

  @Test
  public void isCompatibleChecksTheReferrerOnlyWhenGiven() {
    WSContextInfo info = new WSContextInfo( 16 );
    info.setReferrer( "Order", 5, "Recipients" );
    // 16 | 32 = 48 includes the stored 16 bit, so it matches, while 1 does not. A null referrer
    // skips the referrer check.
    assertTrue( info.isCompatible( 16 | 32, null, -1, null ) );
    assertFalse( info.isCompatible( 1, null, -1, null ) );
    // When a referrer is given it must match, and id 6 differs from the stored 5.
    assertFalse( info.isCompatible( 16, "Order", 6, "Recipients" ) );
  }

  @Test
  public void aggregateRuleStringParsesBack() throws Exception {
    String text = "EXISTS Customer (Customer IN Order.Recipients AND Customer.City = 'Paris')";
    // Takes the single required pattern of the EXISTS condition. Its rule text and the source are
    // compared after parsing and printing, so spacing and case need not match.
    FunctionAggregateFactPattern pattern = ( FunctionAggregateFactPattern )RuleParser.parseCondition( text ).getRequiredFactPatterns( null ).iterator().next();
    assertEquals( RuleParser.parseCondition( text ).toFullForm(), RuleParser.parseCondition( pattern.toRuleString() ).toFullForm() );
  }
}
