/*
 * Evaluates rule-language conditions, arithmetic expressions, modify actions and text templates
 * for a web request. Each entry point resolves the node's attribute identifiers against the
 * session's domain version and asks the node which fact patterns it needs. It then fills a
 * FactsTuple from the context entities, the logged-in user, the system settings, the screen
 * values, or aggregate queries sent to the execution engine. The node evaluates or calculates
 * against those facts through a WebNodeHelper, which supplies system functions and function
 * libraries. processTemplate first unwraps or drops conditional SHOW sections, then replaces each
 * remaining tag with its formatted value. Most failures are logged to the console and returned as
 * false, null or empty text.
 */
package com.quarevan.webapp.common;

import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IDocumentDataSource;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.functions.AbstractFunctionLibrary;
import com.quarevan.shared.functions.DateFunctionLibrary;
import com.quarevan.shared.functions.FinancialFunctionLibrary;
import com.quarevan.shared.functions.IFunctionLibrary;
import com.quarevan.shared.functions.MathsFunctionLibrary;
import com.quarevan.shared.functions.TextFunctionLibrary;
import com.quarevan.shared.rete.AbstractAttributeFactPattern;
import com.quarevan.shared.rete.AggregateFact;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.FunctionAggregateFactPattern;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.rete.RefListFactPattern;
import com.quarevan.shared.rete.ReferenceListChangePattern;
import com.quarevan.shared.ruleengine.IActionStatement;
import com.quarevan.shared.ruleengine.IAggregateValueProvider;
import com.quarevan.shared.ruleengine.ModifyActionStatement;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTReservedWord;
import com.quarevan.shared.ruleparser.ASTShowActionStatement;
import com.quarevan.shared.ruleparser.ASTSystemFunction;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ILocaleProvider;
import com.quarevan.webapp.thin.audit.EncoderValueStore;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;

/**
 * Holds the per-request context for rule evaluation: the entities the rules read and write, a
 * locale provider for formatting, and optional screen values. The logged-in user and the system
 * settings are cached on the instance after first use, so one evaluator reused across several
 * calls fetches each of them at most once, provided the fetch succeeds.
 */
public class WebRuleEvaluator
{
	
	/**
	 * The same Vector is handed by reference to every WebNodeHelper and to the fact-building
	 * methods. executeModifyAction writes only into its first element. TYPE and modify actions
	 * refuse to run unless it holds exactly one element.
	 */
	protected Vector contextEntities; // an entity or an entity template
	/**
	 * May be null. Tag formatting then gets a null locale, and WebNodeHelper returns strings
	 * untranslated.
	 */
	protected ILocaleProvider localeProvider; 
	
	/**
	 * The four libraries are static, so every evaluator and every request share one instance of
	 * each. WebNodeHelper.getFunctionHandler searches them in declaration order: date, maths,
	 * text, then financial.
	 */
	private static DateFunctionLibrary dateFunctions = new DateFunctionLibrary(); 
	private static MathsFunctionLibrary mathsFunctions = new MathsFunctionLibrary(); 
	private static TextFunctionLibrary textFunctions = new TextFunctionLibrary(); 
	private static FinancialFunctionLibrary financialFunctions = new FinancialFunctionLibrary(); 
	// a script element, or an event handler attribute such as onerror= in a tag
	private static final Pattern SCRIPT_MARKUP = Pattern.compile("<script\\b|<[a-z][^>]*\\son\\w+\\s*=", Pattern.CASE_INSENSITIVE);
	
	//lazily resolved
	private transient IEntity systemSettings;
	/**
	 * Filled by addAttributeFact the first time a pattern needs the value, and kept for later
	 * calls on this evaluator. A failed lookup leaves the field null, so the next pattern that
	 * needs it tries again.
	 */
	private transient IEntity loggedInUser;
	
	/**
	 * Only the screen-dimension constructor sets these three fields. With the other constructors a
	 * Screen.Width, Screen.Height or Screen.Orientation pattern yields no fact at all.
	 */
	private String screenWidth;
	private String screenHeight;
	private String screenOrientation;
	
	
	/**
	 * This rule evaluator must be used in the context of a user request.
	 * @param localeProvider
	 */
	public WebRuleEvaluator(ILocaleProvider localeProvider)
	{
		// Starts with an empty context, so modify actions are refused (size is not 1) and
		// attribute patterns find no entities unless the user, system settings or screen supply
		// them.
		this.localeProvider = localeProvider;
		this.contextEntities = new Vector();
	}
	
	/**
	 * The input Vector is copied, so later changes to the caller's list do not affect this
	 * evaluator. When it is null the field stays null; addAttributeFact and executeModifyAction
	 * test for that before reading it.
	 */
	public WebRuleEvaluator(Vector contextEntities, ILocaleProvider localeProvider)
	{
		this.localeProvider = localeProvider;
		if(contextEntities==null) 
			return;
		this.contextEntities = new Vector(contextEntities);
	}


	/**
	 * An entity wins over a template when both are given, so the context holds at most one
	 * element. Passing two nulls gives an empty context.
	 */
	public WebRuleEvaluator(IEntity contextEntity, IEntityTemplate contextEntityTemplate, ILocaleProvider localeProvider)
	{
		this.contextEntities = new Vector();
		if(contextEntity != null)
			this.contextEntities.add(contextEntity);
		else if (contextEntityTemplate != null)
			this.contextEntities.add(contextEntityTemplate);
	
		this.localeProvider = localeProvider;
	}

	/**
	 * Leaves contextEntities and localeProvider null. Evaluators built this way can answer Screen
	 * patterns, but context attributes resolve to nothing.
	 */
	public WebRuleEvaluator(String screenWidth, String screenHeight, String screenOrientation)
	{
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.screenOrientation = screenOrientation;
	}

	/**
	 * Returns true only when every prerequisite is found and the condition itself evaluates to
	 * true. A missing domain version, access level name, access level, unresolved attributes or
	 * any exception during evaluation all give false. changedAttribute is handed to the helper, so
	 * WAS_CHANGED can compare against it.
	 */
	public boolean evaluateCondition(IPredicateNode condition, String changedAttribute, HttpSession session, ServletContext servletContext)
	{
		IDomainVersion domainVersion = null;
		try {
			domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
		}
		catch(Exception e) {
		}
		// Exceptions from the lookup are swallowed above, so a thrown error and a null result end
		// the same way here.
		if (domainVersion == null)
		{
			System.err.println("Unable to obtain business space version when evaluating condition");
			return false;
		}
		String accessLevelName = null;
		try {
			accessLevelName = WebAppUtils.getAccessLevelName(session);
		}
		catch(Exception e) {
		}
		if (accessLevelName == null)
		{
			System.err.println("Unable to obtain access level when calculating expression");
			return false;
		}
		AccessLevel accessLevel = domainVersion.getAccessLevel(accessLevelName);
		if (accessLevel == null)
		{
			System.err.println("Unable to obtain access level "+accessLevelName+" when calculating expression");
			return false;
		}
		// Resolution binds each identifier in the condition to its entity attribute in the domain
		// version. This must happen before getFactsForNode, which builds the required patterns
		// from those bindings.
		Collection attributeIdentifiers = condition.getAttributeIdentifiers();
		if(attributeIdentifiers!=null && attributeIdentifiers.size()>0)
		{
			try
			{
				SemanticRuleAnalysis.resolveAttributeIdentifiers(attributeIdentifiers, null, domainVersion, null);
			}
			catch(Exception e)
			{
				System.err.println("Unable to resolve attributes when evaluating condition "+condition.toFullForm());
				return false;
			}
		}
		// Collects the trace text that the condition nodes append while evaluating. It is printed
		// with the result below.
		StringBuffer buffer = new StringBuffer();
		System.out.println("Evaluating condition "+condition.toFullForm());
		boolean result = false;
		try 
		{
			//build a fact table here
			FactsTuple facts = getFactsForNode(condition, false, accessLevel, session, servletContext);
			//evaluate the condition
			result = condition.evaluate(facts, buffer, new WebNodeHelper(changedAttribute, contextEntities,localeProvider, session, servletContext));
		}
		catch(Exception e)
		{
			System.err.println("Exception evaluating condition "+condition.toFullForm()+ " " + e.getClass().getName()+ " "+e.getMessage());
		}
		System.out.println("Condition evaluated to "+(result?"true:":"false:")+buffer.toString());
		return result;
	}
	
