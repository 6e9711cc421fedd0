/*
 * Builds the XML for an entity form in the thin client, extending EntityFormEncoder with
 * rule-driven section, operation and tour visibility, custom HTML forms, and a name/value store
 * that rule evaluation reads and writes. An instance is built around either an existing entity or
 * a template; most methods use the entity when it is set and otherwise read the template. The
 * protected overrides serve as hooks for the base encoder, and encode may add a form-data block
 * after the base output. Every condition check and template expansion creates a fresh
 * WebRuleEvaluator and passes this encoder as the value store. The names and values it holds
 * therefore persist across all evaluations for one encoder instance.
 */
package com.quarevan.webapp.thin.audit;

import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.ContextInfo;
import com.quarevan.shared.data.DataTemplate;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Tour;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DynamicChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.domain.operation.PromptedAttribute;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.EntityFormEncoder;
import com.quarevan.shared.xml.FormSectionEncoder;
import com.quarevan.shared.xml.ILocaleProvider;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.ApplicationResourceProvider;
import com.quarevan.webapp.common.TemporaryResourceManager;
import com.quarevan.webapp.common.WebAppUtils;
import com.quarevan.webapp.common.WebRuleEvaluator;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.openadaptor.dataobjects.SDOType;

public class ThinFormEncoder extends EntityFormEncoder implements EncoderValueStore {
  /**
   * The existing object being shown; when null, the helper methods read template instead.
   */
  private IEntity                        entity;
  private IEntityTemplate                template;
  private HttpSession                    session;
  private ServletContext                 context;
  private PresentationContext            presentationContext;
  private TemporaryResourceManager       resourceManager;
  /**
   * Every name passed to setValue, kept apart from values so a name set to null still counts as
   * present. A name is added again on each call.
   */
  private Vector                         valueNames;
  private Hashtable                      values;
  /**
   * Every name passed to setBoolean, so hasBoolean can tell an explicit false from a name never
   * set.
   */
  private Vector                         booleanNames;
  private Hashtable                      booleanValues;

  /**
   * When a template is given, it is registered with the session. The presentation context gets the
   * entity as its one extra object, or the template when there is no entity, and gets none when
   * both are null.
   */
  public ThinFormEncoder( EntityForm form, String formContext, IEntity entity, IEntityTemplate template,
      IEntityDefinition def, AccessLevel acl, IDomainVersion domainVersion, HttpSession session, ServletContext context ) {
    super( form, formContext, def, acl, domainVersion, ThinSessionHelper.getLocaleProvider( session, context ), new ApplicationResourceProvider(
        ( IInteractionSession )session.getAttribute( "ServerSession" ),
        ( ConnectionFactory )context.getAttribute( "ConnectionFactory" ), domainVersion ) );
    this.session = session;

    this.template = template;
    this.entity = entity;
    this.context = context;

    if( this.template != null )
      ThinSessionHelper.registerTemplate( this.template, session );

    resourceManager = WebAppUtils.getTemporaryResourceManager( session, context, domainVersion );
    valueNames = new Vector();
    booleanNames = new Vector();
    values = new Hashtable();
    booleanValues = new Hashtable();
    Vector extraObjects = new Vector();
    if( this.entity != null )
      extraObjects.add( this.entity );
    else if( this.template != null )
      extraObjects.add( this.template );

    presentationContext = new PresentationContext( domainVersion, false, extraObjects, session, context );
  }

  @Override
  public void encode( StringBuffer xml ) throws Exception {
    super.encode( xml );
    // Form data is appended only when the form context is missing, edit or view, and only for an
    // existing entity. Templates and other contexts get just the base output.
    if( m_formContext == null || m_formContext.equalsIgnoreCase( "edit" ) || m_formContext.equalsIgnoreCase( "view" ) ) {
      if( entity != null ) {
        xml.append( "<udp_form_data> \r\n" );
        UdpFormDataEncoder.encodeFormData( m_entityName, xml, m_domainVersion, session, context );
        xml.append( "</udp_form_data> \r\n" );
      }
    }
  }

