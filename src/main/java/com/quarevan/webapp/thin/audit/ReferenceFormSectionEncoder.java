package com.quarevan.webapp.thin.audit;

import com.quarevan.shared.data.ChartData;
import com.quarevan.shared.data.ContextInfo;
import com.quarevan.shared.data.DataTemplate;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.IconInfo;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.ServerInfo;
import com.quarevan.shared.data.ThemeInfo;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.FormSectionLayout;
import com.quarevan.shared.domain.configuration.elements.GoogleMapProps;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.Tour;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DatePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DynamicChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.InputMaskData;
import com.quarevan.shared.domain.configuration.elements.attrpres.NumberPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.PresentationRule;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.StyleString;
import com.quarevan.shared.domain.configuration.elements.attrpres.TextPresentationInfoHandler;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.FormSectionEncoder;
import com.quarevan.shared.xml.ILocaleProvider;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.ChoiceSource;
import com.quarevan.webapp.common.TemporaryResourceManager;
import com.quarevan.webapp.common.WebAppUtils;
import com.quarevan.webapp.common.WebRuleEvaluator;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;

import java.io.StringReader;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParserFactory;

import org.apache.axis.encoding.Base64;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.TimeZoneUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class converts an in-memory representation of a form section
 * to XML for the client.
 *
 */
public class ReferenceFormSectionEncoder extends FormSectionEncoder
{
	protected TemporaryResourceManager resourceManager;
	protected IEntity entity;
	protected IEntityTemplate template;
	protected HttpSession session;
	protected ServletContext servletContext;

	protected PresentationContext xmlHelper;	
	protected EncoderValueStore encodingContext;
    private transient String deactivateScript;
	private transient WebRuleEvaluator expressionEvaluator;

	/**
	 * Constructor.
	 */
	public ReferenceFormSectionEncoder(
		String formName, 
		EntityFormSection section, 
		boolean useImage,
		boolean readOnly,
		FormSectionEncoder.RefAttrInfo parentRefInfo,
		IEntityDefinition entityDef, 
		IEntity entity, 
		IEntityTemplate template, 
		RuleCollection rules,
		boolean hasDynamicRules,
		EncoderValueStore encodingContext,
		TemporaryResourceManager resourceManager,
		IDomainVersion space,
		AccessLevel acl,
		HttpSession session,
		ServletContext servletContext)
	{
		super(formName, section, useImage, readOnly, entityDef, rules, hasDynamicRules, space, acl, 
				ThinSessionHelper.getSessionInfo(session, servletContext));
		this.resourceManager = resourceManager;
		this.entity = entity;
		this.template = template;
		this.m_readOnly = readOnly;
		this.session = session;
		this.servletContext = servletContext;
		// A non-null parent reference marks this as an embedded-form encoder. Table, checkbox-list
		// and tree fields then encode nothing.
		this.m_parentRefAttrInfo = parentRefInfo;
		this.encodingContext = encodingContext;
		
		// The presentation context sees the entity when there is one, otherwise the template. With
		// neither, it gets an empty list.
		Vector objects = new Vector();
		if (entity != null)
			objects.add(entity);
		else if (template != null)
			objects.add(template);
		
		this.xmlHelper = new PresentationContext(space, false, objects, session, servletContext);
	}
	
	/**
	 * Creates an encoder instance to generate XML for a form section 
	 * where reference attribute values are presented as fields.
	 * 
	 * @param entityName Name of the parent business object.
	 * @param attributeName Name of the reference attribute to generate.
	 * @param formName The name of the current form.
	 * @param sectionName The name of the current section.
	 * @param entity The parent business object.
	 * @param collectedContext
	 * @param space The business space version.
	 * @param acl The current user's access control list.
	 * @param session
	 * @param servletContext
	 * @return The section encoder instance.
	 */
	public static ReferenceFormSectionEncoder createReferenceEncoder(
		String entityName, 
		String attributeName, 
		String formName, 
		String sectionName, 
		IEntity entity,
		EncoderValueStore collectedContext,
		IDomainVersion space,
		AccessLevel acl,
		HttpSession session,
		ServletContext servletContext)
	{
		// Get the presentation definition of the reference attribute.
		//
		DomainVersionHelper spaceHelper = new DomainVersionHelper(space);
		// The cast requires the attribute to be presented as a reference, and its handler must
		// name a form and section.
		ReferencePresentationInfoHandler handler = (ReferencePresentationInfoHandler)spaceHelper.getPresentationHandler(
			entityName, 
			attributeName, 
			formName, 
			sectionName);

		// Check if the form section name is specified.
		//
		if (handler.m_formInfo == null)
		{
			System.err.println("Unable to find form info for reference attribute " + attributeName);
			// Every failed lookup is logged and returns null, so callers must check the result.
			return null;
		}
		
		// Get the parent business object definition.
		//
		IEntityDefinition entityDef = space.getEntityDefinition(entity.getName());
		// The embedded form is looked up on the business object of the given entity, while the
		// attribute is looked up on the object named by entityName.
		if (entityDef == null)
		{
			System.err.println("Unable to find business object " + entity.getName());
			return null;
		}

		// Get the embedded form.
		//
		EntityForm form = (EntityForm)ConfigurationModelUtils.findElementByName(entityDef.getForms(), handler.m_formInfo.m_formName);
		if (form == null)
		{
			System.err.println("Unable to find form " + handler.m_formInfo.m_formName);
			return null;
		}

		// Get the section of the form.
		//
		EntityFormSection section = form.getSection(handler.m_formInfo.m_sectionName);
		if (section == null)
		{
			System.err.println("Unable to find section " + handler.m_formInfo.m_sectionName);
			return null;
		}
		
		// Get business rules for the section
		// 
		boolean hasDynamicRules = false;
		RuleCollection rules = space.getRuleCollection(
			new BusinessRuleKey(5, entity.getName()));
		if (rules != null)
			hasDynamicRules = rules.hasDynamicRules();

		// Get reference attribute definition.
		//
		IEntityDefinition refAttrEntity = space.getEntityDefinition(entityName);
		if (refAttrEntity == null)
		{
			System.err.println("Unable to find business object " + entityName);
			return null;
		}
		EntityAttribute attr = (EntityAttribute)ConfigurationModelUtils.findElementByName(refAttrEntity.getAttributes(), attributeName);
		if (attr == null)
		{
			System.err.println("Unable to find attribute " + attributeName + " in object " + entityName);
			return null;
		}

		// Generate the form section.
		//
		ReferenceFormSectionEncoder sectionEncoder =
			new ReferenceFormSectionEncoder(
				form.getName(), 
				section, 
				false, 
				false, 
				new FormSectionEncoder.RefAttrInfo(entityName, attr, handler),
				entityDef, 
				entity, 
				null, 
				rules, 
				hasDynamicRules, 
				collectedContext,
				WebAppUtils.getTemporaryResourceManager(session, servletContext, space), 
				space, 
				acl,
				session,
				servletContext);
		
		return sectionEncoder;
	}

	/**
	 * Appends the image of the section as a section attribute
	 * if the section has an image name.
	 * 
	 * @param buffer The buffer where the encoded form section is being
	 * accumulated.
	 */
	protected void postEncodeSectionAttributes(StringBuffer buffer)
	{
		// The section image is written before the superclass adds its own section attributes.
		String imageName = m_section.getImageName();
		
		if (imageName != null)
			xmlHelper.encodeImage(imageName, "", buffer);

		super.postEncodeSectionAttributes(buffer);
	}
	
	/**
	 * Adds to the buffer definitions of the label image and label text of a field 
	 * of the form section being generated. Also sets the style string if it is 
	 * described in attribute's presentation definition.
	 * 
	 * @param attr The attribute being encoded.
	 * @param pres The presentation definition for the attribute.
	 * @param buffer The buffer where the encoded form section is being
	 * accumulated.
	 */
	protected void encodePresentationAttributes(
		EntityAttribute attr, 
		GeneralPresentationInfoHandler pres, 
		StringBuffer buffer)
	{
		// Generate the label definitions.
		//
		encodeLabelAttributes(attr, pres, getExpressionEvaluator(), encodingContext, resourceManager, this.m_localeProvider, session, servletContext, buffer);
			
		if (pres.m_presRules == null || pres.m_presRules.size() <= 0)
			return;

        StyleString applicableStyle = null;
        WebRuleEvaluator evaluator = getExpressionEvaluator();
		// An unconditional style is only remembered and the scan goes on. A conditional style that
		// evaluates true wins at once. Example: [A unconditional, B false, C unconditional]
		// applies C; [A unconditional, B true] applies B.
		for (PresentationRule rule : (Vector<PresentationRule>)pres.m_presRules)
		{
			// Only style rules apply here.
			if (rule.getElementType() != 0)
				continue;
			
			StyleString style = (StyleString)rule.getElementData();

			String predicate = rule.getApplicabilityCondition();
			if (predicate == null)
			{
				applicableStyle = style;
				continue;
			}
			
			if (evaluator.evaluateConditionText(predicate, null, encodingContext, session, servletContext))
			{
				applicableStyle = style;
				break;
			}
		}

		if (applicableStyle != null && applicableStyle.m_styleStr != null && applicableStyle.m_styleStr.trim().length() > 0)
		{
			String styleStr = evaluator.processTemplate(applicableStyle.m_styleStr, encodingContext, session, servletContext);
			StyleString appliedStyle = new StyleString(styleStr, applicableStyle.m_applicableTo);
			encodeStyle(appliedStyle, buffer);
		}
	}