	/**
	 * Looks up the raw condition text in the cache first, so identical text is parsed and
	 * evaluated once per cache. A condition that fails to parse (a null node) is cached as false.
	 * A thrown exception is logged and returns false without storing anything, so that text is
	 * retried on the next call.
	 */
	public boolean evaluateConditionText(String condition, String changedAttribute, EncoderValueStore evaluationCache, HttpSession session, ServletContext servletContext)
	{
		IPredicateNode conditionNode = null;
		try
		{
			if(evaluationCache!=null && evaluationCache.hasCached(condition))
				return evaluationCache.cachedResult(condition);
			conditionNode = RuleUtils.validatePredicateExpression(condition, null);
			// A parse that yields no node is treated as false rather than as an error, and that
			// false is stored just below like any other result.
			boolean result =  (conditionNode==null)? false : evaluateCondition(conditionNode, changedAttribute, session, servletContext);
			if (evaluationCache!=null)
				evaluationCache.store(condition, result);
			return result;
		}
		catch(Exception e)
		{
			System.err.println("Exception evaluating condition "+condition+ " " + e.getClass().getName()+ " "+e.getMessage());
		}
		return false;
	}

	
	/**
	 * Returns the calculated value, or null when the domain version, access level or attribute
	 * resolution is missing, or when calculation throws. applyAccessLevel decides whether
	 * attribute values hidden by the access level are read or replaced by undefined values;
	 * processTemplate's tags pass true.
	 */
	public Object calculateExpression(IArithmeticNode arithmeticNode, boolean applyAccessLevel, HttpSession session, ServletContext servletContext)
	{
		IDomainVersion domainVersion = null;
		try {
			domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
		}
		catch(Exception e) {
		}
		if (domainVersion == null)
		{
			System.err.println("Unable to obtain business space version when calculating expression");
			return null;
		}
		
		String accessLevelName = null;
		try {
			accessLevelName = WebAppUtils.getAccessLevelName(session);
		}
		catch(Exception e) {
		}

		if (accessLevelName == null)
		{
			System.err.println("Unable to obtain access level when calculating expression");
			return null;
		}
		
		AccessLevel accessLevel = domainVersion.getAccessLevel(accessLevelName);
		if (accessLevel == null)
		{
			System.err.println("Unable to obtain access level "+accessLevelName+" when calculating expression");
			return null;
		}
		
		// Identifiers must be bound before getFactsForNode asks the node for its fact patterns, as
		// in evaluateCondition.
		Collection attributeIdentifiers = arithmeticNode.getAttributeIdentifiers();
		if(attributeIdentifiers!=null && attributeIdentifiers.size()>0)
		{
			try
			{
				SemanticRuleAnalysis.resolveAttributeIdentifiers(attributeIdentifiers, null, domainVersion, null);
			}
			catch(Exception e)
			{
				System.err.println("Unable to resolve attributes when calculating expression "+arithmeticNode.toFullForm());
				return null;
			}
		}
		StringBuffer buffer = new StringBuffer();
		System.out.println("Calculating expression "+arithmeticNode.toFullForm());
		Object result = null;
		try 
		{
			//build a fact table here
			FactsTuple facts = getFactsForNode(arithmeticNode, applyAccessLevel, accessLevel, session, servletContext);
			//calculate the expression
			WebNodeHelper nodeHelper = new WebNodeHelper(null, contextEntities,localeProvider, session, servletContext);
			// The helper is given no changed attribute, so WAS_CHANGED and WAS_CHANGED_TO inside
			// an expression always calculate to false.
			result = arithmeticNode.calculate(facts, buffer, nodeHelper);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.err.println("Exception calculating expression "+arithmeticNode.toFullForm()+ " " + e.getClass().getName()+ " "+e.getMessage());
		}
		System.out.println(buffer.toString());
		return result;
	}


	/**
	 * Calculates the action's expression and stores the converted result in the single context
	 * entity or template. Returns true once the value has been set. It returns false when the
	 * context is ambiguous, the attribute cannot be resolved, the target is a reference, document
	 * or picture attribute, or an exception occurs. The caller supplies the domain version and
	 * access level, and facts are collected without applying the access level.
	 */
	public boolean executeModifyAction(ModifyActionStatement action, String changedAttribute, IDomainVersion domainVersion, AccessLevel accessLevel, HttpSession session, ServletContext servletContext)
	{
		// with more than one context entity the result would be ambiguous
		if (contextEntities != null && contextEntities.size()!=1)
		{
			System.err.println("Ambiguous context for modify action "+action.toFullForm()+" Value will not be set.");
			return false;
		}

		// Binding must happen before getModifyExpression and getRequiredFactPatterns are used
		// below, because both depend on the resolved attributes.
		Collection attributeIdentifiers = action.getAttributeIdentifiers();
		if(attributeIdentifiers!=null && attributeIdentifiers.size()>0)
		{
			try
			{
				SemanticRuleAnalysis.resolveAttributeIdentifiers(attributeIdentifiers, null, domainVersion, null);
			}
			catch(Exception e)
			{
				System.err.println("Unable to resolve attributes when executing action "+action.toFullForm());
				return false;
			}
		}		
		StringBuffer buffer = new StringBuffer();
		System.out.println("Executing action "+action.toFullForm());
		try 
		{
			// validate the action
			IArithmeticNode modifyExpression = action.getModifyExpression();
			EntityAttribute attribute = action.getAttribute();
			// Only plain value attributes can be assigned here. A missing expression or attribute
			// also ends the action quietly with false.
			if(modifyExpression==null || attribute==null || attribute.isReference() || EntityAttributeType.isDocumentOrPictureType(attribute.getType()))
				return false;

			//get fact patterns required for the action
			WebNodeHelper nodeHelper = new WebNodeHelper(changedAttribute, contextEntities,localeProvider, session, servletContext);
			HashSet requiredFacts = modifyExpression.getRequiredFactPatterns(nodeHelper);
			//build a fact table here
			FactsTuple facts = collectFacts(requiredFacts,modifyExpression, false, accessLevel, session, servletContext);
			//calculate the expression	
			Object newValue = modifyExpression.calculate(facts, buffer, nodeHelper);
			//convert it to the right value
			newValue = TypeUtils.convertValue(newValue, attribute.classForType(), null);
			// Conversion to the attribute's class happens first, then an undefined result is
			// unwrapped to a plain value (printed as undefined), so the entity never receives the
			// UndefinedValue wrapper itself.
			newValue = UndefinedValue.getValue(newValue); 
			System.out.println("New value is "+(newValue==null?"undefined":newValue.toString()));
			//set it
			String attributeName = attribute.getName();

			// With a null context the size check at the top was skipped, so this check stops
			// firstElement from being called on null. It comes after the calculation has already
			// run.
			if (contextEntities==null) return false;
			Object contextEntity = contextEntities.firstElement();

			// An element that is neither a template nor an entity is skipped, yet the method still
			// reports true.
			if (contextEntity instanceof IEntityTemplate)
			{
				IEntityTemplate template = (IEntityTemplate)contextEntity;
				template.setAttributeValue(attributeName, newValue);
			}
			else if (contextEntity instanceof IEntity)
			{
				IEntity entity = (IEntity)contextEntity;
				entity.setAttributeValue(attributeName, newValue);
			}
			return true;
		}
		catch(Exception e)
		{
			System.err.println("Exception executing action "+action.toFullForm()+ " " + e.getClass().getName()+ " "+e.getMessage());
		}
		return false;
	}

