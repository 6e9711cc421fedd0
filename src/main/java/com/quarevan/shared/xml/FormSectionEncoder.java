package com.quarevan.shared.xml;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.FormSectionLayout;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.InputMaskData;
import com.quarevan.shared.domain.configuration.elements.attrpres.PresentationRule;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.StyleString;
import com.quarevan.shared.domain.configuration.elements.attrpres.TextPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleengine.ModifyActionStatement;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTRule;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Writes one section of a form as a {@code <section name [caption]>} element: a {@code <layout>}
 * of its cells in order, then the tour. An attribute cell is an {@code <attribute_data>} element
 * holding a standard field or a reference control; any other cell is a
 * {@code <cell type [extra_key]>} holding its text. The subclass supplies the values, the
 * reference controls and the rule-driven parts through the hooks.
 */
public abstract class FormSectionEncoder {

  protected EntityFormSection m_section;
  protected String m_formName;
  protected String m_entityName;
  protected boolean m_readOnly;
  protected IDomainVersion m_domainVersion;
  protected AccessLevel m_acl;
  protected ILocaleProvider m_localeProvider;
  /** The reference attribute of the parent form when this section is an embedded form; else null. */
  protected RefAttrInfo m_parentRefAttrInfo;
  private IEntityDefinition m_entityDef;
  private boolean m_wizardStep;

  /**
   * @param wizardStep true when the section is a step of a wizard-style form: the client then
   * decides by the section's not-present condition whether to show the step
   * @param rules not used by the section itself, nor is hasDynamicRules
   */
  protected FormSectionEncoder( String formName, EntityFormSection section, boolean wizardStep, boolean readOnly,
      IEntityDefinition entityDef, RuleCollection rules, boolean hasDynamicRules, IDomainVersion dv, AccessLevel acl,
      ILocaleProvider localeProvider ) {
    m_formName = formName;
    m_section = section;
    m_wizardStep = wizardStep;
    m_readOnly = readOnly;
    m_entityDef = entityDef;
    m_entityName = entityDef.getName();
    m_domainVersion = dv;
    m_acl = acl;
    m_localeProvider = localeProvider;
  }

  /** Describes the parent reference attribute of an embedded-form section. */
  public static class RefAttrInfo {

    public EntityAttribute m_refAttr;

    public RefAttrInfo( String parentEntityName, EntityAttribute refAttr, ReferencePresentationInfoHandler pres ) {
      m_refAttr = refAttr;
    }
  }

  public void encode( StringBuffer buffer ) throws Exception {
    buffer.append( "<section name=\"" ).append( ParserUtils.toXMLString( m_section.getName() ) ).append( "\"" );
    postEncodeSectionAttributes( buffer );
    buffer.append( "> \r\n<layout> \r\n" );
    for( Iterator it = m_section.getLayout().getCells().iterator(); it.hasNext(); ) {
      FormSectionLayout.LayoutCell cell = ( FormSectionLayout.LayoutCell )it.next();
      if( cell.getType() == 1 )
        encodeAttribute( cell.getKey(), buffer );
      else if( cell.getType() != 5 || shouldEncodeSeparator( cell ) )
        encodeCell( cell, buffer );
    }
    postEncodeLayout( buffer );
    encodeTour( buffer );
    buffer.append( "</section> \r\n" );
  }

  private void encodeCell( FormSectionLayout.LayoutCell cell, StringBuffer buffer ) {
    buffer.append( "<cell type=\"" ).append( cell.getType() ).append( "\"" );
    if( cell.getExtraKey() != null )
      encodeCellExtraKey( cell.getExtraKey(), cell, buffer );
    buffer.append( ">" );
    if( cell.getKey() != null )
      buffer.append( encodeCellKey( cell.getKey(), cell ) );
    buffer.append( "</cell> \r\n" );
  }

