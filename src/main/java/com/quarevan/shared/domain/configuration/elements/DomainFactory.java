package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.OAuthOptions;
import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.TypeUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.SDOType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Makes the model's run-time objects, and loads a business space version from its XML file.
 * <p>
 * The file: a root {@code <domain name="Sales" version="1.0">} whose children, each optional
 * and repeatable, are
 * <ul>
 * <li>{@code <accessLevel name>}, with {@code <restriction object [attribute] level/>}
 * children (the levels of AccessLevel);</li>
 * <li>{@code <locale name culture dateFormat timeFormat/>}, formats being SimpleDateFormat
 * patterns (the strings of a locale are the resource "&lt;name&gt;.lcl", see BASLocale);</li>
 * <li>{@code <group name members/>}, members being a comma-separated list of object names;</li>
 * <li>{@code <object name [singleton]>}, a business object with {@code <attribute>},
 * {@code <form>}, {@code <query>} and {@code <rule>} children;</li>
 * <li>{@code <instance object>}, an initial object (stored at start when the object's table is
 * empty) with {@code <value name>text</value>} children, the text converted to the attribute's
 * type;</li>
 * <li>{@code <documentTemplate name type file/>}, a document template: type is the document
 * engine's template type (HTML), file the path of its main file relative to the folder of the
 * business space file;</li>
 * <li>{@code <presentation name>}, a visual perspective, with {@code <frame area>} children each
 * holding one {@code <page name>}, whose {@code <tab name>} children hold the tab's layout as
 * child elements (kept as the XML the client reads).</li>
 * <li>{@code <process name>}, a process, with {@code <action>text</action>} children run in
 * order (see below);</li>
 * <li>{@code <oauth kind apiKey [apiSecret] [version]/>}, the OAuth options of the business space
 * for an outside service: kind 3 the online document viewer, kind 1 the provider whose access
 * token HandleAccessToken asks for (version 1 for OAuth 1.0a, else 2.0).</li>
 * </ul>
 * An attribute is {@code <attribute name type/>}, type being an SDOType name (STRING, INT,
 * LONG, DOUBLE, FLOAT, BOOLEAN, DATE, DATETIME, TIME, OPAQUE), Document or Picture; or, for a
 * reference to an object or group, {@code <attribute name refersTo [multiple]/>}. Optional:
 * label, descr, format, choices (comma-separated fixed values), encrypted, signature, shortcut
 * (a dotted path), match (comma-separated attributes of the referred object), requiredMsg and
 * formatMsg (error messages); for a reference, display (how a form shows it: 0 or absent a select
 * or multiselect list, 1 a table, 2 a checkbox list, 3 a tree), columns (comma-separated
 * attributes of the referred object shown for a reference, the first one matched by a search),
 * and embeddedForm with embeddedSection (a single reference is then shown through that section
 * of that form, of the object named by embeddedObject, else of the referred object).
 * <p>
 * A form is {@code <form name>} with the flags input, edit and registration (the contexts it
 * serves), wizard and centred, and optional accessLevel (the one level it is meant for), width,
 * height, initScript, renderScript and header (the caption of its panel header). Its children are
 * {@code <section name [caption] [image] [notPresent]>} elements holding {@code <cell [type] key
 * [extraKey] [notPresent]/>} elements: type as in FormSectionLayout.LayoutCell, 1 (an attribute
 * cell, key being its name) when absent; notPresent is the condition of a group cell (type 5);
 * a map cell (type 4) has the reference to an object with Latitude and Longitude as its key and
 * GoogleMapProps as its extraKey; a chart cell (type 6) has an attribute as its key and the chart
 * XML (ChartData; a series' min and max may be expressions) as its extraKey. The form's other
 * children: {@code <operation name type [condition] [image] [process]/>}, a panel operation (type
 * as in PanelOperation, condition telling when it applies); {@code <tour [condition]>}, also
 * allowed in a section, whose child elements are the tour's steps as the client reads them; {@code
 * <customHtml file [attributes]>}, making the form a custom HTML form without sections: file is the
 * path of its HTML (with &lt;&lt;tags&gt;&gt;) relative to the folder of the business space file,
 * attributes the comma-separated attributes it shows, and its {@code <operation>} children the
 * operations it offers.
 * <p>
 * A query is {@code <query name text [caption] [prompts]/>}: a named query of the business space,
 * text being a FIND query on its object, caption the header of its result panel (it may hold
 * &lt;&lt;tags&gt;&gt;), prompts the comma-separated names of the values the user is asked for
 * (each an attribute of its object, see PromptedAttribute). A rule is {@code <rule name text
 * [dynamic]/>}, text being "IF condition THEN action(s)" or a bare action; the rules of an object
 * make its RuleCollection (key: BusinessRuleKey kind 5 and the object name), which has dynamic
 * rules when one of them is flagged dynamic (re-evaluated on the form while the user changes
 * values).
 * <p>
 * A process action is a rule-language action (as a rule's text: "Order.Status = 'Shipped'", or
 * "IF condition THEN action(s)") or a UI action: its name (case-insensitive), then its arguments
 * separated by commas, e.g. "ENTER NEW Order, OrderForm" or "DISPLAY MESSAGE 'Order saved',
 * 'Sales'". An argument made only of letters, digits and underscores is that text (a name, a
 * number given as text, true or false); any other argument is a rule-language expression
 * ('text', Order.Amount * 2, UPPER(Customer.Name)) evaluated with the context object and the
 * session's objects (the context object is the first object the process is run with). The run
 * stops at the first UI action. The UI actions and their arguments ([] optional):
 * ENTER NEW object [, form [, section [, newTab]]]; EDIT and VIEW [form [, section]] and
 * PRINT FORM form, of the context object; PICK query, DISPLAY query and FIND query, a query of
 * the business space; DISPLAY DOCUMENT name and DOWNLOAD DOCUMENT name, a document template
 * filled with the context object, or a document attribute of the context object, shown through
 * the online viewer; DISPLAY MESSAGE and DISPLAY QUESTION text [, title]; DISPLAY URL url
 * [, option 1-4 [, tab name]]; DISPLAY PERSPECTIVE perspective; DISPLAY LAYOUT tab, perspective;
 * CLOSE TAB tab; HandleURLChannel [success parameter [, failure parameter [, reply]]];
 * HandleAccessToken; SAVE SCREEN attribute, element [, asPdf]; MOBILE CAMERA SNAP INTO and
 * MOBILE CAMERA GET INTO attribute [, option name, value ...]; MOBILE GET LOCATION INTO and
 * MOBILE START LOCATION WATCH INTO [highAccuracy]; MOBILE STOP LOCATION WATCH FROM watch;
 * MOBILE SUBSCRIBE; EXEC_SCRIPT script. SAVE SCREEN and the MOBILE ... INTO actions work on the
 * context object.
 * <p>
 * Flags are "true" or absent; conditions are rule-language text. Elements get the ids 1, 2, ...
 * in file order.
 */
