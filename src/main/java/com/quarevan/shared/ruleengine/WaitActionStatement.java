package com.quarevan.shared.ruleengine;

/**
 * The action WAIT, which does nothing; generated rules use it when only their condition matters.
 */
public class WaitActionStatement implements IActionStatement {

  public String toString() {
    return "WAIT";
  }
}