  /**
   * The presentation context built in the constructor serves as the XML generation helper for the
   * base encoder.
   */
  protected IXMLHelper getXMLGenerationHelper() {
    return presentationContext;
  }

  @Override
  public boolean hasValue(String name) {
    return valueNames.contains( name );
  }

  @Override
  public Object getValue(String name) {
    return values.get( name );
  }

  @Override
  public void setValue(String name, Object value) {
    // Setting null removes the stored value but keeps the name recorded. hasValue then returns
    // true while getValue returns null.
    valueNames.add( name );
    if( value != null )
      values.put( name, value );
    else
      values.remove( name );
  }

  @Override
  public boolean hasBoolean( String name ) {
    return booleanNames.contains( name );
  }

  @Override
  public boolean getBoolean( String name ) {
    // A name never set reads as false; hasBoolean is what separates that case from an explicit
    // false.
    Boolean b = ( Boolean )booleanValues.get( name );
    return (b == null) ? false : b.booleanValue();
  }

  @Override
  public void setBoolean( String name, boolean value ) {
    booleanNames.add( name );
    booleanValues.put( name, new Boolean( value ) );
  }

  /**
   * Each section encoder shares this encoder's entity, template, rules, resource manager and value
   * store, so sections read and write the same values as the form.
   */
  protected FormSectionEncoder createFormSectionEncoder( EntityFormSection section ) {
    return new ReferenceFormSectionEncoder( m_form.getName(), section, m_form.getWizardStyleNavigation(), isReadOnly(), null,
        m_def, entity, template, m_ruleCol, m_hasDynamicRules, this, resourceManager, m_domainVersion, m_acl, session, context );
  }

  // A form with custom HTML has no sections to encode
  protected Collection getFormSections() throws Exception {

    if( m_form.getCustomHTML() != null )
      return null;

    Collection sections = m_form.getFormSections();
    if( sections == null )
      throw new Exception( "No form sections defined for form " + m_form.getName() );

    // In wizard-style forms every section is kept. Otherwise a section is dropped when its
    // not-present condition evaluates true against the entity and template.
    boolean wizardStyle = m_form.getWizardStyleNavigation();
    Vector visibleSections = new Vector();
    Iterator itSections = sections.iterator();
    while( itSections.hasNext() ) {
      EntityFormSection sect = ( EntityFormSection )itSections.next();
      if( !wizardStyle ) {
        String sectCond = sect.getNotPresentCondition();
        if( sectCond != null ) {
          WebRuleEvaluator ruleEvaluator = new WebRuleEvaluator( entity, template, m_localeProvider );

          if( ruleEvaluator.evaluateConditionText( sectCond, null, this, session, context ) )
            continue;
        }
      }
      visibleSections.add( sect );
    }

    // Throws a localized error instead of encoding a form with nothing in it when no section
    // remains.
    if( visibleSections.size() == 0 )
      throw new Exception( m_localeProvider.getString( "S_Err_Form_NoSections", "Form does not have any sections to display" ) );

    return visibleSections;
  }

  /**
   * Writes object_id and object_version on the form element. For a template, the id comes from the
   * session's template registry and the version is 1.
   */
  protected void postFormAttributesEncode( StringBuffer xml ) {
    xml.append( " object_id=\"" );
    xml.append( getObjectId() );
    xml.append( "\"" );
    xml.append( " object_version=\"" );
    xml.append( getObjectVersion() );
    xml.append( "\"" );
  }

