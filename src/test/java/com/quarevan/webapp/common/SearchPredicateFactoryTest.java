/*
 * Builds search conditions for single attributes of Order through SearchPredicateFactory and
 * checks their full text. The session and servlet context are dynamic proxies that only keep
 * attributes. Each expected text is also parsed back inside a FIND query, so a condition passes
 * only if it is valid query syntax that reads back unchanged.
 */
package com.quarevan.webapp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.RuleParser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * The condition of a search value per kind of attribute, on Sales' Order, for a user with no locale;
 * text, choices and single references are searched through HTTP (ThinFormsTest).
 */
public class SearchPredicateFactoryTest {

  private IDomainVersion dv = DomainFactory.loadDomainVersion( new File( "src/main/webapp/WEB-INF/domains/Sales.xml" ) );
  private HttpSession session = ( HttpSession )attributeHolder( HttpSession.class );
  private ServletContext context = ( ServletContext )attributeHolder( ServletContext.class );

  /**
   * Declares Exception because the field initializers above, which load the domain, run as part of
   * every constructor.
   */
  public SearchPredicateFactoryTest() throws Exception {
  }

  /** Answers getAttribute and setAttribute from a map, any other call with null. */
  private static Object attributeHolder( Class type ) {
    HashMap attributes = new HashMap();
    // Each proxy gets its own map, so session and context attributes stay apart; setAttribute
    // stores its pair and then, like every method other than getAttribute, returns null.
    return Proxy.newProxyInstance( type.getClassLoader(), new Class[]{ type }, ( proxy, method, args ) -> {
      if( method.getName().equals( "setAttribute" ) )
        attributes.put( args[ 0 ], args[ 1 ] );
      return method.getName().equals( "getAttribute" ) ? attributes.get( args[ 0 ] ) : null;
    } );
  }

  private IPredicateNode predicate( String attributeName, String value ) throws Exception {
    return SearchPredicateFactory.createPredicate( "Order", attributeName, value, null, dv.getEntityDefinition( "Order" ).getAttributes(),
        dv, session, context );
  }

  /** The condition's text, which a query also reads back unchanged. */
  private void assertCondition( String expected, String attributeName, String value ) throws Exception {
    assertEquals( expected, predicate( attributeName, value ).toFullForm() );
    // The condition has to read back unchanged when it is parsed after "FIND Order WHERE ".
    assertEquals( expected, RuleParser.parseQuery( "FIND Order WHERE " + expected ).getCondition().toFullForm() );
  }

  @Test
  public void numbersAndDatesEqualTheValueInTheUsersFormat() throws Exception {
    // 1500 typed as a whole number is written as the double 1500.0, and the date is written
    // between # signs in year-month-day form.
    assertCondition( "Order.Amount = 1500.0", "Amount", "1500" );
    assertCondition( "Order.OrderDate = #2024-01-15#", "OrderDate", "2024-01-15" );
  }

  @Test
  public void arrayReferenceIsSearchedWithExists() throws Exception {
    // Watchers holds several customers, so the text is matched inside an EXISTS over Customer,
    // with CONTAINS on Name.
    assertCondition( "EXISTS Customer (Customer IN Order.Watchers AND Customer.Name CONTAINS 'Ac')", "Watchers", "Ac" );
  }

  @Test
  public void blankUnknownOrMistypedValueGivesNoCondition() throws Exception {
    // An empty value, an attribute that Order lacks and a number with trailing letters each give
    // null rather than an error.
    assertNull( predicate( "ShipCity", "" ) );
    assertNull( predicate( "Nothing", "x" ) );
    assertNull( predicate( "Amount", "12abc" ) );
  }
}
