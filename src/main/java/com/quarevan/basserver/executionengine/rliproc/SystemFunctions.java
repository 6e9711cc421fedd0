/*
 * Evaluates the rule language's built-in system functions at runtime. evaluateFunction dispatches
 * on a case-insensitive function name and evaluates against a rule-engine FactsTuple, while
 * evaluateDocumentFunction handles a smaller subset against a document data source. hasFunction
 * and getTypeClass tell the parser which names and parameter counts exist and what type each
 * returns; getRequiredFactPatterns asks the engine to supply the list fact that LIST_SIZE later
 * reads from the tuple. Change-tracking functions compare an entity with its previous version,
 * taken from a RuleEvaluationContext when the request has one and from the persistence manager
 * otherwise. List, table and sub-document functions gather entities from a list attribute or a
 * query, then either build text or return DocEngineInstruction objects for a document engine to
 * act on. The only instance state is the product banner, loaded on first use.
 */
package com.quarevan.basserver.executionengine.rliproc;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.documents.DocumentDataSource;
import com.quarevan.basserver.executionengine.ExecutionEngine;
import com.quarevan.basserver.executionengine.RequestContext;
import com.quarevan.basserver.executionengine.RequestExecutor;
import com.quarevan.basserver.persistence.EntityResultSet;
import com.quarevan.basserver.persistence.IResultSet;
import com.quarevan.basserver.persistence.PersistenceManager;
import com.quarevan.basserver.persistence.log.BASLogLevel;
import com.quarevan.basserver.persistence.log.LogEntry;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.FunctionDescription;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.ProductBanner;
import com.quarevan.shared.data.ReportResult;
import com.quarevan.shared.data.ServerInfo;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.docengines.DocEngineInstruction;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.domain.configuration.misc.EntitiesSorter;
import com.quarevan.shared.domain.operation.IDocumentDataSource;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.functions.AbstractFunctionLibrary;
import com.quarevan.shared.functions.IFunctionLibrary;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.RefListFactPattern;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ParserUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOAttribute;

/**
 * Implements standard system functions of the Rule Language. Result of the
 * function is calculated at runtime.
 *
 */
public class SystemFunctions implements IFunctionLibrary
{
	/**
	 * Function names as written in rules; every comparison in this class uses equalsIgnoreCase, so
	 * 'list' and 'LIST' select the same function. Several names, such as OLD_VALUE, WAS_CHANGED
	 * and SERVICE_ID, appear only as string literals in the dispatch code.
	 */
	public static final String TYPE_FN = "TYPE";
	public static final String LIST_LINE_FN = "LIST_LINE";
	public static final String LIST_FN = "LIST";
	public static final String LIST_TABLE_FN = "LIST_TABLE";
	public static final String LIST_TABLE_START_FN = "LIST_TABLE_START";
	public static final String LIST_TABLE_END_FN = "LIST_TABLE_END";
	public static final String SUB_DOCUMENT_FN = "SUB_DOCUMENT";
	public static final String GROUP_MEMBER_FN = "GROUP_MEMBER";
	public static final String URL_CONTENTS_FN = "URL_CONTENTS";
	public static final String EXACT_FN = "EXACT";
	public static final String NMB_OF_SESSIONS_FN = "NMB_OF_SESSIONS";
	public static final String NMB_OF_USERS_FN = "NMB_OF_USERS";
	public static final String SESSION_ID_FN = "SESSION_ID";
	public static final String DOMAIN_FN = "DOMAIN";
	public static final String TESTING_MODE_FN = "TESTING_MODE";
	public static final String APP_NAME_FN = "APP_NAME";
	public static final String APP_VERSION_FN = "APP_VERSION";
	public static final String APP_COPYRIGHT_FN = "APP_COPYRIGHT";
	public static final String APP_PRODUCT_ID_FN = "APP_PRODUCT_ID";
	public static final String BSV_VERSION_FN = "BSV_VERSION";
	public static final String TABLE_PREFIX_FN = "TABLE_PREFIX";
	public static final String LIST_SIZE_FN = "LIST_SIZE";
	public static final String EVAL_STRING_FN = "EVAL_STRING";
	public static final String EXEC_SPF_FN = "EXEC_SPF";
	public static final String NEXT_SEQUENCE_NMB_FN = "NEXT_SEQUENCE_NMB";


	/**
	 * Cached contents of the product information file; stays null until an APP_NAME, APP_VERSION
	 * or APP_COPYRIGHT call triggers loadProductBanner, and is reused for every later call on the
	 * same instance.
	 */
	private ProductBanner productBanner;

	/** Evaluates specified function */
	public Object evaluateFunction(String fnName, Collection parameters, FactsTuple tuple, SystemFunctionResolver resolver) throws ParseException {
    	// Most branches below read request-level state (domain, session, logger, business space
    	// version, evaluation context) from this context.
    	RequestContext rc = resolver.getRequestContext();

		// Resolved on every call, although in this method only the DOMAIN branch reads it.
		IDatabaseClientInterface clientInterface = ServerManager.getInstance().getPersistenceManager().getDatabaseInterface().getClientInterface();

                // Names are tested one by one and the first match returns, so the order of these
                // checks only matters if two tests could match the same name; a name matching none
                // of them falls through to the final null.
                if (fnName.equalsIgnoreCase("OLD_VALUE"))
                    return getOldValue(parameters, tuple, rc);

                if (fnName.equalsIgnoreCase("WAS_CHANGED"))
                    return wasChanged(parameters, tuple, rc);

                if (fnName.equalsIgnoreCase("WAS_CHANGED_TO"))
                    return wasChangedTo(parameters, tuple, resolver);

                // WAS_CHANGED_BY goes through the same wasChanged path as WAS_CHANGED, which
                // resolves the attribute from the parameters and tuple and then asks whether it
                // changed.
                if (fnName.equalsIgnoreCase("WAS_CHANGED_BY"))
                    return wasChanged(parameters, tuple, rc);

                if (fnName.equalsIgnoreCase("GET_CHANGES"))
                    return getChanges(parameters, tuple, rc);

                // Null when the request runs outside a process context; otherwise the process id
                // boxed as a Long.
                if (fnName.equalsIgnoreCase("SERVICE_ID"))
                    return rc.processContext==null ? null : new Long(rc.processContext.getProcessId());

                if (fnName.equalsIgnoreCase(TYPE_FN))
                {
                    try
                    {
                        // The type lookup is delegated; any exception from it is rethrown as a
                        // ParseException carrying only the original message.
                        return AbstractFunctionLibrary.getObjectType(parameters, tuple);
                    }
                    catch (Exception ex)
                    {
                        throw new ParseException(ex.getMessage());
                    }
                }

                if (fnName.equalsIgnoreCase(NMB_OF_SESSIONS_FN))
                    return getNumberOfSessions(parameters, tuple, rc);

                if (fnName.equalsIgnoreCase(NMB_OF_USERS_FN))
                    return getNumberOfUsers();

                if (fnName.equalsIgnoreCase(SESSION_ID_FN))
                    return rc.getSessionId();

                if (fnName.equalsIgnoreCase(DOMAIN_FN))
                {
                	// The current domain name with any testing-mode decoration removed by
                	// PersistenceUtils using the database client interface.
                	return PersistenceUtils.stripTestingDomainName(rc.domain, clientInterface);
                }

                if (fnName.equalsIgnoreCase(TESTING_MODE_FN))
                {
                	IInteractionSession session = rc.getSession();
                	// A request with no interactive session reports false rather than failing.
                	return new Boolean(session==null ? false : session.testingMode());
                }

                if (fnName.equalsIgnoreCase(TABLE_PREFIX_FN))
                {
                    // For example, if the domain version maps the current domain to the table-name
                    // domain "Sales", the result is "Sales_"; when it maps to null the prefix is
                    // the empty string.
                    String domain = rc.domainVersion.getDomainForTableName(rc.domain);
                    return domain==null ? "" : domain+"_";
                }


		// LIST, LIST_LINE and LIST_TABLE share one parser; formatList branches on fnName to decide
		// how many separators to read and whether to build text or a table instruction.
		if (fnName.equalsIgnoreCase(LIST_LINE_FN) || fnName.equalsIgnoreCase(LIST_FN) || fnName.equalsIgnoreCase(LIST_TABLE_FN))
                    return formatList(parameters, tuple, resolver, fnName);

                if (fnName.equalsIgnoreCase(LIST_TABLE_START_FN))
                    return listTableStart(parameters, tuple, resolver);

                // A marker with no payload; the document engine pairs it with the instruction
                // produced by LIST_TABLE_START.
                if (fnName.equalsIgnoreCase(LIST_TABLE_END_FN))
                    return new DocEngineInstruction(DocEngineInstruction.LIST_TABLE_END, null);

                if (fnName.equalsIgnoreCase(GROUP_MEMBER_FN))
                    return isGroupMember(parameters, resolver);

                if (fnName.equalsIgnoreCase(SUB_DOCUMENT_FN))
                    return subDocument(parameters, tuple, resolver);

                if (fnName.equalsIgnoreCase(URL_CONTENTS_FN))
                    return fetchUrlContents(parameters,tuple,resolver);

                // Only a RuleEvaluationContext tracks search counts, so any other context yields
                // 0; LOOP_ITERATION below yields null in the same situation.
                if (fnName.equalsIgnoreCase("SEARCH_COUNT"))
                    return rc.context instanceof RuleEvaluationContext ? new Long(((RuleEvaluationContext)rc.context).getSearchCount()) : new Long(0);

                if (fnName.equalsIgnoreCase("LOOP_ITERATION"))
                    return rc.context instanceof RuleEvaluationContext ? ((RuleEvaluationContext)rc.context).getLoopIteration() : null;

                // return the literal parameter exactly as specified
                if (fnName.equalsIgnoreCase(EXACT_FN))
                    return getPlainTextParameter(parameters, EXACT_FN);

                if (fnName.equalsIgnoreCase(APP_COPYRIGHT_FN))
                {
                    // Loads the banner on first use; a null field in the banner is reported as an
                    // empty string rather than null.
                    loadProductBanner();
                    return productBanner.m_copyright==null ? "" : productBanner.m_copyright;
                }

                if (fnName.equalsIgnoreCase(APP_NAME_FN))
                {
                    loadProductBanner();
                    return productBanner.m_product==null ? "" : productBanner.m_product;
                }

                if (fnName.equalsIgnoreCase(APP_VERSION_FN))
                {
                    loadProductBanner();
                    return productBanner.m_version==null ? "" : productBanner.m_version;
                }

                if (fnName.equalsIgnoreCase(APP_PRODUCT_ID_FN))
                    return ServerManager.getInstance().getProductId();

                // Version information of the business space version attached to the request,
                // converted to text.
                if (fnName.equalsIgnoreCase(BSV_VERSION_FN))
                    return rc.businessSpaceVersion.getVersionInfo().toString();

                if (fnName.equalsIgnoreCase(LIST_SIZE_FN))
                	return listSize(tuple, resolver, parameters);

                if (fnName.equalsIgnoreCase(EVAL_STRING_FN))
                        return evalString(tuple, resolver, parameters);

                if (fnName.equalsIgnoreCase(EXEC_SPF_FN))
                        return execStoredProcedure(tuple, parameters, resolver, rc);

                if (fnName.equalsIgnoreCase(NEXT_SEQUENCE_NMB_FN))
                        return nextSequenceNumber(tuple, parameters, resolver, rc);
		// Unknown names return null rather than throwing.
		return null;
	}