  @Override
  protected void postFormSectionsEncode( StringBuffer xml ) throws Exception {
    super.postFormSectionsEncode( xml );
    // The custom HTML is expanded through the rule evaluator, then published as an HTML resource.
    // Its name joins object and form names, so object Order7 with form Main gives Order7_Main. The
    // returned URL goes into the custom_form element.
    String customHTML = m_form.getCustomHTML();
    if( customHTML != null ) {
      customHTML = expandString( customHTML );

      String name = ( entity == null ) ? template.getName() : entity.getName();
      name += "_" + m_form.getName();

      String url = ThinSessionHelper.publishResource( new BinaryResource( name, customHTML.getBytes( "UTF-8" ) ), name, "html", true,
          true, session, context );

      xml.append( "<custom_form url=\"" );
      xml.append( url );
      xml.append( "\"" );
      // A k-button string anywhere in the expanded HTML adds the Kendo styling flag.
      if( customHTML.contains( "k-button" ) ) {
        xml.append( " needs_kendo_styling=\"true\"" );
      }
      xml.append( ">" );

      Hashtable attrsUsed = m_form.getAttributesUsed();
      if( attrsUsed != null ) {
        Vector attrs = new Vector();
        Vector attrNames = new Vector();
        Vector attrProps = new Vector();
        // The first pass resolves each used attribute by id, falling back to its stored name, and
        // throws if neither matches. A bad reference therefore fails before any attribute_data is
        // written. The pass also gathers every name for the dependants check.
        Iterator it = attrsUsed.keySet().iterator();
        while( it.hasNext() ) {
          Long attrId = ( Long )it.next();
          EntityForm.CustomAttributeProperties attrInfo = ( EntityForm.CustomAttributeProperties )attrsUsed.get( attrId );
          EntityAttribute attr = ( EntityAttribute )ConfigurationModelUtils.findElementById( m_def.getAttributes(), attrId.longValue() );

          if( attr == null ) {
            attr = ( EntityAttribute )ConfigurationModelUtils.findElementByName( m_def.getAttributes(), attrInfo.m_attrName );
            if( attr == null ) {
              throw new Exception( "Attribute " + attrInfo.m_attrName + " was not found in the business object" );
            }
          }

          attrs.add( attr );
          attrProps.add( attrInfo );
          attrNames.add( attr.getName() );
        }

        // The second pass encodes in the same order and passes the full name list, so
        // has_dependants considers every attribute on the custom form.
        for( int i = 0; i < attrs.size(); i++ ) {
          EntityAttribute attr = ( EntityAttribute )attrs.get( i );
          EntityForm.CustomAttributeProperties attrInfo = ( EntityForm.CustomAttributeProperties )attrProps.get( i );
          encodeCustomAttribute( attr, attrInfo, attrNames, xml );
        }
      }

      // Each panel operation used by the custom HTML is written inside an oper_used element
      // carrying its id.
      Hashtable posUsed = m_form.getPanelOperationsUsed();
      if( posUsed != null ) {

        Iterator it = posUsed.keySet().iterator();
        while( it.hasNext() ) {
          Long id = ( Long )it.next();
          PanelOperation po = ( PanelOperation )posUsed.get( id );

          xml.append( "<oper_used id=\"" );
          xml.append( id );
          xml.append( "\" >" );

          encodeOperation( po, xml );

          xml.append( "</oper_used>\r\n" );
        }
      }

      xml.append( "</custom_form>\r\n" );
    }
  }

  @Override
  protected boolean isOperationAllowed( PanelOperation oper, boolean overwriteErrorsSeen ) {
    if( !super.isOperationAllowed( oper, overwriteErrorsSeen ) )
      return false;

    DomainVersionHelper dvh = new DomainVersionHelper( m_domainVersion );
    
    boolean visible = dvh.isOperationAllowed( oper, m_entityName, m_acl);
    
    if( visible ) {
      String visCond = oper.getApplicabilityCondition();
      if ( visCond != null ) {
        WebRuleEvaluator ruleEvaluator = new WebRuleEvaluator( entity, null, m_localeProvider );
        visible = ruleEvaluator.evaluateConditionText( visCond, null, this, session, context );
      }
    }

    return visible;
  }

  /**
   * The tour XML is written when the tour has no applicability condition, or when that condition
   * holds for the entity; otherwise nothing is appended.
   */
  protected void encodeTour( StringBuffer xml ) {
    Tour tour = m_form.getTour();
    if( tour != null ) {
      String visibilityCondition = tour.getApplicabilityCondition();
      if( visibilityCondition != null ) {
        WebRuleEvaluator ruleEvaluator = new WebRuleEvaluator( entity, null, m_localeProvider );
        if( !ruleEvaluator.evaluateConditionText( visibilityCondition, null, this, session, context ) )
          return;
      }

      xml.append( tour.toXML( 0 ) );
    }
  }