  /**
   * Hidden attributes stay in the section with visible="false". In an embedded form the field is
   * named "BAS_REF_ATTR_&lt;parent reference attribute&gt;_&lt;attribute&gt;", the form in which
   * submitted values find their object.
   */
  private void encodeAttribute( String name, StringBuffer buffer ) throws Exception {
    EntityAttribute attr = ( EntityAttribute )ConfigurationModelUtils.findElementByName( m_entityDef.getAttributes(), name );
    if( attr == null )
      throw new Exception( "Attribute " + name + " not found in business object " + m_entityName );
    GeneralPresentationInfoHandler pres = ( GeneralPresentationInfoHandler )new DomainVersionHelper( m_domainVersion )
        .getPresentationHandler( m_entityName, name, m_formName, m_section.getName() );
    String fieldName = m_parentRefAttrInfo == null ? null : "BAS_REF_ATTR_" + m_parentRefAttrInfo.m_refAttr.getName() + "_" + name;
    boolean readOnly = !canModifyAttribute( attr );

    buffer.append( "<attribute_data attribute_name=\"" ).append( fieldName == null ? name : fieldName ).append( "\"" );
    if( !shouldDisplayAttribute( name ) )
      buffer.append( " visible=\"false\"" );
    else if( readOnly )
      buffer.append( " read_only=\"true\"" );
    encodePresentationAttributes( attr, pres, buffer );
    buffer.append( "> \r\n" );
    if( pres.m_descr != null && pres.m_descr.trim().length() > 0 )
      encodeAttributeDescription( pres.m_descr, buffer );

    if( attr.isReference() )
      encodeReference( attr, ( ReferencePresentationInfoHandler )pres, readOnly, fieldName, buffer );
    else
      encodeStandardAttribute( attr, pres, readOnly, buffer );
    buffer.append( "</attribute_data> \r\n" );
  }

  private void encodeStandardAttribute( EntityAttribute attr, GeneralPresentationInfoHandler pres, boolean readOnly,
      StringBuffer buffer ) {
    buffer.append( "<standard_attribute_data" );
    writeStandardAttributes( m_entityName, attr, null, getAttributeFormat( attr, m_localeProvider ), m_domainVersion, buffer );
    InputMaskData mask = pres instanceof TextPresentationInfoHandler ? getInputMask( ( TextPresentationInfoHandler )pres ) : null;
    if( mask != null ) {
      buffer.append( " input_mask=\"" ).append( ParserUtils.toXMLString( mask.m_inputMask ) ).append( "\"" );
      buffer.append( " store_unmasked=\"" ).append( mask.m_storeUnmasked ).append( "\"" );
      if( mask.m_promptChar != null )
        buffer.append( " prompt_char=\"" ).append( ParserUtils.toXMLString( mask.m_promptChar ) ).append( "\"" );
    }
    buffer.append( "> \r\n" );
    encodeAttributeChoices( attr, pres, buffer );
    postEncodeStandardAttribute( attr, pres, readOnly, buffer );
    buffer.append( "</standard_attribute_data> \r\n" );
  }

  /** Chooses the reference control by ReferencePresentationInfoHandler.m_displayType. */
  private void encodeReference( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly, String fieldName,
      StringBuffer buffer ) throws Exception {
    if( pres.m_formInfo != null || pres.m_displayType == 1 )
      encodeReferenceTable( attr, pres, readOnly, buffer );
    else if( pres.m_displayType == 2 )
      encodeCheckboxList( attr, pres, readOnly, buffer );
    else if( pres.m_displayType == 3 )
      encodeReferenceTree( attr, pres, readOnly, buffer );
    else if( attr.isArray() )
      encodeMultiselectReference( attr, pres, readOnly, pres.m_ssLabels != null, buffer );
    else
      encodeSelectReferences( attr, pres, readOnly, fieldName, buffer );
  }

  /** Writes the section's own attributes into its open start tag: caption, read_only, not_present. */
  protected void postEncodeSectionAttributes( StringBuffer buffer ) {
    String caption = m_section.getLayout().getCaption();
    if( caption != null ) {
      buffer.append( " caption=\"" );
      encodeString( m_localeProvider.getString( null, caption ), buffer );
      buffer.append( "\"" );
    }
    if( m_readOnly )
      buffer.append( " read_only=\"true\"" );
    if( m_wizardStep && m_section.getNotPresentCondition() != null )
      buffer.append( " not_present=\"" ).append( ParserUtils.toXMLString( m_section.getNotPresentCondition() ) ).append( "\"" );
  }