	/**
	 * Only LIST_SIZE asks for extra facts, and only when it has exactly one parameter that is an
	 * attribute identifier with a fact pattern. That pattern is wrapped in a RefListFactPattern;
	 * listSize calls this same method so it looks facts up with the same pattern and expects the
	 * first matching fact's value to be a Vector.
	 */
	public HashSet getRequiredFactPatterns(String functionName, Collection parameters)
	{
		if (!functionName.equalsIgnoreCase(LIST_SIZE_FN))
			return null;

		if (parameters==null || parameters.size()!=1)
			return null;

		// Parameters are parse-tree nodes; the cast assumes every element implements
		// IArithmeticNode.
		IArithmeticNode subNode = (IArithmeticNode)parameters.iterator().next();

		if (!(subNode instanceof ASTAttributeIdentifier))
		{
			return null;
		}

		AttributeFactPattern pattern = ((ASTAttributeIdentifier)subNode).getAttributeFactPattern();
		if (pattern == null)
			return null;
		else
		{
			HashSet result = new HashSet();
			result.add(new RefListFactPattern(pattern));
			return result;
		}
	}


	/**
	 * Prefers app.pvi over bas.pvi when app.pvi exists in the process's working directory, since
	 * File resolves a bare name relative to that directory. Once productBanner is set the file is
	 * not read again.
	 */
	private void loadProductBanner()
	{
		if (productBanner==null)
		{
			String fileName = "bas.pvi";

			File file = new File("app.pvi");
			if (file.exists())
				fileName = "app.pvi";

			productBanner = ProductBanner.loadFromFile(fileName, true);
		}
	}

	/**
	 * Handles the subset of functions that make sense when a document is filled from a data
	 * source: attribute references are resolved through docDataSource instead of a FactsTuple, and
	 * any other name returns null.
	 */
	public Object evaluateDocumentFunction(String functionName, Collection arguments, IDocumentDataSource docDataSource, SystemFunctionResolver resolver) throws Exception
	{
		RequestContext rc = resolver.getRequestContext();

                if (functionName.equalsIgnoreCase("OLD_VALUE"))
                {
                    AbstractFunctionLibrary.AttributeInfo info = getAttributeInfoFromSource(arguments, docDataSource);
                    if (info == null)
                        return null;

                    Object result = loadOldValue(info, rc);
                    // Unlike the tuple path, which returns null, a missing previous value becomes
                    // an empty string here so the document prints nothing.
                    return result==null ? "" : result;
                }

                if (functionName.equalsIgnoreCase("SERVICE_ID"))
                    return rc.processContext==null ? null : new Long(rc.processContext.getProcessId());

                if (functionName.equalsIgnoreCase(TYPE_FN))
                {
                    // Resolves the referenced object through the data source; TYPE then returns
                    // the name of the entity the data source holds for that object.
                    AbstractFunctionLibrary.AttributeInfo info = getAttributeInfoFromSource(arguments, docDataSource);
                    if (info == null)
                        return null;

                    return info.m_entityName;
                }

                if (functionName.equalsIgnoreCase("SEARCH_COUNT"))
                    return rc.context instanceof RuleEvaluationContext ? new Long(((RuleEvaluationContext)rc.context).getSearchCount()) : new Long(0);

                if (functionName.equalsIgnoreCase("LOOP_ITERATION"))
                    return rc.context instanceof RuleEvaluationContext ? ((RuleEvaluationContext)rc.context).getLoopIteration() : null;

                if (functionName.equalsIgnoreCase(SESSION_ID_FN))
                    return rc.getSessionId();

                if (functionName.equalsIgnoreCase(DOMAIN_FN))
                {
                	// Fetched only in this branch, unlike evaluateFunction which resolves it on
                	// every call.
                	IDatabaseClientInterface clientInterface = ServerManager.getInstance().getPersistenceManager().getDatabaseInterface().getClientInterface();
                	return PersistenceUtils.stripTestingDomainName(rc.domain, clientInterface);
                }

                if (functionName.equalsIgnoreCase(TESTING_MODE_FN))
                {
                	IInteractionSession session = rc.getSession();
                	return new Boolean(session==null ? false : session.testingMode());
                }

                if (functionName.equalsIgnoreCase(TABLE_PREFIX_FN))
                {
                    String domain = rc.domainVersion.getDomainForTableName(rc.domain);
                    return domain==null ? "" : domain+"_";
                }

                if (functionName.equalsIgnoreCase(BSV_VERSION_FN))
                    return rc.businessSpaceVersion.getVersionInfo().toString();

		// Names not handled for documents return null.
		return null;
	}


	/** Returns name of the function library */
	@Override
	public String getName()
	{
		// Library name reported to callers of IFunctionLibrary.
		return "SystemFunctions";
	}

	/** Returns true if the library has a function with the specified name and number of parameters */
	@Override
	public boolean hasFunction(String fnName, int numOfParameters)
	{
		// The four change-tracking functions are accepted with any parameter count; the remaining
		// names are checked against the count. For example hasFunction("LIST", 0) is false while
		// hasFunction("LIST", 3) is true.
		if (fnName.equalsIgnoreCase("WAS_CHANGED") || fnName.equalsIgnoreCase("WAS_CHANGED_TO") || fnName.equalsIgnoreCase("GET_CHANGES") || fnName.equalsIgnoreCase("WAS_CHANGED_BY"))
			return true;

		if (numOfParameters == 0)
			return (fnName.equalsIgnoreCase("SERVICE_ID") ||
                    fnName.equalsIgnoreCase("SEARCH_COUNT") ||
                    fnName.equalsIgnoreCase(SESSION_ID_FN) ||
                    fnName.equalsIgnoreCase(NMB_OF_USERS_FN) ||
                    fnName.equalsIgnoreCase(DOMAIN_FN) ||
                    fnName.equalsIgnoreCase(TESTING_MODE_FN) ||
                    fnName.equalsIgnoreCase(TABLE_PREFIX_FN) ||
                    fnName.equalsIgnoreCase(APP_COPYRIGHT_FN) ||
                    fnName.equalsIgnoreCase(APP_VERSION_FN) ||
                    fnName.equalsIgnoreCase(APP_NAME_FN) ||
                    fnName.equalsIgnoreCase(APP_PRODUCT_ID_FN) ||
                    fnName.equalsIgnoreCase(BSV_VERSION_FN) ||
                    fnName.equalsIgnoreCase(LIST_TABLE_END_FN) ||
                    fnName.equalsIgnoreCase("LOOP_ITERATION") 
                    );

		// LIST_TABLE_START appears both here and in the multi-parameter list, so it is accepted
		// with one parameter (list or query) or with an extra sort-criteria parameter.
		if (numOfParameters == 1)
			return (fnName.equalsIgnoreCase(TYPE_FN) ||
                    fnName.equalsIgnoreCase(URL_CONTENTS_FN) ||
                    fnName.equalsIgnoreCase(EXACT_FN) ||
                    fnName.equalsIgnoreCase(LIST_TABLE_START_FN) ||
                    fnName.equalsIgnoreCase(LIST_SIZE_FN) ||
                    fnName.equalsIgnoreCase(NMB_OF_SESSIONS_FN) ||
                    fnName.equalsIgnoreCase(EVAL_STRING_FN) ||
                    fnName.equalsIgnoreCase("OLD_VALUE"));

		// Reached for any count other than 0 or 1; the exact count is not checked here and each
		// handler validates its own parameters, for instance GROUP_MEMBER requires exactly two and
		// formatList requires at least two or three.
		return (fnName.equalsIgnoreCase(LIST_FN) ||
                fnName.equalsIgnoreCase(LIST_TABLE_START_FN) ||
                fnName.equalsIgnoreCase(LIST_LINE_FN)  ||
                fnName.equalsIgnoreCase(LIST_TABLE_FN) ||
                fnName.equalsIgnoreCase(SUB_DOCUMENT_FN) ||
                fnName.equalsIgnoreCase(EXEC_SPF_FN) ||
                fnName.equalsIgnoreCase(NEXT_SEQUENCE_NMB_FN) ||
                fnName.equalsIgnoreCase(GROUP_MEMBER_FN) );
	}