  /**
   * Rule templates are expanded first and the result is escaped afterwards, so text produced by
   * the expansion is escaped as well.
   */
  public void encodeString( String input, StringBuffer xml ) {
    xml.append( ParserUtils.toXMLString( expandString( input ) ) );
  }

  /**
   * Writes one attribute_data block per prompted attribute, numbering them from 1 in list order
   * and passing that number as a string to the standard attribute encoder. The label is the
   * attribute name with spaces inserted before capitals, sent through the locale provider.
   */
  public static void encodePromptedAttributes( Vector<PromptedAttribute> promptedAttrs, IDomainVersion domainVersion, AccessLevel acl,
      ILocaleProvider localeProvider, HttpSession session, ServletContext context, StringBuffer xml ) {
    EntityAttribute attr;
    int i = 1;
    Iterator itr = promptedAttrs.iterator();
    while( itr.hasNext() ) {
      PromptedAttribute pa = ( PromptedAttribute )itr.next();
      attr = pa.m_attr;

      // A prompted attribute without a definition is encoded as a new string attribute under its
      // prompted name.
      if( attr == null ) {
        try{
        	attr = new EntityAttribute(pa.m_name, SDOType.STRING);
        } catch(Exception e) {        	
        }
      }

      xml.append( "<attribute_data attribute_name=\"" );
      xml.append( pa.m_name );
      xml.append( "\"" );
      xml.append( " label=\"" );
      xml.append( ParserUtils.toXMLString( localeProvider.getString( null, Utils.insertSpacesBeforeCapitals( pa.m_name, true ) ) ) );
      xml.append( "\"" );
      xml.append( "> \r\n" );

      xml.append( "<standard_attribute_data" );

      AbstractPresentationInfoHandler aph = attr.getPresentationHandler();
      FormSectionEncoder.encodeAttributesOfStandardAttribute( pa.m_ownerName, attr, aph, new Integer( i ).toString(), false,
          null, false, localeProvider, null, domainVersion, xml );

      xml.append( "> \r\n" );

      ReferenceFormSectionEncoder.encodeChoiceAttribute( attr, pa.m_ownerName, null, null, null, null, aph, null,
          localeProvider, domainVersion, session, context, xml );

      xml.append( "</standard_attribute_data> \r\n" );
      xml.append( "</attribute_data> \r\n" );
      i++;
    }
  }

