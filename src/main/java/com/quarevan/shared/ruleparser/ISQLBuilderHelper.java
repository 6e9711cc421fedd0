package com.quarevan.shared.ruleparser;

/**
 * The context in which a function call is written as SQL (IFunctionLibrary.toSQL).
 */
public interface ISQLBuilderHelper {
}
