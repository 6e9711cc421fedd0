package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;

/**
 * A condition.
 */
public interface IPredicateNode extends INode {

  /** The truth value against the facts; the trace of the evaluation goes to trace when not null. */
  boolean evaluate( FactsTuple facts, StringBuffer trace, INodeHelper helper ) throws ParseException;

  /** Inverts the node's result in place; the text then reads NOT (...). */
  void negate();
}