	/** Returns description of system functions */
	@Override
	public FunctionDescription[] getAvailableFunctions()
	{
		// Help text shown to users for each function; the order of entries has no effect on
		// lookup. Some names accepted by hasFunction, such as SERVICE_ID, LOOP_ITERATION and the
		// WAS_CHANGED variants, have no entry in this array.
		FunctionDescription[] result = new FunctionDescription[]
		   {
                    new FunctionDescription("SEARCH_COUNT", "Parameters: None\nReturn:    number of items returned by the last query"),
                    new FunctionDescription(TYPE_FN, "Parameters: name of the business object group\nReturn:    the name of the member of the group"),
                    new FunctionDescription("OLD_VALUE", "Parameters: attribute of a business object\nReturn:    value of an attribute currently stored in the system before changes applied by the current request"),
                    new FunctionDescription(GROUP_MEMBER_FN, "Parameters:\n1) Name of the business object\n2) Name of the business object group\n\nReturn:    true if the specified business object belongs to the specified business object group."),
                    new FunctionDescription(LIST_SIZE_FN, "Parameters:\n1) List of references\n\nReturn:    size of the list."),
                    new FunctionDescription(LIST_FN, "Prints out a list of business objects as a table where each member occupies one row.\n" +
                         "Specified attributes of each member are printed out.\n" +
                         "Parameters:\n" +
                         "1) A list to print out or a query finding business objects to print\n" +
                         "If a list is specified an additional parameter can be optionally specified to contain sorting criteria in the Rule Language format.\n" +
                         "2) A delimiter between values of attributes of each member\n" +
                         "3), 4) etc - names of the attributes to print out\n" +
         			 	 "\nReturn: the text string representing a table with members of the list\n" +
         			 	 "Example: " + LIST_FN + " (Client.Children, ' ', 'FirstName', 'LastName', 'Age')"),
                    new FunctionDescription(LIST_TABLE_FN, "Prints out a list of business objects as a table where each member occupies one row.\n" +
                         "Specified attributes of each member are printed out.\n" +
                         "Parameters:\n" +
                         "1) A list to print out or a query finding business objects to print\n" +
                         "If a list is specified an additional parameter can be optionally specified to contain sorting criteria in the Rule Language format.\n" +
                         "2), 3) etc - names of the attributes to print out\n" +
         			 	 "Example: " + LIST_TABLE_FN + " (Client.Children, 'FirstName', 'LastName', 'Age')"),
                    new FunctionDescription(LIST_TABLE_START_FN, "Marks the start of a table. Attributes encountered between the start of the table and the end will be printed\n" +
                         "as many times as there are rows in the specified query or list. Refer to the User Guide for more details. See also LIST_TABLE_END function.\n" +
                         "Parameters:\n" +
                         "1) A list to print out or a query finding business objects to print\n" +
                         "2) If a list is specified an additional parameter can be optionally specified to contain sorting criteria in the Rule Language format\n" +
                         "Note: This function can only be used inside tags in MS Word, MS Excel and HTML documents\n" +
         			 	 "Example: " + LIST_TABLE_START_FN + " (Client.Children, 'ORDER BY Client.Name DESC')"),
                    new FunctionDescription(LIST_TABLE_END_FN, "Marks the end of a table. Attributes encountered between the start of the table and the end will be printed\n" +
                         "as many times as there are rows in the specified query or list. Refer to the User Guide for more details. See also LIST_TABLE_START function.\n" +
                         "Parameters: None\n" +
                         "\nNote: This function can only be used inside tags in MS Word, MS Excel and HTML documents\n" +
         			 	 "Example: " + LIST_TABLE_END_FN + " ()"),
                    new FunctionDescription(LIST_LINE_FN, "Prints out a list of business objects as a single line with the specified delimiter between each member.\n" +
                         "Specified attributes of each member are printed out.\n" +
                         "Parameters:\n" +
                         "1) A list to print out or a query finding business objects to print\n" +
                         "If a list is specified an additional parameter can be optionally specified to contain sorting criteria in the Rule Language format.\n" +
                         "2) A delimiter between values of attributes of each member\n" +
                         "3) A delimiter between members of the list\n" +
                         "4), 5) etc - names of the attributes to print out\n" +
         			 	 "\nReturn: the text string representing members of the list\n" +
         			 	 "Example: " + LIST_LINE_FN + " (Client.Children, 'ORDER BY Client.Name DESC'," + "',', ' ', 'FirstName', 'LastName', 'Age')"),
                    new FunctionDescription(SUB_DOCUMENT_FN, "Inserts a sub-document into the master document. \nParameters:\n" +
                         "1) A list or a query identifying business objects to use as data for the sub-document\nA copy of sub-document is printed for each member of the list or business object found by a query\n" +
                         "2) Name of the sub-document template\n\nNote: This function can only be used inside tags in MS Word documents\n" +
                         "Example: " + SUB_DOCUMENT_FN + " (Client.Children, 'ChildDocumentTemplate')"),
                    new FunctionDescription(URL_CONTENTS_FN,"Parameters: \nURL to get the contents from as Plain Text\nReturn: HTML exposed by the URL as Plain Text "),
                    new FunctionDescription(EXACT_FN,"Does not translate the given string using the current locale, but uses the string exactly as specified\nParameters: \nA string to use as Plain Text\nReturn: The provided string "),
                    new FunctionDescription("GET_CHANGES","If an object was changed returns which attributes have been changed as well as old and new values\nParameters: Name of the object that has been changed\n\nReturn: A string containing a list of attributes changed, their old values and new values"),
                    new FunctionDescription(NMB_OF_SESSIONS_FN,"Calculates number of times a particular user is logged in the system \nParameters: An instance of a SystemUser group\n\nReturn: 0 if user is not logged in"),
                    new FunctionDescription(NMB_OF_USERS_FN,"Returns number of users for the current Aware IM license\nParameters: None\n\nReturn: number of licensed users or -1 if evaluation version"),
                    new FunctionDescription(SESSION_ID_FN,"Returns id of the current user session (even for guest users) \nParameters: None"),
                    new FunctionDescription(DOMAIN_FN,"Returns the name of the current business space \nParameters: None"),
                    new FunctionDescription(TESTING_MODE_FN,"Returns Yes if system is running in the testing mode \nParameters: None"),
                    new FunctionDescription(APP_COPYRIGHT_FN,"Returns the application copyright \nParameters: None"),
                    new FunctionDescription(APP_NAME_FN,"Returns the application name \nParameters: None"),
                    new FunctionDescription(APP_VERSION_FN,"Returns the application version \nParameters: None"),
                    new FunctionDescription(APP_PRODUCT_ID_FN,"Returns the product id of the current installation \nParameters: None"),
                    new FunctionDescription(BSV_VERSION_FN,"Returns the version number of the current business space version \nParameters: None"),
                    new FunctionDescription(TABLE_PREFIX_FN,"Returns the prefix that Aware IM puts in front of database table names. This function can be used to pass a parameter to stored procedures that use Aware IM tables \nParameters: None"),
                    new FunctionDescription(EVAL_STRING_FN,"Evaluates provided string as rule condition or arithemtic calculation. Returns 'Yes' or 'No' for conditions or result of a calculation \nParameters: string to be evaluated or an expression producing a string"),
                    new FunctionDescription(EXEC_SPF_FN,"Executes the specified stored procedure, whihc must have only one OUT parameter defined (last in the list of parametes). Returns the value of this OUT parameter\nParameters: the first parameter is the string identifying the name of the stored procedure.\nthe second parameter is the string identifying database environment ('MAIN' for the native one).\nOther parameters are value for the IN parameters of the stored procedure if any"),
                    new FunctionDescription(NEXT_SEQUENCE_NMB_FN,"Returns next sequential value of the specified auto-incremented attribute\nParameters: the first parameter is the name of the object that owns auto-incremented attribute.\n" +
                    		"the second parameter is the name of the auto-incremented attribute.\n" +
                    		"the third parameter is an optional expression identifying the group of the auto-incremented attribute.\n" +
                    		"the fourth parameter is an optional expression identifying starting value of the sequence (if it's the first number in the seqeunce).\n" +
                    		"Example: NEXT_SEQUENCE_NMB('ObjectName', 'AutoIncrAttrName', Object.GroupValue, Object.StartValue")
		   };

		return result;
	}

	/** Performs calculation of the specified function given an array of parameters */
	@Override
	public Object calculate(String functionName, Object[] params, INodeHelper parser) {
		// Returns null for every name; this library computes its results in evaluateFunction and
		// evaluateDocumentFunction instead.
		return null;
	}

	/** Returns data type for the result of the function */
	public Class getTypeClass(String functionName, Collection argNodes) {
		// argNodes is not consulted, so the declared type depends only on the function name.
		if (functionName.equalsIgnoreCase(GROUP_MEMBER_FN) || functionName.equalsIgnoreCase(TESTING_MODE_FN))
			return Boolean.class;

		if (functionName.equalsIgnoreCase(NMB_OF_SESSIONS_FN) || functionName.equalsIgnoreCase(NMB_OF_USERS_FN) || functionName.equalsIgnoreCase(LIST_SIZE_FN) || functionName.equalsIgnoreCase(NEXT_SEQUENCE_NMB_FN))
			return Integer.class;

		// EXEC_SPF is declared as Double whatever the procedure's OUT parameter is.
		if (functionName.equalsIgnoreCase(EXEC_SPF_FN))
			return Double.class;

		// Every name not matched above, including the list, change-tracking and application-info
		// functions, is declared as String.
		return String.class;
	}

	/** Converts calls to functions to their SQL equivalents */
	@Override
	public String toSQL(String functionName, Collection args, ISQLBuilderHelper helper) throws Exception {
		// When a rule is translated to SQL, EXACT contributes its literal text unchanged; every
		// other function has no SQL form and yields null.
		if (functionName.equalsIgnoreCase(EXACT_FN))
			return getPlainTextParameter(args, EXACT_FN);

		return null;
	}

