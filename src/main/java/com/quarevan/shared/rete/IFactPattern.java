package com.quarevan.shared.rete;

import java.io.Serializable;

/**
 * A kind of fact that a rule node needs. Patterns are gathered in HashSets, and facts are looked up
 * under rebuilt patterns, so every pattern compares by value.
 */
public interface IFactPattern extends Serializable {

  /** The text of the pattern in log messages. */
  String toDebugString();
}
