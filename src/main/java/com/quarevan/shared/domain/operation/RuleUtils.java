package com.quarevan.shared.domain.operation;

import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.ruleengine.ModifyActionStatement;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.ruleengine.WaitActionStatement;
import com.quarevan.shared.ruleparser.ASTShowActionStatement;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.ruleparser.RuleParser;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.openadaptor.util.DateTimeHolder;

/**
 * Parsing of rules, conditions, expressions and template tags. With a domain version, the
 * attribute identifiers of the result are bound to their attributes (an unknown one throws).
 */
public class RuleUtils {

  /** The if-part of the rule, or null when it is only actions. */
  public static IPredicateNode getCondition( Rule rule, IDomainVersion dv, Object unused ) throws Exception {
    IPredicateNode condition = rule.getParsedRule().getCondition();
    if( condition != null )
      bind( condition.getAttributeIdentifiers(), dv );
    return condition;
  }

  /** The IActionStatements of the rule. */
  public static Collection getActions( Rule rule, IDomainVersion dv, Object unused ) throws Exception {
    Vector actions = rule.getParsedRule().getActions();
    for( Iterator it = actions.iterator(); it.hasNext(); ) {
      Object action = it.next();
      if( action instanceof ModifyActionStatement )
        bind( ( ( ModifyActionStatement )action ).getAttributeIdentifiers(), dv );
    }
    return actions;
  }

  /** Throws when the text is not a condition. */
  public static IPredicateNode validatePredicateExpression( String text, IDomainVersion dv ) throws Exception {
    IPredicateNode condition = RuleParser.parseCondition( text );
    bind( condition.getAttributeIdentifiers(), dv );
    return condition;
  }

  /** Throws when the text is not an expression. */
  public static IArithmeticNode validateArithmeticExpression( String expression, IDomainVersion dv ) throws Exception {
    IArithmeticNode node = RuleParser.parseExpression( expression );
    bind( node.getAttributeIdentifiers(), dv );
    return node;
  }

  private static void bind( Collection attributeIdentifiers, IDomainVersion dv ) throws Exception {
    if( dv != null && attributeIdentifiers != null && attributeIdentifiers.size() > 0 )
      SemanticRuleAnalysis.resolveAttributeIdentifiers( attributeIdentifiers, null, dv, null );
  }

  /**
   * True when a rule of the business object reads "IF Obj.attribute IS NOT DEFINED THEN WAIT":
   * the object waits until the attribute is set. Rules that do not parse are skipped.
   */
  public static boolean isRequired( String entityName, String attributeName, IDomainVersion dv ) {
    RuleCollection rules = dv == null ? null : dv.getRuleCollection( new BusinessRuleKey( 5, entityName ) );
    if( rules == null )
      return false;
    String requirement = entityName + "." + attributeName + " IS NOT DEFINED";
    for( Iterator it = rules.getRules().iterator(); it.hasNext(); ) {
      try {
        Rule rule = ( Rule )it.next();
        IPredicateNode condition = rule.getParsedRule().getCondition();
        Vector actions = rule.getParsedRule().getActions();
        if( condition != null && condition.toFullForm().equals( requirement ) && actions.size() == 1
            && actions.firstElement() instanceof WaitActionStatement )
          return true;
      }
      catch( ParseException e ) {
        // not a requirement
      }
    }
    return false;
  }

  /** The parsed tag: the text between the &lt;&lt; and &gt;&gt; delimiters. */
  public static ASTTagStatement getTagStatement( String tagText ) throws ParseException {
    return RuleParser.parseTag( tagText );
  }

  /** True for a SHOW(...) tag. */
  public static boolean isConditionalExpression( String tagText ) {
    return tagText.trim().toUpperCase().matches( "(?s)SHOW\\s*\\(.*" );
  }

  /** The statement and condition of a SHOW tag; null for another tag. */
  public static ASTShowActionStatement.ShowExpression getShowExpression( String tagText ) throws ParseException {
    ASTTagStatement tag = RuleParser.parseTag( tagText );
    if( !tag.isSectionStart() )
      return null;
    ASTShowActionStatement.ShowExpression show = new ASTShowActionStatement.ShowExpression();
    show.m_expression = tag;
    show.m_condition = tag.getShowCondition();
    return show;
  }

  /**
   * The value as a tag shows it: an undefined value as "", a date or timestamp with the format
   * (else the locale's date or time format), a timestamp in the user's time zone, a number with
   * the format as a DecimalFormat pattern. Other values, and numbers without a format, are
   * returned unchanged.
   */
  public static Object formatCalculationResult( Object value, String format, String timezone, BASLocale locale, IArithmeticNode node,
      boolean unused, Object unused2 ) {
    if( value instanceof UndefinedValue )
      return "";
    if( value instanceof Date || value instanceof DateTimeHolder ) {
      boolean isTimestamp = value instanceof DateTimeHolder;
      String pattern = format;
      if( pattern == null && locale != null )
        pattern = isTimestamp ? locale.getTimeFormat() : locale.getDateFormat();
      if( pattern == null )
        pattern = isTimestamp ? TypeUtils.getDefaultDateTimeFormatString() : TypeUtils.getDefaultDateFormatString( null );
      SimpleDateFormat dateFormat = new SimpleDateFormat( pattern );
      if( isTimestamp && timezone != null )
        dateFormat.setTimeZone( TimeZone.getTimeZone( timezone ) );
      return dateFormat.format( isTimestamp ? ( ( DateTimeHolder )value ).getDate() : ( Date )value );
    }
    if( value instanceof Number && format != null )
      return TypeUtils.convertValue( value, String.class, format );
    return value;
  }
}
