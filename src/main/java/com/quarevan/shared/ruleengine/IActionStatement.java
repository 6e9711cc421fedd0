package com.quarevan.shared.ruleengine;

/**
 * An action of a rule, run when its condition holds: ModifyActionStatement or WaitActionStatement.
 */
public interface IActionStatement {
}
