/*
 * Static helpers for the thin web client that turn request attributes and strings into ids,
 * references, context infos and typed attribute values, fetch records by sending named messages to
 * the execution engine, and build XML fragments the client parses (login header, object
 * references, panel headers, tab labels). They also build grid-filter predicates for queries and
 * upload documents to a remote viewing service over HTTP. The class keeps no state of its own;
 * shared state lives in the HttpSession, notably the "ServerSession" attribute and session-held
 * objects reached through ThinSessionHelper. Across methods, a negative object id names an object
 * held in the session, while other ids are fetched from the engine through getEntityOrFail.
 */
package com.quarevan.webapp.thin.audit;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.connectionserver.server.AccessDeniedException;
import com.quarevan.connectionserver.server.ConnectionException;
import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.connectionserver.server.LongServiceException;
import com.quarevan.connectionserver.server.TimeOutException;
import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.ContextInfo;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.FormResponsiveCondition;
import com.quarevan.shared.data.OAuthOptions;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.ProcessStatus;
import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.DomainVersionImpl;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.IApplicationPresentation;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTIsDefinedExpr;
import com.quarevan.shared.ruleparser.ASTLOPNode;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOPNode;
import com.quarevan.shared.ruleparser.ASTStringExprNode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.xml.ILocaleProvider;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.ApplicationResourceProvider;
import com.quarevan.webapp.common.ReferenceDisplayWriter;
import com.quarevan.webapp.common.StoredQueryLoader;
import com.quarevan.webapp.common.WebAppUtils;
import com.quarevan.webapp.common.WebRuleEvaluator;
import com.quarevan.webapp.thin.handlers.errors.ThinExceptions;
import com.quarevan.webapp.thin.handlers.WebLocaleProvider;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;
import com.quarevan.webapp.thin.oauth.OAuthTokenProvider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Every member is static and the class holds no fields, so callers pass the session and servlet
 * context into each call that needs server access.
 */
public class ThinWebUtils {

	/**
	 * Result of resolveReferenceTarget; objectId tells which field holds the final target: a
	 * negative id means template, otherwise entity.
	 */
	public static class ResolvedReference {
		/**
		 * Stores the four values as given; nothing is validated or copied here.
		 */
		public ResolvedReference(IEntityTemplate template, IEntity entity, String attributeName, long objectId){
			this.template = template;
			this.entity = entity;
			this.attributeName = attributeName;
			this.objectId = objectId;
		}
		
		/**
		 * Session-held object for negative ids; after following a reference it may still hold the
		 * starting object while entity holds the target.
		 */
		public IEntityTemplate template;
		public IEntity entity;
		/**
		 * Attribute name left after an encoded reference name is split, or the name passed in when
		 * it was not encoded.
		 */
		public String attributeName;
		/**
		 * Id of the final target; it equals the starting id when no reference was followed or the
		 * reference list was empty.
		 */
		public long objectId;
	}
	
	/**
	 * Maps server exception types to user-facing text. Connection and access-denied errors keep
	 * the server's message when it is non-empty and fall back to fixed text otherwise; timeout and
	 * long-running-service errors always use fixed text; any other exception returns its raw
	 * message, which may be null.
	 */
	public static String getErrorMessage(Exception e){
		String msg = e.getMessage();
		if (e instanceof ConnectionException){				
			return (msg == null || msg.length() == 0) ? "Connection with the server could not be established." : msg;
        }
        else if (e instanceof AccessDeniedException){
            return (msg == null || msg.length() == 0) ? "Invalid credentials or access denied. Please try again." : msg;
        } 
        else if (e instanceof TimeOutException )
        {
            return "Aware IM server has not replied. Server may be down.";
        }
        else if (e instanceof LongServiceException )
        {
            return "The requested process may take a long time to execute. Please check its progress in a list of active processes.";
        }
        else {
			return msg;
		}		
	}
	
	public static QueryPresentationInfo getQueryPresentationInfo(String queryName, 
			HttpSession session, ServletContext servletContext
	) throws Exception {
		// Resolves the domain version and access level name from the session, so both must already
		// be set up for this user.
		IDomainVersion domainVersionImpl = WebAppUtils.getDomainVersion(session, servletContext);
		String accessLevelName = WebAppUtils.getAccessLevelName(session);
		Vector itemOps = null;
		// show Edit and Delete commands for an administrator user	
   		if (accessLevelName.equals(AccessLevel.ADMIN_ACCESS_LEVEL.getName())){
   			// Only administrators get item operations; for other users itemOps stays null and the
   			// presentation carries no per-row commands.
   			itemOps = new Vector(2);
   			itemOps.add(new PanelOperation("Edit", 5, 0, null, null, null, true, true));
   			itemOps.add(new PanelOperation("Delete", 3, 0, null, null, null, true, true));
   		}
   		// The access level object narrows which attributes are offered as defaults for this user.
   		AccessLevel accessLevel = domainVersionImpl.getAccessLevel(accessLevelName);
   		AttributeDisplayOptions[] attrdops = getDefaultAttributeDisplayOptions(
   			queryName, domainVersionImpl, accessLevel);

		// A fresh presentation is built on each call, so callers may change it without affecting
		// other requests.
		QueryPresentationInfo qpi = new QueryPresentationInfo();
   		qpi.setAttrsToReturn(attrdops);
   		qpi.setItemOperations(itemOps);
   		return qpi;
	}
	
	
	/**
	 * Collects the default attribute names for a query or object through WebAppUtils into a
	 * Vector, then copies them into a typed array. Returns null rather than an empty array when
	 * nothing is found, and callers such as resolveQueryPresentation treat null and empty alike as
	 * "no attributes".
	 */
	public static AttributeDisplayOptions[] getDefaultAttributeDisplayOptions(
		String queryOnName, IDomainVersion domainVersion, AccessLevel accessLevel)
		throws Exception {
		AttributeDisplayOptions[] attrops = null;
		Vector attrops_vector = new Vector();
		WebAppUtils.getDefaultAttributeNamesToDisplay(queryOnName, attrops_vector, domainVersion, accessLevel);
		int len = attrops_vector.size();
		if (len > 0){
			attrops = new AttributeDisplayOptions[len];
			for (int n = 0; n < len; n++){
				attrops[n] = (AttributeDisplayOptions)attrops_vector.get(n);
			}
		}
		return attrops;
	} 
	
	/**
	 * Reads the "process_id" attribute of an XML element; returns -1 when it is absent or not a
	 * valid long, for example "12a" gives -1 while "12" gives 12.
	 */
	public static long getProcessId(Attributes attributes){
		String exec_id_s = attributes.getValue("process_id");
		long exec_id = -1;
		if (exec_id_s != null){
			try {
				exec_id = Long.parseLong(exec_id_s);
			}
			catch (NumberFormatException e){
			}
		}
		return exec_id;
	}
	
	/**
	 * Same rule as getProcessId for the "process_group_id" attribute: a missing or malformed value
	 * yields -1 and the parse error is swallowed.
	 */
	public static long getProcessGroupId(Attributes attributes){
		String s = attributes.getValue("process_group_id");
		long id = -1;
		if (s != null){
			try {
				id = Long.parseLong(s);
			}
			catch (NumberFormatException e){
			}
		}
		return id;		
	}
	
	/**
	 * Builds a reference from an object_reference element. Both attributes are required, and every
	 * failure is raised as SAXException so it can propagate straight out of a SAX handler; for
	 * example object_name="Order" object_id="42" gives ("Order", 42), while object_id="4x" fails.
	 */
	public static ObjectReference parseObjectReference(Attributes attributes)
		throws SAXException {
		String object_name = attributes.getValue("object_name");
		String object_id_s = attributes.getValue("object_id");
		if (object_name == null){
			throw new SAXException("Object name is not specified in object_reference element");
		}
		if (object_id_s == null){
			throw new SAXException("Object id is not specified in object_reference element");
		}
		long object_id = -1;
		try {
			object_id = Long.parseLong(object_id_s);
		}
		catch (NumberFormatException e){
			throw new SAXException("Invalid format of object id in object_reference element");
		}			
		return new ObjectReference(object_name, object_id);
	}
	
	/**
	 * Merges new references into a template's reference attribute and writes the merged array back
	 * into the template. The object and attribute must exist in the domain version, otherwise an
	 * Exception names the missing one; the merged array is also returned so callers can copy it
	 * into a second holder, as addReferenceAction does.
	 */
	public static ObjectReference[] updateReferences(IEntityTemplate template, String attribute_name, 
		ObjectReference[] newRefs, IDomainVersion domainVersionImpl)
		throws Exception {
		String object_name = template.getName();
		IEntityDefinition entityDefinition = domainVersionImpl.getEntityDefinition(object_name);
		if (entityDefinition == null){
			throw new Exception("Business object " + object_name + " was not found in business space version");
		}
		EntityAttribute attribute = (EntityAttribute)ConfigurationModelUtils.findElementByName(
			entityDefinition.getAttributes(), attribute_name);
		if (attribute == null){
			throw new Exception("Attribute " + attribute_name + " was not found in business object " + object_name);
		}			
		ObjectReference[] existing_refs = template.getReferences(attribute_name);
		// The last flag is true for a non-array attribute, so calculateNewReferences knows whether
		// the attribute holds one reference or a list.
		ObjectReference[] merged_refs = ObjectReference.calculateNewReferences(existing_refs, newRefs, object_name, attribute_name, !attribute.isArray());
		template.setReferences(attribute_name, merged_refs);
		return merged_refs;
	}
	
	public static String renderPresentationXml(IApplicationPresentation applPres, IDomainVersion dom_v, 
			HttpSession session, ServletContext servletContext) throws Exception {
		// The factory comes from the servlet context and the server session from the HTTP session;
		// both feed the resource provider used while fetching.
		ConnectionFactory connFactory = (ConnectionFactory)servletContext.getAttribute("ConnectionFactory");
		IInteractionSession session_obj = (IInteractionSession)session.getAttribute("ServerSession");
        // fetch all referred resources for the presentation
     	applPres.setResourceProvider(new ApplicationResourceProvider(
     			session_obj, connFactory, dom_v), true);
     	// Resource fetch failures are printed and ignored so the presentation is still rendered,
     	// possibly without some resources.
     	try {
     		applPres.fetchResources();
     	}
     	catch (Exception e){
     		e.printStackTrace();
     	}  
 	   	// Begin and end are paired through try/finally, so the session leaves rendering mode even
 	   	// when toXML throws.
 	   	ThinSessionHelper.beginXmlRendering(session);
 	   	try {
     		return applPres.toXML(0, 
     			new PresentationContext(dom_v, false, null, session, servletContext));
 	   	}
 	   	finally {
 			ThinSessionHelper.endXmlRendering(session);
 	   	}
	}
	