  private void encodeCustomAttribute( EntityAttribute attr, EntityForm.CustomAttributeProperties attrInfo, Vector<String> attrsIncluded,
      StringBuffer xml ) throws Exception {

    String attrName = attr.getName();
    xml.append( "<attribute_data attribute_name=\"" );
    xml.append( attrName );
    xml.append( "\"" );
    xml.append( " attr_id=\"" );
    xml.append( attr.getId() );
    xml.append( "\"" );

    // A hidden attribute gets visible=false and no read_only flag even when it cannot be edited;
    // read_only appears only on visible attributes.
    boolean readOnly = !isAttributeEditable( attr );
    if( !isAttributeVisible( attrName ) ) {
      xml.append( " visible=\"false\"" );
    } else if( readOnly ) {
      xml.append( " read_only=\"true\"" );
    }

    if( FormSectionEncoder.hasDependants( attr, m_entityName, m_def, m_ruleCol, m_hasDynamicRules, attrsIncluded, null, null,
        m_domainVersion ) )
      xml.append( " has_dependants=\"true\"" );

    String errMsg = attr.getRequiredErrorMsg();
    if( errMsg != null ) {
      xml.append( " required_error_msg=\"" );
      xml.append( ParserUtils.toXMLString( errMsg ) );
      xml.append( "\"" );
    }

    errMsg = attr.getInvalidFormatErrorMsg();
    if( errMsg != null ) {
      xml.append( " format_error_msg=\"" );
      xml.append( ParserUtils.toXMLString( errMsg ) );
      xml.append( "\"" );
    }

    if( attrInfo.m_useWidget )
      xml.append( " use_widget=\"true\"" );

    xml.append( "> \r\n" );

    // Array references become a multiselect body and single references a select_ref element. All
    // other attributes become standard_attribute_data with their widget options.
    if( attr.isReference() ) {
      if( attr.isArray() ) {
        ReferenceFormSectionEncoder.encodeMultiselectBody( attr, attrInfo.m_rpih, readOnly, false, m_entityName, entity,
            template, new WebRuleEvaluator( entity, template, m_localeProvider ), this, m_localeProvider, m_acl, m_domainVersion,
            session, context, xml );
      } else {
        encodeReferenceAttribute( attr, attrInfo.m_rpih, readOnly, xml );
      }
    } else {
      xml.append( "<standard_attribute_data" );

      ReferenceFormSectionEncoder.encodeAttributesOfStandardAttribute( m_entityName, attr, null, null, true, null, false, m_localeProvider,
          null, m_domainVersion, xml );
      if( attrInfo.m_saveOnSelect )
        xml.append( " save_on_select=\"true\"" );

      if( attrInfo.m_isSwitch )
        xml.append( " is_switch=\"true\"" );

      if( attrInfo.m_spinners )
        xml.append( " spinner=\"true\"" );

      // Date widget type 2 requests a masked input and type 1 a picker; any other value adds
      // neither attribute.
      if( attrInfo.m_dateWidgetType == 2 ) {
        xml.append( " masked_input=\"true\"" );
      } else if( attrInfo.m_dateWidgetType == 1 ) {
        xml.append( " masked_input=\"picker\"" );
      }

      // The time increment is always written when time settings exist, while the max and min
      // bounds appear only when set.
      if( attrInfo.m_timeSettings != null ) {
        xml.append( " time_increment=\"" );
        xml.append( attrInfo.m_timeSettings.m_minutesIncrement );
        xml.append( "\"" );

        if( attrInfo.m_timeSettings.m_maxValue != null ) {
          xml.append( " time_max_value=\"" );
          xml.append( attrInfo.m_timeSettings.m_maxValue );
          xml.append( "\"" );
        }

        if( attrInfo.m_timeSettings.m_minValue != null ) {
          xml.append( " time_min_value=\"" );
          xml.append( attrInfo.m_timeSettings.m_minValue );
          xml.append( "\"" );
        }
      }

      // store_unmasked and prompt_char are written only when an input mask is set.
      if( attrInfo.m_inputMask != null ) {
        xml.append( " input_mask=\"" );
        xml.append( ParserUtils.toXMLString( attrInfo.m_inputMask ) );
        xml.append( "\"" );

        xml.append( " store_unmasked=\"" );
        xml.append( attrInfo.m_storeUnmasked );
        xml.append( "\"" );

        if( attrInfo.m_promptChar != null ) {
          xml.append( " prompt_char=\"" );
          xml.append( attrInfo.m_promptChar );
          xml.append( "\"" );
        }
      }

      xml.append( "> \r\n" );

      DynamicChoicesInfo dch = attr.getDynamicChoices();
      if( dch != null )
        ReferenceFormSectionEncoder.encodeDynamicChoices( dch, attrName, m_entityName, entity, template, m_domainVersion,
            session, xml );

      // The current value is written after any dynamic choices and reads from this encoder's value
      // store.
      ReferenceFormSectionEncoder.encodeAttributeDataValue( attr, null, m_entityName, entity, template, readOnly, this,
          m_localeProvider, m_domainVersion, m_acl, session, context, xml );
      xml.append( "</standard_attribute_data> \r\n" );
    }

    // The init script, when present, is escaped and placed after the attribute body for both
    // reference and plain attributes.
    if( attrInfo.m_initScript != null ) {
      xml.append( "<init_script>" );
      xml.append( ParserUtils.toXMLString( attrInfo.m_initScript ) );
      xml.append( "</init_script> \r\n" );
    }

    xml.append( "</attribute_data> \r\n" );
  }