	/**
	 * Parses the text as a rule's action part and runs it only when it yields exactly one
	 * statement and that statement is a modify action. Zero or several statements, other action
	 * kinds and parse exceptions all return false.
	 */
	public boolean executeActionText(String action, String changedAttribute, IDomainVersion domainVersion, AccessLevel accessLevel, HttpSession session, ServletContext servletContext)
	{
		Collection actionStatements = null;
		try
		{
			actionStatements = RuleUtils.getActions(new Rule(action), domainVersion, null);
			// An action text holding two assignments is rejected as a whole; none of its
			// statements is run.
			if(actionStatements==null || actionStatements.size()!=1)
				return false;
			IActionStatement actionStatement = (IActionStatement)actionStatements.iterator().next();
			if(!(actionStatement instanceof ModifyActionStatement))
			{
				//we only support modify actions in the web context
				System.err.println("Invalid action to execute "+action);
				return false; 
			}
			return executeModifyAction((ModifyActionStatement)actionStatement, changedAttribute, domainVersion, accessLevel, session, servletContext);
		}
		catch(Exception e)
		{
			System.err.println("Invalid action to execute "+action);
		}
		return false;
	}
	
	/**
	 * Runs a rule's modify actions when its condition holds. A rule with no condition is treated
	 * as always satisfied. Non-modify actions are skipped without notice. The result is true if at
	 * least one modify action set a value, so false can mean a failed condition, a failed lookup,
	 * or actions that all declined.
	 */
	public boolean executeRule(Rule rule, String changedAttribute, IDomainVersion domainVersion, AccessLevel accessLevel, HttpSession session, ServletContext servletContext)
	{
		//evaluate rule conditions
		System.out.println("Evaluating rule "+rule.getName());
		System.out.println(rule.getRuleString());
		//evaluate its conditions
		IPredicateNode condition = null;
		Collection actionStatements = null;
		try
		{
			condition = RuleUtils.getCondition(rule, domainVersion, null);
		}
		catch(Exception e)
		{
			System.err.println("Exception getting condition for rule "+rule.getName()+ " " + e.getClass().getName()+ " "+e.getMessage());
			return false;
		}
		// The condition goes through evaluateCondition, which looks up its own domain version and
		// access level from the session. The domainVersion and accessLevel parameters only reach
		// the actions below.
		if (condition != null)
		{
			boolean conditionValidated = evaluateCondition(condition, changedAttribute, session, servletContext);
			if(!conditionValidated)
			{
				System.err.println("Condition for rule "+rule.getName()+" evaluated to false");
				return false;
			}
		}
		//otherwise, execute the rule
		try
		{
			boolean somethingChanged = false;
			// Each modify action runs independently, so a failing action does not stop the ones
			// after it.
			actionStatements = RuleUtils.getActions(rule, domainVersion, null);
			if(actionStatements!=null)
			{
				for(Iterator iter = actionStatements.iterator() ; iter.hasNext() ; )
				{
					IActionStatement actionStatement = (IActionStatement)iter.next();
					if(actionStatement instanceof ModifyActionStatement)
						if(executeModifyAction((ModifyActionStatement)actionStatement, changedAttribute, domainVersion, accessLevel, session, servletContext))
							somethingChanged = true;
				}
			}
			return somethingChanged;
		}
		catch(Exception e)
		{
			System.err.println("Exception getting actions for rule "+rule.getName()+ " " + e.getClass().getName()+ " "+e.getMessage());
		}
		return false;
	}
	
	/**
	 * Replaces each tag in the template with its calculated, formatted value. Tags are first
	 * looked for in plain form. Only if none are found are the HTML-escaped delimiters &lt;&lt;
	 * and &gt;&gt; tried, and one mode is then used for the whole template. Conditional sections
	 * are handled before values are calculated, so tags inside hidden sections are never
	 * evaluated.
	 */
	public String processTemplate(String templateString, EncoderValueStore evaluationCache, HttpSession session, ServletContext servletContext)
	{
		boolean escapeTags = false;
		Vector tags = Utils.extractParameters(templateString);
		int nTags = tags.size();
		// The plain form is tried first. A template that mixes both forms is handled only in plain
		// mode, and its escaped tags are left in place.
		if (nTags==0)
		{
			tags = Utils.extractParameters(templateString, "&lt;&lt;", "&gt;&gt;");
			nTags = tags.size();
			if (nTags==0)
				return templateString;
			escapeTags = true;
		}
		String resultString = templateString;
		//apply show conditions - may hide sections of templateString
		try
		{
			resultString = processConditionalSections(templateString, tags, escapeTags, session, servletContext);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.err.println("Unable to process conditional expressions in "+templateString);
		}
		// The tag list is rebuilt only when section handling changed the text, since removed SHOW
		// and close tags and hidden bodies must not be evaluated. nTags is not updated; it only
		// sizes the value vector below.
		if (resultString.equalsIgnoreCase(templateString))
		{
			//reuse tags and nTags
		}
		else
		{
			if (escapeTags)
				tags = Utils.extractParameters(resultString, "&lt;&lt;", "&gt;&gt;"); // escaped parameters
			else
				tags = Utils.extractParameters(resultString);
		}
		//calculate tags for each tag statement
		Vector valueStrings = new Vector(nTags);
		//use tags vector
		for(Iterator iter=tags.iterator(); iter.hasNext();)
		{
			String tag = (String)iter.next();
			String valueString = "";
			//evaluate the tag
			try
			{
				// The tag text itself is the cache key, so repeated tags in one template, or
				// across templates sharing the cache, are calculated once. A cached null value
				// gives an empty string.
				if(evaluationCache!=null && evaluationCache.hasCachedValue(tag))
				{
					Object value = evaluationCache.cachedValue(tag);
					if(value!=null)
						valueString = value.toString();
				}
				else
				{
					ASTTagStatement tagStatement = RuleUtils.getTagStatement(tag);
					valueString = calculateTag(tag, tagStatement, evaluationCache, session, servletContext); //the full tag is used as a key - no need to save the tagStatement itself
				}
				// A value containing a script element or an inline event handler attribute is
				// replaced by empty text, whether it came from the cache or was just calculated.
				if(valueString!=null)
					if(SCRIPT_MARKUP.matcher(valueString).find())
						valueString = "";
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.err.println("Unable to process tag expression "+tag);
			}
			// One entry is added per tag, including empty ones for failures, so the values stay
			// aligned with the tag positions that replaceParameters fills in order.
			valueStrings.add(valueString);
		}
		// The delimiters passed here must match the ones used for extraction, otherwise the tags
		// would not be found in resultString.
		if (escapeTags)
	        return Utils.replaceParameters(resultString, valueStrings, "&lt;&lt;", "&gt;&gt;");
		else
	        return Utils.replaceParameters(resultString, valueStrings);
	}
	
