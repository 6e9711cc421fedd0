package com.quarevan.shared.xml;

import com.quarevan.shared.data.FormResponsiveCondition;
import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Writes one form of a business object as a {@code <form_data>} element: the form's attributes,
 * its sections (each through the subclass's section encoder), the init and render scripts, the
 * panel header, the allowed panel operations, the resizing options, the tour and the responsive
 * conditions. The subclass supplies the object and the rule-driven parts through the hooks.
 */
public abstract class EntityFormEncoder {

  protected EntityForm m_form;
  /** "create", "edit", "view", or null. */
  protected String m_formContext;
  protected IEntityDefinition m_def;
  protected String m_entityName;
  protected AccessLevel m_acl;
  protected IDomainVersion m_domainVersion;
  protected ILocaleProvider m_localeProvider;
  /** The rules of the business object, or null when it has none. */
  protected RuleCollection m_ruleCol;
  protected boolean m_hasDynamicRules;

  /**
   * @param resourceProvider not used: the form's model holds all that the form writes
   */
  public EntityFormEncoder( EntityForm form, String formContext, IEntityDefinition def, AccessLevel acl, IDomainVersion dv,
      ILocaleProvider localeProvider, IResourceProvider resourceProvider ) {
    m_form = form;
    m_formContext = formContext;
    m_def = def;
    m_entityName = def.getName();
    m_acl = acl;
    m_domainVersion = dv;
    m_localeProvider = localeProvider;
    m_ruleCol = dv.getRuleCollection( new BusinessRuleKey( 5, m_entityName ) );
    m_hasDynamicRules = m_ruleCol != null && m_ruleCol.hasDynamicRules();
  }

  public void encode( StringBuffer xml ) throws Exception {
    Collection sections = getFormSections();
    xml.append( "<form_data" );
    if( m_formContext != null )
      xml.append( " form_context=\"" ).append( ParserUtils.toXMLString( m_formContext ) ).append( "\"" );
    xml.append( " object_name=\"" ).append( m_entityName ).append( "\"" );
    xml.append( " form_name=\"" ).append( ParserUtils.toXMLString( m_form.getName() ) ).append( "\"" );
    if( m_form.getWizardStyleNavigation() )
      xml.append( " is_wizard=\"true\"" );
    if( m_form.getWidth() > 0 )
      xml.append( " width=\"" ).append( m_form.getWidth() ).append( "\"" );
    if( m_form.getHeight() > 0 )
      xml.append( " height=\"" ).append( m_form.getHeight() ).append( "\"" );
    if( m_form.isCentreAligned() )
      xml.append( " centre_aligned=\"true\"" );
    postFormAttributesEncode( xml );
    xml.append( "> \r\n" );

    if( sections != null )
      for( Iterator it = sections.iterator(); it.hasNext(); )
        createFormSectionEncoder( ( EntityFormSection )it.next() ).encode( xml );
    postFormSectionsEncode( xml );
    encodePanelHeader( xml );
    encodePanelOperations( xml );
    if( m_form.getResizingOptions() != null )
      xml.append( m_form.getResizingOptions().toXML( 0 ) );
    encodeTour( xml );
    encodeResponsiveConditions( m_form, xml );
    xml.append( "</form_data> \r\n" );
  }

  /** Like PanelHeader.toXML, with the caption translated and both texts written by encodeString. */
  private void encodePanelHeader( StringBuffer xml ) {
    PanelHeader header = m_form.getPanelHeader();
    if( header == null )
      return;
    xml.append( "<panel_header no_caption=\"" ).append( header.noCaption() ).append( "\">" );
    if( header.getCaption() != null ) {
      xml.append( "<caption>" );
      encodeString( m_localeProvider.getString( null, header.getCaption() ), xml );
      xml.append( "</caption>" );
    }
    if( header.getCustomHeader() != null ) {
      xml.append( "<custom_header>" );
      encodeString( header.getCustomHeader(), xml );
      xml.append( "</custom_header>" );
    }
    xml.append( "</panel_header>\r\n" );
  }

  private void encodePanelOperations( StringBuffer xml ) throws Exception {
    Collection operations = m_form.getPanelOperations();
    if( operations == null )
      return;
    xml.append( "<panel_operations>\r\n" );
    for( Iterator it = operations.iterator(); it.hasNext(); ) {
      PanelOperation op = ( PanelOperation )it.next();
      if( isOperationAllowed( op, false ) )
        encodeOperation( op, xml );
    }
    xml.append( "</panel_operations>\r\n" );
  }

  /** The sections to write; null for none (a custom HTML form). */
  protected Collection getFormSections() throws Exception {
    return m_form.getFormSections();
  }

  /** Writes the form's init and render scripts; a subclass appends what follows the sections after calling it. */
  protected void postFormSectionsEncode( StringBuffer xml ) throws Exception {
    if( m_form.getInitScript() != null )
      xml.append( "<init_script>" ).append( ParserUtils.toXMLString( m_form.getInitScript() ) ).append( "</init_script> \r\n" );
    if( m_form.getRenderScript() != null )
      xml.append( "<render_script>" ).append( ParserUtils.toXMLString( m_form.getRenderScript() ) ).append( "</render_script> \r\n" );
  }

  /**
   * Search (8) and Clear (9) belong to the search mode of a form; a read-only form offers no
   * Delete (3).
   * @param overwriteErrorsSeen not used here
   */
  protected boolean isOperationAllowed( PanelOperation op, boolean overwriteErrorsSeen ) {
    int type = op.getOperationType();
    return type != 8 && type != 9 && !( type == 3 && isReadOnly() );
  }

  protected void encodeOperation( PanelOperation op, StringBuffer xml ) throws Exception {
    BaseGridLayoutEncoder.encodeOperation( op, m_entityName, getXMLGenerationHelper(), m_domainVersion, xml );
  }

  /** Writes user text, escaped. */
  protected void encodeString( String text, StringBuffer xml ) {
    xml.append( ParserUtils.toXMLString( text ) );
  }

  protected boolean isReadOnly() {
    return "view".equalsIgnoreCase( m_formContext );
  }

  /**
   * Writes {@code <responsive_conditions>} of {@code <responsive_condition form_name>condition</responsive_condition>};
   * nothing when the form has none.
   */
  public static void encodeResponsiveConditions( EntityForm form, StringBuffer buffer ) throws Exception {
    Vector conditions = form.getResponsiveConditions();
    if( conditions == null || conditions.isEmpty() )
      return;
    buffer.append( "<responsive_conditions>\r\n" );
    for( Iterator it = conditions.iterator(); it.hasNext(); ) {
      FormResponsiveCondition condition = ( FormResponsiveCondition )it.next();
      buffer.append( "<responsive_condition form_name=\"" ).append( ParserUtils.toXMLString( condition.getFormName() ) ).append( "\">" );
      buffer.append( ParserUtils.toXMLString( condition.getCondition() ) ).append( "</responsive_condition>\r\n" );
    }
    buffer.append( "</responsive_conditions>\r\n" );
  }

  /** Writes the attributes of the object into the open form_data tag. */
  protected abstract void postFormAttributesEncode( StringBuffer xml );

  protected abstract FormSectionEncoder createFormSectionEncoder( EntityFormSection section );

  protected abstract void encodeTour( StringBuffer xml );

  protected abstract IXMLHelper getXMLGenerationHelper();
}
