package com.quarevan.shared.functions;

import com.quarevan.shared.data.FunctionDescription;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.ParseException;

import java.util.Collection;
import java.util.HashSet;

/**
 * A set of functions of the rule language, found by name through INodeHelper.getFunctionHandler.
 */
public interface IFunctionLibrary {

  String getName();

  /** True when the library has the function; the name matches case-insensitively, nParams is 0 for none. */
  boolean hasFunction( String fnName, int nParams );

  /** One name and help text per function. */
  FunctionDescription[] getAvailableFunctions();

  /** The value of the function for the evaluated arguments; params is null when there are none. */
  Object calculate( String fnName, Object[] params, INodeHelper helper ) throws ParseException;

  /** The SQL form of a call, or null when the library has none. */
  String toSQL( String fnName, Collection argNodes, ISQLBuilderHelper helper ) throws Exception;

  /** The facts the call needs beyond those of its argument nodes, or null. */
  HashSet getRequiredFactPatterns( String fnName, Collection params );
}