	/**
	 * Walks the tags in order and keeps one open section at a time. A SHOW tag becomes the section
	 * start, and its condition decides whether the section is hidden. A tag marked as a section
	 * end then removes the start and end tags, and also the text between them when the section is
	 * hidden. A second SHOW before an end replaces the remembered start.
	 */
	private String processConditionalSections(String templateString, Vector tags, boolean escaped, 
			HttpSession session, ServletContext servletContext) throws Exception
	{
		// take the tags one by one and remove the sections	
		String sectionStart = null;
		String result = templateString;
		// This flag is raised only by a SHOW whose condition evaluated to false and which opens a
		// section. It is cleared at each section end, so it never spills into the next section.
		boolean hideSection = false; 
		for(Iterator iter=tags.iterator(); iter.hasNext();)
		{
			String tag = (String)iter.next();
			ASTTagStatement showExpression = null;
			//if the tag is <<SHOW(...)>> we need to evaluate the conditions
			if (RuleUtils.isConditionalExpression(tag))
			{
				// The start is remembered even when the SHOW expression cannot be parsed (se is
				// null). Its section is then unwrapped and kept at the next end tag.
				sectionStart = tag;
				ASTShowActionStatement.ShowExpression se = RuleUtils.getShowExpression(tag);
				if (se != null)
				{
					showExpression = se.m_expression;
					if (se.m_condition != null)
					{
						boolean conditionVerified = evaluateCondition(se.m_condition, null, session, servletContext);
						// A SHOW without a condition, or with a true one, leaves hideSection
						// unchanged, so the section is kept and only its tags are stripped.
						if (!conditionVerified && showExpression.isSectionStart())
							hideSection = true;
					}
				}
			}
			else
			{
				// other tag statements: they can include a format and CLOSE SHOW info
				showExpression = RuleUtils.getTagStatement(tag);
			}
			// When no SHOW came before the end tag, sectionStart is null. removeSection then looks
			// for the literal text "<<null>>" and, not finding it, returns the text unchanged.
			if (showExpression != null && showExpression.isSectionEnd())
			{
				result = removeSection(result, sectionStart, tag, hideSection, escaped);
				sectionStart = null;
				hideSection = false; 
			}
		}
		return result;
	}

	/**
	 * Removes the first occurrence of the start tag and the first stop tag after it, re-wrapping
	 * each tag in the delimiters used for extraction. If either tag is not found the text is
	 * returned unchanged.
	 */
	private String removeSection(String text, String startTag, String stopTag, boolean hideSection, boolean escaped)
	{
		// strip the start and stop tags, and the section between them if hidden
		int startIndex = -1;
		int stopIndex = -1;
		String startToRemove = null;
		String stopToRemove = null;
		if (escaped)
		{
			startToRemove = "&lt;&lt;"+startTag+"&gt;&gt;";
			stopToRemove = "&lt;&lt;"+stopTag+"&gt;&gt;";
		}
		else
		{
			startToRemove = "<<"+startTag+">>";
			stopToRemove = "<<"+stopTag+">>";
		}
		// Only the first occurrence is handled. When the same SHOW text appears twice, each call
		// removes the earliest one still present in the text.
		startIndex = text.indexOf(startToRemove);
		if (startIndex < 0)
			return text;
		// The stop tag is searched from the start tag's position, so a matching stop tag that
		// appears earlier in the text is ignored.
		stopIndex = text.indexOf(stopToRemove, startIndex);
		if (stopIndex < 0)
			return text;
		// Example: with text "a<<S>>mid<<E>>b", start S and stop E, startIndex is 1, the
		// 5-character start tag ends at 6, and stopIndex is 9. A shown section gives "a" + "mid" +
		// "b" = "amidb"; a hidden one gives "ab".
		return text.substring(0, startIndex)+(hideSection? "" : text.substring(startIndex+startToRemove.length(), stopIndex))+text.substring(stopIndex+stopToRemove.length());
	}
	
	/**
	 * Calculates the tag's expression with the access level applied, formats it using the tag's
	 * format, the server session's timezone and the locale, and renders document values as markup.
	 * A null result gives empty text. The string result, empty or not, is cached under the full
	 * tag text. Exceptions propagate to processTemplate, which keeps an empty value for the tag.
	 */
	private String calculateTag(String stringTag, ASTTagStatement tagStatement, EncoderValueStore evaluationCache, HttpSession session, ServletContext servletContext) throws Exception
	{
			String valueString = "";
			IArithmeticNode node = tagStatement.getArithmeticNode();
			// Passing true means attributes the access level hides come back as undefined values
			// instead of their stored content.
			Object value = calculateExpression(node, true, session, servletContext);  
			if (value != null)
			{
				IInteractionSession serverSession = WebAppUtils.getServerSession(session, servletContext);
				//format the value
				value = RuleUtils.formatCalculationResult(value, tagStatement.getFormat(), serverSession.getTimezone(), (localeProvider==null)? null : localeProvider.getLocale(), node, false, null);
				//map document to string
				DataObject dobj = Utils.getDataObjectResult(value);
				// The formatted value is checked for a wrapped document. Such values become an
				// inline URL, image or video markup, or empty text when rendering fails.
				if (dobj != null)
					value = renderDocument(dobj, servletContext, node, session);
				if (value != null)
					valueString =value.toString();
			}
			// The string stored here is read back later through cachedValue in processTemplate.
			if (evaluationCache!=null)
				evaluationCache.store(stringTag, valueString);
			return valueString;
	}
	
	/**
	 * Asks the node which fact patterns it needs, using a helper with no changed attribute, and
	 * then gathers the facts for them. A null node yields an empty tuple.
	 */
	private FactsTuple getFactsForNode(INode node, boolean applyAccessLevel, AccessLevel accessLevel, HttpSession session, ServletContext servletContext)
	{
		HashSet facts = null;
		if (node != null)
			facts = node.getRequiredFactPatterns(new WebNodeHelper(null, contextEntities, localeProvider, session, servletContext));
		return collectFacts(facts, node, applyAccessLevel, accessLevel, session, servletContext);
	}
	
	/**
	 * Builds one fact per attribute pattern (or several, one per context entity) and one aggregate
	 * fact per aggregate pattern. Patterns of any other kind are ignored. An empty or null set
	 * gives an empty tuple.
	 */
	private FactsTuple collectFacts(HashSet facts, INode node, boolean applyAccessLevel, AccessLevel accessLevel, HttpSession session, ServletContext servletContext)
	{
		//create the tuple
		FactsTuple factsTuple = new FactsTuple();
		if (facts != null && facts.size() > 0)
		{
			for(Iterator iter = facts.iterator() ; iter.hasNext() ; )
			{
				IFactPattern factPattern = (IFactPattern)iter.next();
				// Attribute patterns may add zero, one or several facts, depending on how many
				// entities they resolve against.
				if(factPattern instanceof AbstractAttributeFactPattern)
					addAttributeFact((AbstractAttributeFactPattern)factPattern, node, factsTuple, applyAccessLevel, accessLevel, session, servletContext);
				else if(factPattern instanceof FunctionAggregateFactPattern)
				{
					FunctionAggregateFactPattern afp = (FunctionAggregateFactPattern)factPattern; 
					// Builds the aggregate fact with a provider that sends the pattern's rule text
					// to the execution engine as an aggregate query. Per the interface name, the
					// value comes through that provider rather than from the context entities.
					AggregateFact aggregateFact = new AggregateFact(afp, new ObjectFactParamValue(), afp, new WebAggregateValueProvider(session, servletContext));
					factsTuple.addFact(aggregateFact);
				}
			}
		}
		return factsTuple;
	}
	
