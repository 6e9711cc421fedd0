/*
 * Serializes a process reply and its optional UI action into XML text appended to a caller's
 * StringBuffer. writeProcessReply writes the outer process_reply element and its attributes. When
 * a UI action is attached, it passes that action's service name, parameters and the adjusted
 * process ids to writeUiAction. writeUiAction picks a branch by action name and calls private
 * writers for entity forms, query grids, documents, messages, layouts, URL channels, OAuth
 * redirects and mobile requests. Those writers resolve the domain version and the user's access
 * level from the session and servlet context stored by the constructor. The URL-channel and OAuth
 * writers also record callback state in the HTTP session.
 */
package com.quarevan.webapp.thin.audit;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.ContextInfo;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.RESTOauthSettings;
import com.quarevan.shared.data.ReportResult;
import com.quarevan.shared.data.StringMapData;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.ApplicationPresentationImpl;
import com.quarevan.shared.domain.configuration.elements.BASPage;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.domain.operation.PromptedAttribute;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.EntityParameterUtils;
import com.quarevan.webapp.common.WebAppUtils;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;
import com.quarevan.webapp.thin.handlers.WebLocaleProvider;
import com.quarevan.webapp.thin.oauth.GeneralApi10Impl;
import com.quarevan.webapp.thin.oauth.GeneralApi20Impl;
import com.quarevan.webapp.thin.servlets.OfficeOnlineServlet;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuthConfig;
import com.github.scribejava.core.oauth.OAuth10aService;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Each instance is bound to one reply and one request. Every field is assigned only in the
 * constructor, so all write methods read the same reply, session and context.
 */
public class ProcessReplyWriter {
    /**
     * Query-parameter name used by writeUrlAction when it adds the service reply string to the
     * success and failure callback URLs.
     */
    public final static String SERVICE_REPLY_KEY = "BAS_SERVICE_REPLY";
    /**
     * Query-parameter name that writeUrlAction appends with the value true to the success URL and
     * false to the failure URL.
     */
    public final static String SUCCESS_KEY = "BAS_SUCCESS";
    /**
     * Stored under BAS_URL_CALLBACK_ACTION by writeUrlAction, while writeOAuthAction stores
     * ACCESS_TOKEN_ACTION under the same key, so the attribute tells the two callback flows apart.
     */
    public final static String URL_CHANNEL_ACTION = "url_channel";
    public final static String ACCESS_TOKEN_ACTION = "ACCESS_TOKEN";

    /**
     * Source of every attribute written by writeProcessReply and of the UI action that selects the
     * branch in writeUiAction.
     */
    private ProcessReplyContainer.ProcessReplyInfo processReply;
    /**
     * Context name, id and type are not read here except as arguments to
     * ThinWebUtils.selectEntityForm when a create or edit form is chosen.
     */
    private String contextName;
    private String contextId;
    private String contextType;
    private HttpServletRequest servletRequest;
    private HttpSession session;
    private ServletContext servletContext;
    /**
     * Locale provider used to produce message texts and the localized error raised when a report
     * has no usable data.
     */
    private WebLocaleProvider messages;

    /**
     * request.getSession() with no argument creates a session if none exists, so the session field
     * is never null after construction. The locale provider is looked up once here and reused by
     * every writer.
     */
    public ProcessReplyWriter(ProcessReplyContainer.ProcessReplyInfo processReplyInfo, String contextName, String contextId, 
                              String contextType, HttpServletRequest request, ServletContext servletContext) {
        servletRequest = request;
        processReply = processReplyInfo;
        session = request.getSession();
        this.servletContext = servletContext;
        this.contextName = contextName;
        this.contextId = contextId;
        this.contextType = contextType;
        messages = ThinSessionHelper.getLocaleProvider(session, servletContext);
    }

    /**
     * Attributes are written in a fixed order, and optional flags such as is_long, disallow_cancel
     * and starts_spa appear only when true. The user name is XML-escaped, while process ids and
     * the action name are written as produced.
     */
    public void writeProcessReply(StringBuffer buffer) throws Exception {
        buffer.append("<process_reply");
        if (processReply.userName != null) {
            buffer.append(" user_name=\"");
            buffer.append(ParserUtils.toXMLString(processReply.userName));
            buffer.append("\"");
        }
        if (processReply.isLongProcess) {
            buffer.append(" is_long=\"true\"");
        }
        // The ids are copied into locals so they can be masked without changing the reply object.
        // The masked values are then also passed to writeUiAction.
        long processId = processReply.processId;
        long processGroupId = processReply.processGroupId;
        // A short process whose UI action expects no reply gets -1 for both ids. For example,
        // processId 42 with isLongProcess false and isReplyExpected() false is written as
        // process_id="-1". That -1 also makes the PICK/DISPLAY grid read-only and is what the URL
        // and OAuth writers store in the session.
        if (!processReply.isLongProcess && processReply.uiAction != null && !processReply.uiAction.isReplyExpected()) {
            processId = -1;
            processGroupId = -1;
        }
        buffer.append(" process_id=\"");
        buffer.append(processId);
        buffer.append("\"");

        buffer.append(" process_group_id=\"");
        buffer.append(processGroupId);
        buffer.append("\"");
        if (processReply.disallowCancel) {
            buffer.append(" disallow_cancel=\"true\"");
        }
        if (processReply.startsSpa) {
            buffer.append(" starts_spa=\"true\"");
        }
        if (processReply.uiAction != null) {
            buffer.append(" ui_action_name=\"");
            buffer.append(processReply.uiAction.toXMLActionName());
            buffer.append("\"");
        }
        buffer.append("> \r\n");

        // Without a UI action, the element is closed with no children.
        if (processReply.uiAction != null) {
            Object[] parameters = processReply.uiAction.getServiceParameters();
            writeUiAction(processReply.uiAction.getServiceName(), processId, processGroupId, parameters, buffer);
        }
        buffer.append("</process_reply> \r\n");
    }

