package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.utils.UndefinedValue;
import com.quarevan.shared.utils.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

/**
 * A dotted path: Obj.Attr, Obj.Ref.Attr, or a bare object name. The attribute ID gives the
 * object's id; the root RegularUser is the logged-in user.
 */
public class ASTAttributeIdentifier extends AbstractNode implements IArithmeticNode {

  private String m_path;
  private EntityAttribute m_attribute;

  public ASTAttributeIdentifier( int id, String path ) {
    m_path = path;
  }

  public String getAttributePath() {
    return m_path;
  }

  /** Null until SemanticRuleAnalysis binds it. */
  public EntityAttribute getEntityAttribute() {
    return m_attribute;
  }

  public void setEntityAttribute( EntityAttribute attribute ) {
    m_attribute = attribute;
  }

  /**
   * The pattern of the path's facts: for A.B.C the key [A, B] with the attribute C; for a bare
   * name A the key [A] with no attribute; for a bound reference list A.L the key [A, L] with no
   * attribute, whose facts are the members' EntityIdAndName. The object name before the attribute
   * is the bound attribute's owner when it is known.
   */
  public AttributeFactPattern getAttributeFactPattern() {
    Vector pathNames = new Vector( Arrays.asList( m_path.split( "\\." ) ) );
    boolean list = m_attribute != null && m_attribute.isReference() && m_attribute.isArray();
    String attributeName = pathNames.size() > 1 && !list ? ( String )pathNames.remove( pathNames.size() - 1 ) : null;
    Vector objectNames = new Vector( pathNames );
    if( list )
      objectNames.set( objectNames.size() - 1, m_attribute.getReferredName() );
    int ownerIndex = objectNames.size() - ( list ? 2 : 1 );
    ConfigurationElement owner = m_attribute == null ? null : m_attribute.getParent();
    if( ownerIndex > 0 && owner != null && owner.getName() != null )
      objectNames.set( ownerIndex, owner.getName() );
    int contextInfo = pathNames.get( 0 ).equals( "RegularUser" ) ? 8 : 1;
    AttributeFactPattern pattern = new AttributeFactPattern( new ObjectFactParamKey( pathNames, objectNames, contextInfo ), attributeName, null );
    pattern.setEntityAttribute( m_attribute );
    return pattern;
  }

  public HashSet getRequiredFactPatterns( INodeHelper helper ) {
    HashSet result = new HashSet();
    result.add( getAttributeFactPattern() );
    return result;
  }

  public Collection getAttributeIdentifiers() {
    Vector result = new Vector();
    result.add( this );
    return result;
  }

  public Object calculate( FactsTuple facts, StringBuffer trace, INodeHelper helper ) {
    Object value = readValue( getAttributeFactPattern(), facts, helper );
    if( value == null )
      value = new UndefinedValue( m_attribute == null ? null : m_attribute.getType() );
    if( trace != null )
      trace.append( m_path ).append( "=" ).append( Utils.logValue( value, null ) ).append( " " );
    return value;
  }

  public String toFullForm() {
    return m_path;
  }
}