	protected void encodeString(String text, StringBuffer buffer)
	{
		// Text is template-evaluated first, then escaped for XML.
		buffer.append(ParserUtils.toXMLString(evaluateExpression(text)));
	}

	private String evaluateExpression(String text)
	{
		WebRuleEvaluator evaluator = getExpressionEvaluator();
		return evaluator.processTemplate(text, encodingContext, session, servletContext);
	}

	public InputMaskData getInputMask(TextPresentationInfoHandler attrPres)
	{
		InputMaskData mask = null;
		if (attrPres.m_presRules != null && attrPres.m_presRules.size() > 0)
		{
			WebRuleEvaluator evaluator = getExpressionEvaluator();
			// Unlike the style rules, the first rule that is unconditional or true wins at once.
			for (PresentationRule rule : (Vector<PresentationRule>)attrPres.m_presRules)
			{
				// Only input mask rules apply here.
				if (rule.getElementType() != 3)
					continue;
				
				String predicate = rule.getApplicabilityCondition();
				if (predicate == null)
				{
					mask = (InputMaskData)rule.getElementData();
					break;
				}
				
				if (evaluator.evaluateConditionText(predicate, null, encodingContext, session, servletContext))
				{
					mask = (InputMaskData)rule.getElementData();
					break;
				}
			}
		}

		if (mask == null)
			mask = super.getInputMask(attrPres);

		if (mask == null)
			return mask;
		
		String calculatedMask = evaluateExpression(mask.m_inputMask);
		// When the template leaves the mask text unchanged, the shared definition object is
		// returned. Otherwise a new InputMaskData carries the evaluated text, so the configured
		// rule is never altered.
		if (calculatedMask.equals(mask.m_inputMask))
			return mask;
		
		return new InputMaskData(calculatedMask, mask.m_storeUnmasked, mask.m_promptChar);
	}

	public String getAttributeFormat(EntityAttribute attr, ILocaleProvider localeProvider)
	{
		String format = null;
		if (attr != null)
		{
			GeneralPresentationInfoHandler attrPres = (GeneralPresentationInfoHandler)attr.getPresentationHandler();

			if (attrPres.m_presRules != null && attrPres.m_presRules.size() > 0)
			{
				WebRuleEvaluator evaluator = getExpressionEvaluator();
				for (PresentationRule rule : (Vector<PresentationRule>)attrPres.m_presRules)
				{
					// Only format rules apply here.
					if (rule.getElementType() != 2)
						continue;
					
					String predicate = rule.getApplicabilityCondition();
					if (predicate == null)
					{
						format = (String)rule.getElementData();
						break;
					}
					
					// Format conditions and templates get no encoder value store (null here and at
					// the processTemplate call below), unlike the style and input mask rules.
					if (evaluator.evaluateConditionText(predicate, null, null, session, servletContext))
					{
						format = (String)rule.getElementData();
						break;
					}
				}
			}
		}
		
		if (format == null)
			format = super.getAttributeFormat(attr, localeProvider);

		if (format != null)
			format = getExpressionEvaluator().processTemplate(format, null, session, servletContext);

		return format;
	}

	static void encodeLabelAttributes(
		EntityAttribute attr, 
		GeneralPresentationInfoHandler pres, 
		WebRuleEvaluator evaluator, 
		EncoderValueStore collectedContext,
		TemporaryResourceManager resourceManager,
		ILocaleProvider localeProvider,
		HttpSession session,
		ServletContext servletContext,
		StringBuffer buffer)
	{
		if (pres.m_label != null)
		{
			// The label is localized first, then template-evaluated, then escaped.
			String label = localeProvider.getString(null, pres.m_label);
			label = evaluator.processTemplate(label, collectedContext, session, servletContext);
			label = ParserUtils.toXMLString(label);
			buffer.append(" label=\"");
			buffer.append(label);
			buffer.append("\"");	
		}
		else if (attr.isReference())
		{		
			// With no configured label, a reference attribute gets a label made from its name,
			// with spaces inserted before capitals. Other attributes get no label attribute.
			String label = Utils.insertSpacesBeforeCapitals(attr.getName(), true);
			buffer.append(" label=\"");
			buffer.append(label);
			buffer.append("\"");	
		}
		
		if (pres.m_labelImage != null)
		{
			// Determine it the image is stored in the resource 
			// directory of the server or specified by the URL.
			//
			IconInfo info = IconInfo.fromString(pres.m_labelImage);
			// An icon name is served from the resource manager and is skipped when no data is
			// found. Other images are written by IconInfo itself.
			if (info.m_iconName != null)
			{
				String imageSrc = resourceManager.getImageData(pres.m_labelImage);
				if (imageSrc != null)
	            {
					buffer.append(" label_image_src=\"");
					buffer.append(imageSrc);
					buffer.append("\"");
	            }
			}
			else
				info.toXML("", buffer);
		}
		
		// If a short description to display next to the field is 
		// defined, include it in the definition of the field.
		//
		if (pres.m_descr != null && pres.m_descr.trim().length() > 0)
		{
			// The location is written only for a non-blank description. Anything other than 1 or 2
			// means popup.
			if (pres.m_descrLocation == 1)
				buffer.append(" description_loc=\"under\"");
			else if (pres.m_descrLocation == 2)
				buffer.append(" description_loc=\"right\"");
			else
				buffer.append(" description_loc=\"popup\"");
		}
		
	}
	
	/**
	 * Appends to the buffer definitions of the current data value of a field 
	 * that represents an out-of-the-box presentable attribute such as a string 
	 * or text.
	 * 
	 * @param attr The attribute being encoded.
	 * @param pres The presentation definition for the attribute.
	 * @param readOnly The flag indicating if the value should be generated
	 * as read-only.
	 * @param buffer The buffer where the encoded form section is being
	 * accumulated.
	 */
	protected void postEncodeStandardAttribute(
		EntityAttribute attr, 
		AbstractPresentationInfoHandler pres,
		boolean readOnly, 
		StringBuffer buffer)
	{
		encodeAttributeDataValue(
			attr, 
			pres, 
			m_entityName, 
			this.entity, 
			this.template,
			readOnly, 
			this.encodingContext,
			m_localeProvider, 
			m_domainVersion,
			m_acl,
			this.session,
			this.servletContext, 
			buffer);
	}

	/**
	 * Appends to the buffer definition of list of choices for a drop down field 
	 * that represents a static choice or a dynamic choice based on a query. In
	 * case of a static choice the definition of the attribute includes specified
	 * choice values. 
	 * 
	 * @param attr The attribute being encoded.
	 * @param pres The presentation definition for the attribute.
	 * @param buffer The buffer where the encoded form section is being
	 * accumulated.
	 */
	protected void encodeAttributeChoices(
		EntityAttribute attr, 
		AbstractPresentationInfoHandler pres,
		StringBuffer buffer)
	{
		encodeChoiceAttribute(
			attr, 
			m_entityName, 
			this.entity, 
			this.template,
			m_formName, 
			m_section.getName(), 
			pres, 
			getXMLGenerationHelper(), 
			m_localeProvider, 
			m_domainVersion, 
			this.session, 
			this.servletContext, 
			buffer);
	}
	
	public static void encodeChoiceAttribute(
		EntityAttribute attr, 
		String entityName, 
		IEntity entity, 
		IEntityTemplate template,
		String formName, 
		String sectionName, 
		AbstractPresentationInfoHandler pres,
		IXMLHelper xmlHelper, 
		ILocaleProvider localeProvider, 
		IDomainVersion domainVersion, 
		HttpSession session,
		ServletContext servletContext, 
		StringBuffer buffer)
	{
		String name = attr.getName();
		DomainVersionHelper spaceHelper = new DomainVersionHelper(domainVersion);

		// Members of the SystemUser group get built-in lists for TimeZone and Theme, ahead of any
		// dynamic or static choices.
		if (spaceHelper.isGroupMember("SystemUser", entityName)) 
		{
			if (name.equals("TimeZone"))
			{
				encodeTimeZoneChoices(xmlHelper, localeProvider, buffer);
				return;
			}
			if (name.equals("Theme"))
			{
				encodeThemeChoices(xmlHelper, localeProvider, session, servletContext, buffer);
				return;
			}
		}
		
		DynamicChoicesInfo choicesInfo = attr.getDynamicChoices();
		if (choicesInfo != null)
		{
			encodeDynamicChoices(
				choicesInfo, 
				name, 
				entityName, 
				entity, 
				template,
				domainVersion, 
				session, 
				buffer);
		}
		else
		{
			// Only text, number and date presentations can make static choices editable. Any other
			// presentation uses the non-editable path.
			boolean choicesEditable = false;
			if (pres instanceof TextPresentationInfoHandler)
				choicesEditable = ((TextPresentationInfoHandler)pres).m_choicesEditable;
			else if (pres instanceof NumberPresentationInfoHandler)
				choicesEditable = ((NumberPresentationInfoHandler)pres).m_choicesEditable;
			else if (pres instanceof DatePresentationInfoHandler)
				choicesEditable = ((DatePresentationInfoHandler)pres).m_choicesEditable;
			
			if (choicesEditable)
			{
				ChoiceSource choiceSource = 
					ChoiceSource.create(attr, entityName, formName, sectionName, domainVersion, servletContext, session);
				// A choice source without choices writes nothing.
				if (choiceSource.choices != null)
					encodeChoices(
						choiceSource.choices, 
						choiceSource.choices, 
						choiceSource.includeBlank, 
						choiceSource.sorted, 
						xmlHelper, 
						localeProvider, buffer);
			}
			else
			{
				// Non-editable choices are encoded by the superclass helper.
				encodeAttributeChoices(entityName, attr, xmlHelper, localeProvider, domainVersion, buffer);
			}
		}
	}	
	