  /** Writes user text, escaped. */
  protected void encodeString( String text, StringBuffer buffer ) {
    buffer.append( ParserUtils.toXMLString( text ) );
  }

  /** Writes a style into the open tag of the field. */
  protected void encodeStyle( StyleString style, StringBuffer buffer ) {
    buffer.append( " style=\"" ).append( ParserUtils.toXMLString( style.m_styleStr ) ).append( "\"" );
    if( style.m_applicableTo != null )
      buffer.append( " style_applies_to=\"" ).append( ParserUtils.toXMLString( style.m_applicableTo ) ).append( "\"" );
  }

  /** Writes an already escaped description. */
  protected void encodeAttributeDescription( String descr, StringBuffer buffer ) {
    buffer.append( "<description>" ).append( descr ).append( "</description> \r\n" );
  }

  /** The content of a cell that is no attribute, escaped. */
  protected String encodeCellKey( String key, FormSectionLayout.LayoutCell cell ) {
    return ParserUtils.toXMLString( key );
  }

  protected void encodeCellExtraKey( String extraKey, FormSectionLayout.LayoutCell cell, StringBuffer buffer ) {
    buffer.append( " extra_key=\"" ).append( ParserUtils.toXMLString( extraKey ) ).append( "\"" );
  }

  /** Ends the layout; a subclass appends what follows the cells after calling it. */
  protected void postEncodeLayout( StringBuffer buffer ) {
    buffer.append( "</layout> \r\n" );
  }

  /** The input mask of the first mask rule without a condition, or null. */
  public InputMaskData getInputMask( TextPresentationInfoHandler pres ) {
    if( pres.m_presRules != null ) {
      for( Iterator it = pres.m_presRules.iterator(); it.hasNext(); ) {
        PresentationRule rule = ( PresentationRule )it.next();
        if( rule.getElementType() == 3 && rule.getApplicabilityCondition() == null )
          return ( InputMaskData )rule.getElementData();
      }
    }
    return null;
  }

  /** The attribute's own format; else for dates and timestamps the user's locale's, or the default. */
  public String getAttributeFormat( EntityAttribute attr, ILocaleProvider localeProvider ) {
    return getDefaultFormat( attr, localeProvider );
  }

  private static String getDefaultFormat( EntityAttribute attr, ILocaleProvider localeProvider ) {
    String format = attr.getFormat();
    if( format != null )
      return format;
    String typeName = BaseTypeConverter.getName( attr );
    BASLocale locale = localeProvider == null ? null : localeProvider.getLocale();
    if( typeName.equals( "Date" ) )
      return locale == null ? TypeUtils.getDefaultDateFormatString( null ) : locale.getDateFormat();
    if( typeName.equals( "Timestamp" ) )
      return locale == null ? TypeUtils.getDefaultDateTimeFormatString() : locale.getTimeFormat();
    return null;
  }

  protected boolean shouldDisplayAttribute( String attrName ) {
    return m_acl.isAttributeAccessible( m_entityName, attrName );
  }

  protected boolean canModifyAttribute( EntityAttribute attr ) {
    return canModifyAttribute( attr, m_entityName, m_readOnly, m_acl, m_domainVersion );
  }

  /**
   * False when readOnly, for an attribute the access level does not let the user change, and for
   * a shortcut. The domain version is not used.
   */
  public static boolean canModifyAttribute( EntityAttribute attr, String entityName, boolean readOnly, AccessLevel acl,
      IDomainVersion dv ) {
    return !readOnly && acl.isAttributeModifiable( entityName, attr.getName() ) && attr.getShortcutPath() == null;
  }

