/*
 * Builds rule-language queries with Query. Search conditions added as parse-tree nodes must print
 * as text that parses back to the same text. After FIND ALL Object, the parser must accept only an
 * ORDER BY.
 */
package com.quarevan.shared.domain.configuration.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTIsDefinedExpr;
import com.quarevan.shared.ruleparser.ASTLOPNode;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOPNode;
import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.ruleparser.ASTStringExprNode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ParseException;

import org.junit.Test;

public class QueryTest {

  /**
   * Prefixes the name with Order, so each condition refers to the queried entity.
   */
  private static ASTAttributeIdentifier field( String name ) {
    return new ASTAttributeIdentifier( 0, "Order." + name );
  }

  @Test
  public void gridFiltersPrintAsAQueryThatParsesBack() throws Exception {
    // The query starts with ALL and no condition. The expected text shows that adding conditions
    // drops ALL and puts WHERE before them, keeping the ORDER BY last.
    Query query = Query.createFromRuleLanguageString( "FIND ALL Order ORDER BY Order.OrderDate DESC" );
    // The first condition prints as (Order.Amount >= 12.5 OR Order.DueDate IS NOT DEFINED). Each
    // added condition is parenthesised and joined to the others with AND.
    query.addSearchCondition( new ASTLOPNode( 0, false, new ASTOPNode( 0, field( "Amount" ), new ASTLiteral( 0, "12.5", ASTLiteral.DECIMAL_LITERAL ), ">=" ),
        new ASTIsDefinedExpr( 0, field( "DueDate" ), true ) ), true );
    IPredicateNode notContains = new ASTStringExprNode( 0, field( "Status" ), new ASTLiteral( 0, "Clo" ), "CONTAINS" );
    // negate makes the CONTAINS node print as NOT (...).
    notContains.negate();
    query.addSearchCondition( notContains, true );
    String text = "FIND Order WHERE (Order.Amount >= 12.5 OR Order.DueDate IS NOT DEFINED) AND NOT (Order.Status CONTAINS 'Clo')"
        + " ORDER BY Order.OrderDate DESC";
    assertEquals( text, query.toRuleLanguageString() );
    // Parsing the printed text and printing it again must give the same text, so printer and
    // parser agree.
    assertEquals( text, Query.createFromRuleLanguageString( text ).toRuleLanguageString() );
  }

  @Test
  public void onlySortCriteriaFollowAQueryOnObject() throws Exception {
    ASTOrderByExpression[] sortList = Query.createFromRuleLanguageString( "FIND ALL Object ORDER BY Client.Name DESC" ).getSortList();
    assertEquals( 1, sortList.length );
    assertTrue( sortList[ 0 ].isDescending() );
    // Any token after FIND ALL Object other than ORDER BY, such as a comma or a minus, is refused
    // with ParseException.
    assertThrows( ParseException.class, () -> Query.createFromRuleLanguageString( "FIND ALL Object ," ) );
    assertThrows( ParseException.class, () -> Query.createFromRuleLanguageString( "FIND ALL Object -" ) );
  }
}
