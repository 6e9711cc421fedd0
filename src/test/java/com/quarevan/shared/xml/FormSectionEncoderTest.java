/*
 * Tests FormSectionEncoder on the Order entity of the Sales domain, loaded from the webapp's
 * domain file. A subclass overrides the hooks that write values, presentation attributes, tours
 * and reference widgets so that each writes a short marker, which leaves the encoder's own order
 * of calls and its real choice lists visible in the output. One test compares that output with the
 * expected XML. The other asks hasDependants which attributes on a form feed dynamic rules that
 * set other attributes on the same form.
 */
package com.quarevan.shared.xml;

import static org.junit.Assert.assertEquals;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.FormSectionLayout;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class FormSectionEncoderTest {

  /** Marks each hook where it runs; the choices are the real ones. */
  static class MarkingEncoder extends FormSectionEncoder {

    /**
     * Encodes the Main section of the given form at the Administrator access level; the remaining
     * arguments are fixed at false or null.
     */
    MarkingEncoder( EntityForm form, IEntityDefinition def, IDomainVersion dv, ILocaleProvider lp ) {
      super( form.getName(), form.getSection( "Main" ), false, false, def, null, false, dv, dv.getAccessLevel( "Administrator" ), lp );
    }

    protected void encodePresentationAttributes( EntityAttribute attr, GeneralPresentationInfoHandler pres, StringBuffer buffer ) {
      buffer.append( " P" );
    }

    protected void encodeAttributeChoices( EntityAttribute attr, AbstractPresentationInfoHandler pres, StringBuffer buffer ) {
      // Calls the encoder's overload that writes the real choice list, passing the encoder's
      // entity name, locale provider and domain version, so the output shows actual choices
      // translated by the provider.
      encodeAttributeChoices( m_entityName, attr, null, m_localeProvider, m_domainVersion, buffer );
    }

    protected void postEncodeStandardAttribute( EntityAttribute attr, AbstractPresentationInfoHandler pres, boolean readOnly, StringBuffer buffer ) {
      buffer.append( "[value]" );
    }

    protected boolean shouldEncodeSeparator( FormSectionLayout.LayoutCell cell ) {
      // Returns true for every cell, so a separator is written wherever the encoder asks.
      return true;
    }

    protected void encodeTour( StringBuffer buffer ) {
      buffer.append( "[tour]" );
    }

    protected IXMLHelper getXMLGenerationHelper() {
      return null;
    }

    protected void encodeReferenceTable( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly, StringBuffer buffer ) {
      buffer.append( "[table]" );
    }

    protected void encodeCheckboxList( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly, StringBuffer buffer ) {
      buffer.append( "[checkboxes]" );
    }

    protected void encodeSelectReferences( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly, String fieldName,
        StringBuffer buffer ) {
      buffer.append( "[select]" );
    }

    protected void encodeMultiselectReference( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly,
        boolean isSwapSelect, StringBuffer buffer ) {
      buffer.append( "[multiselect]" );
    }

    protected void encodeReferenceTree( EntityAttribute attr, ReferencePresentationInfoHandler pres, boolean readOnly, StringBuffer buffer ) {
      buffer.append( "[tree]" );
    }
  }

  @Test
  public void sectionWritesEachFieldThroughItsHooksInOrder() throws Exception {
    // The path is relative, so the test has to run from the project root.
    final IDomainVersion dv = DomainFactory.loadDomainVersion( new File( "src/main/webapp/WEB-INF/domains/Sales.xml" ) );
    IEntityDefinition order = dv.getEntityDefinition( "Order" );
    ILocaleProvider lp = new ILocaleProvider() {
      public String getString( String key, String defaultString ) {
        // Only the caption Shipped is translated, to Sent, so the expected output shows that
        // choice captions go through the provider while choice values stay as they are.
        return defaultString.equals( "Shipped" ) ? "Sent" : defaultString;
      }

      public BASLocale getLocale() {
        return dv.getLocale( "English" );
      }
    };
    StringBuffer xml = new StringBuffer();
    new MarkingEncoder( ( EntityForm )order.getForms().iterator().next(), order, dv, lp ).encode( xml );
    // Removes the space-and-line-break pairs the encoder writes between elements, so the expected
    // text can be matched as one line.
    String text = xml.toString().replace( " \r\n", "" );

    // Customer goes through the select-reference hook; OrderDate takes the standard path with the
    // DATE type and the date format, and then the value hook.
    assertEquals( true, text.startsWith( "<section name=\"Main\" caption=\"Order\"><layout>"
        + "<attribute_data attribute_name=\"Customer\" P>[select]</attribute_data>"
        + "<attribute_data attribute_name=\"OrderDate\" P><standard_attribute_data data_type=\"DATE\" format=\"MM/dd/yyyy\">[value]" ) );
    // Status gets an empty first choice ahead of Open, Shipped and Closed, and the choices come
    // before the value marker.
    assertEquals( true, text.contains( "<attribute_data attribute_name=\"Status\" P><standard_attribute_data data_type=\"STRING\">"
        + "<choices><choice value=\"\"></choice><choice value=\"Open\">Open</choice><choice value=\"Shipped\">Sent</choice>"
        + "<choice value=\"Closed\">Closed</choice></choices>[value]</standard_attribute_data></attribute_data>" ) );
    // The tour comes after the end of the layout but still inside the section.
    assertEquals( true, text.endsWith( "</layout>[tour]</section>" ) );
  }

  /** NetAmount and DueDate are set by the dynamic rules of Order from Amount and Discount, and from OrderDate. */
  @Test
  public void attributeHasDependantsWhenADynamicRuleReadsItAndSetsAnotherOnTheForm() throws Exception {
    IDomainVersion dv = DomainFactory.loadDomainVersion( new File( "src/main/webapp/WEB-INF/domains/Sales.xml" ) );
    IEntityDefinition order = dv.getEntityDefinition( "Order" );
    // The rule collection that hasDependants reads for Order.
    RuleCollection rules = dv.getRuleCollection( new BusinessRuleKey( 5, "Order" ) );
    // DueDate is left off this list, so the rule that reads OrderDate sets nothing on the form.
    Vector onForm = new Vector( Arrays.asList( "Amount", "NetAmount", "OrderDate", "Status" ) );
    String[] names = { "Amount", "OrderDate", "Status" };
    String found = "";
    for( int i = 0; i < names.length; i++ ) {
      EntityAttribute attr = ( EntityAttribute )ConfigurationModelUtils.findElementByName( order.getAttributes(), names[ i ] );
      // Amount gives true because NetAmount, which its rule sets, is on the form; OrderDate gives
      // false because DueDate is not on the form; Status is read by neither rule.
      found += FormSectionEncoder.hasDependants( attr, "Order", order, rules, true, onForm, null, null, dv ) + " ";
    }
    assertEquals( "true false false ", found );
  }
}