  /**
   * True when the object's rules are re-evaluated on the form (hasDynamicRules) and a rule reads
   * the attribute, in its condition or in a modify expression, and sets another attribute of the
   * object, one of attrsIncluded when that is given. The other unnamed arguments are not used.
   */
  public static boolean hasDependants( EntityAttribute attr, String entityName, IEntityDefinition def, RuleCollection rules,
      boolean hasDynamicRules, Vector attrsIncluded, Object p7, Object p8, IDomainVersion dv ) throws Exception {
    if( rules == null || !hasDynamicRules )
      return false;
    String path = entityName + "." + attr.getName();
    for( Iterator it = rules.getRules().iterator(); it.hasNext(); ) {
      ASTRule rule = ( ( Rule )it.next() ).getParsedRule();
      boolean reads = rule.getCondition() != null && readsPath( rule.getCondition().getAttributeIdentifiers(), path );
      boolean setsOther = false;
      for( Iterator actions = rule.getActions().iterator(); actions.hasNext(); ) {
        Object action = actions.next();
        if( action instanceof ModifyActionStatement ) {
          ModifyActionStatement modify = ( ModifyActionStatement )action;
          reads |= readsPath( modify.getModifyExpression().getAttributeIdentifiers(), path );
          String target = ( ( ASTAttributeIdentifier )modify.getAttributeIdentifiers().iterator().next() ).getAttributePath();
          String targetName = target.substring( target.indexOf( '.' ) + 1 );
          setsOther |= target.startsWith( entityName + "." ) && !target.equals( path ) && targetName.indexOf( '.' ) < 0
              && ( attrsIncluded == null || attrsIncluded.contains( targetName ) );
        }
      }
      if( reads && setsOther )
        return true;
    }
    return false;
  }

  /** True when an identifier is the path or goes through it. */
  private static boolean readsPath( Collection identifiers, String path ) {
    if( identifiers != null )
      for( Iterator it = identifiers.iterator(); it.hasNext(); ) {
        String read = ( ( ASTAttributeIdentifier )it.next() ).getAttributePath();
        if( read.equals( path ) || read.startsWith( path + "." ) )
          return true;
      }
    return false;
  }

  /** Writes label, label image, description location and style attributes into the open attribute_data tag. */
  protected abstract void encodePresentationAttributes( EntityAttribute attr, GeneralPresentationInfoHandler pres, StringBuffer buffer );

  /** Writes the choices of a standard field. */
  protected abstract void encodeAttributeChoices( EntityAttribute attr, AbstractPresentationInfoHandler pres, StringBuffer buffer );

  /** Writes the value of a standard field. */
  protected abstract void postEncodeStandardAttribute( EntityAttribute attr, AbstractPresentationInfoHandler pres, boolean readOnly,
      StringBuffer buffer );

  protected abstract boolean shouldEncodeSeparator( FormSectionLayout.LayoutCell cell );

  protected abstract void encodeTour( StringBuffer buffer );

  protected abstract IXMLHelper getXMLGenerationHelper();

  protected abstract void encodeReferenceTable( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly,
      StringBuffer buffer ) throws Exception;

  protected abstract void encodeCheckboxList( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly,
      StringBuffer buffer ) throws Exception;

  protected abstract void encodeSelectReferences( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly,
      String fieldName, StringBuffer buffer ) throws Exception;

  protected abstract void encodeMultiselectReference( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly,
      boolean isSwapSelect, StringBuffer buffer ) throws Exception;

  protected abstract void encodeReferenceTree( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly,
      StringBuffer buffer ) throws Exception;