	/**
	 * Decides whether an attribute of a stored object differs from its previous version, in three
	 * modes: a single reference attribute (isReference), the whole object (attributeName null), or
	 * a plain attribute value.
	 */
	public static boolean isAttributeChanged(String objectName, long objectId, String attributeName, Object attributeValue, boolean isReference, RequestContext rc) throws Exception
	{
		PersistenceManager pm = ServerManager.getInstance().getPersistenceManager();
		IEntity previousVersion = null;
		// A RuleEvaluationContext supplies the version seen before the current request; otherwise
		// the last stable version is read through the persistence manager.
		if (rc.context instanceof RuleEvaluationContext)
			previousVersion = ((RuleEvaluationContext)rc.context).getPreviousVersion(objectName, objectId);
		else
			previousVersion = pm.getLastStableVersion(rc.getPersistenceContext(), objectName, objectId);

		Object previousValue = null;
		if (previousVersion != null)
		{
			if (isReference)
			{
				// A reference counts as changed when there was no previous reference and the new
				// value has non-empty text; a previous reference list holding anything other than
				// exactly one entry is reported as unchanged.
				ObjectReference[] refs = previousVersion.getReferences(attributeName);
				if (refs == null)
					return (attributeValue != null && attributeValue.toString().length()>0);
				else if (refs.length != 1)
					return false;

				if (UndefinedValue.isUndefined(attributeValue) instanceof UndefinedValue)
					return true;

				if (!(attributeValue instanceof EntityIdAndName))
					return false;

				EntityIdAndName reference = (EntityIdAndName)attributeValue;

				// Changed when either the object name or the id differs; for example a previous
				// reference to Client 7 and a new value naming Client 8 gives true.
				return (!reference.m_name.equals(refs[0].m_objectName) || reference.m_id.longValue() != refs[0].m_objectId);
			}
			else
			if (attributeName == null)
			{
				if (!(attributeValue instanceof EntityIdAndName))
					return false;

				IEntity newVersion = null;
				if (rc.context instanceof RuleEvaluationContext)
				{
					EntityIdAndName ref = (EntityIdAndName)(attributeValue);
					newVersion = (IEntity)((RuleEvaluationContext)rc.context).getObjectStore().getObject(ref);
				}

				if (newVersion == null)
					return false;

				return hasChangedAttributes(previousVersion, newVersion, rc.businessSpaceVersion);
			}

			previousValue = previousVersion.getAttributeValue(attributeName);
		}
		else
		{
			// With no previous version, a reference or whole object counts as changed exactly when
			// the new value has non-empty text; plain attributes fall through and are compared
			// with null.
			if (isReference || attributeName == null)
				return (attributeValue != null && attributeValue.toString().length()>0);

		}

		// Uses the rule-language equality of TypeUtils, negated; for example previous 5 and new 5
		// gives false, previous null and new 5 gives true.
		return !TypeUtils.compare(attributeValue, previousValue, "=");
    }

    /**
     * OLD_VALUE for rules: reference attributes and unresolvable parameters give null, and a
     * failure to resolve the parameter becomes a ParseException.
     */
    private Object getOldValue(Collection parameters, FactsTuple tuple, RequestContext rc) throws ParseException
	{
    	AbstractFunctionLibrary.AttributeInfo info = null;
		try
    	{
    		info = AbstractFunctionLibrary.getAttributeInfo(parameters, tuple);
    	}
    	catch (Exception ex)
    	{
    		throw new ParseException("Invalid call to OLD_VALUE function");
		}
		if (info == null || info.m_isReference)
			return null;

		return loadOldValue(info, rc);
	}

	/**
	 * Shared by the tuple and document forms of OLD_VALUE. The previous version comes from the
	 * same two sources as in isAttributeChanged; if none exists the result is null. Any exception
	 * is rethrown as a ParseException naming the exception class and message.
	 */
	private Object loadOldValue(AbstractFunctionLibrary.AttributeInfo info, RequestContext rc) throws ParseException
	{
        PersistenceManager pm = ServerManager.getInstance().getPersistenceManager();
    	try
    	{
            IEntity previousVersion = null;
            if (rc.context instanceof RuleEvaluationContext)
                previousVersion = ((RuleEvaluationContext)rc.context).getPreviousVersion(info.m_entityName, info.m_entityId);
            else
                previousVersion = pm.getLastStableVersion(rc.getPersistenceContext(), info.m_entityName, info.m_entityId);
            return previousVersion==null ? null : previousVersion.getAttributeValue(info.m_attrName);
    	}
    	catch (Exception ex)
    	{
            throw new ParseException("Unable to read the old value in OLD_VALUE function due to the exception " + ex.getClass().getName()+" "+ex.getMessage());
		}
	}

	/**
	 * An unresolvable parameter is logged (at the more detailed level when detailedLogging is set)
	 * and answered with false instead of an exception.
	 */
	private Boolean wasChanged(Collection parameters, FactsTuple tuple, RequestContext rc) throws ParseException
	{
    	AbstractFunctionLibrary.AttributeInfo info = null;
		try
    	{
    		info = AbstractFunctionLibrary.getAttributeInfo(parameters, tuple);
    	}
    	catch (Exception ex)
    	{
    		throw new ParseException("Invalid call to WAS CHANGED expression");
		}

		if (info == null)
		{
			if (rc.logger != null)
			{
				rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Unable to determine parameter value for WAS CHANGED expression"));
			}
			return new Boolean(false);
		}

		return checkChanged(info, rc);
	}

    /**
     * A RuleEvaluationContext decides the change itself; otherwise isAttributeChanged compares
     * against the stored version. Any exception is reported as false, so an error reads as "not
     * changed".
     */
    private Boolean checkChanged(AbstractFunctionLibrary.AttributeInfo info, RequestContext rc) throws ParseException
    {
    	try
    	{
            if (rc.context instanceof RuleEvaluationContext)
            {
                return new Boolean(((RuleEvaluationContext)rc.context).wasAttributeChanged(info, rc));
            }
            else
            	return new Boolean(isAttributeChanged(info.m_entityName, info.m_entityId, info.m_attrName, info.m_attrValue, info.m_isReference, rc));
        }
    	catch (Exception ex)
    	{
            return new Boolean(false);
        }
    }


	/**
	 * WAS CHANGED TO takes the attribute and an expected value and is true only when the
	 * attribute's current value equals that value and the attribute changed. For example, with
	 * Status currently "Closed", a second parameter "Closed" goes on to the change check, while
	 * "Open" returns false without consulting the previous version.
	 */
	private Boolean wasChangedTo(Collection parameters, FactsTuple tuple, SystemFunctionResolver resolver) throws ParseException
	{
		RequestContext rc = resolver.getRequestContext();

    	AbstractFunctionLibrary.AttributeInfo info = null;
		try
    	{
    		info = AbstractFunctionLibrary.getAttributeInfo(parameters, tuple);
    	}
    	catch (Exception ex)
    	{
    		throw new ParseException("Invalid call to WAS CHANGED TO expression");
		}

		if (info == null)
		{
			if (rc.logger != null)
			{
				rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Unable to determine parameter value for WAS CHANGED TO expression"));
			}
			return new Boolean(false);
		}

		// Reference attributes are rejected outright rather than answered with false.
		if (info.m_isReference)
			throw new ParseException("WAS CHANGED TO expression cannot be used for references");

		// Any count other than two is answered with false rather than an error.
		if (parameters.size() != 2)
			return new Boolean(false);

		Iterator paramIt = parameters.iterator();
		// The first parameter was already consumed by getAttributeInfo; only the second, the
		// expected value, is evaluated here.
		paramIt.next();
		IArithmeticNode valueNode = (IArithmeticNode)paramIt.next();
		Object newValue = valueNode.calculate(tuple, null, resolver);

		// A null current value matches only a null expected value; otherwise TypeUtils equality
		// decides.
		if ((info.m_attrValue==null && newValue != null) || (info.m_attrValue!=null && !TypeUtils.compare(info.m_attrValue, newValue, "=")))
			return new Boolean(false);

    	// Same change decision as checkChanged, including reporting any exception as false.
    	try
    	{
            if (rc.context instanceof RuleEvaluationContext)
            {
                return new Boolean(((RuleEvaluationContext)rc.context).wasAttributeChanged(info, rc));
            }
            else
            	return new Boolean(isAttributeChanged(info.m_entityName, info.m_entityId, info.m_attrName, info.m_attrValue, info.m_isReference, rc));
        }
    	catch (Exception ex)
    	{
            return new Boolean(false);
        }
	}

	/**
	 * GET_CHANGES returns an HTML fragment describing how an object differs from its last stable
	 * stored version. Every failure, including an unresolvable parameter, an unknown id (-1), no
	 * new version, or an exception while loading, is logged and answered with an empty string.
	 */
	private String getChanges(Collection parameters, FactsTuple tuple, RequestContext rc) throws ParseException
	{
		AbstractFunctionLibrary.AttributeInfo info = null;
		try
    	{
    		info = AbstractFunctionLibrary.getAttributeInfo(parameters, tuple);
    	}
    	catch (Exception ex)
    	{
    		throw new ParseException("Invalid call to GET_CHANGES function");
		}

		if (info == null || info.m_entityName == null || info.m_entityId == -1)
		{
			if (rc.logger != null)
			{
				rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Unable to determine parameter value for GET_CHANGES function"));
			}
			return "";
		}

    	try
    	{
	        PersistenceManager pm = ServerManager.getInstance().getPersistenceManager();
	        // May yield no stored version, for example for an object created in this request;
	        // buildChangesHtml then reports a created instance and compares every attribute with
	        // null.
	        IEntity currentEntity = pm.getLastStableVersion(rc.getPersistenceContext(), info.m_entityName, info.m_entityId);

	        IEntity newEntity = null;

	        // Only a RuleEvaluationContext has an object store holding the in-progress version; in
	        // other contexts newEntity stays null and the function returns an empty string.
	        if (rc.context instanceof RuleEvaluationContext)
	        	newEntity = (IEntity)((RuleEvaluationContext)rc.context).getObjectStore().getObject(new EntityIdAndName(new Long(info.m_entityId), info.m_entityName));

			if (newEntity == null)
			{
				if (rc.logger != null)
				{
					rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Unable to determine new values for GET_CHANGES function"));
				}
				return "";
			}

	        return buildChangesHtml(currentEntity, newEntity, rc.businessSpaceVersion);
        }
    	catch (Exception e)
    	{
    		if (rc.logger != null)
    		{
    			rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Unable to determine values for GET_CHANGES function"));
    		}
    		return "";
    	}
	}

	/**
	 * The parameter must resolve to a fact whose value is an object reference (EntityIdAndName);
	 * its name and id, together with the request's domain, are passed to the session manager,
	 * which counts the matching sessions. A parameter that yields no fact gives null; a fact of
	 * another kind throws.
	 */
	private Integer getNumberOfSessions(Collection parameters, FactsTuple tuple, RequestContext rc) throws ParseException
	{
		Object value = null;
		Fact attributeFact = null;
		try
    	{
    		attributeFact = AbstractFunctionLibrary.getAttributeFact(parameters, tuple);
    	}
    	catch (Exception ex)
    	{
    		throw new ParseException("Invalid call to NMB_OF_SESSIONS function");
		}

		if (attributeFact == null)
			return null;

		value = attributeFact.getValue();
		if (!(value instanceof EntityIdAndName))
			throw new ParseException("Invalid parameter to NMB_OF_SESSIONS function");

		EntityIdAndName user = (EntityIdAndName)value;
		int n = ServerManager.getInstance().getSessionManager().numberOfSessions(rc.domain, user.m_name, user.m_id.longValue());
		return new Integer(n);
	}


