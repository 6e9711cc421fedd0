/*
 * Loads the Sales domain for each test instance. Checks that its stored queries cover every entity
 * and reparse to the same entity, and that Order's rule collection has dynamic rules that each
 * parse into one action.
 */
package com.quarevan.shared.domain.configuration.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quarevan.shared.ruleparser.ASTRule;
import com.quarevan.shared.ruleparser.RuleParser;

import java.io.File;
import java.util.HashSet;

import org.junit.Test;

public class SalesQueriesAndRulesTest {

  /**
   * A field initializer runs inside the constructor. That is why the constructor declares throws
   * Exception, and why the file is loaded again for each test method.
   */
  private DomainVersionImpl dv = DomainFactory.loadDomainVersion( new File( "src/main/webapp/WEB-INF/domains/Sales.xml" ) );

  public SalesQueriesAndRulesTest() throws Exception {
  }

  @Test
  public void everyObjectHasANamedQueryThatParses() throws Exception {
    HashSet queried = new HashSet();
    for( Object query : dv.m_queries.values() ) {
      String on = ( ( Query )query ).getQueryOnName();
      // Printing the query and parsing it back must name the same entity that getQueryOnName
      // reports.
      assertEquals( on, RuleParser.parseQuery( ( ( Query )query ).toRuleLanguageString() ).getEntityName() );
      queried.add( on );
    }
    // The set of queried entity names must equal the set of entity definition keys. Every entity
    // therefore has a query, and no query names an unknown entity.
    assertEquals( dv.m_entityDefinitions.keySet(), queried );
  }

  @Test
  public void objectRulesParseIntoConditionAndOneAction() throws Exception {
    // The BusinessRuleKey built from 5 and an entity name selects the collection. Order's has
    // dynamic rules, and Customer's has none.
    RuleCollection order = dv.getRuleCollection( new BusinessRuleKey( 5, "Order" ) );
    assertEquals( true, order.hasDynamicRules() );
    assertFalse( dv.getRuleCollection( new BusinessRuleKey( 5, "Customer" ) ).hasDynamicRules() );
    for( Object rule : order.m_rules )
      assertEquals( 1, RuleParser.parseRule( ( ( Rule )rule ).getRuleString() ).getActions().size() );
    ASTRule first = RuleParser.parseRule( ( ( Rule )order.m_rules.get( 0 ) ).getRuleString() );
    // Only the first rule's condition text is pinned down here.
    assertEquals( "Order.Amount > 1000", first.getCondition().toFullForm() );
  }
}