	/**
	 * Builds the whole login_action_success document: a header element with attributes, then
	 * optional locale_strings and user_preferences children, then the closing header, the body
	 * text as given, an optional footer and the closing root tag. String attributes from
	 * parameters pass through ParserUtils.toXMLString, while body and footer are inserted verbatim
	 * and must already be XML.
	 */
	public static String buildLoginSuccessXml(String business_space, String user_name, String password, 
		boolean testing_mode, boolean isNativeDevice, String logonPage, String timeoutPage, String body,
		String first_command, String second_command, String footer, String server_url,
		boolean is_reset, UserPreferences user_preferences, HttpSession session, ServletContext servletContext)
	{
		StringBuffer sbuff = new StringBuffer();
		String business_space_name = business_space;
        try {
            // Strips the testing marker from the business space name; if that fails the raw name
            // is kept, so business_space and business_space_raw then carry the same value.
            business_space_name = PersistenceUtils.stripTestingDomainName(business_space, WebAppUtils.getDatabaseInterface(session, servletContext));
        }
        catch (Exception e){}
        sbuff.append("<login_action_success> \r\n");
        sbuff.append("<header business_space=\"" );
        sbuff.append(ParserUtils.toXMLString(business_space_name));
        sbuff.append("\"");
        sbuff.append(" business_space_raw=\"" );
        sbuff.append(ParserUtils.toXMLString(business_space));
        sbuff.append("\"");
        sbuff.append(" user_name=\"" );
        sbuff.append(ParserUtils.toXMLString(user_name));
        sbuff.append("\" testing_mode=\"");
        sbuff.append(testing_mode);
        sbuff.append("\"");
        // The password attribute is written only when a password is passed; null omits it
        // entirely.
        if (password != null){
        	sbuff.append(" password=\"" );
        	sbuff.append(ParserUtils.toXMLString(password));
        	sbuff.append("\"");
        }        
        if (is_reset){
            sbuff.append(" is_reset=\"true\"");
        }
        if (isNativeDevice){
        	sbuff.append(" native_mobile=\"true\"");
        }
		if (logonPage != null){
            sbuff.append(" logon_page=\"");
            sbuff.append(ParserUtils.toXMLString(logonPage));
            sbuff.append("\"");
        }
		if (timeoutPage != null){
            sbuff.append(" timeout_page=\"");
            sbuff.append(ParserUtils.toXMLString(timeoutPage));
            sbuff.append("\"");
        }        
        // The locale provider is used twice: once for the culture attribute here and again below
        // for the client string table.
        WebLocaleProvider localeProvider = ThinSessionHelper.getLocaleProvider(session, servletContext);
        if (localeProvider != null){
        	String culture =  localeProvider.getCultureForUser();
	        if (culture != null){
	        	sbuff.append(" culture=\"");
	        	sbuff.append(culture);
	        	sbuff.append("\"");
	        }
        }
        // User id, entity name and the rtl flag come from the server session; without a
        // "ServerSession" attribute all three are omitted.
        IInteractionSession session_obj = (IInteractionSession)session.getAttribute("ServerSession");
        if (session_obj != null){	        
	        EntityIdentifier user_entId = session_obj.getEntity();
	        if (user_entId != null){
	        	sbuff.append(" user_id=\"");
	            sbuff.append(user_entId.getId());
	            sbuff.append("\"");
	        	sbuff.append(" user_entity_name=\"");
	            sbuff.append(user_entId.getName());
	            sbuff.append("\"");
	        }
	        if (session_obj.supportsRTL()){
	        	sbuff.append(" rtl=\"true\"");	        	
	        }
        }	        	        
        // Commands that are empty or only whitespace are treated as absent and produce no
        // attribute.
        if (first_command != null && first_command.trim().length() > 0){
        	sbuff.append(" first_command=\"");
            sbuff.append(ParserUtils.toXMLString(first_command));
            sbuff.append("\"");        	
        }
        if (second_command != null && second_command.trim().length() > 0){
        	sbuff.append(" second_command=\"");
            sbuff.append(ParserUtils.toXMLString(second_command));
            sbuff.append("\"");        	
        }        
        if (server_url != null){
        	sbuff.append(" server_url=\"");
            sbuff.append(ParserUtils.toXMLString(server_url));
        	sbuff.append("\"");        	
        }                
        // Closes the header start tag; every attribute must be appended before this line and every
        // child element after it.
        sbuff.append(" > \r\n");
        if (localeProvider != null){
        	// Each entry of the client string table becomes one locale_string element; entry order
        	// follows Hashtable iteration and is not defined.
        	Hashtable locale_strings = localeProvider.getClientStrings();
        	if (locale_strings != null && locale_strings.size() > 0){
        		sbuff.append("<locale_strings> \r\n");
        		for (Iterator ls_iterator = locale_strings.entrySet().iterator(); ls_iterator.hasNext();){
        			Map.Entry ls_entry = (Map.Entry)ls_iterator.next();
        			String ls_key = (String)ls_entry.getKey();
        			String ls_value = (String)ls_entry.getValue();
        			sbuff.append("<locale_string key=\"");
        			sbuff.append(ParserUtils.toXMLString(ls_key));
        			sbuff.append("\" >");
        			sbuff.append(ParserUtils.toXMLString(ls_value));
        			sbuff.append("</locale_string> \r\n");
        		}
        		sbuff.append("</locale_strings> \r\n");
        	}
        }
        // Each preference record contributes its id plus its PrefKey and PrefValue attributes, the
        // same record shape loadUserPreferences queries for.
        if (user_preferences != null){
		    try {
		        sbuff.append("<user_preferences user_id=\"");
		        sbuff.append(user_preferences.userId);
		        sbuff.append("\" > \r\n");
		        if (user_preferences.preferences != null && user_preferences.preferences.length > 0){
		            for (int n = 0; n < user_preferences.preferences.length; n++){
		                IEntity entity = user_preferences.preferences[n];
		                String pref_key = (String)entity.getAttributeValue("PrefKey");
		                String pref_value = (String)entity.getAttributeValue("PrefValue");
		                sbuff.append("<user_preference ");
		                sbuff.append(" record_id=\"");                
		                sbuff.append(entity.getId());
		                sbuff.append("\" key=\"");
		                sbuff.append(ParserUtils.toXMLString(pref_key));
		                sbuff.append("\" value=\"");
		                sbuff.append(ParserUtils.toXMLString(pref_value));
		                sbuff.append("\" /> \r\n");
		            }
		        }
		        sbuff.append("</user_preferences> \r\n");
		    }
		    catch (Exception e){
		        // The catch still writes the closing tag so the document stays well formed, though
		        // elements written before the failure remain inside it.
		        e.printStackTrace();
		        sbuff.append("</user_preferences> \r\n");
		    }
        }        
        sbuff.append("</header> \r\n");
        // The body is appended unescaped between header and footer.
        sbuff.append(body);
        sbuff.append("\r\n");        
        if (footer != null){
			sbuff.append(footer);
			sbuff.append("\r\n");	
		}
        sbuff.append("</login_action_success> \r\n");	        

        return sbuff.toString();
	}
	
	/**
	 * Picks a presentation for a list. A named query wins and supplies its default presentation;
	 * otherwise a reference attribute's presentation handler supplies its embedded one. The name
	 * used to compute default attributes is queryPres when given, else the query's object name or
	 * the attribute's referred object name. When no presentation was found a generic one is built;
	 * when one was found but lists no attributes, a deep copy gets the defaults so the object
	 * owned by the query or handler is left unchanged.
	 */
	public static QueryPresentationInfo resolveQueryPresentation(
		String queryPres, String queryName, String refEntName, String refAttrName, 
		String viewName, String viewContext,
		IDomainVersion dom_v, AccessLevel accessLevelObj, HttpSession session, ServletContext servletContext
	) throws Exception {	
		QueryPresentationInfo qpi = null;
		String presentation_name = queryPres;
		if (queryName != null){
			// findQuery also looks in stored queries, so a query absent from the domain version
			// can still be found.
			Query query = findQuery(queryName, dom_v, session, servletContext);
			if (query != null){
				qpi = query.getDefaultPresentation();
				if (presentation_name == null){
					presentation_name = query.getQueryOnName();					
				}
			}
		}
		else if (refEntName != null){ // get presentation handled by reference presentation handler
			// The cast assumes the handler for this object, attribute, view and context is a
			// reference presentation handler.
			DomainVersionHelper domainVersionHelper = new DomainVersionHelper(dom_v);
			ReferencePresentationInfoHandler preinfoHandler = (ReferencePresentationInfoHandler)
				domainVersionHelper.getPresentationHandler(refEntName, refAttrName, viewName, viewContext);
			qpi = preinfoHandler.m_embeddedPresentation;
			if (presentation_name == null){
				IEntityDefinition refEntity = dom_v.getEntityDefinition(refEntName);
				if (refEntity != null){
					EntityAttribute attribute = (EntityAttribute)ConfigurationModelUtils.findElementByName(
						refEntity.getAttributes(), refAttrName);
					if (attribute != null)
						presentation_name = attribute.getReferredName();
					
				}
			}
		}

		// When neither source produced a presentation, the generic builder also adds admin
		// Edit/Delete operations.
		if (qpi == null)
			qpi = getQueryPresentationInfo(presentation_name, session, servletContext);
		else {
			// A null or empty attribute list both count as missing; the copy is used so defaults
			// are not written into shared configuration.
			if (qpi.getAttrsToReturn() == null || qpi.getAttrsToReturn().length == 0){
				QueryPresentationInfo qpi_copy = qpi.deepCopy();
				AttributeDisplayOptions[] attrlist = getDefaultAttributeDisplayOptions(
					presentation_name, dom_v, accessLevelObj);
				qpi_copy.setAttrsToReturn(attrlist);
				qpi = qpi_copy;
			}
		}
		return qpi;
	}
	
	/**
	 * Looks up a query in the domain version first and in stored queries second. Loading errors
	 * are swallowed, so the result is simply null when neither source has it; a loaded query is
	 * given the requested name so later lookups and messages use it.
	 */
	public static Query findQuery(String queryName, IDomainVersion dom_v, HttpSession session, ServletContext servletContext){
		Query query = dom_v.getQuery(queryName);
		if (query == null){
			try {
				query = StoredQueryLoader.loadQuery(queryName, session, servletContext);
				if (query != null){
					query.setName(queryName);
				}
			}
			catch (Exception e){				
			}
		}
		return query;
	}
	
	/**
	 * Creates a blank template for an object. Only when the domain has a rule collection under the
	 * given key for this object, or the definition has shortcuts, is the template sent to the
	 * engine as "calculateInitialValues" with the command context, and the engine's returned
	 * template replaces the local one; otherwise the local template is returned unchanged.
	 */
	public static IEntityTemplate createEntityTemplate(IDomainVersion dom_v, IEntityDefinition entityDefinition, 
		ContextInfo[] cmd_context, HttpSession session, ServletContext servletContext) 
		throws Exception {	
         
		IEntityTemplate entity_template_obj = DomainFactory.createEntityTemplate(entityDefinition);
		if (dom_v.getRuleCollection(new BusinessRuleKey(5, entityDefinition.getName())) != null
			|| ((EntityDefinitionImpl)entityDefinition).hasShortcuts()){
	        entity_template_obj = (IEntityTemplate)WebAppUtils.sendMessageToExecutionEngine(servletContext, session, "calculateInitialValues", 
	            new Object[]{entity_template_obj, null, cmd_context}, 3600000);
		}
		return entity_template_obj;
	}
	
