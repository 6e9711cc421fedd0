/*
 * Checks RuleUtils. A tag statement carries a format that formatCalculationResult applies to
 * dates, to times in a given time zone, to numbers and to undefined values. SHOW tags start
 * sections and CLOSE SHOW ends them. An arithmetic expression validates as such but is refused as
 * a predicate.
 */
package com.quarevan.shared.domain.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quarevan.shared.ruleparser.ASTShowActionStatement;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Date;

import org.junit.Test;
import org.openadaptor.util.DateTimeHolder;

public class RuleUtilsTest {

  /**
   * Parses the tag, then formats the given value with the tag's format and arithmetic node. The
   * value is passed in, not computed from the tag's expression.
   */
  private static Object format( String tag, Object value, String timezone ) throws Exception {
    ASTTagStatement statement = RuleUtils.getTagStatement( tag );
    return RuleUtils.formatCalculationResult( value, statement.getFormat(), timezone, null, statement.getArithmeticNode(), false, null );
  }

  @Test
  public void tagsFormatTheirValues() throws Exception {
    assertEquals( "05/01/1970", format( "Order.OrderDate 'dd/MM/yyyy'", TypeUtils.convertValue( "1970-01-05", Date.class, null ), null ) );
    // Epoch 0 shown in GMT+02:00 is 02:00 on 1 January 1970, so the time zone argument shifts the
    // formatted time.
    assertEquals( "1970-01-01 02:00", format( "NOW() 'yyyy-MM-dd HH:mm'", new DateTimeHolder( new Date( 0 ) ), "GMT+02:00" ) );
    // The value is formatted as given and not doubled, because the expression is not evaluated:
    // 1234.5 with the pattern 0.00 gives 1234.50.
    assertEquals( "1234.50", format( "Order.Amount * 2 '0.00'", Double.valueOf( 1234.5 ), null ) );
    // An undefined value formats as an empty string.
    assertEquals( "", format( "Order.Amount", new UndefinedValue( null ), null ) );
  }

  @Test
  public void showTagsOpenSectionsThatCloseShowEnds() throws Exception {
    // Leading spaces and a lower-case show are accepted.
    assertTrue( RuleUtils.isConditionalExpression( " show (Order.Amount > 10)" ) );
    ASTShowActionStatement.ShowExpression show = RuleUtils.getShowExpression( "SHOW(Order.Amount > 10)" );
    assertNotNull( show.m_condition );
    assertTrue( show.m_expression.isSectionStart() && RuleUtils.getTagStatement( "SHOW(Order.Amount > 10)" ).isSectionStart() );
    // A format followed by CLOSE SHOW marks the end of a section.
    assertTrue( RuleUtils.getTagStatement( "Order.Amount '0' CLOSE SHOW" ).isSectionEnd() );
  }

  @Test
  public void anExpressionIsNotACondition() throws Exception {
    assertNotNull( RuleUtils.validateArithmeticExpression( "Order.Amount + 1", null ) );
    assertThrows( Exception.class, () -> RuleUtils.validatePredicateExpression( "Order.Amount + 1", null ) );
  }
}
