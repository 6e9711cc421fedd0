/*
 * Evaluates parsed expressions against a FactsTuple using four function libraries. It checks date,
 * maths, text and financial functions, plus the static helpers that read attribute info from
 * facts. A proxy INodeHelper handles each system function: it calculates every parameter node,
 * then dispatches on the function name and argument count. Each test adds its facts to a fresh
 * tuple, each under object id 7.
 */
package com.quarevan.shared.functions;

import static com.quarevan.shared.functions.AbstractFunctionLibrary.getAttributeInfo;
import static com.quarevan.shared.functions.AbstractFunctionLibrary.getObjectType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.functions.AbstractFunctionLibrary.AttributeInfo;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTSystemFunction;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.RuleParser;
import com.quarevan.shared.utils.UndefinedValue;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class FunctionLibrariesTest {

  /**
   * Searched in this order, so a function name and arity found in more than one library goes to
   * the earliest.
   */
  private static final IFunctionLibrary[] LIBRARIES = { new DateFunctionLibrary(), new MathsFunctionLibrary(),
      new TextFunctionLibrary(), new FinancialFunctionLibrary() };

  /** Calculates a function with the first library that has it, as WebRuleEvaluator does. */
  private static final INodeHelper HELPER = ( INodeHelper )Proxy.newProxyInstance( INodeHelper.class.getClassLoader(),
      new Class[]{ INodeHelper.class }, ( proxy, method, args ) -> {
        ASTSystemFunction function = ( ASTSystemFunction )args[ 0 ];
        Vector values = new Vector();
        // Parameters are calculated first, recursively through the same proxy, so nested calls
        // such as UPPER(CONCAT(...)) resolve from the inside out.
        for( Object node : function.getParameters() )
          values.add( ( ( IArithmeticNode )node ).calculate( ( FactsTuple )args[ 1 ], null, ( INodeHelper )proxy ) );
        int i = 0;
        // The loop needs some library to have the name and arity. Otherwise the index runs past
        // the array and throws ArrayIndexOutOfBoundsException.
        while( !LIBRARIES[ i ].hasFunction( function.getFunctionName(), values.size() ) )
          i++;
        return LIBRARIES[ i ].calculate( function.getFunctionName(), values.toArray(), null );
      } );

  /**
   * JUnit makes one instance per test method, so each test starts with an empty tuple.
   */
  private final FactsTuple facts = new FactsTuple();

  private void fact( String path, Object value ) {
    // The pattern comes from the parsed path and the value from id 7. That is why getAttributeInfo
    // later reports 7 as the entity id.
    facts.addFact( new Fact( new ASTAttributeIdentifier( 0, path ).getAttributeFactPattern(), new ObjectFactParamValue( 7L ), value ) );
  }

  private Object calc( String expression ) throws Exception {
    return RuleParser.parseExpression( expression ).calculate( facts, null, HELPER );
  }

  @Test
  public void datesMoveByDaysAndGiveTheirParts() throws Exception {
    SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd" );
    fact( "Order.OrderDate", format.parse( "2024-01-15" ) );
    // Lower-case names are accepted. From 15 January, 30 days is 16 days to the end of January
    // plus 14, which gives 14 February.
    assertEquals( "2024-02-14", format.format( ( Date )calc( "add_days(Order.OrderDate, 30)" ) ) );
    // 2024 is a leap year, so January's 31 days plus February's 29 give 60, returned as an
    // Integer.
    assertEquals( 60, calc( "DAYS_BETWEEN('2024-01-01', '2024-03-01')" ) );
    // DueDate has no fact, so the undefined argument gives an undefined result rather than an
    // exception.
    assertTrue( calc( "ADD_DAYS(Order.DueDate, 1)" ) instanceof UndefinedValue );
  }

  @Test
  public void mathsRoundsHalfUpAndPicksExtremes() throws Exception {
    // 2.345 rounded to two places gives 2.35, returned as a Double.
    assertEquals( 2.35, calc( "ROUND(2.345, 2)" ) );
    // Integer literals come back as Long, so max of 3, 7 and 5 is 7L.
    assertEquals( 7L, calc( "max(3, 7, 5)" ) );
  }

  @Test
  public void textCountsUndefinedAsEmpty() throws Exception {
    fact( "Customer.Name", "Acme" );
    // City has no fact and counts as empty text, so CONCAT gives Acme- and UPPER gives ACME-.
    assertEquals( "ACME-", calc( "UPPER(CONCAT(Customer.Name, '-', Customer.City))" ) );
    // LENGTH of the undefined City is 0, as an Integer.
    assertEquals( 0, calc( "LENGTH(Customer.City)" ) );
  }

  @Test
  public void financialRatesArePercentages() throws Exception {
    // NET_PRICE takes 15 percent off 200, so 200 - 30 = 170.0.
    assertEquals( 170.0, calc( "NET_PRICE(200, 15)" ) );
    // ADD_TAX adds 20 percent to 100, so 100 + 20 = 120.0.
    assertEquals( 120.0, calc( "ADD_TAX(100, 20)" ) );
  }

  @Test
  public void attributeInfoNamesTheObjectOfTheFirstArgument() throws Exception {
    fact( "Order.Amount", new UndefinedValue( null ) );
    fact( "SystemUser", new EntityIdAndName( 3L, "RegularUser" ) );
    AttributeInfo info = getAttributeInfo( params( "Order.Amount" ), facts );
    // Concatenates the entity name, id 7 from the fact, the attribute name and a value part that
    // prints as null for the undefined value.
    assertEquals( "Order7Amountnull", info.m_entityName + info.m_entityId + info.m_attrName + info.m_attrValue );
    // For a bare object path, the type comes from the EntityIdAndName fact, which here is
    // RegularUser.
    assertEquals( "RegularUser", getObjectType( params( "SystemUser" ), facts ) );
    // Status has no fact, so no info is found and null is returned.
    assertNull( getAttributeInfo( params( "Order.Status" ), facts ) );
  }

  /**
   * Wraps one identifier in a list, the parameter form that the static helpers take.
   */
  private static List params( String path ) {
    return Arrays.asList( new ASTAttributeIdentifier( 0, path ) );
  }
}