	/**
	 * Chooses the entities a pattern reads from and adds their facts. The logged-in user (context
	 * info 8) and SystemSettings come from the session or the server. Screen values come from this
	 * evaluator's fields and return early. Otherwise the context entities are used. Composite keys
	 * without a shortcut path go through the reference path, and everything else is read directly
	 * by attribute name.
	 */
	private void addAttributeFact(AbstractAttributeFactPattern factPattern, INode node, FactsTuple factsTuple, boolean applyAccessLevel, AccessLevel accessLevel, HttpSession session, ServletContext servletContext)
	{
		// Reference-list change patterns are not supported in the web context. The pattern is
		// logged as an invalid condition and contributes no fact.
		if(factPattern instanceof ReferenceListChangePattern)
		{
			System.err.println("Invalid condition "+node.toFullForm());
			return;
		}
		
		Vector entityVector = new Vector();
		
		// Patterns other than ReferenceListChangePattern that reach this point are treated as
		// AttributeFactPattern by this cast.
		AttributeFactPattern attributeFactPattern = (AttributeFactPattern)factPattern;
		// context info 8 refers to the logged-in user
		if (attributeFactPattern.getContextInfo() == 8)
		{
			//get logged-in user
			if (loggedInUser == null)
				loggedInUser = this.getLoggedInUser(servletContext, session);
			if(loggedInUser==null)
			{
				System.err.println("Logged in user was not found");
				return;
			}
			entityVector.add(loggedInUser);
		}
		
		// The entity name is taken from this path. Only the exact names SystemSettings and Screen
		// switch to the special sources below.
		String fullAttributePath = attributeFactPattern.getAttributePath(); // entityPath/AttributPath
		String entityName = Utils.getObjectName(fullAttributePath);
		
		// The user (if added above) and the system settings can both be in entityVector at once,
		// in which case one fact is produced for each.
		if(entityName.equals("SystemSettings"))
		{
			//in this case we get the system settings from the middleware server
			if (systemSettings == null)
				systemSettings = getSystemSettings(servletContext, session);
			if(systemSettings==null)
			{
				System.out.println("Unable to retrieve system settings");
				return;
			}
			entityVector.add(systemSettings);
		}
		else if(entityName.equals("Screen")) 
		{
			// The attribute names are matched case-sensitively, so "width" or an unknown Screen
			// attribute produces no fact.
			String attributeName = Utils.getAttributeName(fullAttributePath);
			String value = null;
			if(attributeName.equals("Width"))
				value = screenWidth;
			else if(attributeName.equals("Height"))
				value = screenHeight;
			else if(attributeName.equals("Orientation"))
				value = screenOrientation;
			if (value!=null)
			{
				// Screen facts carry -1 as the entity id, the value used for objects with no
				// stored entity.
				Fact fact = new Fact(attributeFactPattern, new ObjectFactParamValue(new Long(-1)), value);
				factsTuple.addFact(fact); 				
			}
			return;
		}
	
		// The context entities are a fallback only. Once the user or the system settings were
		// added, they are not consulted.
		if (entityVector.size() == 0 && this.contextEntities != null)
			entityVector.addAll(contextEntities);
		
		//check for reference
		String nameForQuery = null;
		ObjectFactParamKey paramKey = attributeFactPattern.getParameterKey();
		AttributeFactPattern resolvedAttributePattern = null;
		// For a composite key with a shortcut path, the pattern itself is reused as the fact
		// pattern, and only the attribute's own name is read from each entity.
		if (paramKey.isComposite())
		{
			EntityAttribute attribute = attributeFactPattern.getEntityAttribute();
			// A composite key without a shortcut path means the value lies behind a reference and
			// must be fetched through the execution engine.
			if (attribute == null || attribute.getShortcutPath()== null)
			{
				addReferenceFact(attributeFactPattern, node, entityVector, applyAccessLevel, accessLevel, factsTuple, servletContext, session);
				return;
			}
			else
			{
				nameForQuery = attribute.getName();
				resolvedAttributePattern = attributeFactPattern; 				
			}
		}
		else
		{
			// A null name here, like one from the composite branch, ends the method without adding
			// a fact.
			nameForQuery = attributeFactPattern.getAttributeName();
		}
		if (nameForQuery == null)
			return;
		// each entity found must be resolved and its values be converted into facts
		addAttributeValueFacts(entityVector, nameForQuery, attributeFactPattern, factsTuple, node, resolvedAttributePattern, applyAccessLevel, accessLevel, servletContext, session);
	}
	
