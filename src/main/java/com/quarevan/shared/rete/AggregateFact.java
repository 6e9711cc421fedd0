package com.quarevan.shared.rete;

import com.quarevan.shared.ruleengine.IAggregateValueProvider;
import com.quarevan.shared.utils.UndefinedValue;

/**
 * The fact of an aggregate pattern. Its value is the provider's result for the function pattern,
 * computed when it is first read; a failure is logged through the provider and gives an
 * UndefinedValue.
 */
public class AggregateFact extends Fact {

  private FunctionAggregateFactPattern m_functionPattern;
  private IAggregateValueProvider m_provider;
  private boolean m_calculated;
  private Object m_value;

  /**
   * @param pattern the pattern the fact is filed under: the function pattern itself, or the
   *        InAggregateFactPattern whose candidate paramValue binds
   */
  public AggregateFact( AbstractAggregateFactPattern pattern, ObjectFactParamValue paramValue, FunctionAggregateFactPattern functionPattern,
      IAggregateValueProvider provider ) {
    super( pattern, paramValue, null );
    m_functionPattern = functionPattern;
    m_provider = provider;
  }

  public Object getValue() {
    if( !m_calculated ) {
      try {
        m_value = m_provider.runAggregateQuery( m_functionPattern );
      } catch( Exception e ) {
        m_provider.logMessage( "Unable to calculate " + m_functionPattern.toDebugString() + " due to the exception " + e.getClass().getName() + " "
            + e.getMessage() );
        m_value = new UndefinedValue( null );
      }
      m_calculated = true;
    }
    return m_value;
  }
}
