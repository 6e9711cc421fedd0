/*
 * Implements the percentage-based financial functions. All three start from the same share, amount
 * times rate divided by 100, and differ only in what they return. For example, amount 200 and rate
 * 20 give a share of 40, so PERCENT returns 40, NET_PRICE 160 and ADD_TAX 240.
 */
package com.quarevan.shared.functions;

import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.UndefinedValue;

/**
 * Financial functions of the rule language; rates are in percent and results are not rounded
 * (see ROUND). An undefined argument gives an undefined result.
 */
public class FinancialFunctionLibrary extends AbstractFunctionLibrary {

  public FinancialFunctionLibrary() {
    super( "FinancialFunctions" );
    addFunction( "PERCENT", 2, "Parameters:\n1) An amount\n2) A rate in percent\n\n" +
        "Return:    that percentage of the amount\nExample: PERCENT (Order.Amount, 20)" );
    addFunction( "NET_PRICE", 2, "Parameters:\n1) A price\n2) A discount in percent\n\n" +
        "Return:    the price less the discount\nExample: NET_PRICE (Order.Amount, Order.Discount)" );
    addFunction( "ADD_TAX", 2, "Parameters:\n1) A net amount\n2) A tax rate in percent\n\n" +
        "Return:    the amount plus the tax\nExample: ADD_TAX (Order.NetAmount, 20)" );
  }

  protected Object calculateFunction( String fnName, Object[] args ) throws ParseException {
    if( hasUndefined( args ) )
      return new UndefinedValue( null );
    double amount = toDouble( fnName, args[ 0 ] );
    double share = amount * toDouble( fnName, args[ 1 ] ) / 100;
    if( fnName.equals( "PERCENT" ) )
      return Double.valueOf( share );
    // Only registered names pass the base class's hasFunction check, so any name other than
    // NET_PRICE here is ADD_TAX.
    return Double.valueOf( fnName.equals( "NET_PRICE" ) ? amount - share : amount + share );
  }
}
