package com.quarevan.shared.rete;

/**
 * A pattern whose facts are computed over a set of objects (AggregateFact): a function over a list
 * (FunctionAggregateFactPattern) or "object IN list" (InAggregateFactPattern).
 */
public abstract class AbstractAggregateFactPattern implements IFactPattern {
}