  /**
   * Writes {@code <choices>} of {@code <choice value>label</choice>}, labels translated, led by a
   * blank choice when includeBlank, ordered by label when sorted. The helper may be null.
   */
  public static void encodeChoices( Vector labels, Vector values, boolean includeBlank, boolean sorted, IXMLHelper helper,
      ILocaleProvider localeProvider, StringBuffer buffer ) {
    Vector choices = new Vector();
    for( int i = 0; i < values.size(); i++ )
      choices.add( new String[]{ localeProvider.getString( null, String.valueOf( labels.get( i ) ) ), String.valueOf( values.get( i ) ) } );
    if( sorted )
      choices.sort( ( a, b ) -> ( ( String[] )a )[ 0 ].compareToIgnoreCase( ( ( String[] )b )[ 0 ] ) );
    buffer.append( "<choices> \r\n" );
    if( includeBlank )
      buffer.append( "<choice value=\"\"></choice> \r\n" );
    for( Iterator it = choices.iterator(); it.hasNext(); ) {
      String[] choice = ( String[] )it.next();
      buffer.append( "<choice value=\"" ).append( ParserUtils.toXMLString( choice[ 1 ] ) ).append( "\">" );
      buffer.append( ParserUtils.toXMLString( choice[ 0 ] ) ).append( "</choice> \r\n" );
    }
    buffer.append( "</choices> \r\n" );
  }

  /** The attribute's fixed choices, with a blank one unless the attribute is required; nothing without choices. */
  public static void encodeAttributeChoices( String entityName, EntityAttribute attr, IXMLHelper helper, ILocaleProvider localeProvider,
      IDomainVersion dv, StringBuffer buffer ) {
    Vector choices = attr.getChoices();
    if( choices != null )
      encodeChoices( choices, choices, !RuleUtils.isRequired( entityName, attr.getName(), dv ), false, helper, localeProvider, buffer );
  }

  /**
   * Writes the attributes of an open {@code <standard_attribute_data} tag: data_type, field_id,
   * format and required. The flags and the other unnamed arguments are not used.
   */
  public static void encodeAttributesOfStandardAttribute( String entityName, EntityAttribute attr, AbstractPresentationInfoHandler pres,
      String fieldId, boolean b5, Object p6, boolean b7, ILocaleProvider localeProvider, Object p9, IDomainVersion dv,
      StringBuffer buffer ) {
    writeStandardAttributes( entityName, attr, fieldId, getDefaultFormat( attr, localeProvider ), dv, buffer );
  }

  private static void writeStandardAttributes( String entityName, EntityAttribute attr, String fieldId, String format,
      IDomainVersion dv, StringBuffer buffer ) {
    buffer.append( " data_type=\"" ).append( attr.getType().getName() ).append( "\"" );
    if( fieldId != null )
      buffer.append( " field_id=\"" ).append( fieldId ).append( "\"" );
    if( format != null )
      buffer.append( " format=\"" ).append( ParserUtils.toXMLString( format ) ).append( "\"" );
    if( RuleUtils.isRequired( entityName, attr.getName(), dv ) )
      buffer.append( " required=\"true\"" );
  }

  /**
   * Writes the attributes of an open {@code <select_ref} tag: query_on_name (the referred object
   * or group), is_group_name, field_name, read_only and page_size.
   */
  public static void encodeSelectRefAttributes( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly,
      String fieldName, ILocaleProvider localeProvider, IDomainVersion dv, StringBuffer buffer ) throws Exception {
    String referredName = attr.getReferredName();
    buffer.append( " query_on_name=\"" ).append( ParserUtils.toXMLString( referredName ) ).append( "\"" );
    if( dv.getEntityGroup( referredName ) != null )
      buffer.append( " is_group_name=\"true\"" );
    if( fieldName != null )
      buffer.append( " field_name=\"" ).append( ParserUtils.toXMLString( fieldName ) ).append( "\"" );
    if( readOnly )
      buffer.append( " read_only=\"true\"" );
    if( pres.m_pageSize > 0 )
      buffer.append( " page_size=\"" ).append( pres.m_pageSize ).append( "\"" );
  }

  /**
   * A display template body in the client's grid-template syntax: a literal "#" is escaped and
   * each column placeholder {{Name}} becomes "#: Name #", the column's value HTML-encoded.
   */
  public static String convertTemplateBodyToKendo( String body ) {
    if( body == null )
      return "";
    return body.replace( "#", "\\#" ).replaceAll( "\\{\\{\\s*(\\w+)\\s*\\}\\}", "#: $1 #" );
  }
}
