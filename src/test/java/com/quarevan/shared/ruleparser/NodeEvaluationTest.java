/*
 * Parses conditions and expressions with RuleParser and evaluates them against a FactsTuple of
 * Order and Screen facts, all under object id 1. A proxy INodeHelper answers function and
 * reserved-word calls. The tests therefore exercise comparison and text operators, undefined
 * handling, arithmetic on numbers, text and dates, and how EXISTS and IN read the values of
 * aggregate facts added to the tuple.
 */
package com.quarevan.shared.ruleparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarevan.shared.rete.AbstractAggregateFactPattern;
import com.quarevan.shared.rete.AggregateFact;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.FunctionAggregateFactPattern;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.ruleengine.IAggregateValueProvider;
import com.quarevan.shared.utils.UndefinedValue;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;

public class NodeEvaluationTest {

  /** Answers functions and reserved words with true, the rest with null. */
  private static final INodeHelper HELPER = ( INodeHelper )Proxy.newProxyInstance( INodeHelper.class.getClassLoader(),
      new Class[]{ INodeHelper.class }, ( proxy, method, args ) -> method.getName().equals( "calculate" ) ? Boolean.TRUE : null );

  /**
   * Rebuilt for each test method and filled by addFacts, so facts added by one test are never seen
   * by another.
   */
  private FactsTuple facts = new FactsTuple();

  @Before
  public void addFacts() throws Exception {
    addFact( "Order.Amount", Double.valueOf( 100 ) );
    addFact( "Order.Status", "Open" );
    // The date comes from evaluating a date literal, so it compares equal with values from other
    // #...# literals.
    addFact( "Order.OrderDate", value( "#2024-01-31#" ) );
    // Priority has a fact whose value is undefined, while DueDate and Discount have no fact at
    // all. The tests treat both cases as undefined.
    addFact( "Order.Priority", new UndefinedValue( null ) );
    // Width is stored as text, yet Screen.Width > 800 holds. As strings, 1024 would sort before
    // 800, so the comparison must be numeric.
    addFact( "Screen.Width", "1024" );
  }

  private void addFact( String path, Object value ) {
    facts.addFact( new Fact( new ASTAttributeIdentifier( 0, path ).getAttributeFactPattern(), new ObjectFactParamValue( Long.valueOf( 1 ) ), value ) );
  }

  private boolean holds( String condition ) throws ParseException {
    return RuleParser.parseCondition( condition ).evaluate( facts, new StringBuffer(), HELPER );
  }

  private Object value( String expression ) throws ParseException {
    return RuleParser.parseExpression( expression ).calculate( facts, null, HELPER );
  }

  @Test
  public void comparisonsTextOperatorsAndFunctions() throws Exception {
    // WAS_CHANGED and DOMAIN both reach the helper, which answers true.
    assertTrue( holds( "Order.Amount >= 100 AND Screen.Width > 800 AND WAS_CHANGED(Order.Status) AND DOMAIN" ) );
    assertTrue( holds( "Order.Status STARTSWITH 'Op' AND Order.Status ENDSWITH 'en' AND Order.Status CONTAINS 'pe'" ) );
    // = is case sensitive, since open does not match Open, and Open contains no x.
    assertFalse( holds( "Order.Status = 'open' OR Order.Status CONTAINS 'x'" ) );
  }

  @Test
  public void undefinedValuesAndLogicalOperators() throws Exception {
    assertTrue( holds( "Order.Priority IS NOT DEFINED AND Order.Status IS DEFINED AND Order.DueDate IS NOT DEFINED" ) );
    // The undefined Priority makes the comparison false, and Status = Open makes the NOT false, so
    // the OR is false.
    assertFalse( holds( "Order.Priority = 'High' OR NOT (Order.Status = 'Open')" ) );
    // Discount has no fact, and arithmetic with an undefined operand gives UndefinedValue.
    assertTrue( value( "Order.Amount * Order.Discount" ) instanceof UndefinedValue );
  }

  @Test
  public void arithmeticOnNumbersTextAndDates() throws Exception {
    // Precedence applies: 2 + 2 * 1 = 4, then 100 / 4 = 25, then 25 - 5 = 20, as a Double.
    assertEquals( Double.valueOf( 20 ), value( "Order.Amount / (2 + 2 * 1) - 5" ) );
    // + with a text operand concatenates.
    assertEquals( "Is Open", value( "'Is ' + Order.Status" ) );
    // Adding 10 to a date moves it ten days, so 31 January becomes 10 February.
    assertEquals( value( "#2024-02-10#" ), value( "Order.OrderDate + 10" ) );
    // Date minus date gives the day count as a Long, so 10 February minus 31 January is 10.
    assertEquals( Long.valueOf( 10 ), value( "#2024-02-10# - Order.OrderDate" ) );
    // The stored date has no time part, so it is before 10:00 on the same day and equal to the
    // plain date literal.
    assertTrue( holds( "Order.OrderDate < #2024-01-31 10:00:00# AND Order.OrderDate = #2024-01-31#" ) );
  }

  @Test
  public void existsAndInTakeTheValueOfTheirAggregateFacts() throws Exception {
    IPredicateNode exists = RuleParser.parseCondition( "EXISTS Customer (Customer IN Order.Recipients AND Customer.City = 'Paris')" );
    // Takes the single required pattern of the EXISTS condition. The IN condition's pattern is
    // taken the same way below.
    FunctionAggregateFactPattern pattern = ( FunctionAggregateFactPattern )exists.getRequiredFactPatterns( HELPER ).iterator().next();
    IPredicateNode in = RuleParser.parseCondition( "Customer IN Order.Recipients" );
    AbstractAggregateFactPattern inPattern = ( AbstractAggregateFactPattern )in.getRequiredFactPatterns( HELPER ).iterator().next();
    // With no aggregate fact in the tuple, EXISTS is false.
    assertFalse( exists.evaluate( facts, null, HELPER ) );
    // Each aggregate fact gets its value from a provider that returns true for the EXISTS pattern
    // and false for the IN pattern. The evaluations then follow those values.
    facts.addFact( new AggregateFact( pattern, new ObjectFactParamValue(), pattern, provider( Boolean.TRUE ) ) );
    facts.addFact( new AggregateFact( inPattern, new ObjectFactParamValue(), pattern, provider( Boolean.FALSE ) ) );
    assertTrue( exists.evaluate( facts, null, HELPER ) );
    assertFalse( in.evaluate( facts, null, HELPER ) );
  }

  private static IAggregateValueProvider provider( Object value ) {
    // Answers every method of IAggregateValueProvider with value, whatever the arguments.
    return ( IAggregateValueProvider )Proxy.newProxyInstance( IAggregateValueProvider.class.getClassLoader(),
        new Class[]{ IAggregateValueProvider.class }, ( proxy, method, args ) -> value );
  }
}