	public static void encodeDynamicChoices(
		DynamicChoicesInfo dynChoices, 
		String attrName, 
		String entityName, 
		IEntity entity, 
		IEntityTemplate template,
		IDomainVersion space, 
		HttpSession session,
		StringBuffer buffer)
	{
		buffer.append("<dynamic_choices attr_name=\"");
		if (dynChoices.m_existingValues)
			buffer.append(attrName);
		else
			buffer.append(dynChoices.m_attrName);
		buffer.append("\"");
		buffer.append(">\r\n");
			
		Query query = null;
		buffer.append("<query_string>");
		
		// With m_existingValues, the choices are every value of the attribute itself, and the
		// query is "FIND ALL <entity>", for example "FIND ALL Customer". Otherwise the configured
		// query is used, given either by name or as an object.
		if (dynChoices.m_existingValues)
		{
			buffer.append("FIND ALL ");
			buffer.append(entityName);
		}
		else
		{
			if (dynChoices.m_query instanceof String)
				query = space.getQuery((String)dynChoices.m_query);
			else
				query = (Query)dynChoices.m_query;
			// A query name that does not resolve leaves the query_string element empty.
			if (query != null)
				buffer.append(ParserUtils.toXMLString(query.toRuleLanguageString()));
		}
		
		buffer.append("</query_string>");


		// The entity is used when present, and the template only when there is no entity.
		if (entity != null || template != null)
		{
			ContextInfo contextInfo = (entity == null)? new ContextInfo(template) :
				new ContextInfo(new EntityIdAndName(new Long(entity.getId()), entity.getName()));
				ThinWebUtils.appendObjectReferencesXml(new ContextInfo[] {contextInfo}, false, session, buffer);
		}

		buffer.append("</dynamic_choices> \r\n");
	}
	
	private static void encodeTimeZoneChoices(
		IXMLHelper xmlHelper, 
		ILocaleProvider localeProvider, 
		StringBuffer buffer)
	{
		Vector choiceValues = new Vector();
		Vector choiceLabels = new Vector();
		TimeZoneUtils.getAvailableTimezones(choiceValues, choiceLabels);
		encodeChoices(choiceValues, choiceLabels, false, false, xmlHelper, localeProvider, buffer);
		return;
	}
	