	/**
	 * Reports the licensed user count from the server information, or -1 when none is available.
	 */
	private Integer getNumberOfUsers()
	{
	ServerManager engine = ServerManager.getInstance();
		ServerInfo info = engine.getServerInfo();
		return info==null ? new Integer(-1) : new Integer(info.getUserLicenses());
	}

	/**
	 * One output column of a list function, parsed from a parameter such as 'Name' or
	 * 'Name,format'; a null format means formatValue looks up the attribute's own format.
	 */
	private static class ColumnSpec
	{
		public String attributeName;
		public String format;

		public ColumnSpec(String n, String f)
		{
			attributeName = n;
			format = f;
		}

	}

	/** Determines the attribute referred to by the first parameter from the values of the document data source */
	private AbstractFunctionLibrary.AttributeInfo getAttributeInfoFromSource(Collection params, IDocumentDataSource docDataSource) throws Exception
	{
		if (params==null || params.size() == 0)
			return null;

		if (docDataSource == null)
			return null;

		Iterator it = params.iterator();
		IArithmeticNode firstNode = (IArithmeticNode)it.next();

		if (!(firstNode instanceof ASTAttributeIdentifier))
		{
			return null;
		}

		String path = ((ASTAttributeIdentifier)firstNode).getAttributePath();
		String entityName = Utils.getObjectName(path);
		int objectDelimIdx = path.indexOf(".");
		if (objectDelimIdx != -1 && path.substring(objectDelimIdx+1).indexOf(".") != -1)
			return null;
		String attrName = Utils.getAttributeName(path);

		Object o = docDataSource.getExpressionValue(entityName, false);
		if (!(o instanceof EntityIdAndName))
			return null;
		EntityIdAndName ref = (EntityIdAndName)o;
		return new AbstractFunctionLibrary.AttributeInfo(null, attrName, ref.m_name, ref.m_id, null, false);
	}

	/** An optional parameter can be passed to sort entities in the list */
    private Object formatList(Collection params, FactsTuple tuple, SystemFunctionResolver resolver, String functionName) throws ParseException
    {
    	if (params==null || params.size() < (functionName.equalsIgnoreCase(LIST_TABLE_FN) ? 2 : 3) || tuple==null)
    		return null;

		ASTAttributeIdentifier listNode = null;
		String queryRuleLanguage = null;
		Iterator it = params.iterator();
		// The first parameter is either an attribute identifier naming a list of references or a
		// string literal holding a query, either the name of a stored query or rule-language query
		// text.
		IArithmeticNode node = (IArithmeticNode)it.next();
		if (node instanceof ASTAttributeIdentifier)
			listNode = (ASTAttributeIdentifier)node;
		else
		if (node instanceof ASTLiteral)
		{
			Object value = ((ASTLiteral)node).getValue();
			if (value instanceof String)
				queryRuleLanguage = (String)value;
		}

		if (listNode==null && queryRuleLanguage==null)
			throw new ParseException("First parameter of "+functionName+" function must identify a list or query");

        String attrSeparator = "";
        String entitySeparator = "";
        String listCriteria = null;

        if (functionName.equalsIgnoreCase(LIST_FN) || functionName.equalsIgnoreCase(LIST_LINE_FN))
        {
			// read the second parameter - attribute separator or sorting criteria
			node = (IArithmeticNode)it.next();
			// A non-blank second literal is tried as sort criteria by parsing "FIND ALL Object "
			// followed by it; if that parses, it becomes listCriteria and the next parameter is
			// taken as the separator. For example 'ORDER BY Client.Name DESC' parses and is used
			// for sorting, whereas ',' fails to parse and stays the separator. A blank value such
			// as ' ' is never tried and is always a separator.
			if (node instanceof ASTLiteral)
			{
				attrSeparator = ((ASTLiteral)node).getValue().toString();
				if (attrSeparator.trim().length() != 0)
				{
					try
					{
						Query.createFromRuleLanguageString("FIND ALL Object "+attrSeparator);
						listCriteria = attrSeparator;

						// take next parameter as separator
						node = (IArithmeticNode)it.next();
						if (node instanceof ASTLiteral)
							attrSeparator = ((ASTLiteral)node).getValue().toString();
						else
							throw new ParseException("Second parameter of "+functionName+" function must identify a delimiter between attributes");
					}
					catch (Exception e)
					{	// not sorting criteria - keep the parameter as the separator
					}
				}
			}
			else
				throw new ParseException("Second parameter of "+functionName+" function must identify a delimiter between attributes");

			// LIST puts each member on its own line; LIST_LINE replaces this with its third
			// parameter.
			entitySeparator = "\r\n";

			// read the third parameter - separator between list members
			if (functionName.equalsIgnoreCase(LIST_LINE_FN))
			{
				node = (IArithmeticNode)it.next();
				if (node instanceof ASTLiteral)
					entitySeparator = ((ASTLiteral)node).getValue().toString();
				else
					throw new ParseException("Third parameter of LIST_LINE function must identify a delimiter between list members");
			}
		}

		Vector columns = new Vector();

		// All remaining parameters are column specs split at the first comma, so
		// 'DateOfBirth,dd/MM/yyyy' gives attribute DateOfBirth with format dd/MM/yyyy, and a
		// format may itself contain commas.
		while (it.hasNext())
		{
			node = (IArithmeticNode)it.next();
			if (! (node instanceof ASTLiteral))
				throw new ParseException("Invalid parameter identifying attribute name in "+functionName+" function");

			Object value = ((ASTLiteral)node).getValue();
			if (!(value instanceof String))
				throw new ParseException("Invalid parameter identifying attribute name in "+functionName+" function");

			String attributeSpec = (String)value;
			String attributeFormat = null;

			String attributeName = attributeSpec;
			int idx = attributeName.indexOf(",");
			if (idx != -1)
			{
				attributeName = attributeSpec.substring(0, idx);
				attributeFormat = attributeSpec.substring(idx+1);
			}

			columns.add(new ColumnSpec(attributeName, attributeFormat));
		}

		if (columns.size()==0)
			throw new ParseException("Attribute names to print out are not specified in "+functionName+" function");

		// A query takes precedence; sort criteria read above apply only to the list path.
		if (queryRuleLanguage != null)
			return formatQueryList(queryRuleLanguage, attrSeparator, entitySeparator, columns, resolver, functionName);

		return formatEntities(listNode, listCriteria, attrSeparator, entitySeparator, columns, tuple, resolver, functionName);
	}

	/**
	 * An empty or unresolvable list prints as an empty string; LIST_TABLE returns a table
	 * instruction, the other list functions return joined text.
	 */
	private Object formatEntities(ASTAttributeIdentifier listNode, String listCriteria, String attrSeparator, String entitySeparator, Vector columns, FactsTuple tuple, SystemFunctionResolver resolver, String functionName)
	{
		IEntity[] entities = getListMembers(listNode, listCriteria, tuple, resolver, functionName);
		if (entities == null || entities.length == 0)
			return "";

		if (functionName.equalsIgnoreCase(LIST_TABLE_FN))
		{
			RequestContext rc = resolver.getRequestContext();
			return buildTable(entities, columns, rc);
		}

		return joinEntityAttributes(entities, attrSeparator, entitySeparator, columns, functionName);
	}

	/**
	 * A failed query prints as an empty string; an empty result still goes through buildTable or
	 * joinEntityAttributes, which produce an empty string.
	 */
	private Object formatQueryList(String queryRuleLanguage, String attrSeparator, String entitySeparator, Vector columns, SystemFunctionResolver resolver, String functionName) throws ParseException
	{
		RequestContext rc = resolver.getRequestContext();

		IEntity[] entities = runQueryForEntities(queryRuleLanguage, resolver, functionName);
		if (entities == null)
			return "";

		if (functionName.equalsIgnoreCase(LIST_TABLE_FN))
		{
			return buildTable(entities, columns, rc);
		}

		return joinEntityAttributes(entities, attrSeparator, entitySeparator, columns, functionName);
	}


	/**
	 * The text is first looked up as a stored query of the business space version and otherwise
	 * parsed as rule-language query text. That parsing happens before the try, so its exception is
	 * not caught here; failures while running the query are logged and answered with null.
	 */
	private IEntity[] runQueryForEntities(String queryRuleLanguage, SystemFunctionResolver resolver, String functionName) throws ParseException
	{
		RequestContext rc = resolver.getRequestContext();

		IDomainVersion version = rc.businessSpaceVersion;
		Query query = version.getQuery(queryRuleLanguage);
		if (query == null)
		{
			query = Query.createFromRuleLanguageString(queryRuleLanguage);
		}

		try
		{
			RequestExecutor executor = new RequestExecutor(rc, ServerManager.getInstance().getExecutionEngine());
			return executor.runQuery(query, null,null, false, false, resolver.getDataSource(), resolver, true,false,false).resultSet.getEntities();
		}
		catch (Exception e)
		{
			if (rc.logger != null)
			{
				rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Unable to run query "+query.toRuleLanguageString()+" for "+functionName+" function due to the exception "+e.getClass().getName() + " "+e.getMessage()));
			}
			return null;
		}

	}


