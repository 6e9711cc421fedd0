package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.FunctionAggregateFactPattern;

/**
 * Computes the values of aggregate facts: on the web by asking the server, on the server by running
 * the aggregate over the rule process's objects.
 */
public interface IAggregateValueProvider {

  Object runAggregateQuery( FunctionAggregateFactPattern pattern ) throws Exception;

  void logMessage( String message );
}