    /**
     * Branches are chosen by name. Most names are compared case-insensitively, but
     * HandleURLChannel, HandleAccessToken, SAVE SCREEN, the mobile actions, CLOSE TAB and
     * EXEC_SCRIPT must match exactly. Parameters are positional per action, and a bad shape raises
     * an Exception saying "Invalid parameters for" plus the name. An unrecognized name produces an
     * empty ui_action_param element without error.
     */
    public void writeUiAction(String uiActionName, long processId, long processGroupId, Object[] parameters, StringBuffer buffer)
            throws Exception {
        Object objCur;
        buffer.append("<ui_action_param> \r\n");
        // ENTER NEW expects exactly five entries: group name, entity template, form name, section
        // and a new-tab Boolean. The fifth entry must be a non-null Boolean because it is unboxed
        // directly.
        if (uiActionName.equalsIgnoreCase("ENTER NEW")) {
            if (parameters.length == 5) {
                if (parameters[0] instanceof String) {
                    String groupName = (String) parameters[0];
                    objCur = parameters[1];
                    // When parameters[1] is not an IEntityTemplate, for example null, only the
                    // group name is emitted in group_to_create and entries 2 to 4 are never read.
                    if (objCur instanceof IEntityTemplate) {
                        IEntityTemplate instance = (IEntityTemplate) objCur;
                        String formNameStr = (String) parameters[2];
                        String sectionStr = (String) parameters[3];
                        buffer.append("<enter_new_action");
                        boolean newTab = ((Boolean) parameters[4]).booleanValue();
                        if (newTab) {
                            buffer.append(" new_tab=\"true\"");
                        }
                        if (sectionStr != null) {
                            buffer.append(" section=\"");
                            buffer.append(ParserUtils.toXMLString(sectionStr));
                            buffer.append("\"");
                        }
                        buffer.append("> \r\n");
                        // The section and new_tab attributes belong to the wrapper element, and
                        // the form itself is encoded inside it by writeEnterNewAction.
                        writeEnterNewAction(groupName, instance, formNameStr, buffer);
                        buffer.append("</enter_new_action>");
                    } else {
                        buffer.append("<group_to_create>");
                        buffer.append(groupName);
                        buffer.append("</group_to_create>");
                    }
                } else
                    throw new Exception("Invalid parameters for " + uiActionName);
            } else {
                throw new Exception("Invalid parameters for " + uiActionName);
            }
        } else if (uiActionName.equalsIgnoreCase("EDIT") || uiActionName.equalsIgnoreCase("VIEW")) {
            if (parameters == null || parameters.length < 2) {
                throw new Exception("Invalid parameters for " + uiActionName);
            }
            IEntity object = null;
            boolean readOnly = false;
            objCur = parameters[0];
            if (objCur instanceof IEntity) {
                object = (IEntity) objCur;
            }
            String formName = null;
            String section = null;
            if (parameters.length == 4) {
                formName = (String) parameters[2];
                section = (String) parameters[3];
            } else if (parameters.length == 5) {
                formName = (String) parameters[3];
                section = (String) parameters[4];
            }

            objCur = parameters[1];
            // parameters[1] is read as the read-only flag only when an entity was passed directly,
            // because in the id layout that slot holds the Long id.
            if (object != null && (objCur instanceof Boolean)) {
                readOnly = ((Boolean) objCur).booleanValue();
            }
            // In the id layout with length 4, index 2 is the form name rather than a Boolean, so
            // readOnly stays false.
            if (object == null && parameters.length >= 3) {
                objCur = parameters[2];
                if (objCur instanceof Boolean) {
                    readOnly = ((Boolean) objCur).booleanValue();
                }
            }
            // The entity is requested from the execution engine with the "getEntity" message, the
            // name and the id, and a timeout argument of 60*60*1000. In this layout parameters[1]
            // must be a Long.
            if (object == null) {
                Long objectId = (Long) parameters[1];
                String objectName = (String) parameters[0];
                int timeout = 60 * 60 * 1000;
                object = (IEntity) WebAppUtils.sendMessageToExecutionEngine(servletContext, session, "getEntity", new Object[]{objectName, objectId},
                        timeout);
            }
            // If the engine returns null, no form is written, but the section element below can
            // still be emitted.
            if (object != null) {
                // VIEW with a form name goes through writePresentation, which can render a grid
                // instead of a form. EDIT, and VIEW without a form name, go straight to
                // writeEditForm, where a null form name is left to selectEntityForm.
                if (uiActionName.equalsIgnoreCase("VIEW") && formName != null) {
                    writePresentation(object, formName, readOnly, buffer);
                } else {
                    writeEditForm(object, formName, readOnly, buffer);
                }
            }

            // The section reference is only meaningful alongside a named form, so both values must
            // be present.
            if (formName != null && section != null) {
                buffer.append("<section");

                buffer.append(" name=\"");
                buffer.append(ParserUtils.toXMLString(section));
                buffer.append("\"");
                buffer.append(" />");
            }
        } else if (uiActionName.equalsIgnoreCase("DISPLAY DOCUMENT")) {
            if (parameters == null || parameters.length == 0) {
                throw new Exception("Invalid parameters for " + uiActionName);
            }

            writeDocument(parameters, false, buffer);
        } else if (uiActionName.equalsIgnoreCase("DOWNLOAD DOCUMENT")) {
            if (parameters == null || parameters.length == 0) {
                throw new Exception("Invalid parameters for " + uiActionName);
            }
            writeDocument(parameters, true, buffer);
        } else if (uiActionName.equalsIgnoreCase("PICK") || uiActionName.equalsIgnoreCase("DISPLAY")) {
            if (parameters == null || parameters.length < 3)
                throw new Exception("Invalid parameters for " + uiActionName);
            objCur = parameters[0];
            if (objCur instanceof Query) {
                boolean pickMode = false;
                objCur = parameters[1];
                if (objCur instanceof Boolean) {
                    pickMode = ((Boolean) objCur).booleanValue();
                }

                boolean noConfOne = false;
                if (parameters.length == 3) {
                    objCur = parameters[2];
                    if (objCur instanceof Boolean) {
                        noConfOne = ((Boolean) objCur).booleanValue();
                    }
                }
                if (parameters.length == 4) {
                    objCur = parameters[3];
                    if (objCur instanceof Boolean) {
                        noConfOne = ((Boolean) objCur).booleanValue();
                    }
                }

                Query query = (Query) parameters[0];
                ContextInfo[] contextObjects = null;
                if (parameters.length == 4) {
                    objCur = parameters[2];
                    if (objCur instanceof ContextInfo[]) {
                        contextObjects = (ContextInfo[]) objCur;
                    }
                }

                buffer.append("<display_grid no_confirmation_for_one=\"");
                buffer.append(noConfOne);
                buffer.append("\" > \r\n");

                // The grid is read-only whenever processId is negative, which includes the -1
                // masking done in writeProcessReply.
                writeGrid(query, uiActionName, pickMode, contextObjects, processId < 0, buffer);
                Vector promptedAttrs = null;
                // Prompts are computed from the query here. A non-empty result writes a prompted
                // query, otherwise a search form is written only if the query carries FormInfo,
                // and otherwise the grid stands alone.
                promptedAttrs =  PromptedAttribute.getQueryPrompts(query, 
                                      WebAppUtils.getDomainVersion(session, servletContext), ThinSessionHelper.getLocaleProvider(session, servletContext));
                if (promptedAttrs != null && promptedAttrs.size() > 0) {
                    writePromptedQuery(query, buffer);
                } else {
                    Query.FormInfo formInfo = query.getFormInfo();
                    if (formInfo != null) {
                        writeFormQuery(query, formInfo, buffer);
                    }
                }
                buffer.append("</display_grid> \r\n");
            } else
                throw new Exception("Invalid parameters for " + uiActionName);
        } else if (uiActionName.equalsIgnoreCase("DISPLAY MESSAGE")) {

            // Index 0 must be the message text as a String, and everything after it depends on the
            // array length.
            if (parameters == null || parameters.length < 1 || !(parameters[0] instanceof String))
                throw new Exception("Invalid parameters for " + uiActionName);
            buffer.append("<display_message");
            // Exactly six entries select the asynchronous variant. Index 3 is a Long delay,
            // written only when greater than 0. Index 4 is a Boolean closable flag. Index 5 is an
            // Integer location code, omitted when it is 5 and otherwise mapped through
            // toLocationName, so code 6 becomes location="tl". Index 2 is not read in this
            // variant.
            if (parameters.length == 6) {
                buffer.append(" async=\"true\"");
                Long delay = (Long) parameters[3];
                if (delay.longValue() > 0) {
                    buffer.append(" delay=\"");
                    buffer.append(delay.longValue());
                    buffer.append("\"");
                }
                Boolean closable = (Boolean) parameters[4];
                if (closable.booleanValue()) {
                    buffer.append(" closable=\"true\"");
                }
                int locationCode = ((Integer) parameters[5]).intValue();
                if (locationCode != 5) {
                    buffer.append(" location=\"");
                    buffer.append(toLocationName(locationCode));
                    buffer.append("\"");
                }
            } else {
                // Any other length takes the title from index 2, and a null title omits the
                // attribute.
                String messageTitle = (String) parameters[2];
                if (messageTitle != null) {
                    buffer.append(" title=\"");
                    buffer.append(ParserUtils.toXMLString(messageTitle));
                    buffer.append("\"");
                }
            }
            buffer.append(">");
            // The message text goes through the locale provider's getString with a null first
            // argument before being XML-escaped.
            String text = messages.getString(null, (String) parameters[0]);
            buffer.append(ParserUtils.toXMLString(text));
            buffer.append("</display_message> \r\n");
        } else if (uiActionName.equalsIgnoreCase("DISPLAY QUESTION")) {
            if (parameters == null || parameters.length < 1 || !(parameters[0] instanceof String))
                    throw new Exception("Invalid parameters for " + uiActionName);
            buffer.append("<display_message");
            String messageTitle = (String) parameters[2];
            if (messageTitle != null) {
                buffer.append(" title=\"");
                buffer.append(ParserUtils.toXMLString(messageTitle));
                buffer.append("\"");
            }
            buffer.append(">");
            String text = messages.getString(null, (String) parameters[0]);
            buffer.append(ParserUtils.toXMLString(text));
            buffer.append("</display_message> \r\n");
        } else if (uiActionName.equalsIgnoreCase("FIND")) {
            // FIND needs exactly one Query and writes no grid. Unlike PICK/DISPLAY, it chooses the
            // prompted form by query.hasPromptNames() instead of computing the prompts.
            if (parameters == null || parameters.length != 1 || !(parameters[0] instanceof Query))
                throw new Exception("Invalid parameters for " + uiActionName);
            Query query = (Query) parameters[0];
            if (query.hasPromptNames()) {
                writePromptedQuery(query, buffer);
            } else {
                Query.FormInfo formInfo = query.getFormInfo();
                if (formInfo != null) {
                    writeFormQuery(query, formInfo, buffer);
                }
            }
        } else if (uiActionName.equalsIgnoreCase("DISPLAY URL")) {
            // DISPLAY URL performs no validation. Index 2 is parsed as an option code: 1 gives
            // main, 2 full_screen, 3 in_tab and 4 new_tab. Any other number, text that is not a
            // number, or null (parseInt throws NumberFormatException) keeps the default "new".
            buffer.append("<display_url");
            String option = "new";
            if (parameters != null && parameters.length > 2) {
                try {
                    int optInt = Integer.parseInt((String) parameters[2]);
                    if (optInt == 2) {
                        option = "full_screen";
                    } else if (optInt == 1) {
                        option = "main";
                    } else if (optInt == 3) {
                        option = "in_tab";
                    } else if (optInt == 4) {
                        option = "new_tab";
                    }
                } catch (NumberFormatException e) {
                    //ignore and apply default
                }
            }
            buffer.append(" option=\"");
            buffer.append(option);
            buffer.append("\"");
            // tab_name is written only for new_tab and only when index 3 exists. Example: {url, x,
            // "4", "Report"} yields option="new_tab" tab_name="Report".
            if (option.equalsIgnoreCase("new_tab") && parameters != null && parameters.length > 3) {
                String tabNameStr = (String) parameters[3];
                buffer.append(" tab_name=\"");
                buffer.append(ParserUtils.toXMLString(tabNameStr));
                buffer.append("\"");
            }
            buffer.append(">");
            // A null or empty parameter array still produces a display_url element, with empty
            // text.
            buffer.append((parameters == null || parameters.length == 0) ? "" : ParserUtils.toXMLString((String) parameters[0]));
            buffer.append("</display_url> \r\n");
        } else if (uiActionName.equalsIgnoreCase("DISPLAY PERSPECTIVE")) {
            // Exactly one String, the perspective name, is written as the element text.
            if (parameters == null || parameters.length != 1 || !(parameters[0] instanceof String))
                throw new Exception("Invalid parameters for " + uiActionName);
            buffer.append("<display_perspective>");
            buffer.append((String) parameters[0]);
            buffer.append("</display_perspective> \r\n");
        } else if (uiActionName.equalsIgnoreCase("DISPLAY LAYOUT")) {
            // DISPLAY LAYOUT takes {tabId, perspective name} plus an optional ContextInfo[] at
            // index 2, which is used only when the length is exactly 3.
            if (parameters == null || parameters.length < 2 || !(parameters[0] instanceof String) || !(parameters[1] instanceof String))
                throw new Exception("Invalid parameters for " + uiActionName);
            ContextInfo contextObjects[] = null;
            if (parameters.length == 3 && (parameters[2] instanceof ContextInfo[])) {
                contextObjects = (ContextInfo[]) parameters[2];
            }
            String vpName = (String) parameters[1];
            IDomainVersion domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
            // The lookup chain is perspective, then its MAIN_AREA frame, then that frame's page,
            // then the tab. Each missing link throws an Exception naming the perspective.
            ApplicationPresentationImpl vp = (ApplicationPresentationImpl) domainVersion.getApplicationPresentation(vpName);
            if (vp == null) {
                throw new Exception("Visual perspective " + (String) parameters[1] + " was not found");
            }
            ApplicationPresentationImpl.VPFrame mainFrame = vp.findFrame(ApplicationPresentationImpl.VPFrame.MAIN_AREA);
            if (mainFrame == null) {
                throw new Exception("Main frame was not found in visual perspective " + (String) parameters[1]);
            }
            BASPage page = mainFrame.getPage();
            if (page == null) {
                throw new Exception("Page was not found in Main frame in visual perspective " + (String) parameters[1]);
            }
            String tabId = (String) parameters[0];
            // The tab is first looked up with findTab, and findTabById is tried only when that
            // returns null, so the first parameter can match either lookup.
            BASPage.PageTab tab = page.findTab(tabId);
            if (tab == null) {
                tab = page.findTabById(tabId);
                if (tab == null) {
                    throw new Exception("Tab " + tabId + " was not found in visual perspective " + (String) parameters[1]);
                }
            }

            buffer.append("<display_layout vp_name=\"");
            buffer.append(vpName);
            buffer.append("\" tab_id=\"");
            buffer.append(ParserUtils.toXMLString(tabId));
            buffer.append("\" >");
            
            Vector contextObjectRes = null;
            if (contextObjects != null && contextObjects.length > 0) {
                // A failure while collecting context objects is printed and swallowed. The layout
                // is still rendered with a null context list.
                try {
                    contextObjectRes = ThinWebUtils.collectContextObjects(contextObjects, session, servletContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The tab is serialized at level 0 with a presentation context built from the domain
            // version and any collected context objects.
            PresentationContext presentationContext = new PresentationContext(domainVersion, false, contextObjectRes, session, servletContext);
            buffer.append(tab.toXML(0, presentationContext));
            // References are appended from the original ContextInfo array, so they are written
            // even when collecting the context objects above failed.
            if (contextObjects != null && contextObjects.length > 0) {
                ThinWebUtils.appendObjectReferencesXml(contextObjects, true, session, buffer);
            }
            buffer.append("</display_layout> \r\n");
        } else if (uiActionName.equalsIgnoreCase("PRINT FORM")) {
            // PRINT FORM needs an entity and a form name. The form is always encoded with readOnly
            // false and wrapped in print_form.
            if (parameters == null || parameters.length < 2 || !(parameters[0] instanceof IEntity) || !(parameters[1] instanceof String))
                throw new Exception("Invalid parameters for " + uiActionName);
            IEntity object = (IEntity) parameters[0];
            String formName = (String) parameters[1];
            buffer.append("<print_form>");
            writeEditForm(object, formName, false, buffer);
            buffer.append("</print_form> \r\n");
        } else if (uiActionName.equals("HandleURLChannel")) {
            // HandleURLChannel needs exactly three entries: StringMapData settings, an IEntity[]
            // that may be null, and a service reply String that may be null. writeUrlAction reads
            // them by these positions.
            if (parameters == null || parameters.length != 3 || !(parameters[0] instanceof StringMapData))
                throw new Exception("Invalid parameters for " + uiActionName);
            writeUrlAction(processId, processGroupId, parameters, buffer);
        } else if (uiActionName.equals("HandleAccessToken")) {
            // HandleAccessToken needs exactly one RESTOauthSettings, which holds everything
            // writeOAuthAction needs.
            if (parameters == null || parameters.length != 1 || !(parameters[0] instanceof RESTOauthSettings))
                throw new Exception("Invalid parameters for " + uiActionName);
            writeOAuthAction(processId, processGroupId, (RESTOauthSettings) parameters[0], buffer);
        } else if (uiActionName.equals("SAVE SCREEN")) {
            // The five positional values are written straight into attributes. asPdf prints as
            // true, false or null.
            if (parameters == null || parameters.length != 5)//{objectName,objectId,attrName,elemIdToSave,asPdf}
                throw new Exception("Invalid parameters for " + uiActionName);
            String objectName = (String) parameters[0];
            String objectId = (String) parameters[1];
            String attrName = (String) parameters[2];
            String elemId = (String) parameters[3];
            Boolean asPdf = (Boolean) parameters[4];
            buffer.append("<save_screen object_name=\"");
            buffer.append(objectName);
            buffer.append("\" object_id=\"");
            buffer.append(objectId);
            buffer.append("\" attr_name=\"");
            buffer.append(attrName);
            buffer.append("\" elem_id=\"");
            buffer.append(elemId);
            buffer.append("\" as_pdf=\"");
            buffer.append(asPdf);
            buffer.append("\" />");
        } else if (uiActionName.equals("MOBILE CAMERA SNAP INTO") || uiActionName.equals("MOBILE CAMERA GET INTO")) {
            // The first three entries are fixed, and any later entries are read as name/value
            // pairs.
            if (parameters == null || parameters.length < 3)//{objectName,objectId,attrName} + options
                throw new Exception("Invalid parameters for " + uiActionName);

            final String objectName = (String) parameters[0];
            final String objectId = (String) parameters[1];
            final String attrName = (String) parameters[2];

            buffer.append("<mobile_camera object_name=\"");
            buffer.append(objectName);
            buffer.append("\" object_id=\"");
            buffer.append(objectId);
            buffer.append("\" attr_name=\"");
            buffer.append(attrName);
            buffer.append("\"");
            buffer.append(" >");

            if (parameters.length > 3) {
                // remaining parameters are name/value pairs
                for (int i = 3; i < parameters.length && i + 1 < parameters.length; i += 2) {
                    final String optName = (String) parameters[i];
                    final String optVal = (String) parameters[i + 1];
                    buffer.append("<option name=\"");
                    buffer.append(optName);
                    buffer.append("\" value=\"");
                    buffer.append(optVal);
                    buffer.append("\" />");
                }
            }
            buffer.append("</mobile_camera>");
        } else if (uiActionName.equals("MOBILE GET LOCATION INTO") || uiActionName.equals("MOBILE START LOCATION WATCH INTO")) {
            // Exactly three entries are required. high_accuracy is "true" only for Boolean true,
            // and both null and false give "false".
            if (parameters == null || parameters.length != 3) {
                throw new Exception("Invalid parameters for " + uiActionName);
            }
            final String objectName = (String) parameters[0];
            final String objectId = (String) parameters[1];
            final Boolean enableHighAccuracy = (Boolean) parameters[2];//{objectName,objectId,enableHighAccuracy}

            buffer.append("<mobile_location object_name=\"");
            buffer.append(objectName);
            buffer.append("\" object_id=\"");
            buffer.append(objectId);
            buffer.append("\"");
            buffer.append(" high_accuracy=\"");
            buffer.append(enableHighAccuracy != null && enableHighAccuracy.booleanValue() ? "true" : "false");
            buffer.append("\"");
            buffer.append("/>");
        } else if (uiActionName.equals("MOBILE STOP LOCATION WATCH FROM")) {
            if (parameters == null || parameters.length != 1) {
                throw new Exception("Invalid parameters for " + uiActionName);
            }
            // The single entry is the watch id and is written as-is into the id attribute.
            final String watchId = (String) parameters[0];
            buffer.append("<mobile_watch id=\"");
            buffer.append(watchId);
            buffer.append("\" />");
        } else if (uiActionName.equals("MOBILE SUBSCRIBE")) {
            // MOBILE SUBSCRIBE reads no parameters, so it is not validated.
            buffer.append("<mobile_subscribe />");
        } else if (uiActionName.equals("CLOSE TAB")) {
            if (parameters == null || parameters.length != 1) {
                throw new Exception("Invalid parameters for " + uiActionName);
            }
            // The single entry is the tab id and is written as-is into the tab_id attribute.
            final String tabId = (String) parameters[0];
            buffer.append("<close_tab tab_id=\"");
            buffer.append(tabId);
            buffer.append("\" />");
        } else if (uiActionName.equals("EXEC_SCRIPT")) {
            if (parameters == null || parameters.length != 1) {
                throw new Exception("Invalid parameters for " + uiActionName);
            }
            // The script text is XML-escaped so it survives as element content.
            String script = (String) parameters[0];
            buffer.append("<exec_script>");
            buffer.append(ParserUtils.toXMLString(script));
            buffer.append("</exec_script>");
        }

        // This closing tag is written for every action name, including unrecognized ones.
        buffer.append("</ui_action_param> \r\n");
    }

    /**
     * parameters[0] is the document name when it is a String, and otherwise the name stays empty.
     * A ReportResult at index 1 publishes or embeds the report. Otherwise, a non-empty name leads
     * to a grid for a Query at index 1, or to prompted attributes for that name.
     */
    private void writeDocument(Object[] parameters, boolean download, StringBuffer buffer) throws Exception {
        Object objCur;
        String documentName = "";
        if (parameters[0] instanceof String) {//documentName
            documentName = (String) parameters[0];
        }
        IDomainVersion domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
        String docUrl = null;
        String docStr = null;
        String docOwnerName = null;
        String docAttrName = null;
        Long docOwnerId = null;
        ContextInfo[] contextObjects = null;
        boolean asText = false;
        boolean forceDownload = download;
        boolean inWindow = false;
        boolean isConverted = false;

        // Only the first report of the result is used, and a missing report, name or data raises
        // the localized S_Err_Doc_Display error.
        if (parameters.length > 1 && parameters[1] instanceof ReportResult) {
            ReportResult rep = (ReportResult) parameters[1];
            BinaryResource repData = rep.getFirstReport();
            if (repData == null || repData.getName() == null || repData.getData() == null) {
                throw new Exception(messages.getString("S_Err_Doc_Display", "Unable to display a document"));
            }
            String docName = repData.getName();
            // ext comes from the report name through Utils.getAttributeName, and every branch
            // below tests it.
            String ext = Utils.getAttributeName(docName);

            String zohoUrl = null;
            String ooUrl = null; //Office Online Url
            if (parameters.length > 2) {
                // The long layout applies only with more than six entries and an empty document
                // name. Index 2 is the owner name, 3 the Long owner id, 4 the attribute name, 5
                // context or read-only data, and 6 a Boolean in-window flag.
                if (documentName.length()== 0 && docName != null && parameters.length > 6) {
                    
                    docOwnerName = (String) parameters[2];
                    docOwnerId = (Long) parameters[3];
                    docAttrName = (String) parameters[4];
                    inWindow = ((Boolean) parameters[6]).booleanValue();
                    // For EMBS, the data is decoded as UTF-8 and embedded as text instead of being
                    // published. Index 5 must then be ContextInfo[] for references to be written.
                    if (ext.equalsIgnoreCase("EMBS")) {
                        objCur = parameters[5];
                        if (objCur instanceof ContextInfo[]) {
                            contextObjects = (ContextInfo[]) objCur;
                        }
                        docStr = new String(repData.getData(), "UTF-8");
                    } else {
                        // Boolean.FALSE at index 0 selects an HTML page generated by
                        // OfficeOnlineServlet and published as oo.html. Any other value at index 0
                        // asks ThinWebUtils for an external viewer URL.
                        if (parameters[0] instanceof Boolean && ((Boolean)parameters[0]).booleanValue() == false) {
                            
                            OfficeOnlineServlet.GeneratedPage generatedPage = OfficeOnlineServlet.generateHtml(ext, docOwnerName, new Long(docOwnerId.longValue()).toString(), docAttrName, false, domainVersion, servletRequest, session, servletContext);
                            ooUrl = ThinSessionHelper.publishResource(new BinaryResource("oo.html", generatedPage.html.getBytes("UTF-8")), "oo.html", "html", true, false, session, servletContext);
                            isConverted = generatedPage.docConversion;
                        } else {
                            zohoUrl = ThinWebUtils.getZohoViewerUrl(ext);
                        }
                    }
                } else if (parameters.length == 3) {
                    // With exactly three entries, index 2 is only the in-window flag.
                    inWindow = ((Boolean) parameters[2]).booleanValue();
                } else {
                    // Every other length, meaning 4 to 6 or more than 6 with a named document,
                    // sets asText. The resource is then published non-binary and read back from
                    // disk below.
                    asText = true;
                }
            }
            // Precedence is the external viewer upload, then the generated page URL, then plain
            // publishing. Embedded text (docStr) skips all three.
            if (zohoUrl != null) {
                // The upload is read-only when index 5 is true or when the user's access level
                // cannot modify the owner's attribute.
                boolean readOnly = ((Boolean) parameters[5]).booleanValue();
                AccessLevel accessLevel = domainVersion.getAccessLevel(WebAppUtils.getAccessLevelName(session));
                docUrl = ThinWebUtils.uploadToZoho(zohoUrl,
                        docName, ext, repData.getData(), docOwnerName, docOwnerId.longValue(), docAttrName,
                        readOnly || (!accessLevel.isAttributeModifiable(docOwnerName, docAttrName)), domainVersion, session, servletContext, servletRequest);
            } else if (ooUrl != null) {
                docUrl = ooUrl;
            } else if (docStr == null) {
                // A non-empty document name is reused as the published resource name, otherwise
                // null is passed.
                docUrl = ThinSessionHelper.publishResource(repData, (documentName.length() > 0) ? documentName : null, null, !asText, false, session, servletContext);
            }
            // Only for plainly published documents, an extension whose content type is
            // application/octet-stream forces download, with xmlwd exempt. Example: a DISPLAY
            // DOCUMENT whose extension maps to octet-stream is written with is_binary="true"
            // although download was false.
            if (docName != null && zohoUrl == null && docStr == null && ooUrl == null) {
                if (!ext.equalsIgnoreCase("xmlwd")) {
                    String contType = Utils.getContentType(ext);
                    if (contType != null && contType.equalsIgnoreCase("application/octet-stream")) {
                        forceDownload = true;
                    }
                }
            }
        }

        buffer.append("<display_document");
        // Exactly one body form is chosen: a URL or text, then embedded text, then the
        // named-document case. If none applies, an empty display_document is written.
        if (docUrl != null) {
            buffer.append(" > \r\n");
            if (asText) {
                // The text is read from the web application directory joined with the published
                // URL. If readTextFile returns null, no child element is written.
                String docText = FileUtils.readTextFile(WebAppUtils.getWebApplicationDirectory(servletContext) + docUrl);
                if (docText != null) {
                    buffer.append("<document_text>");
                    buffer.append(ParserUtils.toXMLString(docText));
                    buffer.append("</document_text> \r\n");
                }
            } else {
                buffer.append("<display_url is_binary=\"");
                buffer.append(forceDownload);
                buffer.append("\"");
                if (inWindow) {
                    buffer.append(" in_window=\"true\"");
                }
                if (isConverted) {
                    buffer.append(" doc_conversion=\"true\"");
                }
                buffer.append(">");
                buffer.append(ParserUtils.toXMLString(docUrl));
                buffer.append("</display_url> \r\n");
            }
        } else if (docStr != null) {
            buffer.append(" > \r\n");
            // Owner name, id and attribute identify where the embedded content belongs and are
            // written unescaped as given.
            buffer.append("<document_str doc_owner_name=\"");
            buffer.append(docOwnerName);
            buffer.append("\" doc_owner_id=\"");
            buffer.append(docOwnerId);
            buffer.append("\" doc_attr_name=\"");
            buffer.append(docAttrName);
            buffer.append("\" >");
            buffer.append(ParserUtils.toXMLString(docStr));
            buffer.append("</document_str>");
            if (contextObjects != null && contextObjects.length > 0) {
                ThinWebUtils.appendObjectReferencesXml(contextObjects, true, session, buffer);
            }
        } else if (documentName.length() > 0) {
            buffer.append(" doc_name=\"");
            buffer.append(ParserUtils.toXMLString(documentName));
            buffer.append("\"");
            buffer.append(" > \r\n");
            IDomainVersion domainVersion2 = WebAppUtils.getDomainVersion(session, servletContext);
            AccessLevel accessLevel = domainVersion2.getAccessLevel(WebAppUtils.getAccessLevelName(session));

            // With a Query at index 1, a Boolean true at index 2 (length exactly 3) omits the grid
            // wrapper and grid, while prompts or the search form are still written. Example:
            // {"Orders", query, TRUE} puts prompted_query or form_query directly under
            // display_document.
            if (parameters.length > 1 && (parameters[1] instanceof Query)) {
                boolean omitGrid = false;
                if (parameters.length == 3 && parameters[2] instanceof Boolean) {
                    omitGrid = ((Boolean) parameters[2]).booleanValue();
                }
                Query query = (Query) parameters[1];
                if (!omitGrid) {
                    buffer.append("<display_grid> \r\n");
                    QueryGridEncoder gridEncoder = new QueryGridEncoder(query, documentName, domainVersion2, accessLevel, session, servletContext);
                    gridEncoder.encode(buffer);
                }

                if (query.hasPromptNames()) {
                    writePromptedQuery(query, buffer);
                } else {
                    Query.FormInfo formInfo = query.getFormInfo();
                    if (formInfo != null) {
                        writeFormQuery(query, formInfo, buffer);
                    }
                }
                if (!omitGrid) {
                    buffer.append("</display_grid> \r\n");
                }
            } else {
                // Without a Query, the document name itself is used to look up prompted
                // attributes. If none are found, the element stays empty apart from doc_name.
                Vector promptedAttrs = WebAppUtils.getPromptedAttributes(documentName, domainVersion2, session, servletContext);
                if (promptedAttrs != null && promptedAttrs.size() > 0) {
                    ThinFormEncoder.encodePromptedAttributes(promptedAttrs, domainVersion2, accessLevel, messages, session, servletContext, buffer);
                }
            }
        }
        buffer.append("</display_document> \r\n");
    }

    /**
     * The entity definition is resolved by group name, then a form is selected for the "create"
     * purpose using the form name and the context fields. The form is encoded in create mode
     * against the template, or against a blank template made from the definition when none was
     * given. A missing definition or form throws.
     */
    private void writeEnterNewAction(String groupName, IEntityTemplate entityTempl, String formNameStr, StringBuffer buffer) throws Exception {
        IDomainVersion domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
        String userRole = WebAppUtils.getAccessLevelName(session);
        AccessLevel accessLevel = domainVersion.getAccessLevel(userRole);
        IEntityDefinition groupDef = domainVersion.getEntityDefinition(groupName);
        if (groupDef == null) {
            throw new Exception("Business object " + groupName + " not found in business space version" );
        }
        EntityForm form = ThinWebUtils.selectEntityForm(groupDef, userRole, "create", formNameStr, contextName, contextId, contextType, session, servletContext);
        if (form == null) {
            throw new Exception("Unable to find an appropriate form in business object " + groupName);
        }
        if (entityTempl == null) {
            entityTempl = DomainFactory.createEntityTemplate(groupDef);
        }
        ThinFormEncoder formEncoder = new ThinFormEncoder(form, "create", null, entityTempl, groupDef, accessLevel, domainVersion, session, servletContext);
        formEncoder.encode(buffer);
    }

    /**
     * The lookup is keyed on the entity's own name with the "edit" purpose, even for read-only
     * use. readOnly only switches the encoder mode from "edit" to "view".
     */
    private void writeEditForm(IEntity object, String formNameStr, boolean readOnly, StringBuffer buffer) throws Exception {
        IDomainVersion domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
        String groupName = object.getName();
        String userRole = WebAppUtils.getAccessLevelName(session);
        AccessLevel accessLevel = domainVersion.getAccessLevel(userRole);
        IEntityDefinition groupDef = domainVersion.getEntityDefinition(groupName);
        if (groupDef == null) {
            throw new Exception("Business object " + groupName + " not found in business space version" );
        }
        EntityForm form = ThinWebUtils.selectEntityForm(groupDef, userRole, "edit", formNameStr, contextName, contextId, contextType, session, servletContext);
        if (form == null) {
            throw new Exception("Unable to find an appropriate form in business object " + groupName);
        }
        ThinFormEncoder formEncoder = new ThinFormEncoder(form, (readOnly) ? "view" : "edit", object, null, groupDef, accessLevel, domainVersion, session, servletContext);
        formEncoder.encode(buffer);
    }

    /**
     * The mode is 0 for DISPLAY whatever pickMode is, 2 for PICK with pickMode, and 1 for PICK
     * without it. The encoder receives mode != 0 as its fourth argument, which is true for browse
     * and pick.
     */
    private void writeGrid(Query query, String uiActionName, boolean pickMode,
            ContextInfo[] contextObjects, boolean readOnly, StringBuffer buffer) throws Exception {
        IDomainVersion domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
        AccessLevel accessLevel = domainVersion.getAccessLevel(WebAppUtils.getAccessLevelName(session));
        // grid mode: 0 - display, 1 - browse, 2 - pick
        int mode = 1;
        if (uiActionName.equalsIgnoreCase("DISPLAY")) {
            mode = 0;
        } else {
            if (pickMode) {
                mode = 2;
            }
        }
        Vector contextObjRefs = toObjectReferences(contextObjects);
        QueryGridEncoder gridEncoder = new QueryGridEncoder(query, mode, false, mode != 0, contextObjRefs, domainVersion, accessLevel, session, servletContext);
        gridEncoder.encode(buffer);
    }
   
    /**
     * The entity template is preferred, with its id resolved through the session. Otherwise the
     * EntityIdAndName pair is used, and entries with neither are skipped, so the result can be
     * shorter than the input. Null or empty input returns null, not an empty Vector.
     */
    private Vector toObjectReferences(ContextInfo[] contextObjectsInfos) {
        Vector contextObjects = null;
        if (contextObjectsInfos != null && contextObjectsInfos.length > 0) {
            contextObjects = new Vector(contextObjectsInfos.length);
            for (int i = 0; i < contextObjectsInfos.length; i++) {
                IEntityTemplate reference = contextObjectsInfos[i].getEntityTemplate();
                if (reference != null) {
                    long objID = ThinSessionHelper.getTemplateObjectId(reference, session);
                    ObjectReference contextObjectRef = new ObjectReference(reference.getName(), objID);
                    contextObjects.add(contextObjectRef);
                } else {
                    EntityIdAndName idName = contextObjectsInfos[i].getEntityIdAndName();
                    if (idName != null) {
                        ObjectReference contextObjectRef = new ObjectReference(idName.m_name, idName.m_id.longValue());
                        contextObjects.add(contextObjectRef);
                    }
                }
            }
        }
        return contextObjects;
    }

    /**
     * Unlike writeEditForm, an unknown entity definition silently writes nothing. A form name not
     * found among the entity's forms is treated as a presentation: a query for this object's id is
     * built and encoded in mode 0 inside display_presentation. A known form name falls back to
     * writeEditForm.
     */
    private void writePresentation(IEntity object, String formNameStr, boolean readOnly, StringBuffer buffer) throws Exception {
        IDomainVersion domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
        String groupName = object.getName();
        IEntityDefinition groupDef = domainVersion.getEntityDefinition(groupName);
        if (groupDef == null) {
            return;
        }
        if (ConfigurationModelUtils.findElementByName(groupDef.getForms(), formNameStr) == null) {
            long objectId = object.getId();
            Query query = DomainVersionHelper.prepareQueryForEntityPresentation(groupName, objectId, formNameStr);
            AccessLevel accessLevel = domainVersion.getAccessLevel(WebAppUtils.getAccessLevelName(session));

            buffer.append("<display_presentation object_name=\"");
            buffer.append(groupName);
            buffer.append("\" object_id=\"");
            buffer.append(objectId);
            buffer.append("\" > \r\n");
            QueryGridEncoder gridEncoder = new QueryGridEncoder(query, 0, true, false, null, domainVersion, accessLevel, session, servletContext);
            gridEncoder.encode(buffer);
            buffer.append("</display_presentation> \r\n");
        } else {
            writeEditForm(object, formNameStr, readOnly, buffer);
        }
    }

    /**
     * ProviderURL is required, and the callback state is stored before any XML is written. The
     * posted parameters are the entity parameters plus optional success and failure callback URLs.
     */
    private void writeUrlAction(long processId, long processGroupId, Object[] parameters, StringBuffer buffer) throws Exception {
        StringMapData urlChannelParams = (StringMapData) parameters[0];
        HashMap aParams = urlChannelParams.getMap();
        String url = (String) aParams.get("ProviderURL");
        if (url == null) {
            throw new Exception("URL of the url channel is not specified");
        }

        // Setting null removes an attribute under the servlet API, so a reply stored for an
        // earlier callback is dropped before the new action and ids are recorded.
        session.setAttribute("BAS_URL_CALLBACK_PROCESS_REPLY", null);
        session.setAttribute("BAS_URL_CALLBACK_ACTION", URL_CHANNEL_ACTION);
        session.setAttribute("BAS_URL_CALLBACK_PROCESS_ID", new Long(processId));
        session.setAttribute("BAS_URL_CALLBACK_PROCESS_GROUP_ID", new Long(processGroupId));

        buffer.append("<url_action url=\"");
        buffer.append(ParserUtils.toXMLString(url));
        buffer.append("\" method=\"post\" > \r\n");
        // Hashtable does not allow null keys or values and has no defined iteration order, so the
        // order of the url_action_param elements is not fixed.
        Hashtable additionalParameters = new Hashtable();
        IEntity[] entities = (IEntity[]) parameters[1];
        if (entities != null) {
            EntityParameterUtils.putEntityParameters(entities, additionalParameters);
        }

        String successURLName = (String) aParams.get("SuccessURLName");
        String failureURLName = (String) aParams.get("FailureURLName");
        String serviceReply = (String) parameters[2];

        // Example: with server URL S, reply "abc" and success name "ok", the parameter ok is
        // S/req.awurl?BAS_SERVICE_REPLY=abc&BAS_SUCCESS=true. Without a reply it is
        // S/req.awurl?BAS_SUCCESS=true. A failure URL is added only when a success name is set.
        if (successURLName != null && successURLName.length() > 0) {
            String commonURL = WebAppUtils.getServerURL(servletRequest, servletContext) + "/req.awurl";
            if (serviceReply != null) {
                commonURL = commonURL + "?" + SERVICE_REPLY_KEY + "=" + serviceReply;
            }
            additionalParameters.put(successURLName,
                    commonURL + ((serviceReply != null) ? "&" : "?") + SUCCESS_KEY + "=true");
            if (failureURLName != null && failureURLName.length() > 0) {
                additionalParameters.put(failureURLName,
                        commonURL + ((serviceReply != null) ? "&" : "?") + SUCCESS_KEY + "=false");
            }
        }
        if (additionalParameters.size() > 0) {
            for (Iterator iter = additionalParameters.entrySet().iterator(); iter.hasNext();) {
                Map.Entry element = (Map.Entry) iter.next();
                Object name = element.getKey();
                // Every parameter value is cast to String, so the entity parameters must be stored
                // as strings.
                String value = (String) element.getValue();
                buffer.append("<url_action_param name=\"");
                buffer.append(name);
                buffer.append("\" value=\"");
                buffer.append(ParserUtils.toXMLString(value));
                buffer.append("\" /> \r\n");
            }
        }
        buffer.append("</url_action> \r\n");
    }

    /**
     * The settings and the callback markers are stored in the session before the redirect is
     * built. The req.awurl address on this server is the OAuth callback.
     */
    private void writeOAuthAction(long processId, long processGroupId, RESTOauthSettings params, StringBuffer buffer) throws Exception {
        session.setAttribute("BAS_URL_CALLBACK_PROCESS_REPLY", null);
        session.setAttribute("BAS_URL_CALLBACK_OAUTH", params);
        session.setAttribute("BAS_URL_CALLBACK_ACTION", ACCESS_TOKEN_ACTION);
        session.setAttribute("BAS_URL_CALLBACK_PROCESS_ID", new Long(processId));
        session.setAttribute("BAS_URL_CALLBACK_PROCESS_GROUP_ID", new Long(processGroupId));
        String commonURL = WebAppUtils.getServerURL(servletRequest, servletContext) + "/req.awurl";
        String url = params.m_authorizationUrl;
        // Version 1 fetches a request token from the provider now, which is a network call that
        // can throw, and keeps it under BAS_URL_CALLBACK_RT for the callback. Every other version
        // value uses the 2.0 service's authorization URL. Both services are configured from the
        // settings' id, secret and scope.
        if (params.m_oauthVersion == 1) {
            OAuth10aService service = new GeneralApi10Impl(params).createService(new OAuthConfig(params.m_apiId, params.m_apiSecret, commonURL, params.m_scope, null, null, "code", null, null, null));
            OAuth1RequestToken token = service.getRequestToken();
            url = service.getAuthorizationUrl(token);
            session.setAttribute("BAS_URL_CALLBACK_RT", token);
        } else {
            url = new GeneralApi20Impl(params).createService(new OAuthConfig(params.m_apiId, params.m_apiSecret, commonURL, params.m_scope, null, null, "code", null, null, null)).getAuthorizationUrl();
        }
        // Unlike the URL channel, this emits a GET url_action with no parameters, because the
        // authorization URL already carries them.
        buffer.append("<url_action method=\"get\" url=\"");
        buffer.append(ParserUtils.toXMLString(url));
        buffer.append("\" /> \r\n");
    }

    /**
     * The query is written in its rule-language form, followed by its prompts when it has any. The
     * prompts are computed again here rather than passed in.
     */
    private void writePromptedQuery(Query query, StringBuffer buffer) throws Exception {
        buffer.append("<prompted_query> \r\n");
        buffer.append("<query_string>");
        buffer.append(ParserUtils.toXMLString(query.toRuleLanguageString()));
        buffer.append("</query_string> \r\n");
        IDomainVersion domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
        AccessLevel accessLevel = domainVersion.getAccessLevel(WebAppUtils.getAccessLevelName(session));
        Vector promptedAttrsVec = PromptedAttribute.getQueryPrompts(query, domainVersion, ThinSessionHelper.getLocaleProvider(session, servletContext));
        if (promptedAttrsVec != null && promptedAttrsVec.size() > 0) {
            ThinFormEncoder.encodePromptedAttributes(promptedAttrsVec, domainVersion, accessLevel, messages, session, servletContext, buffer);
        }
        buffer.append("</prompted_query> \r\n");
    }

    private void writeFormQuery(Query query, Query.FormInfo formInfo, StringBuffer buffer) throws Exception {
        // The form owner defaults to the query's target entity name when FormInfo names none.
        String formOwnerName = (formInfo.m_formOwner == null) ? query.getQueryOnName() : formInfo.m_formOwner;
        IDomainVersion domainVersion = WebAppUtils.getDomainVersion(session, servletContext);
        AccessLevel accessLevel = domainVersion.getAccessLevel(WebAppUtils.getAccessLevelName(session));
        buffer.append("<form_query");
        String queryName = query.getName();
        // query_name is written only for named queries, and the search form is encoded from the
        // FormInfo's form name and SPA flag.
        if (queryName != null) {
            buffer.append(" query_name=\"");
            buffer.append(ParserUtils.toXMLString(queryName));
            buffer.append("\"");
        }
        buffer.append(" > \r\n");
        SearchFormEncoder formEncoder = new SearchFormEncoder(formOwnerName, formInfo.m_formName, formInfo.m_isSPA, accessLevel, domainVersion, session, servletContext);
        formEncoder.encode(buffer);
        buffer.append("</form_query> \r\n");
    }

    /**
     * Maps codes 0 to 7 to short names, for example 1 gives "b" and 6 gives "tl". Code 5 and any
     * other value give "br".
     */
    private static String toLocationName(int locationCode) {
        return locationCode == 1 ? "b" : locationCode == 4 ? "bl" :
                locationCode == 5 ? "br" :
                locationCode == 2 ? "l" :
                locationCode == 3 ? "r" :
                locationCode == 0 ? "t" :
                locationCode == 6 ? "tl" : locationCode == 7 ? "tr" : "br";
    }
}
