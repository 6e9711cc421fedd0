/*
 * Builds the XML that describes one entity's search form, and turns the values submitted from such
 * a form back into a predicate tree. The constructor resolves the entity definition and the named
 * form, and throws if either is missing. encode then writes a form_data element, delegating each
 * section to FormSectionEncoder and adding scripts, header, search and clear operations, resizing
 * options and responsive conditions. The static createPredicate needs no instance: it builds one
 * predicate per plain attribute, groups reference and inline-reference values per reference
 * attribute, and joins all non-null results with ASTLOPNode nodes.
 */
package com.quarevan.webapp.thin.audit;

import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.ResizingOptions;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.ruleparser.ASTAggregatePredicate;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTId;
import com.quarevan.shared.ruleparser.ASTInAggregate;
import com.quarevan.shared.ruleparser.ASTLOPNode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.BaseGridLayoutEncoder;
import com.quarevan.shared.xml.EntityFormEncoder;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.SearchPredicateFactory;
import com.quarevan.webapp.common.TemporaryResourceManager;
import com.quarevan.webapp.common.WebAppUtils;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;
import com.quarevan.webapp.thin.handlers.WebLocaleProvider;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class SearchFormEncoder
{
	private EntityForm  			m_form;
	private AccessLevel				m_accessLevel;
	private IEntityDefinition		m_entityDefinition;
	private HttpSession				m_session;
	private ServletContext			m_servletContext;
	private IDomainVersion			m_domainVersion;
	private String					m_objectName;
	/**
	 * Presentation context passed to the header and operation encoders; it is built once per
	 * encoder instance.
	 */
	private PresentationContext		m_encoder;
	private boolean					m_spa;
	/**
	 * Locale provider used for the "Search" captions and for localizing a section caption in
	 * getDefaultCaption.
	 */
	private WebLocaleProvider		m_messages;

	/**
	 * Lookup order matters: the form is searched among the entity definition's forms, so the
	 * entity must resolve first. Either miss throws before the locale provider or presentation
	 * context are created.
	 */
	public SearchFormEncoder(String objectName, String formName, boolean spa, AccessLevel accessLevel, IDomainVersion domainVersion, HttpSession session, ServletContext servletContext) throws Exception
	{
		m_session        = session;
		m_domainVersion  = domainVersion;
		m_accessLevel    = accessLevel;
		m_objectName     = objectName;
		m_servletContext = servletContext;
		m_spa            = spa;
		
		m_entityDefinition = domainVersion.getEntityDefinition(objectName);
		if (m_entityDefinition == null)
			throw new Exception("Business object " + objectName + " not found in business space version");
		
		m_form = (EntityForm) ConfigurationModelUtils.findElementByName(m_entityDefinition.getForms(), formName);
		if (m_form == null)
			throw new Exception("Form " + formName + " not found in object " + objectName);
		
		m_messages = ThinSessionHelper.getLocaleProvider(session, servletContext);
		m_encoder  = new PresentationContext(domainVersion, false, null, session, servletContext);
	}
	
	
	/**
	 * Throws before anything is appended when the form has no sections, so the buffer is left
	 * untouched in that case.
	 */
	public void encode(StringBuffer buffer) throws Exception
	{
		TemporaryResourceManager resourceManager = WebAppUtils.getTemporaryResourceManager(m_session, m_servletContext, m_domainVersion);
		
		Collection sections = m_form.getFormSections();
		if (sections == null || sections.size() == 0)
			throw new Exception("No form sections defined for form " + m_form.getName());
		
		buffer.append("<form_data form_context=\"search\"");
		buffer.append(" object_name=\"");
		buffer.append(m_objectName);
		buffer.append("\"");
		buffer.append(" form_name=\"");
		buffer.append(m_form.getName());
		// The object_id attribute is the fixed value 1 for every search form.
		buffer.append("\" object_id=\"1\"");
		
		if (m_form.getWizardStyleNavigation())
			buffer.append(" is_wizard=\"true\"");
		
		if (m_spa)
			buffer.append(" is_spa=\"true\"");
		
		// Width and height are written only when positive; zero or a negative value leaves the
		// attribute out entirely.
		int width = m_form.getWidth();
		if (width > 0)
		{
			buffer.append(" width=\"");
			buffer.append(width);
			buffer.append("\"");
		}
		
		int height = m_form.getHeight();
		if (height > 0)
		{
			buffer.append(" height=\"");
			buffer.append(height);
			buffer.append("\"");
		}
		
		if (m_form.isCentreAligned())
			buffer.append(" centre_aligned=\"true\"");
		
		buffer.append("> \r\n");	
		
		String form_name = m_form.getName();				
		// Each section gets its own FormSectionEncoder sharing the same resource manager, and
		// sections are written in the collection's iteration order.
		for (Iterator it = sections.iterator(); it.hasNext();)
		{	
			EntityFormSection section = (EntityFormSection) it.next();
			
			FormSectionEncoder sectionEncoder = new FormSectionEncoder(form_name, section, m_entityDefinition, resourceManager, m_domainVersion, m_accessLevel, m_session, m_servletContext);
			sectionEncoder.encode(buffer);
		}
		
		String initScript = m_form.getInitScript();
		if (initScript != null)
		{
			// Both scripts pass through toXMLString before being placed inside their elements; a
			// null script omits the element.
			buffer.append("<init_script>");
			buffer.append(ParserUtils.toXMLString(initScript));
			buffer.append("</init_script> \r\n");
		}
		
		String renderScript = m_form.getRenderScript();
		if (renderScript != null)
		{
			buffer.append("<render_script>");
			buffer.append(ParserUtils.toXMLString(renderScript));
			buffer.append("</render_script> \r\n");
		}
		
		// The header comes after sections and scripts, and by then encode has already rejected an
		// empty section list, which getDefaultCaption relies on.
		writePanelHeader(buffer);
		
		buffer.append("<panel_operations>\r\n");
		// operation 8 is the search operation, 9 the clear operation
		PanelOperation searchOp        = PanelOperation.findOperation(m_form.getPanelOperations(), 8);
		// When the form configures no search operation, a default one is built with the localized
		// caption.
		PanelOperation operationToEncode = null;
		if (searchOp == null)
			operationToEncode = new PanelOperation(m_messages.getString("C_Search", "Search"), 8, 0, null, null, null, true, true);
		else
		{
			// The configured operation is deep-copied before renaming, so the form's own
			// PanelOperation keeps its caption.
			operationToEncode = (PanelOperation) searchOp.deepCopy();
			operationToEncode.setName(m_messages.getString("C_Search", "Search"));
		}
		
		BaseGridLayoutEncoder.encodeOperation(operationToEncode, m_objectName, m_encoder, m_domainVersion, buffer);
		
		// Unlike search, the clear operation has no default and is only written when the form
		// defines it.
		PanelOperation clearOp = PanelOperation.findOperation(m_form.getPanelOperations(), 9);
		if (clearOp != null)
			BaseGridLayoutEncoder.encodeOperation(clearOp, m_objectName, m_encoder, m_domainVersion, buffer);
		buffer.append("</panel_operations>\r\n");
		
		ResizingOptions resizer = m_form.getResizingOptions();
		if (resizer != null)
			buffer.append(resizer.toXML(0));
		
		EntityFormEncoder.encodeResponsiveConditions(m_form, buffer);
		
		buffer.append("</form_data> \r\n");
	}
	
	/**
	 * Temporarily fills in a caption on the form's PanelHeader, writes it, then puts the original
	 * caption back. For a configured header whose caption is null, the default is set, written,
	 * and reset to null. When the form has no header, a fresh PanelHeader is used and the restore
	 * only touches that local object.
	 */
	protected void writePanelHeader(StringBuffer buffer)
	{
		String     formHeaderText = null;
		PanelHeader formHeader     = m_form.getPanelHeader();
		if (formHeader != null)
			formHeaderText = formHeader.getCaption();
		else
			formHeader = new PanelHeader();
		
		if (formHeaderText == null)
			formHeader.setCaption(getDefaultCaption());
		
		buffer.append(formHeader.toXML(0, m_encoder));
		
		formHeader.setCaption(formHeaderText);		// restore form caption.
	}
	
	/**
	 * Returns the localized "Search" text when the form is also used for editing or input, or has
	 * more than one section. Otherwise it uses the single section's layout caption, localized and
	 * XML-escaped. If that caption is null, it uses the object name passed through
	 * insertSpacesBeforeCapitals.
	 */
	protected String getDefaultCaption()
	{
		Collection sections = m_form.getFormSections();
		if (m_form.isUsedForEditing() || m_form.isUsedForInput() || sections.size() > 1)
			return m_messages.getString("C_Search", "Search");
		
		//
		// display either the first section's caption or the entity name.
		//
		EntityFormSection firstSection = (EntityFormSection) sections.iterator().next();
		String formHeaderText = firstSection.getLayout().getCaption();
		if (formHeaderText == null)
			formHeaderText = Utils.insertSpacesBeforeCapitals(m_objectName, true);
		else
			formHeaderText = ParserUtils.toXMLString(m_messages.getString(null, formHeaderText));
		
		return formHeaderText;
	}
	
	
	/*
	 * 	Builds up a predicate based on the entered values on the search page..
	 */
	public static IPredicateNode createPredicate(String objectName, String formName, Hashtable requestParams, Collection attributes, String attributePresentationType, String pkName, IDomainVersion domainVersion, HttpSession session, ServletContext servletContext) throws Exception
	{
		// Each request value is cast to String and trimmed. Because a Hashtable is iterated, the
		// order in which predicates are joined is not fixed.
		IPredicateNode pred = null;
		
		DomainVersionHelper domHelper = new DomainVersionHelper(domainVersion);
		
		Hashtable<String, Hashtable<String, String>> relatedEntities = new Hashtable<String, Hashtable<String, String>>();
		
		Iterator paramsIt = requestParams.entrySet().iterator();
		while (paramsIt.hasNext())
		{
			Map.Entry entry = (Map.Entry) paramsIt.next();
			String attributeName = (String) entry.getKey();
			String value = ((String) entry.getValue()).trim();
			
			// Parameters naming inline-reference fields are diverted into relatedEntities instead
			// of producing a predicate right away.
			String inlineRef = FormSectionEncoder.getInlineReferenceName(attributeName);
			if (inlineRef != null)
			{
				//
				//	This is a predicate on an inline reference. Store the details so that we can apply them when we call createReferencePredicate.
				//
				ThinWebUtils.putLocalizedValue(attributeName, inlineRef, value, relatedEntities);
			}
			else
			{
				EntityAttribute attribute = (EntityAttribute) ConfigurationModelUtils.findElementByName(attributes, attributeName);
				// An unknown attribute name leaves both attribute and handler null, and the
				// parameter is still passed to SearchPredicateFactory with a null handler.
				GeneralPresentationInfoHandler handler = (attribute == null) ? null : (GeneralPresentationInfoHandler) domHelper.getPresentationHandler(formName, attribute, attributePresentationType, pkName);
				
				// A reference attribute's value is stored under the first returned attribute of
				// its embedded presentation. For example, parameter "customer" with returned names
				// ["name", …] becomes relatedEntities["customer"]["name"] = value, in the same map
				// that collects inline-reference values.
				if (attribute != null && attribute.isReference())
				{
					String[] refAttrs = ((ReferencePresentationInfoHandler) handler).m_embeddedPresentation.getAttrsToReturnNames();
					Hashtable<String, String> details = relatedEntities.get(attributeName);
					if (details == null)
					{
						details = new Hashtable<String, String>();
						relatedEntities.put(attributeName, details);
					}
					details.put(refAttrs[0], value);		
					
					continue;
				}
				
				IPredicateNode nextPred = SearchPredicateFactory.createPredicate(objectName, attributeName, value, handler, attributes, domainVersion, session, servletContext);
				// Null results are skipped; the first non-null predicate becomes the root and
				// later ones wrap it, so a, b, c give LOP(LOP(a, b), c).
				if (nextPred != null)
				{
					if (pred == null)
						pred = nextPred;
					else
						pred = new ASTLOPNode(0, true, pred, nextPred);
				}
			}
		}
	    
		// Reference groups are applied only after every plain attribute, each group producing at
		// most one combined predicate.
		Iterator relatedEntitiesIt = relatedEntities.entrySet().iterator();
		while (relatedEntitiesIt.hasNext())
		{
			Map.Entry entry = (Map.Entry) relatedEntitiesIt.next();
			String related_attr = (String) entry.getKey();
			Hashtable fields = (Hashtable) entry.getValue();
			IPredicateNode nextPred = createReferencePredicate(objectName, attributes, related_attr, fields, domainVersion, session, servletContext);
			if (nextPred != null)
			{
				if (pred == null)
					pred = nextPred;
				else
					pred = new ASTLOPNode(0, true, pred, nextPred);
			}
		}
	
		// Null when no parameter produced a predicate.
		return pred;
	}
	
	/**
	 * Throws if attrName is not among the attributes. Returns null if the referred entity cannot
	 * be resolved or none of the fields yields a predicate.
	 */
	private static IPredicateNode createReferencePredicate(String objectName, Collection attributes, String attrName, Hashtable fields, IDomainVersion domainVersion, HttpSession session, ServletContext servletContext) throws Exception
	{
		EntityAttribute attr = (EntityAttribute) ConfigurationModelUtils.findElementByName(attributes, attrName);
		if (attr == null)
			throw new Exception("Attribute " + attrName + " not found in business object " + objectName);
		
		String referredName = attr.getReferredName();
		String attributePath = referredName;
		// A single-valued reference is searched through the path objectName.attrName. For an array
		// the path stays the referred name, and the link back to this object is added later
		// through ASTInAggregate.
		if (!attr.isArray())
			attributePath = objectName + "." + attr.getName();
		
		DomainVersionHelper	domVerHelper         = new DomainVersionHelper(domainVersion);
		// The referred name is mapped to an entity name by the helper before the definition
		// lookup.
		IEntityDefinition	relatedEntityDef     = domainVersion.getEntityDefinition(domVerHelper.getEntityName(referredName));
		if (relatedEntityDef == null)
			return null;
		
		Collection			relatedAttributes    = relatedEntityDef.getAttributes();
		IPredicateNode predicate = null;
		Iterator it = fields.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
	
			// Fields are resolved against the referred entity's attributes, with no presentation
			// handler.
			IPredicateNode nextPred = SearchPredicateFactory.createPredicate(attributePath, (String) entry.getKey(), (String) entry.getValue(), null, relatedAttributes, domainVersion, session, servletContext);
			if (nextPred != null)
			{
				if (predicate == null)
					predicate = nextPred;
				else
					predicate = new ASTLOPNode(0, true, predicate, nextPred);
			}
		}
		if (predicate == null)
			return null;
		
		if (!attr.isArray())
			return predicate;
			
		// For arrays, the field predicate is joined with an in-aggregate test between referredName
		// and objectName.attrName. The result is wrapped in an EXISTS predicate over referredName.
		ASTInAggregate inAggr = new ASTInAggregate(0, new ASTAttributeIdentifier(0, referredName), new ASTAttributeIdentifier(0, objectName + "." + attr.getName()));
		ASTLOPNode lop = new ASTLOPNode(0, true, inAggr, predicate);
		
		return new ASTAggregatePredicate(0, "EXISTS", new ASTId(0, referredName), lop);
	}
}