public class DomainFactory {

  private static final DOType[] TYPES = { SDOType.STRING, SDOType.INT, SDOType.LONG, SDOType.DOUBLE, SDOType.FLOAT,
      SDOType.BOOLEAN, SDOType.DATE, SDOType.DATETIME, SDOType.TIME, SDOType.OPAQUE, EntityAttributeType.DOCUMENT_TYPE,
      EntityAttributeType.PICTURE_TYPE };

  private long m_lastId;
  /** The folder of the business space file. */
  private File m_folder;

  /** A fresh, unsaved object of the definition. */
  public static IEntityTemplate createEntityTemplate( IEntityDefinition def ) throws Exception {
    return new EntityTemplateImpl( def );
  }

  /** Reads one business space version from its XML file (format: see the class comment). */
  public static DomainVersionImpl loadDomainVersion( File xmlFile ) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( xmlFile ).getDocumentElement();
    DomainFactory factory = new DomainFactory();
    factory.m_folder = xmlFile.getAbsoluteFile().getParentFile();
    return factory.readDomain( root );
  }

  private DomainVersionImpl readDomain( Element root ) throws Exception {
    DomainVersionImpl dv = new DomainVersionImpl();
    dv.m_domainName = text( root, "name" );
    dv.m_version = text( root, "version" );
    for( Iterator it = children( root, "accessLevel" ).iterator(); it.hasNext(); ) {
      Element e = ( Element )it.next();
      AccessLevel level = ( AccessLevel )init( new AccessLevel( null ), e, null );
      for( Iterator r = children( e, "restriction" ).iterator(); r.hasNext(); ) {
        Element restriction = ( Element )r.next();
        String attribute = text( restriction, "attribute" );
        level.m_restrictions.put( text( restriction, "object" ) + ( attribute == null ? "" : "." + attribute ),
            Integer.valueOf( number( restriction, "level" ) ) );
      }
      dv.m_accessLevels.put( level.getName(), level );
    }
    for( Iterator it = children( root, "locale" ).iterator(); it.hasNext(); ) {
      Element e = ( Element )it.next();
      BASLocale locale = ( BASLocale )init( new BASLocale(), e, null );
      locale.m_culture = text( e, "culture" );
      locale.m_dateFormat = text( e, "dateFormat" );
      locale.m_timeFormat = text( e, "timeFormat" );
      dv.m_locales.put( locale.getName(), locale );
    }
    for( Iterator it = children( root, "group" ).iterator(); it.hasNext(); ) {
      Element e = ( Element )it.next();
      EntityGroup group = ( EntityGroup )init( new EntityGroup(), e, null );
      group.m_members.addAll( list( text( e, "members" ) ) );
      dv.m_entityGroups.put( group.getName(), group );
    }
    for( Iterator it = children( root, "object" ).iterator(); it.hasNext(); ) {
      Element e = ( Element )it.next();
      EntityDefinitionImpl def = readObject( e );
      dv.m_entityDefinitions.put( def.getName(), def );
      for( Iterator q = children( e, "query" ).iterator(); q.hasNext(); ) {
        Element queryElement = ( Element )q.next();
        Query query = ( Query )init( new Query( def.getName(), text( queryElement, "text" ) ), queryElement, null );
        query.m_promptNames = list( text( queryElement, "prompts" ) );
        if( queryElement.hasAttribute( "caption" ) ) {
          QueryPresentationInfo presentation = new QueryPresentationInfo();
          presentation.m_panelHeader = new PanelHeader( text( queryElement, "caption" ), null, false );
          query.setDefaultPresentation( presentation );
        }
        dv.m_queries.put( query.getName(), query );
      }
      Vector rules = children( e, "rule" );
      if( rules.size() > 0 )
        dv.m_ruleCollections.put( new BusinessRuleKey( 5, def.getName() ), readRules( rules, def ) );
    }
    for( Iterator it = children( root, "instance" ).iterator(); it.hasNext(); )
      dv.m_initialObjects.add( readInstance( ( Element )it.next(), dv ) );
    for( Iterator it = children( root, "documentTemplate" ).iterator(); it.hasNext(); ) {
      DocTemplateDefinitionImpl def = readDocumentTemplate( ( Element )it.next() );
      dv.m_documentTemplates.put( def.getName(), def );
    }
    for( Iterator it = children( root, "presentation" ).iterator(); it.hasNext(); ) {
      ApplicationPresentationImpl presentation = readPresentation( ( Element )it.next() );
      dv.m_applicationPresentations.put( presentation.getName(), presentation );
    }
    for( Iterator it = children( root, "process" ).iterator(); it.hasNext(); ) {
      Element e = ( Element )it.next();
      Process process = ( Process )init( new Process(), e, null );
      for( Iterator a = children( e, "action" ).iterator(); a.hasNext(); )
        process.m_actions.add( ( ( Element )a.next() ).getTextContent().trim() );
      dv.m_processes.put( process.getName(), process );
    }
    for( Iterator it = children( root, "oauth" ).iterator(); it.hasNext(); ) {
      Element e = ( Element )it.next();
      OAuthOptions options = new OAuthOptions();
      options.m_apiKey = text( e, "apiKey" );
      options.m_apiSecret = text( e, "apiSecret" );
      options.m_oauthVersion = number( e, "version" );
      dv.m_oauthOptions.put( Integer.valueOf( number( e, "kind" ) ), options );
    }
    return dv;
  }

  private ApplicationPresentationImpl readPresentation( Element e ) {
    ApplicationPresentationImpl presentation = ( ApplicationPresentationImpl )init( new ApplicationPresentationImpl(), e, null );
    for( Iterator it = children( e, "frame" ).iterator(); it.hasNext(); ) {
      Element frameElement = ( Element )it.next();
      ApplicationPresentationImpl.VPFrame frame = new ApplicationPresentationImpl.VPFrame();
      frame.m_area = number( frameElement, "area" );
      for( Iterator p = children( frameElement, "page" ).iterator(); p.hasNext(); ) {
        Element pageElement = ( Element )p.next();
        frame.m_page = ( BASPage )init( new BASPage(), pageElement, presentation );
        for( Iterator t = children( pageElement, "tab" ).iterator(); t.hasNext(); ) {
          Element tabElement = ( Element )t.next();
          BASPage.PageTab tab = ( BASPage.PageTab )init( new BASPage.PageTab(), tabElement, frame.m_page );
          tab.m_layoutXml = childrenXml( tabElement );
          frame.m_page.m_tabs.add( tab );
        }
      }
      presentation.m_frames.add( frame );
    }
    return presentation;
  }

  /** The child elements as XML text. */
  private static String childrenXml( Element e ) {
    LSSerializer serializer = ( ( DOMImplementationLS )e.getOwnerDocument().getImplementation() ).createLSSerializer();
    serializer.getDomConfig().setParameter( "xml-declaration", Boolean.FALSE );
    StringBuffer xml = new StringBuffer();
    for( Iterator it = children( e, null ).iterator(); it.hasNext(); )
      xml.append( serializer.writeToString( ( Node )it.next() ) );
    return xml.toString();
  }

  /** The bytes of the file named by the element's file attribute, relative to the business space's folder. */
  private byte[] readFile( Element e, String owner ) throws Exception {
    File file = new File( m_folder, text( e, "file" ) );
    byte[] data = FileUtils.readFile( file.getPath() );
    if( data == null )
      throw new Exception( "File of " + owner + " not found: " + file );
    return data;
  }

  /** The template with its main file as its resources. */
  private DocTemplateDefinitionImpl readDocumentTemplate( Element e ) throws Exception {
    byte[] data = readFile( e, "the document template " + text( e, "name" ) );
    BinaryResource mainFile = new BinaryResource( new File( text( e, "file" ) ).getName(), data );
    DataPresentationTemplate template = new DataPresentationTemplate( text( e, "name" ), text( e, "type" ), mainFile );
    DocTemplateDefinitionImpl def = ( DocTemplateDefinitionImpl )init( new DocTemplateDefinitionImpl( template ), e, null );
    template.setParent( def );
    def.setFiles( new BinaryResource[]{ mainFile } );
    return def;
  }

  private RuleCollection readRules( Vector ruleElements, EntityDefinitionImpl def ) throws Exception {
    RuleCollection collection = new RuleCollection();
    for( Iterator it = ruleElements.iterator(); it.hasNext(); ) {
      Element e = ( Element )it.next();
      collection.m_rules.add( init( new Rule( text( e, "text" ) ), e, def ) );
      collection.m_hasDynamicRules |= flag( e, "dynamic" );
    }
    return collection;
  }

  private EntityTemplateImpl readInstance( Element e, DomainVersionImpl dv ) throws Exception {
    IEntityDefinition def = dv.getEntityDefinition( text( e, "object" ) );
    if( def == null )
      throw new Exception( "Initial object of an unknown business object: " + text( e, "object" ) );
    EntityTemplateImpl template = new EntityTemplateImpl( def );
    for( Iterator it = children( e, "value" ).iterator(); it.hasNext(); ) {
      Element valueElement = ( Element )it.next();
      EntityAttribute attribute = findAttribute( def, text( valueElement, "name" ) );
      template.setAttributeValue( attribute.getName(),
          TypeUtils.convertValue( valueElement.getTextContent(), attribute.classForType(), null ) );
    }
    return template;
  }

  private static EntityAttribute findAttribute( IEntityDefinition def, String name ) throws Exception {
    for( Iterator it = def.getAttributes().iterator(); it.hasNext(); ) {
      EntityAttribute attribute = ( EntityAttribute )it.next();
      if( attribute.getName().equals( name ) )
        return attribute;
    }
    throw new Exception( "Business object " + def.getName() + " has no attribute " + name );
  }

  private EntityDefinitionImpl readObject( Element e ) throws Exception {
    EntityDefinitionImpl def = ( EntityDefinitionImpl )init( new EntityDefinitionImpl(), e, null );
    def.m_singleton = flag( e, "singleton" );
    for( Iterator it = children( e, "attribute" ).iterator(); it.hasNext(); )
      def.m_attributes.add( readAttribute( ( Element )it.next(), def ) );
    for( Iterator it = children( e, "form" ).iterator(); it.hasNext(); )
      def.m_forms.add( readForm( ( Element )it.next(), def ) );
    return def;
  }

  private EntityAttribute readAttribute( Element e, EntityDefinitionImpl def ) throws Exception {
    EntityAttribute attribute = ( EntityAttribute )init( new EntityAttribute( null, null ), e, def );
    attribute.m_referredName = text( e, "refersTo" );
    attribute.m_array = flag( e, "multiple" );
    String typeName = attribute.isReference() ? "LONG" : text( e, "type" );
    for( int i = 0; i < TYPES.length; i++ ) {
      if( TYPES[ i ].getName().equals( typeName ) )
        attribute.m_type = TYPES[ i ];
    }
    if( attribute.m_type == null )
      throw new Exception( "Attribute " + attribute.getName() + " of " + def.getName() + " has no known type: " + typeName );
    attribute.m_format = text( e, "format" );
    attribute.m_choices = list( text( e, "choices" ) );
    attribute.m_pwdEncrypted = flag( e, "encrypted" );
    attribute.m_signature = flag( e, "signature" );
    attribute.m_shortcutPath = text( e, "shortcut" );
    attribute.m_requiredErrorMsg = text( e, "requiredMsg" );
    attribute.m_invalidFormatErrorMsg = text( e, "formatMsg" );
    Vector match = list( text( e, "match" ) );
    attribute.m_matchingAttributes = match == null ? null : new HashSet( match );
    GeneralPresentationInfoHandler presentation = ( GeneralPresentationInfoHandler )attribute.getPresentationHandler();
    presentation.m_label = text( e, "label" );
    presentation.m_descr = text( e, "descr" );
    if( attribute.isReference() ) {
      ReferencePresentationInfoHandler reference = ( ReferencePresentationInfoHandler )presentation;
      reference.m_displayType = number( e, "display" );
      if( text( e, "embeddedForm" ) != null ) {
        reference.m_formInfo = new ReferencePresentationInfoHandler.FormInfo();
        reference.m_formInfo.m_formName = text( e, "embeddedForm" );
        reference.m_formInfo.m_sectionName = text( e, "embeddedSection" );
        reference.m_formInfo.m_entityName = text( e, "embeddedObject" );
      }
      Vector columns = list( text( e, "columns" ) );
      if( columns != null ) {
        AttributeDisplayOptions[] options = new AttributeDisplayOptions[ columns.size() ];
        for( int i = 0; i < options.length; i++ )
          options[ i ] = new AttributeDisplayOptions( ( String )columns.get( i ) );
        reference.m_embeddedPresentation = new QueryPresentationInfo();
        reference.m_embeddedPresentation.setAttrsToReturn( options );
      }
    }
    return attribute;
  }

  private EntityForm readForm( Element e, EntityDefinitionImpl def ) throws Exception {
    EntityForm form = ( EntityForm )init( new EntityForm(), e, def );
    form.m_usedForInput = flag( e, "input" );
    form.m_usedForEditing = flag( e, "edit" );
    form.m_usedForRegistration = flag( e, "registration" );
    form.m_accessLevelName = text( e, "accessLevel" );
    form.m_wizardStyleNavigation = flag( e, "wizard" );
    form.m_centreAligned = flag( e, "centred" );
    form.m_width = number( e, "width" );
    form.m_height = number( e, "height" );
    form.m_initScript = text( e, "initScript" );
    form.m_renderScript = text( e, "renderScript" );
    if( e.hasAttribute( "header" ) )
      form.m_panelHeader = new PanelHeader( text( e, "header" ), null, false );
    form.m_panelOperations = readOperations( e );
    form.m_tour = readTour( e );
    Vector customHtml = children( e, "customHtml" );
    if( customHtml.size() > 0 )
      readCustomHtml( ( Element )customHtml.get( 0 ), form, def );
    for( Iterator it = children( e, "section" ).iterator(); it.hasNext(); ) {
      Element sectionElement = ( Element )it.next();
      EntityFormSection section = ( EntityFormSection )init( new EntityFormSection(), sectionElement, form );
      section.m_layout.m_caption = text( sectionElement, "caption" );
      section.m_imageName = text( sectionElement, "image" );
      section.m_notPresentCondition = text( sectionElement, "notPresent" );
      section.m_tour = readTour( sectionElement );
      for( Iterator c = children( sectionElement, "cell" ).iterator(); c.hasNext(); ) {
        Element cellElement = ( Element )c.next();
        FormSectionLayout.LayoutCell cell = new FormSectionLayout.LayoutCell();
        cell.m_type = cellElement.hasAttribute( "type" ) ? number( cellElement, "type" ) : 1;
        cell.m_key = text( cellElement, "key" );
        cell.m_extraKey = text( cellElement, "extraKey" );
        if( cell.m_type == 5 ) {
          cell.m_groupProperties = new FormSectionLayout.LayoutGroup();
          cell.m_groupProperties.m_notPresentCondition = text( cellElement, "notPresent" );
        }
        section.m_layout.m_cells.add( cell );
      }
      form.m_sections.add( section );
    }
    return form;
  }

  /** The HTML of a custom form, the settings of the attributes it shows (by id) and its operations (by new ids). */
  private void readCustomHtml( Element e, EntityForm form, EntityDefinitionImpl def ) throws Exception {
    form.m_customHTML = new String( readFile( e, "the custom form " + form.getName() ), "UTF-8" );
    Vector names = list( text( e, "attributes" ) );
    if( names != null ) {
      form.m_attributesUsed = new Hashtable();
      for( Iterator it = names.iterator(); it.hasNext(); ) {
        EntityAttribute attribute = findAttribute( def, ( String )it.next() );
        EntityForm.CustomAttributeProperties properties = new EntityForm.CustomAttributeProperties();
        properties.m_attrName = attribute.getName();
        if( attribute.isReference() )
          properties.m_rpih = ( ReferencePresentationInfoHandler )attribute.getPresentationHandler();
        form.m_attributesUsed.put( Long.valueOf( attribute.getId() ), properties );
      }
    }
    Vector operations = readOperations( e );
    if( operations != null ) {
      form.m_panelOperationsUsed = new Hashtable();
      for( Iterator it = operations.iterator(); it.hasNext(); )
        form.m_panelOperationsUsed.put( Long.valueOf( ++m_lastId ), it.next() );
    }
  }

  /** The PanelOperations of the operation children, visible and enabled, in order; null when there are none. */
  private static Vector readOperations( Element e ) {
    Vector operations = new Vector();
    for( Iterator it = children( e, "operation" ).iterator(); it.hasNext(); ) {
      Element o = ( Element )it.next();
      operations.add( new PanelOperation( text( o, "name" ), number( o, "type" ), operations.size(), text( o, "condition" ),
          text( o, "image" ), text( o, "process" ), true, true ) );
    }
    return operations.size() == 0 ? null : operations;
  }

  /** The tour child, its steps kept as the XML of a tour element; null when there is none. */
  private static Tour readTour( Element e ) {
    Vector tours = children( e, "tour" );
    if( tours.size() == 0 )
      return null;
    Element tourElement = ( Element )tours.get( 0 );
    Tour tour = new Tour();
    tour.m_applicabilityCondition = text( tourElement, "condition" );
    tour.m_xml = "<tour>" + childrenXml( tourElement ) + "</tour>";
    return tour;
  }

  private ConfigurationElement init( ConfigurationElement element, Element e, ConfigurationElement parent ) {
    element.setId( ++m_lastId );
    element.setName( text( e, "name" ) );
    element.setParent( parent );
    return element;
  }

  /** The direct child elements with that tag; all of them when tag is null. */
  private static Vector children( Element parent, String tag ) {
    Vector result = new Vector();
    for( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() ) {
      if( node instanceof Element && ( tag == null || node.getNodeName().equals( tag ) ) )
        result.add( node );
    }
    return result;
  }

  /** The attribute's value, or null when it is absent. */
  private static String text( Element e, String name ) {
    return e.hasAttribute( name ) ? e.getAttribute( name ) : null;
  }

  private static boolean flag( Element e, String name ) {
    return "true".equals( text( e, name ) );
  }

  /** The attribute as an int; 0 when it is absent. */
  private static int number( Element e, String name ) {
    return e.hasAttribute( name ) ? Integer.parseInt( e.getAttribute( name ).trim() ) : 0;
  }

  /** The items of a comma-separated list, or null for null. */
  private static Vector list( String commaList ) {
    if( commaList == null )
      return null;
    Vector items = new Vector();
    for( Iterator it = Arrays.asList( commaList.split( "," ) ).iterator(); it.hasNext(); )
      items.add( ( ( String )it.next() ).trim() );
    return items;
  }
}
