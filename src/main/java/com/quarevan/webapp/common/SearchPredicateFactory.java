package com.quarevan.webapp.common;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.TextPresentationInfoHandler;
import com.quarevan.shared.ruleparser.ASTAggregatePredicate;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTId;
import com.quarevan.shared.ruleparser.ASTInAggregate;
import com.quarevan.shared.ruleparser.ASTLOPNode;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOPNode;
import com.quarevan.shared.ruleparser.ASTStringExprNode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.TypeUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.openadaptor.util.DateTimeHolder;

/**
 * The condition of one value typed in a search form, on the attribute at
 * &lt;ownerPath&gt;.&lt;attributeName&gt;. The value is read as the user's format reads it
 * (WebAppUtils.convertStringValue). Text is searched with CONTAINS, except that a choice the user
 * cannot edit must be equal; numbers, dates, timestamps and Yes/No must be equal. A reference is
 * searched through the referred object's first shown attribute, an array reference with EXISTS.
 */
public class SearchPredicateFactory {

  /**
   * @param attributes the attributes of the object owning attributeName
   * @param pres the attribute's presentation; null for the attribute's own
   * @return null when the attribute is not found, or the value is blank or does not fit its type
   */
  public static IPredicateNode createPredicate( String ownerPath, String attributeName, String value, GeneralPresentationInfoHandler pres,
      Collection attributes, IDomainVersion dv, HttpSession session, ServletContext context ) throws Exception {
    EntityAttribute attr = ( EntityAttribute )ConfigurationModelUtils.findElementByName( attributes, attributeName );
    if( attr == null || value.length() == 0 )
      return null;
    if( pres == null )
      pres = ( GeneralPresentationInfoHandler )attr.getPresentationHandler();
    String path = ownerPath + "." + attributeName;
    if( attr.isReference() )
      return createReferencePredicate( path, attr, value, pres, dv, session, context );

    Object typedValue = WebAppUtils.convertStringValue( value, attr, attributeName, dv, session, context );
    if( typedValue == null )
      return null;
    ASTAttributeIdentifier identifier = new ASTAttributeIdentifier( 0, path );
    if( typedValue instanceof String && !hasFixedChoices( attr, pres ) )
      return new ASTStringExprNode( 0, identifier, new ASTLiteral( 0, value ), "CONTAINS" );
    return new ASTOPNode( 0, identifier, toLiteral( typedValue ), "=" );
  }

  private static boolean hasFixedChoices( EntityAttribute attr, GeneralPresentationInfoHandler pres ) {
    boolean editable = pres instanceof TextPresentationInfoHandler && ( ( TextPresentationInfoHandler )pres ).m_choicesEditable;
    return !editable && ( attr.getChoices() != null || attr.getDynamicChoices() != null );
  }

  /** Numbers and dates are written as the rule language reads them back; Yes/No as 'true' or 'false'. */
  private static ASTLiteral toLiteral( Object value ) {
    if( value instanceof Number ) {
      int kind = value instanceof Double || value instanceof Float ? ASTLiteral.DECIMAL_LITERAL : ASTLiteral.INTEGER_LITERAL;
      return new ASTLiteral( 0, new BigDecimal( value.toString() ).toPlainString(), kind );
    }
    if( value instanceof DateTimeHolder )
      return new ASTLiteral( 0, new SimpleDateFormat( TypeUtils.getDefaultDateTimeFormatString() ).format( ( ( DateTimeHolder )value ).getDate() ),
          ASTLiteral.DATE_LITERAL );
    if( value instanceof Date )
      return new ASTLiteral( 0, new SimpleDateFormat( TypeUtils.getDefaultDateFormatString( null ) ).format( value ), ASTLiteral.DATE_LITERAL );
    return new ASTLiteral( 0, value.toString() );
  }

  /**
   * The value's condition on the referred object's first attribute of the reference's embedded
   * presentation, else of the attributes shown by default. For an array reference:
   * EXISTS Referred (Referred IN path AND condition).
   */
  private static IPredicateNode createReferencePredicate( String path, EntityAttribute attr, String value, GeneralPresentationInfoHandler pres,
      IDomainVersion dv, HttpSession session, ServletContext context ) throws Exception {
    String referredName = attr.getReferredName();
    String entityName = new DomainVersionHelper( dv ).getEntityName( referredName );
    IEntityDefinition referred = entityName == null ? null : dv.getEntityDefinition( entityName );
    if( referred == null )
      return null;
    String shownName = null;
    if( pres instanceof ReferencePresentationInfoHandler && ( ( ReferencePresentationInfoHandler )pres ).m_embeddedPresentation != null )
      shownName = ( ( ReferencePresentationInfoHandler )pres ).m_embeddedPresentation.getAttrsToReturnNames()[ 0 ];
    else {
      Vector shown = new Vector();
      WebAppUtils.getDefaultAttributeNamesToDisplay( entityName, shown, dv, null );
      if( shown.size() > 0 )
        shownName = ( ( AttributeDisplayOptions )shown.get( 0 ) ).m_attrName;
    }
    if( !attr.isArray() )
      return createPredicate( path, shownName, value, null, referred.getAttributes(), dv, session, context );

    IPredicateNode condition = createPredicate( referredName, shownName, value, null, referred.getAttributes(), dv, session, context );
    if( condition == null )
      return null;
    ASTInAggregate member = new ASTInAggregate( 0, new ASTAttributeIdentifier( 0, referredName ), new ASTAttributeIdentifier( 0, path ) );
    return new ASTAggregatePredicate( 0, "EXISTS", new ASTId( 0, referredName ), new ASTLOPNode( 0, true, member, condition ) );
  }
}