	/**
	 * Converts a Vector of ObjectReference into context infos with no registered-entity lookup,
	 * because refName is passed as null. Returns null for null or empty input and also when no
	 * reference resolves, never an empty array.
	 */
	public static ContextInfo[] toContextInfos(Vector references, HttpSession session){
		if (references == null || references.size() == 0)
			return null;
		Vector contextInfo_vect = new Vector();
		for (Iterator iterator = references.iterator(); iterator.hasNext();){
			ObjectReference ref = (ObjectReference)iterator.next();
			ContextInfo contextInfo = toContextInfo(ref.m_objectName, ref.m_objectId, null, session);
			if (contextInfo != null){
				contextInfo_vect.add(contextInfo);
			}
		}
		int len = contextInfo_vect.size();
		if (len == 0)
			return null;
		ContextInfo[] result = new ContextInfo[len];
		for (int n = 0; n < len; n++){
			result[n] = (ContextInfo)contextInfo_vect.get(n);
		}
		return result;
	}
	
	/**
	 * Resolves one context object in a fixed order: a registered entity under the key refName +
	 * "_" + id, wrapped in a new template; then, for a positive id, a name/id pair; then a session
	 * object that is a template. Example: refName "Order", id -3 looks up "Order_-3", then the
	 * session object -3. Id 0 is not positive, so it goes to the session lookup; null means
	 * nothing matched.
	 */
	public static ContextInfo toContextInfo(String objectName, long objectId, String refName, 
		HttpSession session){
		if (refName != null){
			IEntity entity = ThinSessionHelper.getRegisteredEntity(refName + "_" + objectId, session);
			if (entity != null){
				EntityTemplateImpl template = new EntityTemplateImpl((EntityImpl)entity);					
				return new ContextInfo(template);
			}
		}	 		
		if (objectId > 0)
			return new ContextInfo(new EntityIdAndName(new Long(objectId), objectName));		
		Object contextObject = ThinSessionHelper.getSessionObject(objectId, session);
		if (contextObject instanceof IEntityTemplate){
			return new ContextInfo((IEntityTemplate)contextObject);
		}
		return null;
	}
	
	/**
	 * Turns a textual id into an object: a non-numeric id raises an Exception, a negative id must
	 * name a session template or an Exception is raised, and any other id is fetched from the
	 * engine. Example: "-7" returns session object -7, while "15" fetches record 15 of objectName.
	 */
	public static Object resolveObjectById(String objectName, String objectId,
		HttpSession session, ServletContext servletContext) throws Exception {
		long exec_id = -1;
		try {
			exec_id = Long.parseLong(objectId);
		}
		catch (NumberFormatException e){
			throw new Exception("Invalid format of object id " + objectId);		
		}
		// locally-defined object has negative id
		if (exec_id < 0){
			IEntityTemplate entity_template_obj = (IEntityTemplate)ThinSessionHelper.getSessionObject(exec_id, session);
			if (entity_template_obj == null)
				throw new Exception("Invalid object id " + exec_id);
			return entity_template_obj;
		}
		else {
			return getEntityOrFail(objectName, exec_id, session, servletContext);  
		}
	}
	
	/**
	 * Wraps referenced records as a QueryResult. Null or empty input gives an empty result with
	 * count 0 and no engine call; otherwise all records are fetched in one "getEntities" message,
	 * and a null reply also counts as 0.
	 */
	public static QueryResult fetchQueryResult(
		ObjectReference[] referred_object_refs, HttpSession session, ServletContext servletContext) 
		throws Exception {
		if (referred_object_refs == null || referred_object_refs.length == 0){
			return new QueryResult(null, 0, false, null, null);
		}
		else {
			EntityIdAndName[] referred_objects = EntityIdAndName.fromObjectReferences(referred_object_refs);
			IEntity[] referredObjects = (IEntity[])WebAppUtils.sendMessageToExecutionEngine(servletContext, 
				session, "getEntities", new Object[]{referred_objects}, 3600000);
			return new QueryResult(referredObjects, 
				(referredObjects == null)? 0 : referredObjects.length, false, null, null);
		}
	}	
	
	/**
	 * Chooses the form to show. An explicit form name wins and must exist; otherwise the form
	 * context selects a form, with "create" and "new_user_registration" compared
	 * case-insensitively and passed as flags with the access level; with neither an Exception is
	 * raised. Then responsive conditions are checked in order against the screen size and
	 * orientation: the first condition naming another form that evaluates true swaps in a deep
	 * copy of that form.
	 */
	public static EntityForm selectEntityForm(IEntityDefinition entityDefinition, String accessLevelName, 
		String formContext, String formName,
		String screenWidth, String screenHeight, String screenOrientation,
		HttpSession session, ServletContext servletContext) throws Exception {		
		EntityForm appropriateForm = null;
		if (formName != null){
			appropriateForm = (EntityForm)ConfigurationModelUtils.findElementByName(
				entityDefinition.getForms(), formName);
			if (appropriateForm == null){
				throw new Exception("Form " + formName + " not found in object " + entityDefinition.getName());
			}
		}
		else if (formContext != null){
			// Any context other than the two named ones passes false for both flags.
			appropriateForm = EntityForm.getAppropriateForm(entityDefinition.getForms(), 
				formContext.equalsIgnoreCase("create"), 
				formContext.equalsIgnoreCase("new_user_registration"),
				accessLevelName);				
		}
		else {
			throw new Exception("Form context not defined");
		}
		
		// This also catches a context for which getAppropriateForm finds no form.
		if (appropriateForm == null){
			throw new Exception("No appropriate form found for object " + entityDefinition.getName());
		}
		Vector responsive_conditions = appropriateForm.getResponsiveConditions();
	    if (responsive_conditions != null){
	        String current_form_name = appropriateForm.getName();
	        WebRuleEvaluator ruleEvaluator = new WebRuleEvaluator(screenWidth, screenHeight, screenOrientation);
	        for (Iterator iterator = responsive_conditions.iterator(); iterator.hasNext();){
	            FormResponsiveCondition responsiveCondition = (FormResponsiveCondition)iterator.next();
	            String target_form_name = responsiveCondition.getFormName();
	            // Conditions naming the current form are skipped so a form never switches to
	            // itself.
	            if (target_form_name.equals(current_form_name)){
	                continue;
	            }
	            if (ruleEvaluator.evaluateConditionText(responsiveCondition.getCondition(), null, null, session, servletContext)){
	                EntityForm target_form_factory = (EntityForm)ConfigurationModelUtils.findElementByName(
	                	entityDefinition.getForms(), target_form_name);
	                if (target_form_factory == null){
	    				throw new Exception("Form " + target_form_name + " not found in object " + entityDefinition.getName());
	                }
	                // The target is deep-copied before the conditions and original form name are
	                // set on it, so the configured form is not changed.
	                EntityForm actual_form = (EntityForm)target_form_factory.deepCopy();
	                actual_form.setResponsiveConditions(responsive_conditions);
	                actual_form.setResponsiveFormName(current_form_name);
	                appropriateForm = actual_form;
	                // Only the first matching condition is applied; later conditions are not
	                // evaluated.
	                break;
	            }
	        }
	    }
		return appropriateForm;
	}
	
	/**
	 * Converts one submitted string into the attribute's stored value in steps: Yes/No
	 * normalisation, typed conversion, timezone shift for date/time values, empty string to null,
	 * and encryption for password-encrypted attributes. Encryption runs last, so it receives the
	 * final value, which may be null.
	 */
	public static Object convertAttributeInput(
		String string_value, String attr_name, EntityAttribute attribute, 
		WebLocaleProvider localeProvider, IDomainVersion dom_v, HttpSession session, ServletContext servletContext
	) throws Exception {
		Object attr_value = null;
		// A checked Yes/No attribute arrives as "on" or "yes"; any other value means unchecked
		String type_name = BaseTypeConverter.getName(attribute);
		// Null also counts as unchecked here, so a Yes/No attribute with no submitted value still
		// becomes "off".
		if (type_name.equals("Yes/No")
			&& !"on".equalsIgnoreCase(string_value) && !"yes".equalsIgnoreCase(string_value)){
			string_value = "off";
		}
		// Only non-empty input is converted; null or "" leaves the value null without raising a
		// format error.
		if (string_value != null && string_value.length() > 0){
			 attr_value = WebAppUtils.convertStringValue(string_value, attribute, attr_name, dom_v, session, servletContext);
			 // A null conversion result for non-empty input is a format error; the attribute's own
			 // message wins, else the localized text prefixed with the attribute name and a colon.
			 if (attr_value == null && string_value.length() > 0){
			 	String err_msg = attribute.getInvalidFormatErrorMsg();
			 	if (err_msg == null){
			 		err_msg = attr_name + ":" + localeProvider.getString("S_Err_Attr_Inv", "Attribute has invalid format.");
			 	}
				throw new ThinExceptions.InvalidFormatException(err_msg);		
			 }			  	
		}
		// If the user has a timezone set, convert the date/time value using it
		if (attr_value instanceof DateTimeHolder){
			IInteractionSession session_obj = WebAppUtils.getServerSession(session, servletContext);
			if (session_obj != null){
		    	String timezone = session_obj.getTimezone();
		    	if (timezone != null && timezone.trim().length() > 0){
		    		// The shift happens only when the server session exists and has a non-blank
		    		// timezone; otherwise the parsed value is kept unchanged.
		    		attr_value = TypeUtils.convertTimeToCurrent((DateTimeHolder)attr_value, timezone);
		    	}
			}
		}
		// Conversion may yield an empty string, which is stored as null so empty and missing
		// values look the same.
		if (attr_value instanceof String && ((String)attr_value).length() == 0){
			attr_value = null;
		}
		if (attribute.isPwdEncrypted()){
			attr_value = WebAppUtils.encryptAttributeValue(attr_value, attr_name);
		}
		return attr_value;	
	}
	