  /**
   * Builds a select_ref element in this order: presentation attributes; allow_blank=false when
   * domain rules make the attribute required; the presented current value; the rule-language query
   * for finding references to add; any embedded data template; and context references.
   */
  private void encodeReferenceAttribute( EntityAttribute attr, ReferencePresentationInfoHandler rpih, boolean readOnly,
      StringBuffer xml ) throws Exception {
    xml.append( "<select_ref" );
    ReferenceFormSectionEncoder.encodeSelectRefAttributes( attr, rpih, readOnly, null, m_localeProvider, m_domainVersion, xml );

    if( RuleUtils.isRequired( m_entityName, attr.getName(), m_domainVersion ) )
      xml.append( " allow_blank=\"false\"" );

    if( rpih.m_saveOnSelect )
      xml.append( " save_on_select=\"true\"" );

    xml.append( "> \r\n" );

    xml.append( "<attribute_data_val>" );
    xml.append( ParserUtils.toXMLString( ThinWebUtils.presentReferenceAttribute( attr, rpih, null, entity, template, m_entityName,
        false, this, m_localeProvider, m_domainVersion, m_acl, session, context ) ) );
    xml.append( "</attribute_data_val> \r\n" );

    DomainVersionHelper domainHelper = new DomainVersionHelper( m_domainVersion );
    Query q = domainHelper.prepareQueryToAddReferences( attr, true, rpih );
    xml.append( "<query_string>" );
    xml.append( ParserUtils.toXMLString( q.toRuleLanguageString() ) );
    xml.append( "</query_string> \r\n" );

    if( rpih.m_embeddedPresentation != null ) {
      DataTemplate dt = rpih.m_embeddedPresentation.getDataTemplate();
      if( dt != null )
        ReferenceFormSectionEncoder.encodeTemplateDefinition( dt, xml, new WebRuleEvaluator( entity, template, m_localeProvider ),
            session, context );
    }

    // A saved entity is referenced by id and name, while the template is passed as its own
    // context. With neither present, no context references are written.
    if( entity != null || template != null ) {
      ContextInfo contextInfo;
      if( entity == null )
        contextInfo = new ContextInfo( template );
      else
        contextInfo = new ContextInfo( new EntityIdAndName( new Long( entity.getId() ), entity.getName() ) );

      ThinWebUtils.appendObjectReferencesXml( new ContextInfo[] { contextInfo }, false, session, xml );
    }

    xml.append( "</select_ref> \r\n" );
  }

  /**
   * Hidden when the access level denies the attribute, or when the entity (or the template when
   * there is no entity) marks it not available.
   */
  private boolean isAttributeVisible( String attrName ) {
    if( !m_acl.isAttributeAccessible( m_entityName, attrName ) )
      return false;

    return ( entity == null ) ? !template.isNotAvailable( attrName ) : !entity.isNotAvailable( attrName );
  }

  /**
   * Editable only when the shared form rules allow modification and the entity, or the template
   * when there is no entity, has not protected the attribute.
   */
  private boolean isAttributeEditable( EntityAttribute attr ) {
    if( !FormSectionEncoder.canModifyAttribute( attr, m_entityName, isReadOnly(), m_acl, m_domainVersion ) )
      return false;

    String name = attr.getName();
    return ( entity == null ) ? !template.isProtected( name ) : !entity.isProtected( name );
  }

  /**
   * Each expansion gets a new evaluator over the current entity and template, with this encoder as
   * the value store.
   */
  private String expandString( String input ) {
    WebRuleEvaluator ruleEvaluator = new WebRuleEvaluator( entity, template, m_localeProvider );
    return ruleEvaluator.processTemplate( input, this, session, context );
  }

  private long getObjectId() {
    return ( entity == null ) ? ThinSessionHelper.getTemplateId( template ) : entity.getId();
  }

  /**
   * Templates always report version 1; an entity reports its own version number.
   */
  private int getObjectVersion() {
    return ( entity == null ) ? 1 : entity.getVersionNo();
  }

}