	private static void encodeThemeChoices(
		IXMLHelper xmlHelper, 
		ILocaleProvider localeProvider, 
		HttpSession session,
		ServletContext servletContext, 
		StringBuffer buffer)
	{
		ServerInfo info = null;
		try
		{
			info = WebAppUtils.getServerInfo(session, servletContext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// When server information cannot be obtained, no theme choices are written.
		if (info == null)
			return;
		
		ThemeInfo themeInfo[] = info.getThemeInfo();
		if (themeInfo == null)
			return;
			
		Vector listValues = new Vector();
		for (int i = 0; i < themeInfo.length; i++)
			listValues.add(themeInfo[i].getName());
		
		// The two lists are parallel and differ only in their last entry: "(Default)" in one and
		// an empty string in the other. Example: themes Blue and Dark give Blue, Dark, (Default)
		// and Blue, Dark, "".
		Vector choiceValues = new Vector(listValues);
		choiceValues.add("");
		listValues.add("(Default)");
		
		encodeChoices(listValues, choiceValues, false, false, xmlHelper, localeProvider, buffer);
	}	
	
	protected void encodeAttributeDescription(
		String descr, 
		StringBuffer buffer)
	{
		// The description is evaluated and escaped here before the superclass writes it.
		descr = getExpressionEvaluator().processTemplate(descr, encodingContext, session, servletContext);
		super.encodeAttributeDescription(
			ParserUtils.toXMLString(descr), 
			buffer);
	}
	
    protected String encodeCellKey(String key, FormSectionLayout.LayoutCell cell)
    {
    	// A cell whose content may start with a post script block.
    	if (cell.getType() == 2)
   		{
	    	if (key != null)
	    	{
	    		String trimmed = key.trim();
	        	if (trimmed.indexOf("<post_script>") == 0)
	        	{
	        		int index = trimmed.indexOf("</post_script>");
	        		// The closing tag must follow the opening one. Without it, the whole key falls
	        		// through to ordinary template evaluation below.
	        		if(index > 0)
	        		{
	        			// Only the text between the opening and closing tags is kept, and the cell
	        			// itself renders empty. postEncodeLayout emits the kept script, so this
	        			// must run before it. A later cell of this kind replaces an earlier one.
	        			// Example: "<post_script>off()</post_script>" stores "off()" and returns
	        			// "".
	        			deactivateScript = trimmed.substring("<post_script>".length() , index);
	        			return "";
	        		}
	            }
	        }

    		return evaluateToXml(key);    		
    	}
    	
    	// Google map cell.
   		if (cell.getType() == 4 )
  		{
   			try		    	
	    	{
	    		// Any failure yields an empty cell, not an exception.
	    		return getGoogleMapAddress(key);     		
	    	}
	    	catch(Exception e)
	    	{
	    		System.err.println("Unable to determine address value for Google Maps cell");
	    	}    		  
	    	return "";	
	    }    	

   		// Chart cell.
   		if (cell.getType() == 6 )
  		{
    		String sAttrName = "";	    		
    		// The attribute name is the text after the first "@", but only when "@" is not the
    		// first character. Example: "Sales@Amount" gives "Amount", while "@Amount" is used
    		// whole.
    		int i = key.indexOf("@");
    		
    		if (i > 0)
    			sAttrName = key.substring(i+1);
    		else
    			sAttrName = key;
    		
   			try		    	
	    	{
	    		return getAttributeString(sAttrName);     		
	    	}
	    	catch(Exception e)
	    	{
	    		System.err.println("Unable to determine address value for Google Maps cell");
	    	}    		  
	    	return "";	
	    }    	
    	
    	else if (cell.getType() == 3)
   		{
    		return super.encodeCellKey(
    			evaluateExpression(key), 
    			cell);
   		}
    	
    	return super.encodeCellKey(key, cell);
    }

    protected void encodeCellExtraKey(
    	String extraKey,
    	FormSectionLayout.LayoutCell cell, 
    	StringBuffer buffer)
    {
		int cellType = cell.getType();

    	// Google map cell.
    	if (cellType == 4)
    	{
    		String newKey = extraKey;
    		String iconName = null;
    		
    		GoogleMapProps googleProps = GoogleMapProps.fromString(extraKey);
    		boolean changed = false;
    		WebRuleEvaluator evaluator = getExpressionEvaluator();

    		// Calculate the zoom expression if necessary.
    		//
    		String zoomExpr = googleProps.getZoomExpression();
    		if (zoomExpr != null)
    		{
    			Object value = null;
    			try
    			{
	    			value = evaluator.calculateExpression(
	    				RuleUtils.validateArithmeticExpression(zoomExpr, m_domainVersion), 
	    				false, 
	    				this.session, 
	    				this.servletContext);
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    			
    			// The evaluated zoom must convert to an int. A failed evaluation or conversion
    			// falls back to 13.
    			if (value != null)
    				value = TypeUtils.convertToInt(value);
    			//Make sure that value is Integer
    			if (value == null)
    			{
    				// Give default 
    				System.err.println("Unable to calculate zoom expression: " + zoomExpr + " Default value of 13 will be used.");
    				value = new Integer(13);
    			}
   			 		
   			 	googleProps.setZoomExpression(value.toString());
   			 	changed = true;
    		}// if zoom expression

    		// Find an icon based on the current data value of the attribute.
    		//
    		Vector rules = getAddressRules(googleProps);
    		// Any address rule vector marks the key as changed, even when no icon matches.
    		if (rules != null)
    		{
    			iconName = findIconName(rules, evaluator);
    			changed = true;
    		}
    		
    		if (changed)
    		{
	    		newKey = googleProps.toString();
	            // Keep a trailing "#" from the original key on the rebuilt one, so both end the
	            // same way.
	            if (extraKey.endsWith("#"))
	                newKey += "#";
    		}
    		
            buffer.append(" extra_key=\"");
            buffer.append(ParserUtils.toXMLString(newKey));
            buffer.append("\"");
            
            if (iconName != null)
            {
            	buffer.append(" marker_icon_url=\"");
            	buffer.append(ParserUtils.toXMLString(iconName));
            	buffer.append("\"");
            }
    	}    	
    	// Chart cell.
    	else if (cellType == 6)
    	{
    		// A null result means the chart XML could not be parsed or has no series. The key is
    		// then encoded unchanged by the superclass.
    		String newKey = resolveChartValues(extraKey);
    		if(newKey == null)
    			super.encodeCellExtraKey(extraKey, cell, buffer);
    		else
    		{
	    		buffer.append(" extra_key=\"");
	    		buffer.append(newKey);
	    		buffer.append("\"");    		
    		}
    	}    	
    	else
    	{
    		super.encodeCellExtraKey(extraKey, cell, buffer);
    	}
    }
    
    private String evaluateToXml(String expression)
    {
    	return ParserUtils.toXMLString(getExpressionEvaluator().processTemplate(expression, encodingContext, session, servletContext));
    }
    
    private Vector<PresentationRule> getAddressRules(GoogleMapProps props)
    {
		// No address attribute means no icon rules. Otherwise the rules may still be null.
		String sAttrName = props.getAddressAttributeName();
		if (sAttrName == null)
			return null;

		// Find the presentation definition of the attribute
		// that will be used calculate the address.
		//
		DomainVersionHelper helper = new DomainVersionHelper(this.m_domainVersion);
		GeneralPresentationInfoHandler pres = (GeneralPresentationInfoHandler)helper.getPresentationHandler(
			m_entityName, 
			sAttrName, 
			m_formName, 
			m_section.getName());

		return pres.m_presRules;  
    }
    
    public String findIconName(Vector<PresentationRule> rules, WebRuleEvaluator evaluator)
    {
    	for(PresentationRule rule : rules)
		{
			String sExpression = rule.getApplicabilityCondition();
			
			try
			{
				// The first rule whose condition is absent or true supplies the icon. A rule that
				// throws is skipped.
				if (sExpression != null && !evaluator.evaluateConditionText(sExpression, null, null, session, servletContext))
					continue;
				IconInfo ii = IconInfo.fromString( (String)rule.getElementData());	
				return ii.m_iconName;
			}
			catch(Exception e)
			{			
			}
		}    	
		// No matching rule gives null, so no marker icon attribute is written.
		return null;
    }
    
	private String resolveChartValues(String chartRef)
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		StringReader sr = null;
		ChartData cd = null;
		ChartData.ChartDataParser xmlHandler = new ChartData.ChartDataParser();
		try 
		{
			// Do not resolve external entities.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XMLReader xr = spf.newSAXParser().getXMLReader();
			xr.setContentHandler(xmlHandler);
			sr = new StringReader(chartRef);
			xr.parse(new InputSource(sr));
			cd = xmlHandler.m_subParser.m_cd;
		}
		catch (Exception ex)
		{
			// A parse failure leaves cd null. The method then returns null, and the caller encodes
			// the raw key through the superclass.
			ex.printStackTrace();
		}
		finally
		{
			if (sr != null)
				try 
				{
					sr.close();
				} 
				catch (Exception e) 
				{
				}
		}
		if(cd == null)
			return null;
    	
		Vector series = cd.getSeries();
    	if(series == null || series.size() == 0)
    		return null;    	
    	
    	ChartData.ChartSeries chs = (ChartData.ChartSeries) series.firstElement();
    	WebRuleEvaluator evaluator = getExpressionEvaluator();
		// Minimum and maximum default to 0 and 100. An expression is evaluated only when it
		// differs from those literals, and a failed evaluation or int conversion falls back to the
		// same defaults.
		Object oMinVal = new Integer(0);
		Object oMaxVal = new Integer(100);
    	
		// Reset min value
		if(chs.m_minValue != null && !chs.m_minValue.equals("0") )
		{
			try
			{
				oMinVal = evaluator.calculateExpression(
					RuleUtils.validateArithmeticExpression(chs.m_minValue, m_domainVersion), 
					false, 
					this.session, 
					this.servletContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if(oMinVal != null)
			oMinVal = TypeUtils.convertToInt(oMinVal);
		if(oMinVal == null)
		{
			// Give default 
			System.err.println("Unable to calculate vakue expression: " + chs.m_minValue + " Default value of 0 will be used.");
			oMinVal = new Integer(0);
		}

		// Reset Max value
		if(chs.m_maxValue != null && !chs.m_maxValue.equals("100"))
		{
			try
			{
				oMaxVal = evaluator.calculateExpression(
					RuleUtils.validateArithmeticExpression(chs.m_maxValue, m_domainVersion), 
					false, 
					this.session, 
					this.servletContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if(oMaxVal != null)
			oMaxVal = TypeUtils.convertToInt(oMaxVal);
		if(oMaxVal == null)
		{
			// Give default 
			System.err.println("Unable to calculate vakue expression: " + chs.m_maxValue + " Default value of 100 will be used.");
			oMaxVal = 100;
		}
    	
    	// Both bounds are written back as integer text, for example "0" and "100" when neither is
    	// set.
    	chs.m_minValue = oMinVal.toString();
    	chs.m_maxValue = oMaxVal.toString();
    	
    	// chs is the element already held in the series, so this and setSeries only store the
    	// changed values again before re-serializing.
    	series.set(0, chs);
    	cd.setSeries(series);
		
		// The chart XML is escaped because it goes into an extra_key attribute value.
		return ParserUtils.toXMLString(cd.toXML(0, xmlHelper));		
	}
	
    protected void postEncodeLayout( StringBuffer buffer)
    {
        super.postEncodeLayout(buffer);
        // The script is appended after the layout, so it follows all cells in the output.
        if (deactivateScript != null)
        {
            buffer.append("<deactivate_script>");
            buffer.append(ParserUtils.toXMLString(deactivateScript));
            buffer.append("</deactivate_script>");
        }    
    }
	
	protected void encodeTour(StringBuffer buffer)
	{
		Tour tour = m_section.getTour();
		if (tour == null)
			return;
		
		String predicate = tour.getApplicabilityCondition();
		// A tour with no condition is always included.
		if (predicate != null)
		{
			WebRuleEvaluator evaluator = getExpressionEvaluator();
			if (!evaluator.evaluateConditionText(predicate, null, encodingContext, session, servletContext))
				return;
		}	
		
		buffer.append(tour.toXML(0));
	}
	
	protected IXMLHelper getXMLGenerationHelper()
	{
		return xmlHelper;
	}

	/**
	 * Returns display value of an object's attribute in the repository 
	 * that can be directly included in the XML definition of a field.
	 * This attribute value can be used as the initial value of the 
	 * corresponding field.
	 * 
	 * @param template
	 * @param attr
	 * @return Value of the attribute.
	 */
	private static Object getTemplateAttributeValue(
		IEntityTemplate template, 
		EntityAttribute attr,
		IDomainVersion domainVersion,
		HttpSession session,
		ServletContext servletContext) 
		throws Exception
	{
		String path = attr.getShortcutPath();
		if (path != null)
		{
			IEntity entity = resolveEntityPath(path, null, template, session, servletContext);
			// The attribute is looked up on the resolved entity by the part of the path after the
			// first dot. Example: "Customer.Address.City" reads "Address.City". If the path cannot
			// be resolved, the result is an empty string.
			return (entity == null)? "" : entity.getAttributeValue(
				path.substring(path.indexOf(".") + 1));
		}
		
		String name = attr.getName();
		Object value = template.getAttributeValue(name);

		// Use an empty string if the timezone is not set for a system user.
		//
		if (value == null && name.equals("TimeZone"))
		{
			// Only members of the SystemUser group get an empty string for a missing TimeZone.
			// Others keep null.
			DomainVersionHelper helper = new DomainVersionHelper(domainVersion);
			if (helper.isGroupMember("SystemUser", template.getName()))
				value = "";
		}

		return value;
	}

	/**
	 * Returns an entity that is a value of an attribute specified through the given 
	 * path. The value of the attribute must be an embedded or referenced entity, or an
	 * array of entities.
	 * 
	 * @param path The path to the referenced entity.
	 * @param entity The entity instance (non-template) of the parent object.
	 * If not provided, the template is used as the parent entity.
	 * @param template The template containing the initial data of the entity. 
	 * It is used as the parent entity if the non-template parent entity
	 * is not provided.
	 * @return Entity referred to by the given path.
	 * @throws Exception If there is an error resolving the path.
	 */
	private static IEntity resolveEntityPath(
		String path, 
		IEntity entity, 
		IEntityTemplate template,
		HttpSession session, 
		ServletContext servletContext)
		throws Exception
	{
		// The entity is resolved by the execution engine, so a non-template entity is always sent.
		//
		IEntity parentEntity = (entity == null) ? 
			((EntityTemplateImpl)template).getEntity() : entity;

		// The path is resolved by the execution engine against a non-template entity: the given
		// entity, or the entity behind the template.
		return (IEntity)WebAppUtils.sendMessageToExecutionEngine(
				servletContext, 
				session, 
				"getEntityFromPath", 
				new Object[]{path, parentEntity}, 
				3600000);
	}

	/**
	 * Returns the image data or the generated image file of a picture or 
	 * signature attribute.
	 * 
	 * @param attr
	 * @param entity
	 * @param template
	 * @param useImageFile
	 * @return The image data or an empty string if the data could not be generated.
	 */
	private static String generateImageValue(
		EntityAttribute attr, 
		IEntity entity, 
		IEntityTemplate template, 
		boolean useImageFile, 
		HttpSession session,
		ServletContext servletContext)
		throws Exception
	{
		String result = null;
		// A data URI is built only for a signature on a persisted entity when image files are not
		// used. Every other case goes to the generated-file branch below.
		if (attr.isSignature() && entity != null && !useImageFile)
		{
			// If we are not using image files, then this is a signature/picture attribute
			// stored on the model as an array of bytes, we can generate a base64 
			// string representation and embed it directly into the HTML page using "data URI scheme".
			//
			StringBuilder buf = new StringBuilder();
			// The bytes are read from "<attribute>.DOCDATA", for example "Sign.DOCDATA". When the
			// entity holds none, the execution engine is asked for the stored binary data.
			buf.append(attr.getName());
			buf.append(".");
			buf.append("DOCDATA");
	
			byte[] data = (byte[])entity.getAttributeValue(buf.toString());
			if (data == null)
			{
				// Try to access the set of BLOBs.
				data = (byte[])WebAppUtils.sendMessageToExecutionEngine(
					servletContext, 
					session, 
					"getBinaryData",
					new Object[] 
					{
						entity.getName(), 
						new Long(entity.getId()), 
						buf.toString()
					},
					3600000);
			}
			
			// No data gives an empty string, not null, so no image file is generated for it
			// either.
			if (data == null)
			{
				result = "";
			}
			else
			{
				result = "data:image/png;base64," + Base64.encode(data);
			}
		}
		
		if (result == null)
		{
			// Otherwise reference a generated image file.
			//
			String imageFile = null;
			try
			{
				imageFile = WebAppUtils.generateImageFile(entity, template, attr, session, servletContext);
			}
			catch (Exception e)
			{
				System.err.println("Exception generating image file for attribute " + 
					attr.getName() + 
					" " + 
					e.getClass().getName() + 
					" " + 
					e.getMessage());
			}
			// A failed file generation is logged and yields an empty string, never null.
			result = (imageFile != null) ? imageFile : "";
		}

		return result;
	}
	
	/**
	 * Returns the formatted name of the attached file stored as a data object of the 
	 * attribute.
	 * 
	 * @param attributeValue An array of attached file.
	 * @param attr Attribute definition.
	 * @return File name or an empty string if there is no file.
	 */
	private static Object getDocumentTypeValue(Object attributeValue, EntityAttribute attr) 
		throws Exception
	{
		DataObject dobjArray[] = null;
		DataObject dobj = null;
		// Only the first element of an array is used. An empty array, or a value of any other
		// type, yields an empty string.
		if (attributeValue instanceof DataObject[])
		{
			dobjArray = (DataObject[])attributeValue;
			if (dobjArray.length > 0)
				dobj = dobjArray[0];
		}
		else if (attributeValue instanceof SimpleDataObject[])
		{
			SimpleDataObject sdobjArray[] = (SimpleDataObject[])attributeValue;
			if (sdobjArray.length > 0)
				dobj = sdobjArray[0];
		}
		else if (attributeValue instanceof DataObject)
		{
			dobj = (DataObject)attributeValue;
		}

		attributeValue = null;
		DOType type = null;
		if (dobj != null && EntityAttributeType.isDocumentOrPictureType(type = dobj.getType()))
		{
			Object refVal = dobj.getAttributeValue("DOCTYPE");
			// A picture reached through a shortcut path shows no file name. Documents, and
			// pictures held directly, show the file name taken from DOCTYPE.
			if (attr.getShortcutPath() != null && EntityAttributeType.isPictureType(type))
				return "";
			else
				return ThinWebUtils.getFileName((refVal == null) ? null : refVal.toString());
		}
		else
		{
			return "";
		}
	}
	
	public static void encodeAttributeDataValue(
		EntityAttribute attr, 
		AbstractPresentationInfoHandler attrPres, 
		String entityName, 
		IEntity entity, 
		IEntityTemplate template,
		boolean useImageFile, 
		EncoderValueStore collectedContext,
		ILocaleProvider localeProvider, 
		IDomainVersion domainVersion,
		AccessLevel acl,
		HttpSession session,
		ServletContext servletContext,
		StringBuffer buffer)
	{
		String stringValue = resolveAttributeValue(
			attr, 
			attrPres, 
			entityName, 
			entity, 
			template,
			false, 
			useImageFile, 
			collectedContext,
			localeProvider, 
			domainVersion,
			acl,
			session,
			servletContext);
		
		buffer.append("<attribute_data_val>");
		buffer.append(ParserUtils.toXMLString(stringValue));
		buffer.append("</attribute_data_val> \r\n");
	}
	
	public static String resolveAttributeValue(
		EntityAttribute attr, 
		AbstractPresentationInfoHandler attrPres, 
		String entityName, 
		IEntity entity,
		IEntityTemplate template,
		boolean readOnly, 
		boolean useImageFile, 
		EncoderValueStore collectedContext,
		ILocaleProvider localeProvider, 
		IDomainVersion domainVersion,
		AccessLevel acl,
		HttpSession session,
		ServletContext servletContext)
	{
		String stringValue = "";

		String a_name = attr.getName();
		// An attribute the access level hides is encoded as an empty value, not omitted.
		if (!acl.isAttributeAccessible(entityName, a_name))
			return stringValue;
		
		if (attr.isReference())
		{		
			return ThinWebUtils.presentReferenceAttribute(
				attr, 
				(ReferencePresentationInfoHandler)attrPres, 
				null, 
				entity, 
				template, 
				entityName,
				readOnly, 
				collectedContext, 
				localeProvider, 
				domainVersion, 
				acl, 
				session, 
				servletContext);
		}
		
		// Opaque attribute types fall through both branches and keep the empty string.
		Object attrVal = null;	
		DOType type = attr.getType();
		try
		{
			if (EntityAttributeType.isPictureType(type))
			{
				String shortcutPath = attr.getShortcutPath();
                // An attribute may specify the image to be shown on the field
                // as a reference to the attribute on an associated object.
                // In this shortcut case, we need to resolve the reference and
                // find the desired object, then resolve the attribute and generate
                // the image.
                //
				
				if (shortcutPath != null)
				{
					DomainVersionHelper helper = new DomainVersionHelper(domainVersion);
					EntityAttribute finalAttr = helper.getShortcutAttribute(entityName, shortcutPath);
					if (finalAttr != null)
					{
						IEntity refEntity = resolveEntityPath(shortcutPath, entity, template, session, servletContext);
						if (refEntity != null)
							stringValue = generateImageValue(finalAttr, refEntity, null, useImageFile, session, servletContext);
					}
				}
				else
				{
					stringValue = generateImageValue(attr, entity, template, useImageFile, session, servletContext);
				}
			}
			else if (!type.getName().equals(SDOType.OPAQUE.getName()))
			{
				String attributeName = a_name;
				attrVal = null;
				// Here the template is preferred over the entity, unlike most other lookups in
				// this class, which prefer the entity.
				if (template != null)
				{
					attrVal = getTemplateAttributeValue(template, attr, domainVersion, session, servletContext);
				}
				else
				{
					attrVal = entity.getAttributeValue(attributeName);
				}
				
				// Document and picture data objects are turned into a file name before conversion
				// to display text.
				if (attrVal instanceof DataObject[] || attrVal instanceof SimpleDataObject[] || attrVal instanceof DataObject)
					attrVal = getDocumentTypeValue(attrVal, attr);
						 
				stringValue = WebAppUtils.convertAttributeValue(
					entityName, 
					entity,
					template,
					attr, 
					(GeneralPresentationInfoHandler)attrPres, 
					attrVal, 
					readOnly, 
					true, 
					false, 
					collectedContext,
					localeProvider, 
					domainVersion,
					session, 
					servletContext);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and the value built so far is returned, usually the empty
			// string.
			System.err.println("Unable to retrieve value of attribute " + a_name + " in object " + entityName);
		}
		
		return stringValue;
	}

	/**
	 * Generate the field representing a reference attribute displayed by a 
	 * table showing the details of the referenced objects (e.g. details of
	 * order items).
	 * @param attr The definition of the reference attribute.
	 * @param pres The presentation definition of the attribute.
	 * @param readOnly The flag indicating if the table should be generated
	 * as read-only, that is the user cannot modify the referenced objects.
	 * @param buffer The buffer where the generated XML is accumulated.
	 * @throws Exception If there is an error generating the table.
	 */
	protected void encodeReferenceTable(
		EntityAttribute attr, 
		ReferencePresentationInfoHandler pres, 
		boolean readOnly, 
		StringBuffer buffer) 
		throws Exception
	{
		// Embedded-form encoders never nest a reference table.
		if (m_parentRefAttrInfo != null)
			return;

    	// A grid is used for arrays, or when no embedded form is configured. Only a single
    	// reference with form info gets an embedded form.
    	if (pres.m_formInfo == null || attr.isArray())
    	{	
    		String sectionName = m_section.getName();
    		DomainVersionHelper helper = new DomainVersionHelper(m_domainVersion);
			boolean q_checkboxList = false;
    		Query query = helper.prepareQueryToGetReferences(m_entityName, attr, pres, null, null, q_checkboxList);
			query.setDefaultPresentation(ThinWebUtils.resolveQueryPresentation(
				query.getQueryOnName(), 
				null, 
				m_entityName, 
				attr.getName(), 
				m_formName, 
				sectionName, 
				m_domainVersion, 
				m_acl, 
				session, 
				servletContext));
			
			QueryGridEncoder gridEncoder = new QueryGridEncoder(
				query, 
				0, 
				m_entityName, 
				attr, 
				this.getObjectId(), 
				m_formName, 
				sectionName, 
				false, 
				readOnly, 
				false, 
				m_domainVersion, 
				m_acl, 
				session, 
				servletContext);
			gridEncoder.encode(buffer);
    	}
    	else
    	{
    		generateEmbeddedForm(attr, pres, readOnly, buffer);
    	}
	}

	/**
	 * Generate the field representing a reference attribute displayed
	 * as a checkbox list. The list shows all objects in the referred-to 
	 * entity or entity group and has check boxes for the currently selected
	 * references. No more then 1 (one) object can be selected if the attribute 
	 * is non-array (mapped as 1-to-1).
	 * @param attr The definition of the reference attribute.
	 * @param pres The presentation definition of the attribute.
	 * @param readOnly The flag indicating if the checkbox list should 
	 * be generated as read-only, that is the user cannot change 
	 * selection of the referenced objects that is checked and unchecked
	 * items.
	 * @param buffer The buffer where the generated XML is accumulated.
	 * @throws Exception If there is an error generating the field.
	 */
	protected void encodeCheckboxList(
		EntityAttribute attr, 
		ReferencePresentationInfoHandler pres,
		boolean readOnly, 
		StringBuffer buffer)
		throws Exception
	{
		// Embedded-form encoders never nest a checkbox list.
		if (m_parentRefAttrInfo != null)
			return;

		String sectionName = m_section.getName();
		DomainVersionHelper helper = new DomainVersionHelper(m_domainVersion);
		boolean q_checkboxList = true;
		Query query = helper.prepareQueryToGetReferences(m_entityName, attr, pres, null, null, q_checkboxList);
		query.setDefaultPresentation(ThinWebUtils.resolveQueryPresentation(
			query.getQueryOnName(), 
			null, 
			m_entityName, 
			attr.getName(), 
			m_formName, 
			sectionName, 
			m_domainVersion, 
			m_acl, 
			session, 
			servletContext));
		
		// 2 for a multiple selection list, 1 for a single selection list.
		int style = (attr.isArray()) ? 2 : 1;
		
		QueryGridEncoder gridEncoder = new QueryGridEncoder(
			query, 
			style, 
			m_entityName, 
			attr, 
			this.getObjectId(), 
			m_formName, 
			sectionName, 
			false, 
			readOnly, 
			false, 
			m_domainVersion, 
			m_acl, 
			session, 
			servletContext);
		
		gridEncoder.encode(buffer);
	}

	/**
	 * Generate a reference attribute field with embedded form.
	 * @param attr The definition of the reference attribute.
	 * @param pres The presentation definition of the attribute.
	 * @param readOnly The flag indicating if the embedded form should 
	 * be generated as read-only.
	 * @param buffer The buffer where the generated XML is accumulated.
	 * @throws Exception If there is an error generating the field.
	 */
	protected void generateEmbeddedForm(
		EntityAttribute attr, 
		ReferencePresentationInfoHandler pres, 
		boolean readOnly,
		StringBuffer buffer) 
		throws Exception
	{
		String attrName = attr.getName();

		// See if the there are avaialble references of the specified 
		// reference attribute. 
		//
		ObjectReference references[] = null;
		if (entity != null)
			references = entity.getReferences(attrName);
		else if (template != null)
			references = template.getReferences(attrName);

		// Get the definition of the embedded form.
		//
		String embeddedEntityName = pres.m_formInfo.m_entityName;
		
		if (embeddedEntityName == null)
		{
			// If the embedded object is not overridden, get it from the definition of the attribute.
			//
			embeddedEntityName = new DomainVersionHelper(this.m_domainVersion).getEntityName(attr.getReferredName());
		}
		
		IEntityDefinition refEntity = m_domainVersion.getEntityDefinition(embeddedEntityName);
		if (refEntity == null)
			throw new Exception("Business object " + embeddedEntityName + " not found in business space version");

		EntityForm form = (EntityForm)ConfigurationModelUtils.findElementByName(
			refEntity.getForms(), 
			pres.m_formInfo.m_formName);
		
		if (form == null)
			throw new Exception("Form " + pres.m_formInfo.m_formName + " not found in object " + embeddedEntityName);

		EntityFormSection section = form.getSection(pres.m_formInfo.m_sectionName);
		if (section == null)
			throw new Exception("Form section " + pres.m_formInfo.m_sectionName + 
				" not found in form " + pres.m_formInfo.m_formName + " of object " + embeddedEntityName);
		
		// Prepare the context of the embedded form, that is get
		// the entity or template that will define the initial
		// content of the embedded form.
		//
		IEntityTemplate refTemplate = null;
		IEntity refEntityValue = null;
		// Only the first reference is embedded, even for an array attribute.
		if (references == null || references.length == 0)
		{
			// With no references, a blank template is created and connected to this encoder's
			// entity or template.
			refTemplate = this.createTemplateForReference(embeddedEntityName, attrName, refEntity);
		}
		else
		{
			// If there is an object associated with the attribute, we will embed
			// a representation of the object in the form.
			// If the entity has not been persisted, it is represented
			// by a template, otherwise representation of the entity itself is used.
			//
			if (references[0].m_objectId < 0)
			{
				// A negative id marks an unsaved object kept as a template in the session. When
				// the session no longer holds it, a fresh template is created and connected.
				refTemplate = (IEntityTemplate)ThinSessionHelper.getSessionObject(references[0].m_objectId, session);
				if (refTemplate == null)
				{
					// The template is not in the session, so create and bind a new one.
					//
					refTemplate = this.createTemplateForReference(embeddedEntityName, attrName, refEntity);
				}
			}
			else
			{
				refEntityValue = ThinWebUtils.getEntityOrFail(
					references[0].m_objectName, 
					references[0].m_objectId, 
					session, 
					servletContext);
			}
		}

		// Generate the form section.
		//
		boolean hasDynamicRules = false;
		RuleCollection rules = m_domainVersion.getRuleCollection(
			new BusinessRuleKey(5, embeddedEntityName));
		if (rules != null)
			hasDynamicRules = rules.hasDynamicRules();
		
		// The nested encoder shares this encoder's value store and resource manager. Its non-null
		// parent reference info stops it from nesting grids, checkbox lists or trees.
		ReferenceFormSectionEncoder sectionEncoder =
			new ReferenceFormSectionEncoder(
				pres.m_formInfo.m_formName, 
				section, 
				false, 
				readOnly,
				new FormSectionEncoder.RefAttrInfo(this.m_entityName, attr, pres),
				refEntity, 
				refEntityValue, 
				refTemplate, 
				rules, 
				hasDynamicRules, 
				this.encodingContext,
				this.resourceManager, 
				m_domainVersion, 
				m_acl,
				this.session,
				this.servletContext);

		sectionEncoder.encode(buffer);
	}

	private IEntityTemplate createTemplateForReference(
		String entityName, 
		String attrName,
		IEntityDefinition refEntity) 
		throws Exception
	{
		// Create a blank template for this object.
		//
		IEntityTemplate refTemplate =
			ThinWebUtils.createEntityTemplate(
				m_domainVersion, 
				refEntity, 
				null, 
				session, 
				servletContext);

		// Connect the new template to the parent template or entity.
		//
		if (this.template != null)
		{
			// Register the entity for later use.
			// 
			long refTemplateId = ThinSessionHelper.registerTemplate(refTemplate, session);

			// Reset the reference attribute.
			//
			ObjectReference ref = new ObjectReference(entityName, refTemplateId);
			// Under a parent template, the new template becomes the attribute's only reference,
			// replacing any earlier references.
			this.template.setReferences(attrName, new ObjectReference[] {ref});
		}
		else if (this.entity != null)
		{
			// Connect it to the parent entity.
			//
			String associationName = attrName + "#" + this.entity.getId();
			// Under a persisted parent, the template is bound under "<attribute>#<id>", for
			// example "Address#42". With neither parent, the template stays unconnected.
			ThinSessionHelper.bindTemplate(refTemplate, associationName, session);
		}
		
		return refTemplate;
	}

	/**
	 * Generate an HTML selection field for a reference attribute.
	 * @param attr The definition of the reference attribute.
	 * @param pres The presentation definition of the attribute.
	 * @param readOnly The flag indicating if the field should 
	 * be generated as read-only, that is the user cannot change
	 * the referenced object.
	 * @param buffer The buffer where the generated XML is accumulated.
	 * @throws Exception If there is an error generating the field.
	 */
	protected void encodeSelectReferences(
		EntityAttribute attr, 
		ReferencePresentationInfoHandler pres, 
		boolean readOnly, 
		String fieldName, 
		StringBuffer buffer) 
		throws Exception
	{
		buffer.append("<select_ref");
		encodeSelectRefAttributes(attr, pres, readOnly, fieldName, this.m_localeProvider, m_domainVersion, buffer);

		// A required reference disallows a blank selection.
		if (RuleUtils.isRequired(m_entityName, attr.getName(), m_domainVersion)) 
			buffer.append(" allow_blank=\"false\"");

		// The new-reference button is written only when creation is allowed and the presentation
		// defines that operation.
		boolean canCreate = DomainVersionHelper.canGenerateCreateButtonForReferenceList(m_entityName, attr, m_acl);
		if (canCreate)
		{
			// Operation 19 creates a new referenced object.
			PanelOperation po = PanelOperation.findOperation(pres.getPanelOperations(), 19);
			if (po != null)
			{
				buffer.append(" new_ref_button=\"true\"");

				String imageName = po.getImageName();
				if (imageName != null)
					xmlHelper.encodeImage(imageName, "", buffer);
			}
		}
		
		if (pres.m_saveOnSelect)
			buffer.append(" save_on_select=\"true\"");
		
		if (pres.m_mobilePopup)
			buffer.append(" mobile_popup=\"true\"");
		
		buffer.append("> \r\n");
		
		String stringValue = ThinWebUtils.presentReferenceAttribute(
			attr, 
			pres, 
			null, 
			entity, 
			template, 
			m_entityName, 
			false, 
			this.encodingContext, 
			this.m_localeProvider, 
			m_domainVersion, 
			m_acl, 
			this.session, 
			this.servletContext);
		
		buffer.append("<attribute_data_val>");
		buffer.append(ParserUtils.toXMLString(stringValue));
		buffer.append("</attribute_data_val> \r\n");

		DomainVersionHelper helper = new DomainVersionHelper(m_domainVersion);
		boolean q_addClause = true;
		Query query = helper.prepareQueryToAddReferences(attr, q_addClause, pres);

		buffer.append("<query_string>");
		buffer.append(ParserUtils.toXMLString(query.toRuleLanguageString()));
		buffer.append("</query_string> \r\n");

		if (pres.m_embeddedPresentation != null) 
		{
			// This DataTemplate named template is scoped to this block only. The
			// entity-or-template check after the block sees the template field again.
			DataTemplate template = pres.m_embeddedPresentation.getDataTemplate();
			if (template != null)
				encodeTemplateDefinition(template, buffer, this.getExpressionEvaluator(), session, servletContext);
		}			

		if (entity != null || template != null)
		{
			ContextInfo contextInfo = (entity == null)? new ContextInfo(template) :
				new ContextInfo(new EntityIdAndName(new Long(entity.getId()), entity.getName()));
            ThinWebUtils.appendObjectReferencesXml(new ContextInfo[] {contextInfo}, false, session, buffer);
		}

		buffer.append("</select_ref> \r\n");
	}

	/**
	 * Generates XML representation of a DataTemplate.
	 *      For example:
	 *      <pre>
 	*      &lt;template_def show_surround="false"&gt;
	*          &lt;body&gt; The body of the template &lt;/body&gt;
	*          &lt;column name="Name1" align="center" width="30%" /&gt
	*          &lt;column name="Name2" /&gt
	*      &lt;/template_def&gt;
	*      </pre>
	      
	 * @param dataTemplate
	 * @param buffer
	 */
	public static void encodeTemplateDefinition(
		DataTemplate dataTemplate, 
		StringBuffer buffer, 
		WebRuleEvaluator evaluator,
		HttpSession session,
		ServletContext servletContext)
	{
		buffer.append("<template_def");

		dataTemplate.encodeAttributes(buffer);
		buffer.append(">");

		// The body might look like a small HTML document.
		//
		String body = evaluator.processTemplate(dataTemplate.getBody(), null, session, servletContext);
		// The body is template-evaluated and converted before escaping.
		body = convertTemplateBodyToKendo(body);

		buffer.append("<body>");
		buffer.append(ParserUtils.toXMLString(body));
		buffer.append("</body> \r\n");

		// Column names are written as given, without escaping.
		Vector attrs = dataTemplate.getAttributesUsed();
		if (attrs != null)
		{
			for (String name : (Vector<String>)attrs)
				buffer.append("<column name=\"").append(name).append("\" /> \r\n");
		}

		buffer.append("</template_def> \r\n");
	}

	/**
	 * Generates a multi-select check-list control for viewing, selection,
	 * or changing selection of the referenced objects
	 * @param attr The definition of the reference attribute.
	 * @param pres The presentation definition of the attribute.
	 * @param readOnly The flag indicating if the field should 
	 * be generated as read-only, that is the user cannot change
	 * the referenced objects.
	 * @param buffer The buffer where the generated XML is accumulated.
	 * @throws Exception If there is an error generating the field.
	 */
	protected void encodeMultiselectReference(
		EntityAttribute attr, 
		ReferencePresentationInfoHandler handler,
		boolean readOnly, 
		boolean isSwapSelect, 
		StringBuffer buffer) 
		throws Exception
	{
		encodeMultiselectBody(
			attr, 
			handler, 
			readOnly, 
			isSwapSelect, 
			m_entityName, 
			entity, 
			template,
			getExpressionEvaluator(), 
			encodingContext, 
			m_localeProvider, 
			m_acl, 
			m_domainVersion, 
			session,
			servletContext, 
			buffer);
	}	
	
	public static void encodeMultiselectBody(
		EntityAttribute attr, 
		ReferencePresentationInfoHandler handler, 
		boolean readOnly, 
		boolean isSwapSelect, 
		String entityName,
		IEntity entity, 
		IEntityTemplate template, 
		WebRuleEvaluator evaluator,
		EncoderValueStore collectedValues, 
		ILocaleProvider localeProvider, 
		AccessLevel acl,
		IDomainVersion domainVersion,
		HttpSession session,
		ServletContext servletContext,
		StringBuffer buffer) 
		throws Exception
	{
		// Include the control type to render.
		//
		buffer.append("<multiselect_ref");
		buffer.append(" is_swap_select=\"");
		buffer.append(isSwapSelect);
		buffer.append("\"");
		
		if (readOnly)
			buffer.append(" read_only=\"true\"");
		
		if (handler.m_width != null)
		{
			int width = -1;

			try
			{
				width = Integer.parseInt(handler.m_width);
			}
			catch (NumberFormatException e)
			{
			}

			// Width and height are emitted only when they parse as a positive integer, and then as
			// the original text. Example: "300" is kept, while "50%" and "0" are dropped.
			if (width > 0)
			{
				buffer.append(" width=\"");
				buffer.append(handler.m_width);
				buffer.append("\"");
			} 
		}// if			
		
		if (handler.m_height != null)
		{
			int height = -1;

			try
			{
				height = Integer.parseInt(handler.m_height);
			}
			catch (NumberFormatException e)
			{
			}

			if (height > 0)
			{
				buffer.append(" height=\"");
				buffer.append(handler.m_height);
				buffer.append("\"");
			}
		}// if
			
		// If the page_size attibute is set, generate it into field's definition.
		//
		if (handler.m_pageSize > 0)
		{
			buffer.append(" page_size=\"");
			buffer.append(handler.m_pageSize);
			buffer.append("\"");
		}		
			
		String referredName = attr.getReferredName();
		
		// Include the name of the referred-to entity or group used for querying.
		//
		buffer.append(" query_on_name=\"");
		// The referred-to name may be an entity or an entity group. The is_group_name flag tells
		// which.
		buffer.append(referredName);
		buffer.append("\"");
		
		// Verify if the referred to entity is a group.
		//
		if (domainVersion.getEntityGroup(referredName) != null)
			buffer.append(" is_group_name=\"true\"");

		// Verify if the reference is required.
		//
		if (RuleUtils.isRequired(entityName, attr.getName(), domainVersion))
			buffer.append(" allow_blank=\"false\"");

		// See if this field is configured to show the tagged values as stacked tags.
		//
		if (handler.m_tagInfo != null)
		{
    		buffer.append(" tag_field=\"true\"");
			if (handler.m_tagInfo.m_stacked)
				buffer.append(" tag_field_stacked=\"true\"");
			if (handler.m_tagInfo.m_filterPickList)
				buffer.append(" tag_field_filter_list=\"true\"");
		}

		// In case of a swap select generate the labels for the drop-down lists
		// if they have been provided.
		//
		if (handler.m_ssLabels != null)
		{
			buffer.append(" ss_labels=\"");
			buffer.append(handler.m_ssLabels);
			buffer.append("\"");
		}
		
		buffer.append("> \r\n");
		
		// If a template for the tag field has been specified, encode it in
		// the field's attributes.
		//
		if (handler.m_tagInfo != null && handler.m_embeddedPresentation != null) 
		{
			// Check if a template already parsed in the handler.
			//
			DataTemplate dataTemplate = handler.m_embeddedPresentation.getDataTemplate();
			if (dataTemplate != null)
				encodeTemplateDefinition(dataTemplate, buffer, evaluator, session, servletContext);
		}

		// Generate the query expression.
		//
		DomainVersionHelper helper = new DomainVersionHelper(domainVersion);
		boolean q_addClause = true;
		Query query = helper.prepareQueryToAddReferences(attr, q_addClause, handler);
		buffer.append("<query_string>");
		buffer.append(ParserUtils.toXMLString(query.toRuleLanguageString()));
		buffer.append("</query_string> \r\n");

		if (entity != null || template != null)
		{
			// If there is an entity or template provided, include it as a reference
			// in the Web browser session.
			//
			ContextInfo contextInfo = (entity == null) ? 
					new ContextInfo(template) :
					new ContextInfo(new EntityIdAndName(new Long(entity.getId()), 
						entity.getName()));

			ThinWebUtils.appendObjectReferencesXml(
				new ContextInfo[] {contextInfo}, 
				false, 
				session, 
				buffer);
		}

		// Add attribute value.
		//
		String attrValue = joinReferenceValues(attr.getName(), handler, entity, template, collectedValues,
				localeProvider, acl, domainVersion, session, servletContext);
		
		buffer.append("<attribute_data_val>");
			buffer.append(ParserUtils.toXMLString(attrValue));
		buffer.append("</attribute_data_val> \r\n");

		buffer.append("</multiselect_ref> \r\n");
	}

	private static String joinReferenceValues(
		String attributeName, 
		ReferencePresentationInfoHandler handler, 
		IEntity entity, 
		IEntityTemplate template, 
		EncoderValueStore collectedContext,
		ILocaleProvider localeProvider, 
		AccessLevel acl,
		IDomainVersion domainVersion, 
		HttpSession session,
		ServletContext servletContext) 
		throws Exception
	{
		// Retrieve the set of references.
		//
		ObjectReference[] refArray = null;
		IEntity[] entityArray = null;
		// A persisted entity gets its referenced entities from the execution engine. A template
		// supplies stored references instead.
		if (entity != null)
		{
			entityArray = (IEntity[])WebAppUtils.sendMessageToExecutionEngine(
				servletContext, 
				session, 
				"getAllReferences", 
				new Object[] {entity, attributeName}, 
				3600000);
		}
		else if (template != null)
		{
			refArray = template.getReferences(attributeName);
		}

		if (refArray == null && entityArray == null)
			return "";
		
		// Exactly one of the two arrays is non-null from here on. The count comes from whichever
		// one is set.
		int count = (refArray == null) ? entityArray.length : refArray.length;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			// Values are joined with "|", for example "A|B|C". No references at all gives an empty
			// string.
			if (buf.length() > 0)
				buf.append("|");

      		ObjectReference ref = (refArray == null) ? null : refArray[i];
      		IEntity refEntity = (refArray == null) ? entityArray[i] : null;
			String refValue = ThinWebUtils.presentReference(
				ref, 
				refEntity, 
				entity, 
				template, 
				null, 
				handler, 
				false,
				collectedContext, 
				localeProvider, 
				domainVersion, 
				acl,
				session,
				servletContext);
			buf.append(refValue);
		}

		return buf.toString();
	}

	/**
	 * Generates an embedded tree view control for specifying contents of 
	 * a hierachical object structure (part-of structure).
	 * @param attr The definition of the reference attribute.
	 * @param pres The presentation definition of the attribute.
	 * @param readOnly The flag indicating if the field should 
	 * be generated as read-only, that is the user cannot change
	 * the referenced objects.
	 * @param buffer The buffer where the generated XML is accumulated.
	 * @throws Exception If there is an error generating the field.
	 */
	protected void encodeReferenceTree(
		EntityAttribute attr, 
		ReferencePresentationInfoHandler pres, 
		boolean readOnly, 
		StringBuffer buffer) 
		throws Exception
	{
		// Do not generate treeview for the embedded forms.
		//
		if (m_parentRefAttrInfo != null)
			return;
		
		// The tree is built only for top-level forms, because of the early return above.
		ReferenceTreeEncoder encoder = new ReferenceTreeEncoder(
			m_entityName, 
			this.getObjectId(), 
			attr, 
			pres,
			m_formName, 
			m_section.getName(),
			readOnly, 
			m_domainVersion, 
			m_acl, 
			this.resourceManager,
			this.session,
			this.servletContext);
		
		encoder.encode(buffer);
	}	
	
	/**
	 * Returns if the separator described by the layout cell
	 * should be displayed, based on the condition specified in the configuration.
	 * That is if the "not_present" boolean condition is specified and evaluates
	 * to true, the separator is not displayed.
	 * Notice that the binding context for the condition is the context of the parent
	 * form, that is the entity and template passed to the constructor.
	 * @param cell Layout cell containing the configuration information such as
	 * a separator to a merged set of cells or to a group.
	 * @return true if the separator should be displayed, false otherwise.
	 */
	protected boolean shouldEncodeSeparator(FormSectionLayout.LayoutCell cell)
	{
		FormSectionLayout.LayoutGroup props = cell.getGroupProperties();
		if (props == null)
			return true;
		
		// See if the there is a condition that hides this group.
		//
		String notPresentExpr = props.getNotPresentCondition();
		if (notPresentExpr != null)
		{
			WebRuleEvaluator evaluator = getExpressionEvaluator();
			if (evaluator.evaluateConditionText(notPresentExpr, null, this.encodingContext, this.session, this.servletContext))
				return false;
		}
		
		return true;
	}

	/**
	 * Add to an array a context info for the entity or template provided as arguments. 
	 * An array of ContextInfo instances is used to manage the cursor. Each instance 
	 * represents an entity or an entity template bound to the editing form.
	 * @param entity If provided, generate a context info representing the entity.
	 * @param template If provided and the entity is not provided, generate a context
	 * info representing the template. 
	 * @param contextInfos The initial array of context info instances.
	 * @return A new array of context info instances in which a matching element
	 * is replaced by the one just created for the entity or the template, or
	 * the new one is appended to the end.
	 */
	public static ContextInfo[] appendContextInfo(
		IEntity entity,
		IEntityTemplate template,
		ContextInfo[] contextInfos) 
	{
		ContextInfo[] newContextInfos = null;
		// An entity is wrapped in a template, so every element is built around a template.
		ContextInfo newContext = (entity == null) ? new ContextInfo(template) :
			new ContextInfo(new EntityTemplateImpl((EntityImpl)entity));
		// The input array is never modified. A match is replaced in a copy, and a miss yields a
		// copy one element longer. Example: 2 elements with no match give 3.
		if (contextInfos == null)
		{
			newContextInfos = new ContextInfo[]{newContext};
		}
		else
		{
			boolean appendToEnd = true;
			if (entity != null)
			{
				EntityIdAndName idName = new EntityIdAndName(new Long(entity.getId()), entity.getName());
				for (int i = 0; i < contextInfos.length; i++)
				{
					// Entities match on id and name together.
					EntityIdAndName existingIdName = contextInfos[i].getEntityIdAndName();
					if (existingIdName != null && existingIdName.equals(idName))
					{
						// Replace the matching element in a copy of the array.
						//
						newContextInfos = new ContextInfo[contextInfos.length];
						System.arraycopy(contextInfos, 0, newContextInfos, 0, contextInfos.length);
						newContextInfos[i] = newContext;
						appendToEnd = false;
						break;
					}
				}
			}
			else if (template != null)
			{
				String tname = template.getName();
				for (int i = 0; i < contextInfos.length; i++)
				{
					// Templates match on template name only.
					if (contextInfos[i].getEntityTemplate().getName().equals(tname))
					{
						// Replace the matching element in a copy of the array.
						//
						newContextInfos = new ContextInfo[contextInfos.length];
						System.arraycopy(contextInfos, 0, newContextInfos, 0, contextInfos.length);
						newContextInfos[i] = newContext;
						appendToEnd = false;
						break;				
					}
				}
			}
			
			if (appendToEnd)
			{
				newContextInfos = new ContextInfo[contextInfos.length + 1];
				System.arraycopy(contextInfos, 0, newContextInfos, 0, contextInfos.length);
				newContextInfos[contextInfos.length] = newContext;
			}
		}
		
		return newContextInfos;
	}// appendContextInfo

	/**
	 * Hidden-attribute flags come from the entity when present, otherwise from the template. One
	 * of the two must be set.
	 */
	protected boolean shouldDisplayAttribute(String a_name)
	{
		if (!super.shouldDisplayAttribute(a_name))
			return false;

		// See if the context entity or template indicate that the attribute
		// should be hidden.
		//
		return (entity == null) ? !template.isNotAvailable(a_name) : !entity.isNotAvailable(a_name);
	}
	
	/**
	 * Protection flags follow the same entity-first rule as shouldDisplayAttribute.
	 */
	protected boolean canModifyAttribute(EntityAttribute attr)
	{
		if (!super.canModifyAttribute(attr))
			return false;

		String a_name = attr.getName();
		return (entity == null) ? !template.isProtected(a_name) : !entity.isProtected(a_name);
	}
	
	public static String getRefEntityName(String attributeName)
	{
		if (!attributeName.startsWith("BAS_REF_ATTR_"))
			return null;
		
		String ref = attributeName.substring("BAS_REF_ATTR_".length());
		// The split is at the last underscore, so an entity name may itself contain underscores.
		// Example: "BAS_REF_ATTR_Order_Items_Customer" gives entity "Order_Items" and attribute
		// "Customer". A suffix with no underscore gives null.
		int i = ref.lastIndexOf("_");
		if (i < 0)
			return null;
		
		return ref.substring(0, i);
	}
	
	public static String getRefAttributeName(String attributeName)
	{
		if (!attributeName.startsWith("BAS_REF_ATTR_"))
			return null;
		
		// Same split as getRefEntityName, but this keeps the part after the last underscore.
		String ref = attributeName.substring("BAS_REF_ATTR_".length());
		int i = ref.lastIndexOf("_");
		if (i < 0)
			return null;
		
		return ref.substring(i + 1);
	}
	
	private String getGoogleMapAddress(String key) throws Exception
	{
		IEntityDefinition entityDef = m_domainVersion.getEntityDefinition(m_entityName);
		if (entityDef == null)
			throw new Exception("Unable to find business object " + m_entityName);
		
		EntityAttribute finalAttr = (EntityAttribute)ConfigurationModelUtils.findElementByName(entityDef.getAttributes(), key);
		// A missing attribute gives an empty address, not an exception.
		if (finalAttr == null)
		{
			System.out.println("Could not find attribute " + key + " in object " + m_entityName + " to determine Google Map address");
			return "";
		}

		// Reference attributes take their address from the referenced object. Other attributes use
		// their own value as text.
		if (finalAttr.isReference())
			return ThinWebUtils.getGeoMapAddress(key, entity, template, session, servletContext);
		else
			return getAttributeString(key);		

	}	
	
	private long getObjectId()
	{
		// A template has no persisted id, so the id it is registered under in the session is used.
		return (entity == null)? ThinSessionHelper.getTemplateId(template) : entity.getId();
	}	

	private String getAttributeString(String key) throws Exception
	{
		Object attrValue = null;
		if (entity != null)                  
			attrValue = entity.getAttributeValue(key);
		else if (template != null)
			attrValue = template.getAttributeValue(key);
		// A missing attribute value is encoded as an empty string.
		return (attrValue == null) ? "" : attrValue.toString();
	}

	protected WebRuleEvaluator getExpressionEvaluator()
	{
		// Created on first use and then reused. It is bound to this encoder's entity and template,
		// so nested encoders get their own.
		if (this.expressionEvaluator == null)
		{
			this.expressionEvaluator = new WebRuleEvaluator(this.entity, this.template, this.m_localeProvider);
		}
		return this.expressionEvaluator;
	}
}// ReferenceFormSectionEncoder