	/**
	 * Asks the engine for a process status by id; any failure is printed and turns into null, so
	 * callers must handle null.
	 */
	public static ProcessStatus getProcessStatus(long exec_id, HttpSession session, ServletContext servletContext){
		try {
			return (ProcessStatus)WebAppUtils.sendMessageToExecutionEngine(servletContext, session, 
                "getProcessStatus", new Object[]{new Long(exec_id)}, 3600000);
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
	}
	
	/**
	 * Asks the engine to cancel a process; any failure, including a null reply (whose unboxing
	 * throws and is caught), returns false.
	 */
	public static boolean cancelProcess(long exec_id, HttpSession session, ServletContext servletContext){
		try {
			Boolean result = (Boolean)WebAppUtils.sendMessageToExecutionEngine(servletContext, session, 
                "cancelProcess", new Object[]{new Long(exec_id)}, 3600000);
			return result.booleanValue();
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
		
	}
	
	/**
	 * Sends a session-held template to the engine, which answers with a global id, and records the
	 * local-to-global mapping in the session. An unknown local id does nothing.
	 */
	public static void addSessionObject(long locID, HttpSession session, ServletContext servletContext) 	
	throws Exception {
		IEntityTemplate locTemplate = (IEntityTemplate)ThinSessionHelper.getSessionObject(locID, session);
		if (locTemplate != null){
			Long globID = (Long)WebAppUtils.sendMessageToExecutionEngine(servletContext, session, 
		    	"addSessionObject",	new Object[]{locTemplate}, 3600000);
			ThinSessionHelper.mapToGlobalId(locID, globID, session);		
		}
	}
	
	/**
	 * Strips any client path from the upload's file name before storing the file content.
	 */
	public static void attachUploadedFile(String objectName, String attribute_name, FileItem fileItem, 
		IDomainVersion dom_v, IEntityDefinition entityDefinition, IEntity entity, IEntityTemplate entity_template_obj,
		HttpSession session, ServletContext servletContext) 
	throws Exception {
		String file_name = ThinWebUtils.getFileName(fileItem.getName());	 						
		ThinWebUtils.setDocumentAttribute(objectName, attribute_name, file_name, fileItem.get(),
			dom_v, entityDefinition, entity, entity_template_obj, session, servletContext);
	}
	
	/**
	 * Stores a file in a document or opaque attribute. attribute_ref may encode a reference plus
	 * an attribute; then the first referenced object becomes the target: a negative id means a
	 * session template, other ids are fetched and the template is cleared so the write goes to the
	 * record. Opaque attributes take the bytes directly; other types get the file name in
	 * ".DOCTYPE" and the bytes in ".DOCDATA", so "Photo" writes "Photo.DOCTYPE" and
	 * "Photo.DOCDATA".
	 */
	public static void setDocumentAttribute(String objectName, String attribute_ref, 
		String file_name, byte[] file_content,
		IDomainVersion dom_v, IEntityDefinition entityDefinition, IEntity entity, IEntityTemplate entity_template_obj,
		HttpSession session, ServletContext servletContext) throws Exception {
		String attr_name = attribute_ref;
		String doc_type_id_attr = null;
		String doc_content_attr = null;
		IEntity targ_entity = entity;
		IEntityTemplate targ_entity_template_obj = entity_template_obj;
		IEntityDefinition targ_entityDefinition = entityDefinition;
		String targ_entity_name = objectName;
		String ref_entity_name = ReferenceFormSectionEncoder.getRefEntityName(attribute_ref);
		if (ref_entity_name != null){
			ObjectReference[] obj_refs = null;
			// The record's references are read when a record was passed; the template is only
			// consulted when there is no record.
			if (entity != null)
				obj_refs = entity.getReferences(ref_entity_name);
			else if (entity_template_obj != null)
				obj_refs = entity_template_obj.getReferences(ref_entity_name);							
			// With no references the original object stays the target, but the attribute name is
			// still replaced by the decoded part below.
			if (obj_refs != null && obj_refs.length > 0){
			    targ_entity_name = obj_refs[0].m_objectName;
			    targ_entityDefinition = dom_v.getEntityDefinition(obj_refs[0].m_objectName);
			    if (targ_entityDefinition != null){
				    long objectId = obj_refs[0].m_objectId;
				    if (objectId < 0){
				    	targ_entity_template_obj = (IEntityTemplate)ThinSessionHelper.getSessionObject(obj_refs[0].m_objectId, session);
				    }
				    else {
				    	targ_entity = ThinWebUtils.getEntityOrFail(obj_refs[0].m_objectName, obj_refs[0].m_objectId, session, servletContext);
				    	targ_entity_template_obj = null;
				    }
			    }
			}
			attr_name = ReferenceFormSectionEncoder.getRefAttributeName(attribute_ref);								
		}
		EntityAttribute attribute = (EntityAttribute)ConfigurationModelUtils.findElementByName(
			targ_entityDefinition.getAttributes(), attr_name);			
		if (attribute == null){
			throw new Exception("Attribute " + attr_name + " not found in business object "	+ targ_entity_name);
		}							
		Object attr_value_obj = null;
		if (attribute.getType().getName().equals(SDOType.OPAQUE.getName())){
			doc_content_attr = attr_name;
		}
		else {								
			doc_type_id_attr = attr_name + "." + "DOCTYPE";
			doc_content_attr = attr_name + "." + "DOCDATA";
		}
		// A target template wins over a target record when both are present.
		if (targ_entity_template_obj != null){
			if (doc_type_id_attr != null){
				targ_entity_template_obj.setAttributeValue(doc_type_id_attr, file_name);
			}
	    	targ_entity_template_obj.setAttributeValue(doc_content_attr, file_content);
		}
		else {
			if (doc_type_id_attr != null){
				targ_entity.setAttributeValue(doc_type_id_attr, file_name);
			}
			targ_entity.setAttributeValue(doc_content_attr, file_content);
		}
	}
	
	/**
	 * Gathers context objects for rule evaluation: templates are added as they are, and name/id
	 * pairs are fetched from the engine. A failed fetch is printed and skipped, so one missing
	 * record does not abort the rest. contextInfos must not be null, and an empty result is
	 * returned as null.
	 */
	public static Vector collectContextObjects(ContextInfo[] contextInfos,
			HttpSession session, ServletContext servletContext) throws Exception {
		Vector result = new Vector(contextInfos.length);
		for (int n = 0; n < contextInfos.length; n++){
			IEntityTemplate context_obj_template = contextInfos[n].getEntityTemplate();
			if (context_obj_template != null){
				result.add(context_obj_template);
			}
			else {	
				EntityIdAndName context_ref = contextInfos[n].getEntityIdAndName();
				if (context_ref != null){
					IEntity context_obj = null;							
					try {
						context_obj = getEntityOrFail(context_ref.m_name, context_ref.m_id.longValue(), session, servletContext);							
					}
					catch (Exception e){
						e.printStackTrace();
					}
					if (context_obj != null)
						result.add(context_obj);
				}
			}
		}
		return (result.size() == 0)? null : result;				
	}
	
	/**
	 * Writes one object_reference element per context info that yields a name. A name/id pair is
	 * used directly; for a template, persist_obj decides between registering it in the session,
	 * which gives it an id for later requests, and reading its current local id. Null input writes
	 * nothing.
	 */
	public static void appendObjectReferencesXml(ContextInfo[] contextInfos, 
		boolean persist_obj, HttpSession session, StringBuffer result_xml){
		if (contextInfos == null)
			return;
		for (int n = 0; n < contextInfos.length; n++){
			String obj_name = null;
			long obj_id = -1;
			EntityIdAndName cmd_context_pair = contextInfos[n].getEntityIdAndName();
			if (cmd_context_pair != null){
				obj_name = cmd_context_pair.m_name;
				obj_id = cmd_context_pair.m_id.longValue();
			}
			else {
		    	IEntityTemplate entityTemplateObj = contextInfos[n].getEntityTemplate();
				if (entityTemplateObj != null){
					obj_name = entityTemplateObj.getName();
					if (persist_obj){
						obj_id = ThinSessionHelper.registerSessionObject(entityTemplateObj, session);
					}
					else {
						obj_id = ThinSessionHelper.getLocalId(entityTemplateObj);							
					}
				}
			}
			// Infos with neither a pair nor a template produce no element, so the output may hold
			// fewer elements than there are infos.
			if (obj_name != null){
				result_xml.append("<object_reference object_name=\"");
				result_xml.append(obj_name);
				result_xml.append("\" object_id=\"");
				result_xml.append(obj_id);
				result_xml.append("\"");
				result_xml.append(" /> \r\n");
			}
		}
	}
	
	/**
	 * Maps a client command name, compared case-insensitively, to its display label; unknown
	 * commands give null and command itself must not be null.
	 */
	public static String getActionLabel(String command){
		if (command.equalsIgnoreCase("enter_new")){
			return "ENTER NEW";
		}
		else if (command.equalsIgnoreCase("edit")){
			return "EDIT";
		}
		else if (command.equalsIgnoreCase("view")){
			return "VIEW";
		}
		else if (command.equalsIgnoreCase("display_document")){
			return "DISPLAY DOCUMENT";
		}
		else if (command.equalsIgnoreCase("display")){
			return "DISPLAY";
		}		
		else if (command.equalsIgnoreCase("pick_from")){
			return "PICK";
		}
		else if (command.equalsIgnoreCase("run_query")){
			return "FIND";
		}
		else if (command.equalsIgnoreCase("display_message")){
			return "DISPLAY MESSAGE";
		}
        else if (command.equalsIgnoreCase("display_question")){
            return "DISPLAY QUESTION";
        }
        else if (command.equalsIgnoreCase("display_url")){
            return "DISPLAY URL";
        }
        else if (command.equalsIgnoreCase("display_perspective")){
            return "DISPLAY PERSPECTIVE";
        }
        else if (command.equalsIgnoreCase("display_layout")){
            return "DISPLAY LAYOUT";
        }
		else if (command.equalsIgnoreCase("print_form")){
			return "PRINT FORM";
		}
		return null;
	}
	
	/**
	 * Returns the part after the last path separator. Forward slashes are checked first and
	 * backslashes only when no forward slash exists, so "C:\docs\a.pdf" gives "a.pdf" while
	 * "dir/sub\a.pdf" gives "sub\a.pdf"; null gives null.
	 */
	public static String getFileName(String fullname){
		if (fullname == null)
			return null;
		String result = fullname;
        int last_slash_pos = fullname.lastIndexOf("/");
        if (last_slash_pos >= 0){
        	result = fullname.substring(last_slash_pos + 1);
        }
        else {
        	last_slash_pos = fullname.lastIndexOf("\\");
            if (last_slash_pos >= 0){
            	result = fullname.substring(last_slash_pos + 1);
            }
        }		
        return result;
	}
	
	/**
	 * Fetches one record from the engine with a "getEntity" message; it never returns null,
	 * because a null reply becomes an Exception with the localized "record may have been deleted"
	 * text. Engine errors propagate unchanged.
	 */
	public static IEntity getEntityOrFail(String objectName, long exec_id,
		HttpSession session, ServletContext servletContext) throws Exception {
			IEntity entity = (IEntity)WebAppUtils.sendMessageToExecutionEngine(servletContext, session,
                "getEntity", new Object[]{objectName, new Long(exec_id)}, 3600000);
			if (entity == null){
				WebLocaleProvider localeProvider = ThinSessionHelper.getLocaleProvider(session, servletContext);
				throw new Exception(
				   (localeProvider.getString("S_Err_NoRecord", 
				      "Unable to find the record. The record may have been deleted.")
				));
			}
			else
				return entity;
	}
	
	/**
	 * Walks a dotted path and returns the object that owns the last segment. Each segment but the
	 * last must be a single reference, which is fetched in turn. Example: "Order.Customer.Name"
	 * starting from an Order fetches its Customer and returns it. A single-segment path returns
	 * the start object; missing references give null; zero or several references raise "contains
	 * lists".
	 */
	public static IEntity resolveEntityPath(String path, IEntity object, 
		HttpSession session, ServletContext servletContext) 
		throws Exception {
		IEntity start_object = object;
		StringTokenizer tokenizer = new StringTokenizer(path, ".", false);
		int path_consumed = 0;
		while (tokenizer.hasMoreTokens()){
			String property = tokenizer.nextToken();
			try {
				if (!tokenizer.hasMoreTokens()) 
					return start_object;							
				path_consumed += (property.length()+1);
				ObjectReference[] refs = start_object.getReferences(property);
				if (refs == null)
					return null;
				else if (refs.length != 1)
					throw new Exception("Path " + path + " contains lists");
				start_object = getEntityOrFail(refs[0].m_objectName, refs[0].m_objectId, session, servletContext);  
				if (start_object == null)
					return null;
			}
			catch (InvalidParameterException e){
				throw new Exception("Invalid path " + path + " " + e.getMessage());
			}
			catch (DomainException e){
				throw new Exception("Unable to read the path " + path + " " + e.getMessage());
			}
		}
		return start_object;
	}
	
	/**
	 * Files a value under the attribute part of locName inside the per-table Hashtable, creating
	 * that table on first use; a name that yields no key stores nothing, and a repeated key
	 * overwrites the earlier value.
	 */
	public static void putLocalizedValue(String locName, String table_name, String value, Hashtable localizedStringTables){
		String locKey = ReferenceFormSectionEncoder.getRefAttributeName(locName);
		if (locKey != null){
			Hashtable table_by_lang = (Hashtable)localizedStringTables.get(table_name);
			if (table_by_lang == null){
				table_by_lang = new Hashtable();
				localizedStringTables.put(table_name, table_by_lang);
			}	
			table_by_lang.put(locKey, value);
		}
	}
	
	/**
	 * Forwards within the web application; when the request yields no dispatcher nothing is
	 * forwarded and no error is raised.
	 */
	public static void forwardRequest(String url, HttpServletRequest request, 
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		RequestDispatcher requestDispatcher = request.getRequestDispatcher(url);
        if (requestDispatcher != null){
			requestDispatcher.forward(request, response);
        }		
	}
	
	/**
	 * Parses the id, loads the starting object (session template for a negative id, engine record
	 * otherwise), then optionally follows an encoded reference in ref_name to its first target and
	 * splits off the attribute name. Example: object Order 42 with ref_name encoding Customer plus
	 * Name fetches the first Customer and returns it with attribute "Name".
	 */
	public static ResolvedReference resolveReferenceTarget(String objectName, String objectid, String ref_name,
		HttpSession session, ServletContext servletContext) throws Exception {
		String target_ref_name = ref_name;
		long obj_id = -1;
		try {
			obj_id = Long.parseLong(objectid);
		}
		catch (NumberFormatException e){
			throw new Exception("Invalid format of object id");				
		}
		IEntity entity_obj = null;
		IEntityTemplate entity_template_obj = null;
		if (obj_id < 0) {
			entity_template_obj = (IEntityTemplate)ThinSessionHelper.getSessionObject(obj_id,
					session);
			if (entity_template_obj == null) {
				throw new Exception("Invalid object id");
			}
		} 
		else {
			entity_obj = getEntityOrFail(objectName, obj_id, session, servletContext);
		}

		long targ_obj_id = obj_id;
		// A plain ref_name with no reference part is passed through unchanged as the attribute
		// name.
		if (ref_name != null){
			String ref_relation_name = ReferenceFormSectionEncoder.getRefEntityName(ref_name);
			if (ref_relation_name != null){
				ObjectReference ref = null;
				if (entity_obj != null){
					ObjectReference[] obj_refs = entity_obj.getReferences(ref_relation_name);
					if (obj_refs != null && obj_refs.length > 0){
						targ_obj_id = obj_refs[0].m_objectId;
						ref = obj_refs[0];
					}
				}
				else if (entity_template_obj != null){
					ObjectReference[] obj_refs = entity_template_obj.getReferences(ref_relation_name);
					if (obj_refs != null && obj_refs.length > 0){
						targ_obj_id = obj_refs[0].m_objectId;
						ref = obj_refs[0];
					}
				}
				// An empty reference list leaves the starting object as the target, but the
				// attribute name below is still decoded.
				if (ref != null){
					if (targ_obj_id < 0){
						entity_template_obj = (IEntityTemplate)ThinSessionHelper.getSessionObject(
							ref.m_objectId, session);
					}
					else {
						entity_obj = getEntityOrFail(ref.m_objectName, ref.m_objectId, session, servletContext);
					}
				}
				target_ref_name = ReferenceFormSectionEncoder.getRefAttributeName(ref_name);
			}				
		}
		
		return new ResolvedReference(entity_template_obj, entity_obj, target_ref_name, targ_obj_id);			
	}
	
	/**
	 * Translates an engine exception into a user-facing Exception and always throws. A connection
	 * error gets a localized prefix plus the original message; a timeout gets fixed text; a
	 * long-running service reports its process id between two localized parts when
	 * calledByPresentation is true, and a localized explanation otherwise. Any other exception is
	 * rethrown as it is.
	 */
	public static void rethrowServerException(Exception ex, boolean calledByPresentation, HttpSession session, ServletContext servletContext) 
		throws Exception {
		String ex_message = ex.getMessage();
	    // A null message becomes empty so the concatenations below never print the word null.
	    if (ex_message == null)
	    	ex_message = "";
	    WebLocaleProvider localeProvider = ThinSessionHelper.getLocaleProvider(session, servletContext);
	    if (ex instanceof ConnectionException){
	        throw new Exception(
	            localeProvider.getString("S_Err_Server_Connection", "Connection with the server may have been lost.") + " " + ex_message);
	    }
	    else if (ex instanceof TimeOutException){
	    	throw new Exception("Timeout occurred. Connection with the server may have been lost. " + ex_message);
	    }
	    else if (ex instanceof LongServiceException){
	    	String msg;
	        if (calledByPresentation){
	            msg = localeProvider.getString("S_Err_Server_LP1", "The server has started a process with id")
				  + " " + ((LongServiceException)ex).getProcessId() + " " 
				  + localeProvider.getString("S_Err_Server_LP2", "You can check its progress in the list of active processes.");
	        }
	        else {
			    msg = localeProvider.getString("S_Err_Server_UI_Proc", 
			    	"The server may have started a process that requires interaction with the user. This is disallowed in the current context. Please check your configuration to make sure there are no rules attached to an object that start a process requiring user interaction.");	        	
	        }
	        throw new Exception(msg);
	    }
	    else {
	    	throw ex;
	    }		
	}
	
    /**
     * Adds references to an owner object. For a negative id the session template is updated
     * locally and the merged list is copied into the entity registered under cmd_entity_name + "_"
     * + id, if any, and null is returned. For other ids the engine adds the references and the
     * record is fetched again and returned.
     */
    public static IEntity addReferenceAction(String objectName, long exec_id, String ref_name, 
    	String cmd_entity_name, EntityIdAndName[] refs, IDomainVersion dom_v, HttpSession session, 
    	ServletContext servletContext) throws Exception {
        IEntity new_exec_entity = null;
        if (exec_id < 0){
        	// The name/id pairs are converted to ObjectReference because the local merge works on
        	// that type.
        	ObjectReference[] newRefs = new ObjectReference[refs.length];
        	for (int n = 0; n < refs.length; n++){
        		newRefs[n] = new ObjectReference(refs[n].m_name, refs[n].m_id.longValue());
        	}
			IEntityTemplate entity_template_obj = (IEntityTemplate)ThinSessionHelper.getSessionObject(exec_id, session);
			if (entity_template_obj == null) {
				throw new Exception("Invalid owner id in in add_reference_action");
			}
			ObjectReference[] merged_refs = updateReferences(entity_template_obj, ref_name, newRefs, dom_v);
	        // update in entity registered in Map if any
			if (cmd_entity_name != null){
				IEntity entity = ThinSessionHelper.getRegisteredEntity(cmd_entity_name + "_" + exec_id, session);
				if (entity != null){
					entity.setReferences(ref_name, merged_refs);
				}
		    }
        }
        else {
	        try {
	        	WebAppUtils.sendMessageToExecutionEngine(servletContext, session, 
	                "addReferences", new Object[]{objectName, new Long(exec_id), ref_name, refs}, 3600000);    
	            new_exec_entity = (IEntity)WebAppUtils.sendMessageToExecutionEngine(servletContext, session, 
	                "getEntity", new Object[]{objectName, new Long(exec_id)}, 3600000);
	        }
	        catch (Exception e){
	            // rethrowServerException always throws, so this branch never falls through to
	            // return null.
	            rethrowServerException(e, false, session, servletContext);
	        }           
        }    
        return new_exec_entity;            
    }
    
    /**
     * Presents the first reference stored in a reference attribute, reading from the template when
     * there is one and from the record otherwise. A read failure is logged and treated like an
     * empty attribute, so both give "".
     */
    public static String presentReferenceAttribute(EntityAttribute attribute, 
		ReferencePresentationInfoHandler preinfoHandler,
    	String command_type, 
    	IEntity entity,
    	IEntityTemplate entity_template_obj,
    	String exec_id_s, 
    	boolean inDetailView, EncoderValueStore value_store, 
        ILocaleProvider localeProvider, 
        IDomainVersion dom_v, AccessLevel accessLevelObj, 
        HttpSession session, ServletContext servletContext
    ){
        String presentation = null;
        ObjectReference[] obj_refs = null;
        try {
	        if (entity_template_obj != null)
	            obj_refs = entity_template_obj.getReferences(attribute.getName());
	        else
	            obj_refs = entity.getReferences(attribute.getName());
        }
        catch (Exception e){
            System.err.println("Unable to retrieve value of attribute " + attribute.getName() + " in object "
            	+ exec_id_s);
        }
        if (obj_refs == null || obj_refs.length == 0)
            return "";
        presentation = presentReference(
			obj_refs[0], null, entity, entity_template_obj, 
			command_type, preinfoHandler, inDetailView, value_store, localeProvider,
            dom_v, accessLevelObj, session, servletContext);
        return presentation;
    }
    
    /**
     * Renders one referenced object as its object key, an "@", then the chosen attribute values
     * joined by single spaces. Attributes come from command_type as a single attribute name, else
     * the handler's embedded presentation, else the defaults. Attributes missing from the
     * definition are skipped and null values give "". An unknown object type or any failure gives
     * "".
     */
    public static String presentReference(
		ObjectReference ref, IEntity ref_entity, IEntity entity, IEntityTemplate entity_template_obj,
    	String command_type, ReferencePresentationInfoHandler preinfoHandler, 
    	boolean inDetailView, EncoderValueStore value_store, 
        ILocaleProvider localeProvider, 
        IDomainVersion dom_v, AccessLevel accessLevelObj,
        HttpSession session, ServletContext servletContext
    ){
        // ref wins over ref_entity; at least one must be non-null.
        String targ_entity_name = ref != null? ref.m_objectName : ref_entity.getName();
        long targ_entity_id = ref != null? ref.m_objectId : ref_entity.getId();
        StringBuffer pres_sbuff = new StringBuffer();
        IEntityDefinition ref_entity_def = dom_v.getEntityDefinition(targ_entity_name);
        if (ref_entity_def == null){
            return "";
        }
        ReferenceDisplayWriter.appendObjectKey(targ_entity_name, targ_entity_id, pres_sbuff);                
        pres_sbuff.append("@");
        Collection attrs = ref_entity_def.getAttributes();                   
        try {
        	IEntity loc_ref_entity = ref_entity;
        	// The record is fetched only when the caller did not pass it in.
        	if (loc_ref_entity == null)
	            loc_ref_entity = (IEntity)WebAppUtils.sendMessageToExecutionEngine(servletContext, session, 
	                "getEntity", new Object[]{targ_entity_name, new Long(targ_entity_id)}, 3600000);        
            AttributeDisplayOptions[] attrsets = null;
	        if (command_type != null){
	            attrsets = new AttributeDisplayOptions[] {new AttributeDisplayOptions(command_type)};
	        }
            else if (preinfoHandler.m_embeddedPresentation != null)
		         attrsets = preinfoHandler.m_embeddedPresentation.getAttrsToReturn();
	        if (attrsets == null){
	        	attrsets = getDefaultAttributeDisplayOptions(targ_entity_name, dom_v, accessLevelObj);
	        }
            int attrsets_len = attrsets.length;
    	    for (int n = 0; n < attrsets_len; n++){ 
                EntityAttribute actual_attr = (EntityAttribute)ConfigurationModelUtils.findElementByName(
                	attrs, attrsets[n].m_attrName);
                if (actual_attr == null)
                    continue;
                Object attr_val = loc_ref_entity.getAttributeValue(attrsets[n].m_attrName);
                String presentation = null;
                if (attr_val == null){
                    presentation = "";
                }
                else {
                    presentation = WebAppUtils.presentAttributeValue(
                        targ_entity_name, entity, entity_template_obj, actual_attr, preinfoHandler, 
						attr_val, inDetailView, attrsets[n].m_useAttrStyles,
                        value_store, localeProvider, dom_v, session, servletContext);	                    
                }
                if (n != 0)
                    pres_sbuff.append(" ");
                pres_sbuff.append(presentation); 
            }
        }
        catch (Exception e){
            System.err.println("Unable to get reference " + targ_entity_name + ":" + targ_entity_id);
            return "";
        }
        return pres_sbuff.toString();
    }
    
    /**
     * A reference counts as single-match only when it has a real id (not negative), the attribute
     * has exactly one matching attribute, and WebAppUtils reports that the referred object has no
     * multiple matching.
     */
    public static boolean isSingleMatchReference(long ref_entity_id, 
    	EntityAttribute refAttrObj, 
    	IDomainVersion dom_v){
    	if (ref_entity_id < 0) // new entered reference not assigned id yet
    		return false;
		HashSet matching_attrs = refAttrObj.getMatchingAttributes();
		return (matching_attrs != null && matching_attrs.size() == 1
			&& !WebAppUtils.referredHasMultipleMatching(
				refAttrObj.getReferredName(), matching_attrs, dom_v));
    }
	
    /**
     * Carrier for the preferences loaded at login and written by buildLoginSuccessXml.
     */
    public static class UserPreferences {
    	public long userId;
    	/**
    	 * Stays null when the domain does not support user preferences; each record carries
    	 * PrefKey and PrefValue.
    	 */
    	public IEntity[] preferences;
    }
    
	/**
	 * Loads the current user's preference records. Returns null when there is no server session,
	 * no logged-in user entity, or any failure; otherwise an object with the user id and, only
	 * when the domain supports preferences, the records found by a rule-language query, for
	 * example user 17 gives "FIND BAS_User_Prefs WHERE BAS_User_Prefs.UserID=17".
	 */
	public static UserPreferences loadUserPreferences(IDomainVersion dom_v, HttpSession session, ServletContext servletContext){
		UserPreferences user_preferences = null;
		IInteractionSession session_obj = null;
		try {
			session_obj = WebAppUtils.getServerSession(session, servletContext);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		if (session_obj == null){
			return null;
		}
		EntityIdentifier user_entId = session_obj.getEntity();
        if (user_entId == null){
        	return null;
        }
        user_preferences = new UserPreferences();
        user_preferences.userId = user_entId.getId();			
        try {
        	if (((DomainVersionImpl)dom_v).supportsUserPreferences()){
	            Query user_prefs_query = Query.createFromRuleLanguageString(
	            	"FIND BAS_User_Prefs WHERE BAS_User_Prefs.UserID=" + user_preferences.userId);
	            QueryResult queryResult = (QueryResult)WebAppUtils.sendMessageToExecutionEngine(servletContext, 
	                session, "executeQuery", new Object[]{user_prefs_query, null, null, null, null}, 3600000);
	            user_preferences.preferences = queryResult.getEntities();
        	}
	        return user_preferences;						                                            
      }
      catch (Exception e){
          e.printStackTrace();            
          return null;            
      }     
	}
	
	/**
	 * Custom header text wins. The caption is used only when there is no custom header and
	 * captions are enabled. Nothing is appended unless the text contains "<<" or its escaped form
	 * "&lt;&lt;".
	 */
	public static void appendPanelHeaderXml(QueryPresentationInfo qpi, ContextInfo[] contextInfos, 
		StringBuffer sbuff, HttpSession session, ServletContext servletContext){
		PanelHeader panelHeader = qpi.getPanelHeader();
		if (panelHeader == null)
			return;
		boolean from_caption = false;
		String template_text = panelHeader.getCustomHeader();
		// A caption is used only when there is no custom header and captions are not disabled.
		if (template_text == null && !panelHeader.noCaption()){
			// from_caption records that the text came from the caption, which selects the
			// new_caption element below.
			from_caption = true;
			template_text = panelHeader.getCaption();				
		}
		if (template_text == null)
			return;
		if (template_text.indexOf("<<") < 0 && template_text.indexOf("&lt;&lt;") < 0)
			return;
		// Context objects are resolved only after the tag check, so headers without tags cost no
		// engine calls.
		Vector contextObjects = collectObjectsForContext(contextInfos, session, servletContext);
		WebRuleEvaluator rule_evaluator = new WebRuleEvaluator(contextObjects,
				ThinSessionHelper.getLocaleProvider(session, servletContext));
		// The evaluated text is XML-escaped below, whichever element it goes into.
		String evaluated_header = rule_evaluator.processTemplate(template_text, null, session, servletContext);
		if (from_caption){
			sbuff.append("<new_caption>");
			sbuff.append(ParserUtils.toXMLString(evaluated_header));
			sbuff.append("</new_caption>");
		}
		else {
			sbuff.append("<new_custom_header>");
			sbuff.append(ParserUtils.toXMLString(evaluated_header));
			sbuff.append("</new_custom_header>");
		}
		
	}
	
   /**
    * Encodes a tab label expression against the command's context objects and wraps it in
    * new_tab_label_expression; the encoded text is appended as encodeStringWithTags returns it,
    * without further escaping.
    */
   public static void appendTabLabelXml(String orig_label_expression, ContextInfo[] contextInfos, 
   	StringBuffer sbuff, IDomainVersion dom_v, HttpSession session, ServletContext servletContext){
    	Vector objects_VECT = collectObjectsForContext(contextInfos, session, servletContext);
    	PresentationContext valueStore = new PresentationContext(dom_v, false, objects_VECT, 
    		session, servletContext);
    	String label_expression = valueStore.encodeStringWithTags(orig_label_expression);
    	sbuff.append("<new_tab_label_expression>");
    	sbuff.append(label_expression);
    	sbuff.append("</new_tab_label_expression>");
    }
	
   /**
    * Finds the geo-location object for a reference attribute and returns "latitude@longitude", for
    * example Latitude 51.5 and Longitude -0.12 give "51.5@-0.12". Stored references are used
    * first; failing that, a record (not a template) is asked via "getAllReferences". A missing
    * location, longitude or latitude is logged and gives "".
    */
   public static String getGeoMapAddress(String geoLocation_attr, IEntity entity, IEntityTemplate entity_template_obj,
	    HttpSession session, ServletContext servletContext)
	    throws Exception {
	    String owner_name = null;
	    ObjectReference[] obj_refs = null;
	    if (entity != null){
	        owner_name = entity.getName();
	        obj_refs = entity.getReferences(geoLocation_attr);
	    }
	    else if (entity_template_obj != null){
	        owner_name = entity_template_obj.getName();
	        obj_refs = entity_template_obj.getReferences(geoLocation_attr);            
	    }
	    IEntity geo_location = null;        
	    if (obj_refs != null && obj_refs.length != 0){
	        geo_location = getEntityOrFail(obj_refs[0].m_objectName, obj_refs[0].m_objectId, session, servletContext);
	    }
	    else if (entity != null){
	        IEntity[] geo_locations = (IEntity[])WebAppUtils.sendMessageToExecutionEngine(servletContext, session,
	            "getAllReferences", new Object[]{entity, geoLocation_attr}, 3600000);
	        if (geo_locations != null && geo_locations.length > 0)
	            geo_location = geo_locations[0];
	    }
	    if (geo_location == null){
	        System.out.println("Could not retrieve geo location " + geoLocation_attr + " in object " + owner_name 
	            + " to determine Google Map address");
	        return "";
	    }
	    Object long_value = geo_location.getAttributeValue("Longitude");
	    if (long_value == null){
	        System.out.println("Longitude is not defined for geo location for attribute " + geoLocation_attr + " in object " + owner_name 
	            + " to determine Google Map address");
	        return "";            
	    }
	    Object lat_value = geo_location.getAttributeValue("Latitude");
	    if (lat_value == null){
	        System.out.println("Latitude is not defined for geo location for attribute " + geoLocation_attr + " in object " + owner_name 
	            + " to determine Google Map address");
	        return "";            
	    }
	    return lat_value.toString() + "@" + long_value.toString();
	}
   
   /**
    * Resolves context infos into objects for rule evaluation: templates are added directly and
    * name/id pairs go through resolveObjectById, so negative ids are read from the session.
    * Failures are printed and skipped; null input gives null, and input that resolves nothing
    * gives an empty Vector.
    */
   private static Vector collectObjectsForContext(ContextInfo[] contextInfos, 
		   HttpSession session, ServletContext servletContext){
       Vector objectsForCommand = null;
       if (contextInfos != null){
	       objectsForCommand = new Vector();
	       for (int n = 0; n < contextInfos.length; n++){
	           IEntityTemplate context_obj_template = contextInfos[n].getEntityTemplate();
	           if (context_obj_template != null){
	               objectsForCommand.add(context_obj_template);
	           }
	           else {   // persistent reference
	               EntityIdAndName context_ref = contextInfos[n].getEntityIdAndName();
	               if (context_ref != null){
	                   Object context_obj = null;                            
	                   try {
	                       context_obj = resolveObjectById(context_ref.m_name, context_ref.m_id.toString(), session, servletContext);
	                   }
	                   catch (Exception e){
	                       e.printStackTrace();
	                   }
	                   if (context_obj != null)
	                       objectsForCommand.add(context_obj);                            
	               }
	           }
	       }
       }
       return objectsForCommand; 
   }
   
   /**
    * Parses a comma-separated list of name:id tokens. Tokens without a colon, with the colon
    * first, or with a non-numeric id are skipped, so "Order:12,Item:-3,bad,Order:x" yields at most
    * two entries. Each is resolved through toContextInfo with refName, entries that resolve to
    * null are dropped, and the result is null when none remain. serializedRefs must not be null.
    */
   public static ContextInfo[] parseContextInfos(String serializedRefs, String refName, HttpSession session){
   	Vector ref_VECT = new Vector();
   	StringTokenizer tokenizer = new StringTokenizer(serializedRefs, ",", false);   	
   	while (tokenizer.hasMoreTokens()){
   		String token = tokenizer.nextToken();
   		int pos = token.indexOf(":");
   		if (pos > 0){
   			String entity_name = token.substring(0, pos);
   			String id_s = token.substring(pos+1);
   			long id = -1;
   			try {
   				id = Long.parseLong(id_s);
   			}
   			catch (NumberFormatException e){
   				continue;
   			}
   			ContextInfo refContextInfo = toContextInfo(entity_name, id, refName, session);
   			if (refContextInfo != null){
   				ref_VECT.add(refContextInfo);
   			}
   		}
   	}
   	int len = ref_VECT.size();   	
   	if (len == 0)
   		return null;
   	ContextInfo[] refInfos = new ContextInfo[len];
   	for (int n = 0; n < len; n++){
   		refInfos[n] = (ContextInfo)ref_VECT.get(n);
   	}
   	return refInfos;	   	
   }
   
   /**
    * Adds one context info built from deserializedRefs as the object name and entityDefName as the
    * registered-entity prefix. Nothing changes when deserializedRefs is null or nothing resolves;
    * with no existing array the new one-element array is returned, otherwise
    * ContextInfo.addToContext combines them with the new info passed first.
    */
   public static ContextInfo[] appendContextInfo(ContextInfo[] refInfos, String refName, long refId, 
   		String deserializedRefs, String entityDefName, HttpSession session) throws Exception {
   	ContextInfo[] result = refInfos;
   	if (deserializedRefs != null){
   		ContextInfo refContextInfo = toContextInfo(deserializedRefs, refId, entityDefName, session);
       	if (refContextInfo != null){
	   		ContextInfo[] objectReferenceCommandInfos = { refContextInfo };
	   		if (result == null){
	   			result = objectReferenceCommandInfos;
	   		}
	   		else {
	   			result = ContextInfo.addToContext(objectReferenceCommandInfos, result);
	   		}
       	}
   	}
   	return result;
   }

   /**
    * Picks the remote viewer endpoint by file extension, compared case-insensitively:
    * word-processing formats map to "/writer/remotedoc.im", spreadsheets to "/sheet/remotedoc.im"
    * and presentations to "/show/remotedoc.im", each appended to the server setting
    * "OutsideServicesURL". For example "DOCX" gives the writer endpoint; any other extension gives
    * null.
    */
   public static String getZohoViewerUrl(String format){
       String zoho_url = null;
       if (format.equalsIgnoreCase("doc") || format.equalsIgnoreCase("docx") 
       	   || format.equalsIgnoreCase("rtf") || format.equalsIgnoreCase("odt") 
           || format.equalsIgnoreCase("htm") || format.equalsIgnoreCase("html")
           || format.equalsIgnoreCase("txt")){
       
           zoho_url = ServerManager.getInstance().getSettings().getProperty("OutsideServicesURL") + "/writer/remotedoc.im";
       }
       else if (format.equalsIgnoreCase("xls") || format.equalsIgnoreCase("xlsx") 
       		|| format.equalsIgnoreCase("ods")
            || format.equalsIgnoreCase("sxc") || format.equalsIgnoreCase("csv") 
            || format.equalsIgnoreCase("tsv")){
                   
           zoho_url = ServerManager.getInstance().getSettings().getProperty("OutsideServicesURL") + "/sheet/remotedoc.im";
       }
       else if (format.equalsIgnoreCase("ppt") || format.equalsIgnoreCase("pptx") 
       		|| format.equalsIgnoreCase("pps")
            || format.equalsIgnoreCase("ppsx") || format.equalsIgnoreCase("odp") 
            || format.equalsIgnoreCase("sxi")){
                   
           zoho_url = ServerManager.getInstance().getSettings().getProperty("OutsideServicesURL") + "/show/remotedoc.im";
       }
       return zoho_url;
   }
   
   /**
    * Adds a hidden display option for each hidden attribute not already listed, leaving listed
    * attributes unchanged, including their hidden flag. The merged array replaces the
    * presentation's list only when it is non-empty; null hiddenAttrs changes nothing.
    */
   public static void addHiddenAttributes(Vector hiddenAttrs, QueryPresentationInfo qpi){
       if (hiddenAttrs == null){
           return;
       }
       AttributeDisplayOptions[] displayOptions = qpi.getAttrsToReturn();
       Vector attrOptions_VECT = null;
       if (displayOptions == null){
           attrOptions_VECT = new Vector();            
       }
       else {
           attrOptions_VECT = new Vector();
           for (int n = 0; n < displayOptions.length; n++){
               attrOptions_VECT.add(displayOptions[n]);
           }
       }
       for (Iterator i = hiddenAttrs.iterator(); i.hasNext();){
           String hiddenAttr = (String)i.next();
           Object attrOptions = AttributeDisplayOptions.findOption(attrOptions_VECT, hiddenAttr);
           if (attrOptions == null){
               AttributeDisplayOptions dispOptions = new AttributeDisplayOptions(hiddenAttr);
               dispOptions.m_hidden = true;
               attrOptions_VECT.add(dispOptions);                    
           }                
       }
       int cnt = attrOptions_VECT.size();
       if (cnt > 0){
           AttributeDisplayOptions[] mergedOptions = new AttributeDisplayOptions[cnt];
           for (int n = 0; n < cnt; n++){
               mergedOptions[n] = (AttributeDisplayOptions)attrOptions_VECT.get(n);
           }
           qpi.setAttrsToReturn(mergedOptions);  
       }
   }
   
   
   /**
    * Adds grid filters to a query in place and returns the same query. Filters lacking field,
    * value or operator, or whose predicate cannot be built, are skipped. A filter's optional
    * second clause is joined to its first with its own logic, and filters are folded left as ((f1
    * op f2) op f3) with the request-level logic. The flag passed to ASTLOPNode is true for "and";
    * top-level logic defaults to it unless "filter[logic]" is "or".
    */
   public static Query applyGridFilter(Query query, Hashtable filters, 
   	IDomainVersion domainVersionImpl, HttpSession session, ServletContext servletContext, HttpServletRequest req){
		String logic_name = req.getParameter("filter[logic]");
		boolean conjunction = true;
		if (logic_name != null){
			if (logic_name.equalsIgnoreCase("or")){
				conjunction = false;
			}
		}	
		IPredicateNode root = null;
		// Values come from a Hashtable, so the order of filters in the tree is not defined.
		for (Iterator iterator = filters.values().iterator(); iterator.hasNext();){
			WebAppUtils.GridFilter filter = (WebAppUtils.GridFilter)iterator.next();
			if (filter.field == null || filter.value == null || filter.operator == null){
				continue;
			}
			IPredicateNode predicate = buildFilterPredicate(query, 
				filter.field, filter.value, filter.operator, true, domainVersionImpl, session, servletContext);
			if (predicate == null)
				continue;
			if (filter.field2 != null && filter.value2 != null && filter.operator2 != null && filter.logic != null){
				IPredicateNode predicate2 = buildFilterPredicate(query, 
					filter.field2, filter.value2, filter.operator2, true, domainVersionImpl, session, servletContext);
				if (predicate2 != null){
					predicate = new ASTLOPNode(0, 
						filter.logic.equalsIgnoreCase("and"), predicate, predicate2);
				}
			}
			if (root == null){
				root = predicate;
			}
			else {
				root = new ASTLOPNode(0, conjunction, root, predicate);
			}
		}
		// With no usable filters the query is returned without an added condition.
		if (root != null){
		    query.addSearchCondition(root, true);
		}
		System.out.println("Filter query is: " + query.toRuleLanguageString());
		return query;
	}
   
   /**
    * Builds one predicate on queryOnName.fieldName. Date and Timestamp values are parsed and
    * reformatted, and numbers become integer or decimal literals. Operators map to comparison,
    * string or defined-ness nodes, with neq, doesnotcontain and isnotempty made by negation. A
    * date that cannot be parsed gives null, which applyGridFilter skips.
    */
   public static IPredicateNode buildFilterPredicate(Query query, String fieldName, 
   		String fieldValue, String operator, boolean caseSensitive, IDomainVersion domainVersionImpl, 
   		HttpSession session, ServletContext servletContext){
		boolean isDateAttr = false;	
		boolean isNumberAttr = false;
		String value = fieldValue;
		String op = operator;
		// Empty-checks compare against an empty literal, so the submitted value is ignored for
		// them.
		if (op.equalsIgnoreCase("isempty") || op.equalsIgnoreCase("isnotempty")){
			value = "";
		}
		String queryOnName = query.getQueryOnName();
		IEntityDefinition entityDefinition = domainVersionImpl.getEntityDefinition(
			(new DomainVersionHelper(domainVersionImpl)).getEntityName(queryOnName));
		String date_format = null;
		if (entityDefinition != null){
			EntityAttribute attribute = (EntityAttribute)ConfigurationModelUtils.findElementByName(
				entityDefinition.getAttributes(), fieldName);
			if (attribute != null){
				String attr_type_name = BaseTypeConverter.getName(attribute);
				if (attr_type_name.equals("Date") || attr_type_name.equals("Timestamp")){
					isDateAttr = true;
					// With caseSensitive set, a value of at least five space-separated tokens
					// keeps only the first five, which must match the long day, month, day, year
					// and time pattern below; shorter values use the locale's format for the
					// attribute.
					if (caseSensitive){
						String[] tokens = fieldValue.split(" ");
						if (tokens.length >= 5){
							fieldValue = tokens[0] + " " + tokens[1] + " " + tokens[2] + " " + tokens[3] + " " + tokens[4];
							date_format = "EE MMM dd yyyy HH:mm:ss";
						}
					}
					if (date_format == null){
						WebLocaleProvider localeProvider = ThinSessionHelper.getLocaleProvider(session, servletContext);
						date_format = localeProvider.getAttributeFormat(attribute); 
					}
					// Null tests need no parsed value, so conversion is skipped for them.
					if (date_format != null && !op.equalsIgnoreCase("isnull") && !op.equalsIgnoreCase("isnotnull")){
						try 
						{
							SimpleDateFormat dateFormat = new SimpleDateFormat(date_format);
							Date dateValue = dateFormat.parse(fieldValue);
							// Date attributes are written in the database's default date format
							// and Timestamp attributes in the default date-time format, so the
							// literal matches what the query language expects.
							if (attr_type_name.equals("Date")){
							    value = WebAppUtils.getDatabaseInterface(session, servletContext).getDefaultDateFormat().format(dateValue);
							}
							else {
							    value = new SimpleDateFormat(TypeUtils.getDefaultDateTimeFormatString()).format(dateValue);
							}
						}
						catch (Exception e) 
						{
							System.err.println("Unable to convert date value");
							return null;
						}
					}
				}
				else if (attr_type_name.equals("Number")){
					isNumberAttr = true;
				}
			}
		}			

		ASTLiteral valueLiteralExpr = null;
		if (isNumberAttr){
			int literal_type = ASTLiteral.INTEGER_LITERAL;
			// A dot in the submitted number makes it a decimal literal, for example "3.5", while
			// "3" stays an integer literal.
			if (fieldValue != null && fieldValue.indexOf(".") >= 0){
				literal_type = ASTLiteral.DECIMAL_LITERAL;
			}
			valueLiteralExpr = new ASTLiteral(0, value, literal_type);
		}
		else if (isDateAttr){
			valueLiteralExpr = new ASTLiteral(0, value, ASTLiteral.DATE_LITERAL);					
		}				
		else {
			valueLiteralExpr = new ASTLiteral(0, value);
		}				
		boolean negate = false;
		boolean numericOp = false;
		String op_string = "=";
		// Any operator not listed keeps "=" with numericOp false, which for non-number attributes
		// ends up as a string expression node with "=".
		if (op.equalsIgnoreCase("eq")){
			op_string = "=";
			numericOp = true;
		}
		else if (op.equalsIgnoreCase("neq")){
			op_string = "=";
			numericOp = true;
			negate = true;
		}
		else if (op.equalsIgnoreCase("lt")){
			op_string = "<";
			numericOp = true;
		}
		else if (op.equalsIgnoreCase("lte")){
			op_string = "<=";
			numericOp = true;
		}
		else if (op.equalsIgnoreCase("gt")){
			op_string = ">";
			numericOp = true;
		}
		else if (op.equalsIgnoreCase("gte")){
			op_string = ">=";
			numericOp = true;
		}
		else if (op.equalsIgnoreCase("contains")){
			op_string = "CONTAINS";
		}
		else if (op.equalsIgnoreCase("doesnotcontain")){
			op_string = "CONTAINS";
			negate = true;
		}
		else if (op.equalsIgnoreCase("startswith")){
			op_string = "STARTSWITH";
		}
		else if (op.equalsIgnoreCase("endswith")){
			op_string = "ENDSWITH";
		}
		else if (op.equalsIgnoreCase("isempty")){
			op_string = "=";
			numericOp = true;
		}
		else if (op.equalsIgnoreCase("isnotempty")){
			op_string = "=";
			negate = true;
			numericOp = true;
		}
		
		if (!numericOp && isNumberAttr && !op.equalsIgnoreCase("isnull") && !op.equalsIgnoreCase("isnotnull")){
			// string operators fall back to equality for number attributes
			op_string = "=";
			numericOp = true;
		}

		IPredicateNode predicate;

		// Only comparison operators use the typed literal built above; string operators always use
		// a plain literal of value.
		if (numericOp){						
			predicate = new ASTOPNode(0, 
				new ASTAttributeIdentifier(0, queryOnName + "." + fieldName), 
				valueLiteralExpr,
				op_string);						
		}
		else if (op.equalsIgnoreCase("isnull") || op.equalsIgnoreCase("isnotnull")){
			predicate = new ASTIsDefinedExpr(0, 
				new ASTAttributeIdentifier(0, queryOnName + "." + fieldName),
				op.equalsIgnoreCase("isnull"));
		}
		else {
			predicate = new ASTStringExprNode(0, new ASTAttributeIdentifier(0, queryOnName + "." + fieldName), 
				new ASTLiteral(0, value), op_string);
		}
		// Negation is applied after construction, so neq is a negated "=", doesnotcontain a
		// negated CONTAINS, and isnotempty a negated "= ''".
		if (negate){
			predicate.negate();
		}
		return predicate;
  }
   
   public static String uploadToZoho(String zoho_service_url, String file_name, String file_ext, 
   		byte[] file_contents, 
   		String objectName, long objectId, String attributeName, boolean readOnly,
   		IDomainVersion domainVersion, HttpSession session, ServletContext servletContext,
   		HttpServletRequest request
   		) throws Exception {
	   	String zoho_mode = "view"; // editing is enabled only for a named, non-local server
	   	String server_name = request.getServerName();
	   	// Any colon in the server name, as in an IPv6 literal, also keeps view mode.
	   	if (!readOnly && server_name != null && !server_name.equalsIgnoreCase("localhost") && server_name.indexOf(":") == -1){
	   		zoho_mode = "normaledit";
	   	}	                 	
		 // specify Zoho document language
		String locale_value = ThinWebUtils.getZohoLanguageCode(domainVersion, session);
		System.out.println("Server name is " + server_name + " . Editing mode is " + zoho_mode);
		// Credentials come from the domain's OAuth options under this key; without them the upload
		// stops with an Exception before any network call.
		OAuthOptions oauthOptions = domainVersion.getOauthOptions(3);
		if (oauthOptions == null){
			throw new Exception("Unable to retrieve Zoho API key.");
		}
		OAuthTokenProvider.OAuthToken oauthToken = OAuthTokenProvider.getToken(oauthOptions, false, session, servletContext);
		IEntity user_entity = WebAppUtils.getUser(servletContext, session);
		String doc_id_value = domainVersion.getDomainName() + "@" + objectName + "@" + objectId + "@" + attributeName;
		if (user_entity != null){
			doc_id_value += "@" + user_entity.getId();
		}
	  	String api_url = zoho_service_url + "?output=url&apikey=" + oauthToken.apiKey
	        + "&mode=" + zoho_mode 
			+ "&format=" + file_ext
			+ "&filename=" + URLEncoder.encode(file_name, "UTF-8")
			+ "&id=" + URLEncoder.encode(doc_id_value, "UTF-8");
	  	if (zoho_mode.equals("normaledit")){
	  		api_url += "&saveurl=" + WebAppUtils.getServerURL(request, servletContext) + "/doc.awz";
	  	}
	  	if (locale_value != null){
	    		api_url += "&lang=" + locale_value;
	  	}
		// The key is masked in the log line, while the real URL keeps it.
		System.out.println("Zoho URL string is " + api_url.replace("&apikey=" + oauthToken.apiKey, "&apikey=*****"));
	
		HttpURLConnection connection = (HttpURLConnection)new URL(api_url).openConnection();
		// This boundary must match the one writeMultipartBody writes into the body.
		String boundary = "*****";
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Cache-Control", "no-cache");
	
		connection.setRequestProperty(
		    "Content-Type", "multipart/form-data;boundary=" + boundary);
	
		connection.setDoOutput(true);
		connection.setUseCaches(false);
	
		OutputStreamWriter out = null;
		String line;
		BufferedReader reader = null;
		try {
			writeMultipartBody(file_contents, file_name, connection);
		    // A non-200 code is only logged; reading continues, and HttpURLConnection throws from
		    // getInputStream for error codes of 400 and above.
		    int respCode = connection.getResponseCode();
		    if (respCode != 200)  {
		    	System.err.println("Returned error code " + respCode);
		    }
		    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    StringBuffer respBuff = new StringBuffer();
		    line = null;
		    // Reply lines are rejoined with CRLF between them so extractZohoUrl can stop at the
		    // first line break after the URL.
		    while ((line= reader.readLine()) != null) {
		    	if (respBuff.length() > 0){
		    		respBuff.append("\r\n");
		    	}
		    	respBuff.append(line);
		    }
		    return extractZohoUrl(respBuff.toString(), file_name, session, servletContext);
		}
		finally {
			if (out != null)
		    	out.close();
			if (reader != null)
		    	reader.close();
	    }	   	
   }
   
   /**
    * Returns the text after the first "URL=" up to the next line break, for example
    * "A=1\r\nURL=xyz\r\nB=2" gives "xyz". When no "URL=" is present the whole reply is returned
    * after logging.
    */
   private static String extractZohoUrl(String returnMessage, String fileName, HttpSession session, ServletContext servletContext) 
   	throws Exception {
   	    	String mssg = "URL=";
   	    	int start = returnMessage.indexOf(mssg);
   	    	if(start == -1){
   	    		System.out.println("URL property not found in Zoho return");
   	    		return returnMessage;
   	    	}
   	    	String url = returnMessage.substring(start + mssg.length());        	
	    	char[] urlChars = url.toCharArray();
	    	StringBuffer sb = new StringBuffer();
	    	int n = 0;
	    	int len = url.length();
	    	while (n < len){
	    		if (urlChars[n] == '\n' || urlChars[n] == '\r'){
	    			break;
	    		}
	    		else {
	    			sb.append(urlChars[n]);
	    		}
	    		n++;
	    	}
	    	url = sb.toString();
	    	return url;        	
	}
   
  	/**
  	 * Writes a single-part multipart/form-data body: an opening boundary line, a form-data header
  	 * for field "content" with the file name, a blank line, the raw bytes, a CRLF, and the closing
  	 * boundary with trailing hyphens. Null contents give an empty part; the stream is closed in
  	 * finally even when a write fails.
  	 */
  	private static void writeMultipartBody(byte[] file_contents, String file_name, HttpURLConnection connection) throws Exception  {
	    	DataOutputStream out = null;
	    	try {
		    out = new DataOutputStream(connection.getOutputStream());
		    String crlf = "\r\n";
		    String twoHyphens = "--";
		    String boundary =  "*****";
	
		    out.writeBytes(twoHyphens + boundary + crlf);
		    out.writeBytes("Content-Disposition: form-data; name=\"content\"; filename=\"" + file_name +"\"" + crlf);
		    out.writeBytes(crlf);
	
		    if (file_contents != null){
	            	out.write(file_contents);
	    	}
		    out.writeBytes(crlf);
		    out.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
	    	}
	    	finally {
	    		if (out != null){
	    			out.close();
	    		}	    		
	    	}
  	}
  	
   /**
    * Uses the server session's locale name, or the domain's default locale when the session has
    * none, and maps it to a service language code; no server session or no locale gives null.
    */
   private static String getZohoLanguageCode(IDomainVersion domainVersion, HttpSession session){
	   String locale_value = null;
	   IInteractionSession interactionSession = (IInteractionSession)session.getAttribute("ServerSession");
	   if (interactionSession != null){
		   String sessionLocaleName = interactionSession.getLocale();
		   BASLocale basLocale = null;
		   if (sessionLocaleName != null){
			  basLocale = domainVersion.getLocale(sessionLocaleName);
		   }
		   else {
			  DomainVersionHelper domainVersionHelper = new DomainVersionHelper(domainVersion);
		      basLocale = domainVersionHelper.getDefaultLocale();
		   }
		   if (basLocale != null){
			  locale_value = mapLocaleToZohoCode(basLocale.getName());
		   }
	   }
	   return locale_value;
   }

   
    /**
     * Maps a locale name, compared case-insensitively, to the language code sent to the service;
     * unlisted names give null, and uploadToZoho then sends no lang parameter.
     */
    private static String mapLocaleToZohoCode(String basLocale){
    	String result = null;
    	if (basLocale.equalsIgnoreCase("English")){
    		result = "en";
    	}
    	else if (basLocale.equalsIgnoreCase("Danish")){
    		result = "da";
    	}    	
    	else if (basLocale.equalsIgnoreCase("German")){
    		result = "de";
    	}    	
    	else if (basLocale.equalsIgnoreCase("Spanish")){
    		result = "es";
    	}
    	else if (basLocale.equalsIgnoreCase("French")){
    		result = "fr";
    	}
    	else if (basLocale.equalsIgnoreCase("Hungarian")){
    		result = "hu";
    	}
    	else if (basLocale.equalsIgnoreCase("Italian")){
    		result = "it";
    	}
    	else if (basLocale.equalsIgnoreCase("Japanese")){
    		result = "ja";
    	}
    	else if (basLocale.equalsIgnoreCase("Dutch")){
    		result = "nl";
    	}
    	else if (basLocale.equalsIgnoreCase("Polish")){
    		result = "pl";
    	}
    	else if (basLocale.equalsIgnoreCase("Portuguese")){
    		result = "pt";
    	}
    	else if (basLocale.equalsIgnoreCase("Russian")){
    		result = "ru";
    	}
    	else if (basLocale.equalsIgnoreCase("Swedish")){
    		result = "sv";
    	}
    	else if (basLocale.equalsIgnoreCase("Turkish")){
    		result = "tr";
    	}
    	else if (basLocale.equalsIgnoreCase("Chinese")){
    		result = "zh";
    	}
    	else if (basLocale.equalsIgnoreCase("Czech")){
    		result = "cz";
    	}    	
    	else if (basLocale.equalsIgnoreCase("Norwegian")){
    		result = "no";
    	}
    	else if (basLocale.equalsIgnoreCase("Romanian")){
    		result = "ro";
    	}
    	return result;
    }
    
}
