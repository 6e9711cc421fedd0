package com.quarevan.webapp.thin.audit;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.FormSectionLayout;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Tour;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.webapp.common.TemporaryResourceManager;
import com.quarevan.webapp.common.WebRuleEvaluator;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;

import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Writes one section of a form shown in search mode, for no object: every field is blank and
 * takes a value whenever the user may see it, and fixed choices start with a blank one. A
 * reference is a blank select_ref whose text is matched against the referred object; a reference
 * shown with an embedded form brings that form's section inline instead, its fields named
 * "BAS_REF_ATTR_&lt;reference&gt;_&lt;field&gt;" (see SearchFormEncoder.createPredicate).
 * Conditions of groups and tours are evaluated without an object.
 */
public class FormSectionEncoder extends com.quarevan.shared.xml.FormSectionEncoder {

  private TemporaryResourceManager m_resourceManager;
  private HttpSession m_session;
  private ServletContext m_context;
  private PresentationContext m_xmlHelper;
  private WebRuleEvaluator m_evaluator;

  public FormSectionEncoder( String formName, EntityFormSection section, IEntityDefinition def, TemporaryResourceManager rm,
      IDomainVersion dv, AccessLevel acl, HttpSession session, ServletContext context ) throws Exception {
    super( formName, section, false, false, def, null, false, dv, acl, ThinSessionHelper.getSessionInfo( session, context ) );
    m_resourceManager = rm;
    m_session = session;
    m_context = context;
    m_xmlHelper = new PresentationContext( dv, false, null, session, context );
    m_evaluator = new WebRuleEvaluator( m_localeProvider );
  }

  /** The reference attribute of a field of an inline reference; null for any other field name. */
  public static String getInlineReferenceName( String requestParamName ) throws Exception {
    return ReferenceFormSectionEncoder.getRefEntityName( requestParamName );
  }

  protected void encodePresentationAttributes( EntityAttribute attr, GeneralPresentationInfoHandler pres, StringBuffer buffer ) {
    ReferenceFormSectionEncoder.encodeLabelAttributes( attr, pres, m_evaluator, null, m_resourceManager, m_localeProvider, m_session,
        m_context, buffer );
  }

  /** A search may leave any field out, so fixed choices always start with a blank one. */
  protected void encodeAttributeChoices( EntityAttribute attr, AbstractPresentationInfoHandler pres, StringBuffer buffer ) {
    Vector choices = attr.getChoices();
    if( choices != null && attr.getDynamicChoices() == null )
      encodeChoices( choices, choices, true, false, m_xmlHelper, m_localeProvider, buffer );
    else
      ReferenceFormSectionEncoder.encodeChoiceAttribute( attr, m_entityName, null, null, m_formName, m_section.getName(), pres, m_xmlHelper,
          m_localeProvider, m_domainVersion, m_session, m_context, buffer );
  }

  protected void postEncodeStandardAttribute( EntityAttribute attr, AbstractPresentationInfoHandler pres, boolean readOnly,
      StringBuffer buffer ) {
    buffer.append( "<attribute_data_val></attribute_data_val> \r\n" );
  }

  /** A user may search by an attribute they may see but not change. */
  protected boolean canModifyAttribute( EntityAttribute attr ) {
    return shouldDisplayAttribute( attr.getName() );
  }

  /** A group is left out when its not-present condition holds. */
  protected boolean shouldEncodeSeparator( FormSectionLayout.LayoutCell cell ) {
    FormSectionLayout.LayoutGroup group = cell.getGroupProperties();
    String condition = group == null ? null : group.getNotPresentCondition();
    return condition == null || !m_evaluator.evaluateConditionText( condition, null, null, m_session, m_context );
  }

  /** The section's tour, unless its condition is false. */
  protected void encodeTour( StringBuffer buffer ) {
    Tour tour = m_section.getTour();
    if( tour == null )
      return;
    String condition = tour.getApplicabilityCondition();
    if( condition == null || m_evaluator.evaluateConditionText( condition, null, null, m_session, m_context ) )
      buffer.append( tour.toXML( 0 ) );
  }

  protected IXMLHelper getXMLGenerationHelper() {
    return m_xmlHelper;
  }

  /** An embedded form comes inline, except inside an inline section: there it is a search field. */
  protected void encodeReferenceTable( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly, StringBuffer buffer )
      throws Exception {
    if( pres.m_formInfo != null && m_parentRefAttrInfo == null )
      encodeInlineReference( attr, pres, buffer );
    else
      encodeReferenceField( attr, pres, readOnly, null, buffer );
  }

  protected void encodeCheckboxList( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly, StringBuffer buffer )
      throws Exception {
    encodeReferenceField( attr, pres, readOnly, null, buffer );
  }

  protected void encodeSelectReferences( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly, String fieldName,
      StringBuffer buffer ) throws Exception {
    encodeReferenceField( attr, pres, readOnly, fieldName, buffer );
  }

  protected void encodeMultiselectReference( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly,
      boolean isSwapSelect, StringBuffer buffer ) throws Exception {
    encodeReferenceField( attr, pres, readOnly, null, buffer );
  }

  protected void encodeReferenceTree( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly, StringBuffer buffer )
      throws Exception {
    encodeReferenceField( attr, pres, readOnly, null, buffer );
  }

  /** A blank select_ref over the referred objects. */
  private void encodeReferenceField( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly, String fieldName,
      StringBuffer buffer ) throws Exception {
    buffer.append( "<select_ref" );
    encodeSelectRefAttributes( attr, pres, readOnly, fieldName, m_localeProvider, m_domainVersion, buffer );
    buffer.append( "> \r\n<attribute_data_val></attribute_data_val> \r\n</select_ref> \r\n" );
  }

  /** The embedded form's section, of the form's object or else the referred object, for the reference. */
  private void encodeInlineReference( EntityAttribute attr, ReferencePresentationInfoHandler pres, StringBuffer buffer ) throws Exception {
    ReferencePresentationInfoHandler.FormInfo formInfo = pres.m_formInfo;
    String entityName = formInfo.m_entityName;
    if( entityName == null )
      entityName = new DomainVersionHelper( m_domainVersion ).getEntityName( attr.getReferredName() );
    IEntityDefinition def = entityName == null ? null : m_domainVersion.getEntityDefinition( entityName );
    EntityForm form = def == null ? null : ( EntityForm )ConfigurationModelUtils.findElementByName( def.getForms(), formInfo.m_formName );
    EntityFormSection section = form == null ? null : form.getSection( formInfo.m_sectionName );
    if( section == null )
      throw new Exception( "Form section " + formInfo.m_sectionName + " of form " + formInfo.m_formName + " not found in object " + entityName );

    FormSectionEncoder inline = new FormSectionEncoder( form.getName(), section, def, m_resourceManager, m_domainVersion, m_acl, m_session,
        m_context );
    inline.m_parentRefAttrInfo = new RefAttrInfo( m_entityName, attr, pres );
    inline.encode( buffer );
  }
}
