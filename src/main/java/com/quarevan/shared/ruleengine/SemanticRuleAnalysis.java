package com.quarevan.shared.ruleengine;

import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;

import java.util.Collection;
import java.util.Iterator;

/**
 * Binds the attribute identifiers of a rule tree to the attributes of a business space version.
 */
public class SemanticRuleAnalysis {

  /**
   * Sets on each ASTAttributeIdentifier the EntityAttribute at its path (Order.Customer.Name gives
   * Name of Customer). A bare object name, the attribute ID (the object id) and a path from a name
   * that is neither a business object nor a group (such as Screen, which the evaluators answer by
   * name) bind to nothing. Running it again binds the same attributes again.
   * @param p1 not used; callers pass null
   * @param p3 not used; callers pass null
   * @throws Exception for an attribute or reference that the object does not have
   */
  public static void resolveAttributeIdentifiers( Collection attributeIdentifiers, Object p1, IDomainVersion domainVersion, Object p3 )
      throws Exception {
    DomainVersionHelper helper = new DomainVersionHelper( domainVersion );
    for( Iterator it = attributeIdentifiers.iterator(); it.hasNext(); ) {
      ASTAttributeIdentifier identifier = ( ASTAttributeIdentifier )it.next();
      String path = identifier.getAttributePath();
      int dot = path.indexOf( '.' );
      if( dot < 0 || path.endsWith( ".ID" ) || helper.getEntityName( path.substring( 0, dot ) ) == null )
        continue;
      EntityAttribute attribute = helper.findAttribute( helper.analysePath( path, null, null ) );
      if( attribute == null )
        throw new Exception( "Unknown attribute " + path );
      identifier.setEntityAttribute( attribute );
    }
  }
}
