package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;

/**
 * An expression giving a value.
 */
public interface IArithmeticNode extends INode {

  /**
   * The value against the facts: an UndefinedValue when a value read is missing. The trace of
   * the calculation goes to trace when not null.
   */
  Object calculate( FactsTuple facts, StringBuffer trace, INodeHelper helper ) throws ParseException;
}