	/**
	 * Resolves a dotted path one reference away from each context entity. The execution engine
	 * fetches the referenced entity, and one fact keyed by the starting entity's id is added per
	 * entity. Reference-list patterns are delegated instead. A path without a dot, or starting
	 * with one, adds nothing.
	 */
	protected void addReferenceFact(AttributeFactPattern factPattern, INode node, Vector entityVector, boolean applyAccessLevel, AccessLevel accessLevel, FactsTuple factsTuple, ServletContext servletContext, HttpSession session)
	{
		// resolve reference
		if (factPattern instanceof RefListFactPattern)
		{
			this.addReferenceListFact((RefListFactPattern)factPattern, entityVector, factsTuple, session, servletContext);
			return;
		}
		//else manage attributes
		String path = factPattern.getAttributePath();
		// Example: for the path "Order.Customer.Name", index is 5 and referencePath becomes
		// "Customer.Name", which is sent to the engine together with the starting entity.
		int index = path.indexOf(".");
		if (index <=0)
			return;
		String referencePath = path.substring(index+1);
		String attributeName = Utils.getAttributeName(referencePath);
		for(Iterator iter = entityVector.iterator() ; iter.hasNext() ; )
		{
			Object object = iter.next();
			try
			{
				IEntity entity = null, referencedEntity = null;
				if (object instanceof IEntity)
				{ 
					entity = (IEntity)object;
				}
				else if (object instanceof IEntityTemplate)
				{
					// The template case casts to EntityTemplateImpl to reach its underlying
					// entity. Objects of neither type are skipped.
					entity = ((EntityTemplateImpl)object).getEntity();
				}
				if(entity!=null)
				{
					// The referenced entity's attribute is then read under the same access level
					// rules as a direct attribute. A null result adds no fact for this entity.
					referencedEntity = (IEntity)WebAppUtils.sendMessageToExecutionEngine(servletContext, session, "getEntityFromPath", new Object[]{referencePath, entity},3600000);
					if (referencedEntity != null)
					{
						Object value = getEntityAttributeValue(referencedEntity, attributeName, applyAccessLevel, accessLevel, servletContext, session);
						// The fact's id is the starting entity's id, not the referenced entity's,
						// so it lines up with the other facts of the same context entity.
						Fact factResult = new Fact(factPattern, new ObjectFactParamValue(new Long(entity.getId())), value);
						factsTuple.addFact(factResult);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.err.println("Unable to resolve reference attribute");
			}
		}
	}

	/**
	 * Finds the first context entity, templates excluded, whose name equals the part of the path
	 * before the first dot. It asks the execution engine for all references under the remaining
	 * name and adds one fact whose value is the Vector of ObjectReferences. No match, or an
	 * exception, adds no fact.
	 */
	private void addReferenceListFact(RefListFactPattern pattern, Vector contextEntities, FactsTuple factsTuple, HttpSession session, ServletContext servletContext)
	{
		String path = pattern.getAttributePath();
		IEntity entity = null;
		int index = path.indexOf(".");
		if(index<=0)
			return;
		String entityName = path.substring(0, index);
		// The parameter shadows the field of the same name. The caller passes its entityVector,
		// which may hold the logged-in user or the system settings instead of the context
		// entities.
		for(Iterator iter = contextEntities.iterator() ; iter.hasNext() ; )
		{
			Object object = iter.next(); 
			if (!(object instanceof IEntity))
				continue;
			IEntity candidateEntity = (IEntity)object;
			if (candidateEntity.getName().equals(entityName))
			{
				entity = candidateEntity;
				break;
			}			
		}
		if(entity==null)
		{
			System.out.println("Unable to resolve path "+path);
			return;
		}
		String referenceName = path.substring(index+1);
		try
		{
			// A null answer still produces a fact, holding an empty reference Vector.
			EntityIdAndName[] result = (EntityIdAndName[])WebAppUtils.sendMessageToExecutionEngine(servletContext, session, "getAllReferences2", new Object[]{entity, referenceName}, 3600000);
			Vector referencedEntities = new Vector();
			if(result!=null)
				for(int i=0; i<result.length ; i++)
					referencedEntities.add(new ObjectReference(result[i].m_name, result[i].m_id.longValue()));
			
			Vector vector = new Vector(1);
			vector.add(Long.valueOf(entity.getId()));
			ObjectFactParamValue paramValue = new ObjectFactParamValue(vector);
			// The one-element id vector is narrowed to the pattern's parameter key, so the fact
			// matches the key that the pattern uses.
			Fact factResult = new Fact(pattern, paramValue.createPartialValue(pattern.getParameterKey()), referencedEntities);
			factsTuple.addFact(factResult);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the logged-in user, or null when retrieval fails. When the session attribute
	 * BAS_EGE_USE_CACHE is "true" (in any letter case), the holder is read from and saved to the
	 * session. Otherwise the user is fetched on each call.
	 */
	private IEntity getLoggedInUser( ServletContext servletContext, HttpSession session)
	{		
		WebAppUtils.CachedUserHolder userHolder = null;
		try
		{
			// A non-String value in this attribute throws ClassCastException, which the catch
			// turns into a logged message and a null result.
			String useCacheStr = (String)session.getAttribute("BAS_EGE_USE_CACHE");
			boolean useCache = ( useCacheStr != null && useCacheStr.equalsIgnoreCase("true"));
			if (useCache)
			{
				userHolder = (WebAppUtils.CachedUserHolder)session.getAttribute("BAS_EGE_LU");
			}
			// The holder is stored even when getUser returned a null user, so with caching on a
			// missing user is remembered for the session.
			if (userHolder == null)
			{
				System.out.println("Getting logged in user...");
				IEntity user = WebAppUtils.getUser(servletContext, session);
				userHolder = new WebAppUtils.CachedUserHolder(user);
				if (useCache)
					session.setAttribute("BAS_EGE_LU", userHolder);
			}
		}
		catch(Exception e)
		{
			System.err.println("Unable to retrieve logged in user due to the following exception "+ e.getClass().getName() + " " + e.getMessage());
		}
		// Unwraps the holder. A holder that holds null also yields null, and addAttributeFact then
		// reports that the user was not found.
		return (userHolder == null) ? null : userHolder.user;
	}
	
	/**
	 * Reads the system settings from the session first, whatever the cache flag says, and fetches
	 * them from the server only when absent. The fetched object is written back to the session
	 * only when BAS_EGE_USE_CACHE is "true". Exceptions are logged and give null.
	 */
	private IEntity getSystemSettings(ServletContext servletContext, HttpSession session)
	{		
		IEntity systemSettings = null;
		try
		{
			String useCacheStr = (String)session.getAttribute("BAS_EGE_USE_CACHE");
			boolean useCache = ( useCacheStr != null && useCacheStr.equalsIgnoreCase("true"));
			systemSettings = (IEntity)session.getAttribute("BAS_EGE_SS");
			if (systemSettings == null)
			{
				System.out.println("Getting system settings...");
				systemSettings = WebAppUtils.getSystemSettings(servletContext, session);
				if (useCache)
					session.setAttribute("BAS_EGE_SS", systemSettings);
			}
		}
		catch(Exception e)
		{
			System.err.println("Unable to retrieve the SystemSettings object due to the following exception "+ e.getClass().getName() + " " + e.getMessage());
		}
		return systemSettings;		
	}
	
	/**
	 * Reads one attribute from each entity or template in the vector and adds a fact per element.
	 * The fact id is the entity's id, or -1 for templates. Each fact uses resolvedFactPattern when
	 * it is given, or else a new pattern keyed by that element's name. An exception on one element
	 * is logged and the rest are still processed.
	 */
	protected void addAttributeValueFacts(Vector entityVector, String attributeName, AttributeFactPattern factPatternWithEntityName, 
				FactsTuple factsTuple, INode node, AttributeFactPattern resolvedFactPattern, boolean applyAccessLevel, AccessLevel accessLevel,
				ServletContext servletContext, HttpSession session)
	{
		String entityName = null;
		IEntity entity;
		Object value = null;
		long entityId = - 1;
		for(Iterator iter = entityVector.iterator() ; iter.hasNext() ; )
		{
			Object operandObject = iter.next();
			entityName = null;
			entityId = -1;
			try
			{
				// Templates are checked before entities, so an object implementing both is read as
				// a template and gets id -1.
				if (operandObject instanceof IEntityTemplate)
				{
					IEntityTemplate entityTemplate = (IEntityTemplate)operandObject;
					entityName = entityTemplate.getName();
					value = this.getTemplateAttributeValue(entityTemplate, attributeName, applyAccessLevel, accessLevel, session, servletContext);
				}
				else if (operandObject instanceof IEntity)
				{
					entity = (IEntity)operandObject;
					entityName = entity.getName();
					entityId = entity.getId();
					value = this.getEntityAttributeValue(entity, attributeName, applyAccessLevel, accessLevel, servletContext, session);
				}
				//turn the path into a fact pattern
				AttributeFactPattern newFactPattern = resolvedFactPattern;
				// The key repeats the element's name in both name positions and keeps the original
				// pattern's context info, so facts for the logged-in user stay distinguishable.
				if (newFactPattern == null)
				{
					newFactPattern = new AttributeFactPattern(new ObjectFactParamKey(entityName,entityName, factPatternWithEntityName.getContextInfo()), attributeName, null);
				}
				// Facts are added even for undefined values, so conditions can test whether an
				// attribute is undefined.
				factsTuple.addFact(new Fact(newFactPattern, new ObjectFactParamValue(new Long(entityId)), value));
			}
			catch(Exception e)
			{
				System.err.println("Attribute name "+attributeName+" is not found in the object "+entityName);
			}
		}		
	}

	/**
	 * Returns the attribute's value, or an UndefinedValue typed from the domain version when the
	 * value is null or, with applyAccessLevel, the attribute is unavailable or not accessible. A
	 * document value has its binary content fetched from the execution engine and written into its
	 * DOCDATA field before it is returned.
	 */
	private Object getEntityAttributeValue(IEntity entity, String attributeName, 
						boolean applyAccessLevel, AccessLevel accessLevel, ServletContext servletContext, HttpSession session) throws Exception 
	{
		String entityName = entity.getName();
		Object value = null;
		// With applyAccessLevel set, three checks must pass: the attribute is available, the
		// attribute is accessible, and the entity is accessible. Failing any of them leaves value
		// null, so a hidden value looks the same as an empty one.
		if (!applyAccessLevel || ( !entity.isNotAvailable(attributeName) && accessLevel.isAttributeAccessible(entityName, attributeName) && accessLevel.isEntityAccessible(entityName)))
		{
			value = entity.getAttributeValue(attributeName);
		}
		// The type may itself be null when the entity or attribute is not in the domain version;
		// the undefined value is still created.
		if (value == null)
		{
			DOType attributeType = WebRuleEvaluator.getAttributeType(session,entityName,attributeName,servletContext);
			value = new UndefinedValue(attributeType);
		}
		else
		{
			// Document content is not part of the entity value, so it is fetched separately using
			// the attribute name plus ".DOCDATA". A null answer leaves the document without data,
			// and renderDocument then renders it as empty text.
			DataObject dobj = Utils.getDataObjectResult(value);
			if (dobj != null)
			{
				//must map value
				byte[] binaryData = (byte[])WebAppUtils.sendMessageToExecutionEngine(servletContext, session, "getBinaryData", 
					new Object[] {entityName, new Long(entity.getId()), attributeName+"."+"DOCDATA"},
					3600000);
				if (binaryData != null)
					dobj.setAttributeValue("DOCDATA", binaryData);
			}
		}
		return value;
	}
	
	/**
	 * Same access rule and undefined-value handling as getEntityAttributeValue, without the
	 * document content fetch.
	 */
	private Object getTemplateAttributeValue(IEntityTemplate template, String attributeName, 
						boolean applyAccessLevel, AccessLevel accessLevel, 
						HttpSession session, ServletContext servletContext) throws Exception 
	{
		String entityName = template.getName();
		Object value = null;
		if (!applyAccessLevel || ( !template.isNotAvailable(attributeName) && accessLevel.isAttributeAccessible(entityName, attributeName) && accessLevel.isEntityAccessible(entityName)))
			value = template.getAttributeValue(attributeName);
		if (value == null)
		{
			DOType attributeType = WebRuleEvaluator.getAttributeType(session,entityName,attributeName,servletContext);
			value = new UndefinedValue(attributeType);
		}
		return value;
	}

	/**
	 * Turns a document value into markup or a URL. A document-type attribute becomes an inline
	 * resource URL. Any other content is written to a file in the web application directory and
	 * wrapped in an img tag, or in video markup for video extensions. No content, or any
	 * exception, gives empty text.
	 */
	private String renderDocument(DataObject docObject, ServletContext servletContext, IArithmeticNode arithmeticNode, HttpSession session) throws Exception
	{
		try
		{
			// A missing DOCDATA means no content was loaded, so nothing is rendered.
			byte[] blobData = (byte[])docObject.getAttributeValue("DOCDATA");
			if(blobData==null)
				return "";
			String contentType = (String)docObject.getAttributeValue("DOCTYPE");
			// The extension is taken from the DOCTYPE value. Without one, "tmp" is used.
			String extension = (contentType==null)?"tmp":Utils.getAttributeName(contentType);
			// only the extensions of known documents and videos are published, never a server page
			if (Utils.getContentType(extension) == null && !isVideoExtension(extension))
				extension = "tmp";
			String imageURL = null;
			// Only a tag that is a bare attribute reference can be identified as a document
			// attribute. Any other expression returning a document goes straight to the file
			// branch.
			if (arithmeticNode instanceof ASTAttributeIdentifier)
			{
				ASTAttributeIdentifier attributeIdentifier = (ASTAttributeIdentifier)arithmeticNode;
				EntityAttribute attribute = attributeIdentifier.getEntityAttribute();
				//resolve attribute if needed
				if (attribute == null)
				{
					Vector attributeIdentifiers = new Vector(1);
					attributeIdentifiers.add(attributeIdentifier);
					SemanticRuleAnalysis.resolveAttributeIdentifiers(attributeIdentifiers, null, WebAppUtils.getDomainVersion(session, servletContext), null);
					attribute = attributeIdentifier.getEntityAttribute();
				}
				// Picture attributes and other non-document attributes fall through to the file
				// branch and render as an img tag.
				if (attribute != null && EntityAttributeType.isDocumentType(attribute.getType()))
				{
					BinaryResource binaryResource = new BinaryResource(contentType, blobData);
					String entityName = Utils.getObjectName(contentType);
					//store it for inline rendering
					imageURL = ThinSessionHelper.getInlineResourceUrl(binaryResource, entityName, extension, true, false, session, servletContext);
					return imageURL;
				}
			}
			// The directory string is joined to the file name with no separator, so it must
			// already end with one for the file to land inside the directory.
			String repositoryDirectory = WebAppUtils.getWebApplicationDirectory(servletContext); 
			// named by its content, so that each rendering of the same document reuses one file
			String fileName = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(blobData)).toString(16)+"."+extension;
			// Example: content whose digest hex is "3f9a…" with DOCTYPE ending in mp4 is written
			// as "3f9a….mp4". BigInteger drops leading zero digits, so a name can be shorter than
			// 64 hex characters.
			File file = new File(repositoryDirectory+fileName);
			// An existing file is reused as is. Since identical content gives the same name, the
			// data does not need to be rewritten.
			if(!file.exists())
			{
				file.createNewFile();			
				file.deleteOnExit();
				FileUtils.writeFile(blobData, file.getPath());
			}
			
			// The returned markup refers to the bare file name, so it relies on being served
			// relative to the web application directory.
			if (isVideoExtension(extension))
			{
				imageURL = buildVideoHtml(fileName, extension);
			}
			else
				imageURL = "<img src=\""+fileName+"\">";
			return imageURL;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Builds a video element with one source. ogg and ogv map to video/ogg, webm maps to
	 * video/webm, and anything else (mp4 or m4v as called here) maps to video/mp4.
	 */
	private static String buildVideoHtml(String fileName, String extension)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<video controls> \r\n");
		sb.append("<source src=\"");
		sb.append(fileName);
		sb.append("\" type=\"video/");
		if (extension.equalsIgnoreCase("ogg") || extension.equalsIgnoreCase("ogv"))
			sb.append("ogg");
		else if (extension.equalsIgnoreCase("webm"))
			sb.append("webm");
		else
			sb.append("mp4");
		sb.append("\"> \r\n");
		sb.append("Your browser does not support the video tag.\r\n");
		sb.append("</video> \r\n");
		return sb.toString();
	}
	
	/**
	 * Case-insensitive, so "MP4" counts as video. renderDocument uses this both to keep an
	 * extension not covered by getContentType and to choose video markup.
	 */
	private static boolean isVideoExtension(String extension)
	{
		return extension.equalsIgnoreCase("ogg") || extension.equalsIgnoreCase("ogv") || extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("m4v") || extension.equalsIgnoreCase("webm");	
	}

	/**
	 * Looks up the declared type of an entity attribute in the session's domain version. It
	 * returns null when the domain version, the entity definition or the attribute cannot be
	 * found, including when the lookup throws.
	 */
	protected static DOType getAttributeType(HttpSession session, String entityName, String attributeName, ServletContext servletContext)
	{
		IDomainVersion domainVersion = null;
		try {
			domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
		}
		catch(Exception e) {
		}
		if (domainVersion == null)
		{
			return null;
		}
		IEntityDefinition entityDefinition = domainVersion.getEntityDefinition(entityName);
		if (entityDefinition == null)
			return null;
		EntityAttribute attribute = (EntityAttribute)ConfigurationModelUtils.findElementByName(entityDefinition.getAttributes(), attributeName);
		return (attribute==null)? null : attribute.getType();
	}

	/**
	 * Callback passed to rule nodes while they evaluate. It answers system functions and reserved
	 * words, finds function libraries, and supplies locale and timezone. It reads the shared
	 * context Vector, and it carries the changed attribute name that WAS_CHANGED compares against.
	 */
	private static class WebNodeHelper implements INodeHelper
	{
		private String changedAttributeName;
		private ILocaleProvider localeProvider;
		private Vector contextEntities;
		private ServletContext servletContext;
		private HttpSession session;

		public WebNodeHelper(String changedAttributeName, Vector contextEntities, ILocaleProvider localeProvider, HttpSession session, ServletContext servletContext)
		{
			this.changedAttributeName = changedAttributeName;
			this.localeProvider = localeProvider;
			this.contextEntities = contextEntities;
			this.servletContext = servletContext;
			this.session = session;
		}
		
		/**
		 * Always returns false without inspecting the predicate or the facts.
		 */
		public boolean evaluate(IPredicateNode predicate, FactsTuple facts, StringBuffer buffer) throws ParseException
		{
			return false;
		}

		public Date getCurrentDate()
		{
			return new Date();
		}
		
		/**
		 * True only when a changed attribute name was supplied and the attribute named by the
		 * arguments matches it exactly. Missing info, a different name or an exception give false.
		 */
		private boolean isAttributeChanged(Collection arguments, FactsTuple facts)
		{
			if (changedAttributeName == null)//we don't know what has changed
				return false;
			try
			{
				AbstractFunctionLibrary.AttributeInfo info = AbstractFunctionLibrary.getAttributeInfo(arguments, facts);
				if(info==null)
					return false;
				// The comparison is case-sensitive and covers the attribute name only, not the
				// entity it belongs to.
				if (info.m_attrName.equals(changedAttributeName))
					return true;
			}
			catch(Exception e)
			{
				System.err.println("Exception calculating WAS CHANGED expression "+e.getMessage());
			}
			return false;
		}


		/**
		 * Returns null rather than gathering facts; facts are built beforehand by the evaluator
		 * and passed into the nodes.
		 */
		public FactsTuple getFacts(HashSet facts)
		{
			return null;
		}

		/**
		 * Returns null; the domain version is looked up from the session where this class needs
		 * it, as in the DOMAIN function.
		 */
		public IDomainVersion getDomainVersion()
		{
			return null;
		}
		
		public BASLocale getLocale()
		{
			return (localeProvider==null)? null :localeProvider.getLocale() ;
		}
		
		public String getLocaleString(String str)
		{
			return (localeProvider == null)? str : localeProvider.getString(null, str);
		}

		/**
		 * The first static library that declares the name with this parameter count wins, so a
		 * name present in two libraries always resolves to the earlier one. Only when none match
		 * is the session-dependent dynamic lookup tried, which may return null.
		 */
		public IFunctionLibrary getFunctionHandler(String functionName, int nParams)
		{
			if(WebRuleEvaluator.dateFunctions.hasFunction(functionName, nParams))
				return WebRuleEvaluator.dateFunctions;
			if(WebRuleEvaluator.mathsFunctions.hasFunction(functionName, nParams))
				return WebRuleEvaluator.mathsFunctions;	
			if(WebRuleEvaluator.textFunctions.hasFunction(functionName, nParams))
				return WebRuleEvaluator.textFunctions;
			if(WebRuleEvaluator.financialFunctions.hasFunction(functionName, nParams))
				return WebRuleEvaluator.financialFunctions;
			//look for dynamic functions
			return WebAppUtils.getFunctionHandler(functionName, nParams, session, servletContext);
		}

		/**
		 * Always returns a new empty Vector.
		 */
		public Collection getLoggedInUserIds()
		{
			Vector ids = new Vector();
			// ignore
			return ids;
		}

		/**
		 * Returns null without building any SQL.
		 */
		public String toSQL(String mode, Collection content, IArithmeticNode node, IDocumentDataSource ds, ISQLBuilderHelper sqlHelper, IDatabaseClientInterface dbClient) throws Exception
		{
			return null;
		}

		/**
		 * Calculates a system function or reserved word. WAS_CHANGED, WAS_CHANGED_TO, TYPE,
		 * DOMAIN, TESTING_MODE and NATIVE_MOBILE_MODE are answered here. Any other name is sent to
		 * a function library after its parameters are calculated in order. Trace output takes the
		 * form "(p1,p2):result", with each parameter's own trace in place.
		 */
		public Object calculate(IArithmeticNode node, FactsTuple facts, StringBuffer buffer) throws ParseException
		{
			Object result = null;
			Collection paramList = null;
			String functionName = null;
			// Reserved words have no parameters, so paramList stays null and library lookups use a
			// count of zero.
			if (node instanceof ASTSystemFunction)
			{
				ASTSystemFunction systemFunction = (ASTSystemFunction)node;
				functionName = systemFunction.getFunctionName();
				paramList = systemFunction.getParameters();
				
			}
			else if (node instanceof ASTReservedWord)
			{
				functionName = ((ASTReservedWord)node).getReservedWord();
			}
			else
				throw new ParseException("Unable to resolve expression "+node.toFullForm());
			result = null;
			// Both names are answered by the same name comparison, so the target value of
			// WAS_CHANGED_TO plays no part here.
			if (functionName.equalsIgnoreCase("WAS_CHANGED") || functionName.equalsIgnoreCase("WAS_CHANGED_TO"))
				return new Boolean(this.isAttributeChanged(paramList, facts));
			else if (functionName.equalsIgnoreCase("TYPE"))
			{
				// An empty or multi-element context gives null, since the entity type would be
				// ambiguous.
				if (this.contextEntities == null || this.contextEntities.size() != 1)
					return null;
				Object entityObj = this.contextEntities.firstElement();
				try {
					if (entityObj instanceof IEntity) return ((IEntity)entityObj).getName();
					if (!(entityObj instanceof IEntityTemplate)) return null;
					return ((IEntityTemplate)entityObj).getName();
				}
				catch(Exception e) {
					throw new ParseException(e.getMessage());
				}
			}
			else if (functionName.equalsIgnoreCase("DOMAIN"))
			{
				// Any exception yields empty text rather than a parse error.
				try {
					IDomainVersion domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
					return PersistenceUtils.stripTestingDomainName(domainVersion.getDomainName(), WebAppUtils.getDatabaseInterface(session, servletContext));
				}
				catch(Exception e) {
				}
				return "";
			}
			else if (functionName.equalsIgnoreCase("TESTING_MODE"))
			{
				// If getting the session throws, the exception is swallowed and control falls
				// through to the library lookup below with the name TESTING_MODE.
				try {
					IInteractionSession serverSession = WebAppUtils.getServerSession(session, servletContext);
					if (serverSession == null) return "";
					return new Boolean(serverSession.testingMode());
				}
				catch(Exception e) {
				}
			}
			else if (functionName.equalsIgnoreCase("NATIVE_MOBILE_MODE"))
			{
				//return whether we are in a native mobile app session
				return new Boolean(ThinSessionHelper.isNativeMobileSession(session));
			}
			// paramList is null for reserved words, so they are looked up with zero parameters.
			IFunctionLibrary functionLibrary = getFunctionHandler(functionName, paramList== null? 0 : paramList.size());
			if(functionLibrary==null)
				throw new ParseException("Unsupported function "+functionName);
					
			Object[] resolvedParams = null;
			// Each parameter is calculated with this helper, so nested system functions are
			// handled the same way recursively.
			if(paramList!=null && paramList.size()>0)
			{
				int i = 0;
				if (buffer != null)
					buffer.append("(");
				resolvedParams = new Object[paramList.size()];
				for(Iterator paramIter = paramList.iterator() ; paramIter.hasNext() ; i++)
				{
					if (buffer != null && i != 0)
						buffer.append(",");
					resolvedParams[i] = ((IArithmeticNode)paramIter.next()).calculate(facts, buffer, this);
				}
				if (buffer != null)
					buffer.append(")");
			}
					
			// With no parameters, resolvedParams stays null when handed to the library.
			result = functionLibrary.calculate(functionName, resolvedParams, this);

			if (buffer != null)
				buffer.append(":");
			if (buffer != null)
				buffer.append(Utils.logValue(result, null));
			return result;
		}

		/**
		 * Returns null for any collection of facts.
		 */
		public Fact resolveMultipleAttributeFacts(Collection<Fact> facts)
		{
			return null;
		}

		/**
		 * Null when there is no server session or obtaining it throws.
		 */
		public String getTimezone() {
			try {
				IInteractionSession serverSession = WebAppUtils.getServerSession(session, servletContext);
				return (serverSession == null) ? null : serverSession.getTimezone();
			}
			catch(Exception e) {
				return null;
			}
		}
	}
	

	/**
	 * Runs aggregate queries for AggregateFacts by sending the pattern's rule text to the
	 * execution engine for the request's session.
	 */
	private static class WebAggregateValueProvider implements IAggregateValueProvider
	{
		private ServletContext servletContext;
		private HttpSession session;
		
		public WebAggregateValueProvider(HttpSession session, ServletContext servletContext)
		{
			this.session = session;
			this.servletContext = servletContext;
		}

		/**
		 * Whatever the engine returns is passed back unchanged, and exceptions from the call
		 * propagate to the caller.
		 */
		public Object runAggregateQuery(FunctionAggregateFactPattern aggregatePattern) throws Exception
		{
			return WebAppUtils.sendMessageToExecutionEngine(servletContext, session, "executeAggregateQuery", new Object[]{aggregatePattern.toRuleString()},3600000);
		}

		public void logMessage(String message)
		{
			System.out.println(message);
		}
	}


}
