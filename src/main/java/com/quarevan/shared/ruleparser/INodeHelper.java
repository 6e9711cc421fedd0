package com.quarevan.shared.ruleparser;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.IDocumentDataSource;
import com.quarevan.shared.functions.IFunctionLibrary;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * What the evaluating side offers the nodes: functions, reserved words, the locale and the
 * current context.
 */
public interface INodeHelper {

  boolean evaluate( IPredicateNode predicate, FactsTuple facts, StringBuffer trace ) throws ParseException;

  /** Now. */
  Date getCurrentDate();

  /** The facts of extra patterns; null when not supported. */
  FactsTuple getFacts( HashSet patterns );

  /** May be null. */
  IDomainVersion getDomainVersion();

  /** May be null. */
  BASLocale getLocale();

  /** The translation of text, or text itself. */
  String getLocaleString( String text );

  /** The library that has the function, or null. */
  IFunctionLibrary getFunctionHandler( String functionName, int nParams );

  Collection getLoggedInUserIds();

  String toSQL( String mode, Collection content, IArithmeticNode node, IDocumentDataSource ds, ISQLBuilderHelper sqlHelper,
      IDatabaseClientInterface dbClient ) throws Exception;

  /** The value of an ASTSystemFunction or ASTReservedWord; throws for any other node. */
  Object calculate( IArithmeticNode node, FactsTuple facts, StringBuffer trace ) throws ParseException;

  /** The fact to use when several match a pattern, or null to take the first. */
  Fact resolveMultipleAttributeFacts( Collection<Fact> facts );

  /** The user's time zone id, or null. */
  String getTimezone();
}