	/**
	 * Builds one line of text per entity, or one string for LIST_LINE. For example, entities Ann
	 * (7) and Bob (5) with columns FirstName and Age, attribute separator ' ' and member separator
	 * ', ' give "Ann 7, Bob 5". Null values print as empty text.
	 */
	private String joinEntityAttributes(IEntity[] entities, String attrSeparator, String entitySeparator, Vector columns, String functionName)
	{
		int n = columns.size();
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < entities.length; i++)
		{
			if (i != 0)
				buffer.append(entitySeparator);

			for (int j = 0; j < n; j++)
			{
				ColumnSpec colSpec = (ColumnSpec)columns.get(j);
				// If reading an attribute fails, that column is skipped for this entity, including
				// its separator, and a message goes to standard error; the rest of the output is
				// still produced.
				try
				{
					Object value = entities[i].getAttributeValue(colSpec.attributeName);
					if (value == null)
						value = "";

					if (j != 0)
						buffer.append(attrSeparator);

					buffer.append(formatValue(value, entities[i], colSpec.attributeName, colSpec.format));
				}
				catch (Exception ex)
				{
					System.err.println("Could not find attribute " + colSpec.attributeName +
									   " when calculating function " + functionName);
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Produces a TABLE instruction whose header row holds each column's presentation label and
	 * whose rows hold formatted values. The entity definition is taken from the first entity's
	 * name, so all entities are treated as one type. An unknown entity or attribute, or a failure
	 * reading any value, abandons the whole table with null.
	 */
	private Object buildTable(IEntity[] entities, Vector columns, RequestContext rc)
	{
		DocEngineInstruction.TableToPrint table = new DocEngineInstruction.TableToPrint();
		table.m_colNames = new Vector();
		table.m_data = new Vector();

		// An empty array gives an empty string before any definition lookup.
		if (entities.length == 0)
			return "";

		String entityName = new DomainVersionHelper(rc.businessSpaceVersion).getEntityName(entities[0].getName());
		if (entityName == null)
			return null;

		IEntityDefinition definition = rc.businessSpaceVersion.getEntityDefinition(entityName);
		if (definition == null)
			return null;
		Collection attributes = definition.getAttributes();

		int n = columns.size();
		for (int i = 0; i < n; i++)
		{
			ColumnSpec colSpec = (ColumnSpec)columns.get(i);
			EntityAttribute attr = (EntityAttribute)ConfigurationModelUtils.findElementByName(attributes, colSpec.attributeName);
			if (attr==null)
			{
				if (rc.logger != null)
					rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Attribute "+colSpec.attributeName + " used in function " + LIST_TABLE_FN + " is not found"));
				return null;
			}
			// The column header is the label from the attribute's presentation handler, not the
			// attribute name.
			GeneralPresentationInfoHandler pih = (GeneralPresentationInfoHandler)attr.getPresentationHandler();
			table.m_colNames.add(pih.m_label);
		}

		for (int i = 0; i < entities.length; i++)
		{
			Vector row = new Vector();
			for (int j = 0; j < n; j++)
			{
				ColumnSpec colSpec = (ColumnSpec)columns.get(j);
				try
				{
					Object value = entities[i].getAttributeValue(colSpec.attributeName);
					if (value == null)
						row.add("");
					else
						row.add(formatValue(value, entities[i], colSpec.attributeName, colSpec.format));
				}
				catch (Exception ex)
				{
					if (rc.logger != null)
					{
						rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Attribute "+colSpec.attributeName + " used in function " + LIST_TABLE_FN + " is not found"));
					}
					return null;
				}
			}
			table.m_data.add(row);
		}

		return new DocEngineInstruction(DocEngineInstruction.TABLE, table);
	}

	/**
	 * Resolves the rows for a LIST_TABLE_START marker and hands the entity array to the document
	 * engine, which repeats the content up to the matching LIST_TABLE_END. An unresolvable list or
	 * failed query gives an empty string instead of an instruction.
	 */
	private Object listTableStart(Collection params, FactsTuple tuple, SystemFunctionResolver resolver) throws ParseException
	{
		if (params==null || params.size() == 0 || tuple==null)
			return null;

		ASTAttributeIdentifier listNode = null;
		String queryRuleLanguage = null;

		Iterator it = params.iterator();
		IArithmeticNode firstNode = (IArithmeticNode)it.next();
		if (firstNode instanceof ASTAttributeIdentifier)
			listNode = (ASTAttributeIdentifier)firstNode;
		else
		if (firstNode instanceof ASTLiteral)
		{
			Object value = ((ASTLiteral)firstNode).getValue();
			if (value instanceof String)
				queryRuleLanguage = (String)value;
		}

		if (listNode==null && queryRuleLanguage==null)
			throw new ParseException("First parameter of LIST_TABLE_START function must identify a list or query");

        String listCriteria = null;
        IEntity[] entities;
		if (listNode != null)
		{
			// read the second parameter - sorting criteria
			if (params.size() > 1)
			{
				// The second parameter is used through the node's toString rather than evaluated;
				// it is passed to sortEntities as the sort criteria.
				listCriteria = it.next().toString();
			}

			entities = getListMembers(listNode, listCriteria, tuple, resolver, LIST_TABLE_START_FN);
		}
		else
		{
			// For the query form any further parameters are ignored, and the query's own ordering
			// applies.
			entities = runQueryForEntities(queryRuleLanguage, resolver, LIST_TABLE_START_FN);
		}
		return entities==null ? "" : new DocEngineInstruction(DocEngineInstruction.LIST_TABLE_START, entities);
	}


	/**
	 * An explicit format from the column spec wins; otherwise the format of the first
	 * EntityAttribute among the entity's available attributes with the same name is used, and with
	 * no match the conversion runs with a null format.
	 */
	private String formatValue(Object value, IEntity entity, String attributeName, String attrFormat)
	{
		if (attrFormat==null)
		{
			Collection attributes = entity.getAvailableAttributes();
			if (attributes != null)
			{
				Iterator it = attributes.iterator();
				while (it.hasNext())
				{
					DOAttribute attr = (DOAttribute)it.next();
					if (attr.getName().equals(attributeName) && attr instanceof EntityAttribute)
					{
						attrFormat = ((EntityAttribute)attr).getFormat();
						break;
					}
				}
			}
		}
		return (String)TypeUtils.convertValue(value, String.class, attrFormat);
	}

	/**
	 * SUB_DOCUMENT needs a list or query as its first parameter and a template-name literal as its
	 * second; further parameters are ignored. A missing tuple or fewer than two parameters gives
	 * null.
	 */
	private Object subDocument(Collection params, FactsTuple tuple, SystemFunctionResolver resolver) throws ParseException
	{
		if (params==null || params.size() < 2 || tuple==null)
			return null;

		ASTAttributeIdentifier listNode = null;

		String queryRuleLanguage = null;
		Iterator it = params.iterator();
		IArithmeticNode node = (IArithmeticNode)it.next();
		if (node instanceof ASTAttributeIdentifier)
			listNode = (ASTAttributeIdentifier)node;
		else
		if (node instanceof ASTLiteral)
		{
			Object value = ((ASTLiteral)node).getValue();
			if (value instanceof String)
				queryRuleLanguage = (String)value;
		}

		if (listNode == null && queryRuleLanguage==null)
			throw new ParseException("First parameter of SUB_DOCUMENT function must identify a list or query");

		// the second parameter is the sub-document name
		node = (IArithmeticNode)it.next();

		String templateName;
		if (node instanceof ASTLiteral)
			templateName = ((ASTLiteral)node).getValue().toString();
		else
			throw new ParseException("Second parameter of SUB_DOCUMENT function must identify a sub-document template name");

		if (queryRuleLanguage != null)
		{
			return runSubDocumentQuery(queryRuleLanguage, templateName, resolver);
		}

		return subDocumentForEntities(listNode, tuple, templateName, resolver);
	}

	/**
	 * Same stored-query-then-parse lookup as runQueryForEntities, but the raw result set is passed
	 * on to fillSubDocument; query failures are logged and answered with an empty string.
	 */
	private Object runSubDocumentQuery(String queryRuleLanguage, String templateName, SystemFunctionResolver resolver) throws ParseException
	{
		RequestContext rc = resolver.getRequestContext();

		IDomainVersion version = rc.businessSpaceVersion;
		Query query = version.getQuery(queryRuleLanguage);
		if (query == null)
		{
			query = Query.createFromRuleLanguageString(queryRuleLanguage);
		}

		try
		{
			RequestExecutor executor = new RequestExecutor(rc, ServerManager.getInstance().getExecutionEngine());
			return fillSubDocument(executor.runQuery(query, null,null, false,false,resolver.getDataSource(),resolver,false,false,false).resultSet, templateName, resolver);
		}
		catch (Exception e)
		{
			if (rc.logger != null)
			{
				rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Unable to run query "+query.toRuleLanguageString()+" for "+SUB_DOCUMENT_FN+" function due to the exception "+e.getClass().getName() + " "+e.getMessage()));
			}
			return "";
		}
	}

	/**
	 * List members are not sorted here. The result set is labelled with the first member's entity
	 * name, so the members are treated as one type.
	 */
	private Object subDocumentForEntities(ASTAttributeIdentifier listNode, FactsTuple tuple, String templateName, SystemFunctionResolver resolver)
	{
		IEntity[] entities = getListMembers(listNode, null, tuple, resolver, SUB_DOCUMENT_FN);
		if (entities == null || entities.length == 0)
			return "";

		String entityName = entities[0].getName();
		AttributeFactPattern pattern = listNode.getAttributeFactPattern();
		if (pattern != null)
		{
			RequestContext rc = resolver.getRequestContext();
			DomainVersionHelper helper  = new DomainVersionHelper(rc.businessSpaceVersion);
			helper.getOwnerName(pattern.getParameterKey());
		}
		return fillSubDocument(new EntityResultSet(entities, entityName), templateName, resolver);
	}


	/**
	 * Fills the named template once per row of the result set. Without a parent document data
	 * source a fresh DocumentDataSource is built over a new FactResolver; inside an outer document
	 * a child of that data source is created so nested evaluation can reach the parent's values,
	 * with a new resolver that carries over the current word application. A failure while
	 * generating is logged and answered with null.
	 */
	private Object fillSubDocument(IResultSet resultSet, String templateName, SystemFunctionResolver resolver)
	{
		if (resultSet == null || resultSet.getEntities() == null)
			return "";

		ExecutionEngine engine = ServerManager.getInstance().getExecutionEngine();
		RequestContext rc = resolver.getRequestContext();

		DocumentDataSource dataSource;

		DocumentDataSource parentDataSource = resolver.getDataSource();
		if (parentDataSource == null)
		{
			FactResolver factResolver = new FactResolver(new ObjectNodeSet(), engine, rc);
			dataSource = new DocumentDataSource(factResolver, resolver);
			dataSource.setResultSet(resultSet);
		}
		else
		{
			dataSource = DocumentDataSource.createChild(parentDataSource, resultSet);
			SystemFunctionResolver newResolver = new SystemFunctionResolver(rc);
			if (resolver != null)
				newResolver.setCurrentWordApplication(resolver.getCurrentWordApplication());
			dataSource.setFunctionResolver(newResolver);
		}

		RequestExecutor executor = new RequestExecutor(rc, engine);
		try
		{
			ReportResult reportResult = executor.generateDocument(templateName, null, dataSource, null, false, 0);
			// The generated report is wrapped in an instruction so the outer document engine
			// inserts it at this point.
			return new DocEngineInstruction(DocEngineInstruction.SUB_DOCUMENT, reportResult);
		}
		catch (Exception e)
		{
			if (rc.logger != null)
			{
				rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Unable to fill sub-document "+templateName+" used in function "+SUB_DOCUMENT_FN+" to exception "+e.getClass().getName() + " "+e.getMessage()));
			}
			return null;
		}
	}


	/**
	 * Reads the facts matching the list node's first required pattern from the tuple, keeps only
	 * values that are object references, loads all referenced entities from the execution engine
	 * in one call and optionally sorts them. No facts or no references give null, which callers
	 * treat like an empty list; loading or sorting errors are logged and also give null.
	 */
	private IEntity[] getListMembers(ASTAttributeIdentifier listNode, String listCriteria, FactsTuple tuple, SystemFunctionResolver resolver, String functionName)
	{
		Collection facts = tuple.getFacts((IFactPattern)listNode.getRequiredFactPatterns(resolver).iterator().next());
		if (facts==null || facts.size()==0)
			return null;

		ExecutionEngine engine = ServerManager.getInstance().getExecutionEngine();
		Vector data = new Vector();

		Iterator it = facts.iterator();
		while (it.hasNext())
		{
			Fact fact = (Fact)it.next();
			Object refObj = fact.getValue();
			if (!(refObj instanceof EntityIdAndName))
				continue;
			data.add(refObj);
		}

		int n = data.size();
		if (n==0)
			return null;

		EntityIdAndName[] refs = new EntityIdAndName[n];
		for (int i = 0; i < n; i++)
		{
			refs[i] = (EntityIdAndName)data.get(i);
		}

		RequestContext rc = resolver.getRequestContext();

		try
		{				
			IEntity[] entities = engine.getEntities(rc, refs);
			return listCriteria==null ? entities : sortEntities(entities, listCriteria);
		}
		catch (Exception e)
		{
			if (rc.logger != null)
			{
				rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Unable to determine list members for "+functionName+" function due to the exception "+e.getClass().getName() + " "+e.getMessage()));
			}
			return null;
		}

	}

	/**
	 * The criteria are appended to "FIND ALL <entity name> " so they parse as a query, and only
	 * that query's sort list is used. For example, Child entities with 'ORDER BY Child.Age' parse
	 * as "FIND ALL Child ORDER BY Child.Age". The input array is left unchanged and a new sorted
	 * array is returned; Collections.sort is stable, so equal keys keep their loaded order.
	 */
	private IEntity[] sortEntities(IEntity[] entities, String listCriteria) throws Exception
	{
		String objectName  = entities[0].getName();
		Query q = Query.createFromRuleLanguageString("FIND ALL "+objectName+" "+listCriteria);
		ASTOrderByExpression[] sortNodes = q.getSortList();

		// the specified query must specify the sorting order
		Vector sorted = new Vector();
		for (int i = 0; i < entities.length; i++)
			sorted.add(entities[i]);
		Collections.sort(sorted, new EntitiesSorter(sortNodes));

		IEntity[] result = new IEntity[entities.length];
		for (int i = 0; i < entities.length; i++)
			result[i] = (IEntity)sorted.get(i);

		return result;
	}

	/** Supports evaluation of GROUP_MEMBER function */
	private Boolean isGroupMember(Collection params, SystemFunctionResolver resolver) throws ParseException
	{
		if (params==null || params.size() != 2)
			throw new ParseException("First parameter of the GROUP_MEMBER function must indicate the name of the business object");

		Iterator it = params.iterator();
		Object obj = it.next();
		if (!(obj instanceof ASTLiteral))
			throw new ParseException("First parameter of the GROUP_MEMBER function must indicate the name of the business object");

		obj = ((ASTLiteral)obj).getValue();
		if (!(obj instanceof String))
			throw new ParseException("First parameter of the GROUP_MEMBER function must indicate the name of the business object");

		String name = (String)obj;

		obj = it.next();
		if (!(obj instanceof ASTLiteral))
			throw new ParseException("Second parameter of the GROUP_MEMBER function must indicate the name of the business object group");

		obj = ((ASTLiteral)obj).getValue();
		if (!(obj instanceof String))
			throw new ParseException("Second parameter of the GROUP_MEMBER function must indicate the name of the business object group");

		String group= (String)obj;

		RequestContext rc = resolver.getRequestContext();
		IDomainVersion version = rc.businessSpaceVersion;

		EntityGroup definition = version.getEntityGroup(group);
		if (definition==null)
			return new Boolean(false);

		return new Boolean(definition.hasMember(name));
	}

	/**
	 * Walks every attribute of the entity definition and returns true at the first difference:
	 * reference attributes compare their reference arrays with ObjectReference.compare, plain
	 * attributes use TypeUtils "<>". An unknown definition or a failure reading any attribute ends
	 * the walk with false.
	 */
	private static boolean hasChangedAttributes(IEntity oldVersion, IEntity newVersion, IDomainVersion domainVersion)
	{
			String objectName = newVersion.getName();
			IEntityDefinition definition = domainVersion.getEntityDefinition(objectName);
			if (definition==null)
			{
				System.err.println("Unable to find business object "+objectName);
				return false;
			}

			Collection attributes = definition.getAttributes();
			if (attributes==null)
				return false;

			Iterator it = attributes.iterator();
			while (it.hasNext())
			{
				EntityAttribute attr = (EntityAttribute)it.next();
				String attrName = attr.getName();
				try
				{
					if (attr.isReference())
					{
						ObjectReference[] prevRefs = oldVersion.getReferences(attrName);
						ObjectReference[] newRefs = newVersion.getReferences(attrName);
						if (!ObjectReference.compare(prevRefs, newRefs))
							return true;
					}
					else
					{
						Object prevVal = oldVersion.getAttributeValue(attrName);
						Object newVal = newVersion.getAttributeValue(attrName);
						if (TypeUtils.compare(prevVal, newVal, "<>"))
							return true;
					}
				}
				catch (Exception ex)
				{
					System.err.println("WAS CHANGDED: Unable to retrieve value for attribute "+attr.getName());
					return false;
				}
			}

			return false;
	}

	/**
	 * Builds an HTML fragment: a heading saying whether the instance was created (no old version)
	 * or modified, then a three-column table with one row per differing attribute. For example,
	 * Status going from "Open" to "Closed" adds the row Status | Open | Closed. References are
	 * reported as counts such as "2 instances", and a missing plain value prints as UNDEFINED.
	 */
	private static String buildChangesHtml(IEntity oldVersion, IEntity newVersion, IDomainVersion domainVersion)
	{
		StringBuffer buffer = new StringBuffer();

		String objectName = newVersion.getName();

		IEntityDefinition definition = domainVersion.getEntityDefinition(objectName);
		if (definition==null)
		{
			System.err.println("Unable to find business object "+objectName);
			return "";
		}

		Collection attributes = definition.getAttributes();
		if (attributes==null)
			return "";

		buffer.append("<div>");

		// if old version is not supplied the instance was created
		if (oldVersion==null)
		{
			buffer.append("Created instance "+newVersion.getId()+" of "+objectName+"\n");
		}
		else
		{
			buffer.append("Modified instance "+newVersion.getId()+" of "+objectName+"\n");
		}

		buffer.append("</div>"+"\r\n");
		buffer.append("<div>"+"\r\n");
		buffer.append("<table border=\"1\" > \r\n");
		buffer.append("<th>Attribute</th> \r\n");
		buffer.append("<th>Old value</th> \r\n");
		buffer.append("<th>New value</th> \r\n");

			Iterator it = attributes.iterator();
			while (it.hasNext())
			{
				EntityAttribute attr = (EntityAttribute)it.next();
				String attrName = attr.getName();
				try
				{
					if (attr.isReference())
					{
						ObjectReference[] prevRefs = null;
						if (oldVersion!=null)
							prevRefs = oldVersion.getReferences(attrName);

						ObjectReference[] newRefs = newVersion.getReferences(attrName);
						if (!ObjectReference.compare(prevRefs, newRefs))
						{
							// do not report the same prev and new values
							buffer.append("<tr> \r\n");
							buffer.append("<td>");
							buffer.append(attrName);
							buffer.append("</td>\r\n");
							buffer.append("<td>");
							buffer.append(prevRefs==null ? "0" : (new Integer(prevRefs.length)).toString());
							buffer.append(" instances");
							buffer.append("</td>"+"\r\n");
							buffer.append("<td>");
							buffer.append(newRefs==null ? "0" : (new Integer(newRefs.length)).toString());
							buffer.append(" instances");
							buffer.append("</td>"+"\r\n");
							buffer.append("</tr> \r\n");
						}
					}
					else
					{
						Object prevVal = oldVersion==null ? null : oldVersion.getAttributeValue(attrName);
						Object newVal = newVersion.getAttributeValue(attrName);
						if (TypeUtils.compare(prevVal, newVal, "<>"))
						{
							// do not report the same prev and new values
							buffer.append("<tr> \r\n");
							buffer.append("<td>");
							buffer.append(attrName);
							buffer.append("</td>\r\n");
							buffer.append("<td>");
							// Values pass through ParserUtils.toXMLString before being placed
							// inside the HTML cells.
							buffer.append(prevVal==null ? "UNDEFINED" : ParserUtils.toXMLString(prevVal.toString()));
							buffer.append("</td>"+"\r\n");
							buffer.append("<td>");
							buffer.append(newVal==null ? "UNDEFINED" : ParserUtils.toXMLString(newVal.toString()));
							buffer.append("\n");
							buffer.append("</td>"+"\r\n");
							buffer.append("</tr> \r\n");
						}
					}
				}
				catch (Exception ex)
				{
					// A failure on one attribute is reported on standard error and that row is
					// left out; the remaining attributes are still compared.
					System.err.println("GET_CHANGES: Unable to retrieve value for attribute "+attr.getName());
				}

			}
			buffer.append("</table>"+"\r\n");
			buffer.append("</div>");

		return buffer.toString();
	}

	/**
	 * Accepts exactly one string literal and returns its text unevaluated; the same check serves
	 * EXACT at runtime and in toSQL. Each rejection is printed to standard error and thrown as a
	 * ParseException.
	 */
	private String getPlainTextParameter(Collection params, String functionName) throws ParseException
	{
		if (params==null || params.size() != 1)
		{
			System.err.println("Function "+functionName + " expects a single PlainText parameter");
			throw new ParseException("Function "+functionName + " expects a single PlainText parameter");
		}
		Iterator it = params.iterator();
		IArithmeticNode node = (IArithmeticNode)it.next();
		if (!(node instanceof ASTLiteral))
		{
			System.err.println("Function "+functionName + " expects a single PlainText parameter");
			throw new ParseException("Function "+functionName + " expects a single PlainText parameter");
		}
		ASTLiteral lit = (ASTLiteral)node;
		if (lit.isStringLiteral())
			return (String)lit.getValue();

		System.err.println("Function "+functionName + " expects a single PlainText parameter");
		throw new ParseException("Function "+functionName + " expects a single PlainText parameter");
	}

	/**
	 * The parameter is evaluated and must produce a string. That string is first validated as a
	 * condition and, if valid, evaluated through the resolver's document data source; any failure
	 * in either step falls back to evaluating it as a calculation. For example "Client.Age > 18"
	 * yields a condition result, while "Client.Age * 2" fails validation and is calculated. With
	 * no data source both attempts fail and the ParseException is thrown.
	 */
	private Object evalString(FactsTuple tuple, SystemFunctionResolver resolver, Collection params) throws ParseException
	{
		if (params==null || params.size() != 1)
			throw new ParseException("Function EVAL_STRING expects a single PlainText parameter");

		Iterator it = params.iterator();
		IArithmeticNode node = (IArithmeticNode)it.next();

		Object value = node.calculate(tuple, null,resolver);
		if (!(value instanceof String))
			throw new ParseException("Function EVAL_STRING expects a single PlainText parameter");

		String str = (String)value;

		DocumentDataSource ds = resolver.getDataSource();
		try
		{
			RuleUtils.validatePredicateExpression(str, resolver.getDomainVersion());
			return ds.evaluateCondition(str);
		}
		catch (Exception ex)
		{
			// not a condition - evaluate as a calculation
		}

		try
		{
			return ds.getExpressionValueForCalcs(str);
		}
		catch (Exception ex)
		{
			throw new ParseException("Unable to evaluate string "+str);
		}
	}

	/**
	 * Uses the same pattern getRequiredFactPatterns gives the engine, so it finds the list fact
	 * supplied for this call; the size of that fact's Vector value is the result. Any missing
	 * piece gives null with a message on standard error.
	 */
	private Integer listSize(FactsTuple tuple, SystemFunctionResolver resolver, Collection params)
	{
		HashSet patterns = getRequiredFactPatterns(LIST_SIZE_FN, params);
		if (patterns == null)
		{
			System.err.println("Unable to determine value of LIST_SIZE function: invalid patterns");
			return null;
		}

		Collection facts = tuple.getFacts((IFactPattern)patterns.iterator().next());
		if (facts==null || facts.size()==0)
		{
			System.err.println("Unable to determine value of LIST_SIZE function: invalid facts");
			return null;
		}

		Fact fact = (Fact)facts.iterator().next();
		Object value = fact.getValue();
		if (!(value instanceof Vector))
		{
			System.err.println("Unable to determine value of LIST_SIZE function: invalid value");
			return null;
		}

		Vector vector = (Vector)value;
		return new Integer(vector.size());
	}

	/**
	 * The procedure name and environment are evaluated expressions that must yield strings; an
	 * environment of "Main" in any letter case becomes null. Every further parameter is evaluated
	 * in order as an IN value. For example EXEC_SPF('calc_total', 'MAIN', Order.ID) calls
	 * calc_total with null environment and one IN value; with only two parameters the IN list is
	 * null.
	 */
	private Object execStoredProcedure(FactsTuple tuple, Collection params, SystemFunctionResolver resolver, RequestContext rc) throws ParseException
	{
		if (params==null || params.size() < 2)
			throw new ParseException("Function EXEC_SPF expects the first two parameters to be strings identifying stored procedure to call and database environment");

		Iterator it = params.iterator();
		IArithmeticNode node = (IArithmeticNode)it.next();

		// first parameter is the stored procedure name
		Object value = node.calculate(tuple, null,resolver);
		if (!(value instanceof String))
			throw new ParseException("Function EXEC_SPF expects the first parameter to be PlainText(stored procedure");

		String spName = (String)value;

		// the next parameter is the environment name
		node = (IArithmeticNode)it.next();
		value = node.calculate(tuple, null,resolver);
		if (!(value instanceof String))
			throw new ParseException("Function EXEC_SPF expects the second parameter to be PlainText(stored procedure");

		String envName = (String)value;
		if (envName.equalsIgnoreCase("Main"))
			envName = null;

		int n = params.size();
		Vector inValues = null;

		if (n>2)
		{
			inValues = new Vector(n-2);
			while (it.hasNext())
			{
				node = (IArithmeticNode)it.next();
				value = node.calculate(tuple, null,resolver);
				inValues.add(value);
			}
		}

		PersistenceManager pm = ServerManager.getInstance().getPersistenceManager();

		try
		{
			// Errors from the persistence manager are logged and rethrown as a ParseException with
			// the original message.
			return pm.executeStoredProcedure(rc.getPersistenceContext(), spName, envName, inValues);
		}
		catch (Exception ex)
		{
			if (rc.logger != null)
				rc.logger.log(rc.detailedLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogEntry(14,"Unable to execute stored procedure "+spName+" used in function "+EXEC_SPF_FN+" due to exception "+ex.getClass().getName()+" "+ex.getMessage()));
			throw new ParseException(ex.getMessage());
		}
	}

	/**
	 * The single parameter is evaluated and must yield a string, which is parsed as a URL,
	 * connected to, and read as UTF-8. Malformed URLs, connection errors and read errors are each
	 * printed to standard error and rethrown as a ParseException.
	 */
	private Object fetchUrlContents(Collection params,FactsTuple tuple, SystemFunctionResolver resolver) throws ParseException
	{
		if (params==null || params.size() != 1)
		{
			System.err.println("Function "+URL_CONTENTS_FN + " expects a single PlainText parameter");
			throw new ParseException("Function "+URL_CONTENTS_FN + " expects a single PlainText parameter");
		}
		Iterator it = params.iterator();
		IArithmeticNode node = (IArithmeticNode)it.next();

		Object urlObj = node.calculate(tuple, null, resolver);
		if (!(urlObj instanceof String))
		{
			System.err.println("Function "+URL_CONTENTS_FN + " expects a single PlainText parameter");
			throw new ParseException("Function "+URL_CONTENTS_FN + " expects a single PlainText parameter");
		}

		String url = (String)urlObj;

		URL u = null;
		URLConnection conn = null;

		try
		{
			u = new URL(url);
		}
		catch (Exception ex)
		{
			System.err.println("Supplied URL "+url+" is malformed in function "+URL_CONTENTS_FN);
			throw new ParseException("URL is malformed in function "+URL_CONTENTS_FN);
		}

		try
		{
			conn = u.openConnection();
			conn.connect();
		}
		catch (Exception ex)
		{
			System.err.println("Unable to connect to URL "+url+" due to exception " + ex.getClass().getName()+" "+ex.getMessage());
			throw new ParseException("Unable to connect to URL due to exception " + ex.getClass().getName()+" "+ex.getMessage());
		}

		StringBuffer buffer = new StringBuffer();
		// read the contents as UTF-8
		try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8")))
		{
			String line = null;
			// readLine strips line terminators and nothing is appended between lines, so a body of
			// "a" and "b" on two lines comes back as "ab".
			while ((line = br.readLine()) != null)
			{
				buffer.append(line);
			}
			return buffer.toString();
		}
		catch (Exception e)
		{
			System.err.println("Unable to retrieve contents of the URL "+url+" due to exception " + e.getClass().getName()+" "+e.getMessage());
			throw new ParseException("Unable to retrieve contents of the URL due to exception " + e.getClass().getName()+" "+e.getMessage());
		}
	}

	/**
	 * Parameters are the entity name and the auto-incremented attribute name, both evaluated and
	 * required to be strings, then an optional group value and an optional start value, each
	 * evaluated when present. An entity unknown to the business space version throws before the
	 * persistence manager is asked for the next number.
	 */
	private Object nextSequenceNumber(FactsTuple tuple, Collection params, SystemFunctionResolver resolver, RequestContext rc) throws ParseException
	{
		if (params==null || params.size() < 2)
			throw new ParseException("Function NEXT_SEQUENCE_NMB expects the first two parameters to be a string identifying object name");

		Iterator it = params.iterator();
		IArithmeticNode node = (IArithmeticNode)it.next();

		// first parameter is the name of the object
		Object value = node.calculate(tuple, null,resolver);
		if (!(value instanceof String))
			throw new ParseException("Function NEXT_SEQUENCE_NMB expects the first two parameters to be a string identifying object name");
		String entityName = (String)value;

		// the next parameter is the name of the sequential attribute
		node = (IArithmeticNode)it.next();
		value = node.calculate(tuple, null,resolver);
		if (!(value instanceof String))
			throw new ParseException("Function NEXT_SEQUENCE_NMB expects the second parameter to be a string identifying auto-incremented attribute");
		String attrName = (String)value;

		IArithmeticNode groupNode = null;
		IArithmeticNode startNode = null;

		Object groupValue = null;
		Object startValue = null;

		int n = params.size();
		if (n > 2)
		{
			groupNode = (IArithmeticNode)it.next();
			groupValue = groupNode.calculate(tuple, null,resolver);
		}
		if (n > 3)
		{
			startNode = (IArithmeticNode)it.next();
			startValue = startNode.calculate(tuple, null,resolver);
		}

		IEntityDefinition definition = rc.businessSpaceVersion.getEntityDefinition(entityName);
		if (definition==null)
			throw new ParseException("Object "+entityName+" not found in business space version");

		EntityAttribute attribute = (EntityAttribute)ConfigurationModelUtils.findElementByName(definition.getAttributes(), attrName);

		PersistenceManager pm = ServerManager.getInstance().getPersistenceManager();

		try
		{
			long nextVal = pm.getNextSequenceNmb(rc.getPersistenceContext(), entityName, attribute, groupValue, startValue);
			// Returned as Integer to match getTypeClass; the (int) cast keeps only the low 32 bits
			// of the long sequence value.
			return new Integer((int)nextVal);
		}
		catch (Exception ex)
		{
			// Errors from the persistence manager are rethrown as a ParseException with the
			// original message only.
			throw new ParseException(ex.getMessage());
		}
	}

}
