/*
 * Checks that the rule parser and the full-form printer agree for queries, conditions, expressions
 * and rules. Each input must print to its expected form, and that form must print to itself. A
 * case is a one- or two-element array whose last element is the expected printed form.
 */
package com.quarevan.shared.ruleparser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RuleParserTest {

  /** Every rule-language text the code builds or parses: { text, printed form when it differs }. */
  private static final String[][] QUERIES = {
      { "find BAS_UDIT where BAS_UDIT.Name='Imports'", "FIND BAS_UDIT WHERE BAS_UDIT.Name = 'Imports'" }, { "FIND ALL BAS_UDIT" },
      { "FIND BAS_User_Prefs WHERE BAS_User_Prefs.UserID = 42" }, { "FIND ALL Object ORDER BY Client.Name DESC, Client.Age" } };

  /**
   * Cover keyword case and operator spacing, a doubled quote inside a string, date literals, IS
   * DEFINED with NOT, EXISTS with IN, unary minus and parentheses, functions and reserved words.
   */
  private static final String[][] CONDITIONS = {
      { "Order.Amount>=12.5 and Order.OrderDate<#2024-01-31# OR Order.Status<>'It''s'",
          "Order.Amount >= 12.5 AND Order.OrderDate < #2024-01-31# OR Order.Status <> 'It''s'" },
      { "Order.Status CONTAINS 'O' AND (Order.Status STARTSWITH 'O' OR Order.Status ENDSWITH 'n')" },
      { "Order.DueDate IS DEFINED AND NOT (Order.Priority IS NOT DEFINED)" },
      { "EXISTS Customer (Customer IN Order.Recipients AND Customer.City = 'Paris')" },
      { "(Order.Amount + 1) * 2 > -3 AND WAS_CHANGED(Order.Status) AND TESTING_MODE" },
      { "Screen.Width > 800 AND RegularUser.AccessLevel = 'Operator'" } };

  /**
   * LIST loses the space before its parenthesis. The last case shows that printing adds
   * parentheses by precedence, grouping left to right: a - b * c / 100 + d becomes (a - ((b * c) /
   * 100)) + d.
   */
  private static final String[][] EXPRESSIONS = { { "LIST (Client.Children, ' ', 'FirstName', 'LastName', 'Age')",
      "LIST(Client.Children, ' ', 'FirstName', 'LastName', 'Age')" }, { "LIST_TABLE_START(Client.Children, 'ORDER BY Client.Name DESC')" },
      { "LIST_TABLE_END()" }, { "LIST_LINE(Client.Children, 'ORDER BY Client.Name DESC', ',', ' ', 'FirstName')" },
      { "SUB_DOCUMENT(Client.Children, 'ChildDocumentTemplate')" },
      { "NEXT_SEQUENCE_NMB('ObjectName', 'AutoIncrAttrName', Object.GroupValue, Object.StartValue)" },
      { "Order.Amount - Order.Amount * Order.Discount / 100 + DOMAIN", "(Order.Amount - ((Order.Amount * Order.Discount) / 100)) + DOMAIN" } };

  /**
   * Covers an IF with a single action, an assignment with no condition, and an IF whose THEN joins
   * two actions with AND. Lower-case if and then print in upper case.
   */
  private static final String[][] RULES = {
      { "if Customer IN Order.Recipients AND Customer.ID=42 then WAIT", "IF Customer IN Order.Recipients AND Customer.ID = 42 THEN WAIT" },
      { "Order.NetAmount = Order.Amount * 0.9" },
      { "IF Customer.Code IS DEFINED THEN Customer.Code = UPPER(Customer.Code) AND Customer.City = 'Paris'" } };

  @Test
  public void everyTextPrintsBackToTextThatParsesToTheSameTree() throws Exception {
    for( int kind = 0; kind < 4; kind++ ) {
      // kind indexes the four tables, and print picks the parse method with the same index, so the
      // table order must match print's branches.
      String[][] cases = new String[][][]{ QUERIES, CONDITIONS, EXPRESSIONS, RULES }[ kind ];
      for( int i = 0; i < cases.length; i++ ) {
        // When a case holds one element, the input itself is the expected form.
        String printed = cases[ i ][ cases[ i ].length - 1 ];
        assertEquals( printed, print( kind, cases[ i ][ 0 ] ) );
        // Printing the printed form again must leave it unchanged, so the output is stable under
        // reparsing.
        assertEquals( printed, print( kind, printed ) );
      }
    }
  }

  /**
   * Kinds 0, 1 and 2 pick query, condition and expression parsing. Any other kind parses a rule.
   */
  private static String print( int kind, String text ) throws ParseException {
    if( kind == 0 )
      return RuleParser.parseQuery( text ).toFullForm();
    if( kind == 1 )
      return RuleParser.parseCondition( text ).toFullForm();
    if( kind == 2 )
      return RuleParser.parseExpression( text ).toFullForm();
    return RuleParser.parseRule( text ).toFullForm();
  }
}
