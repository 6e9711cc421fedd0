/*
 * Holds a named call and its argument nodes, and leaves the choice of function and its evaluation
 * to the INodeHelper. The arguments serve as the children, so AbstractNode gathers their fact
 * patterns and attribute identifiers. getRequiredFactPatterns adds to these whatever the library
 * reports, where the library is looked up by the function name and the number of arguments.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.functions.IFunctionLibrary;
import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * A function call NAME(arg, ...); the helper finds the function and calculates it.
 */
public class ASTSystemFunction extends AbstractNode implements IArithmeticNode {

  private String m_name;
  private Vector m_parameters;

  /** @param parameters the IArithmeticNode arguments; empty when there are none */
  public ASTSystemFunction( int id, String name, Vector parameters ) {
    m_name = name;
    m_parameters = parameters;
  }

  public String getFunctionName() {
    return m_name;
  }

  public Collection getParameters() {
    return m_parameters;
  }

  protected INode[] getChildren() {
    // The parameter Vector must hold only INode values for this array conversion to succeed.
    return ( INode[] )m_parameters.toArray( new INode[ 0 ] );
  }

  /** The arguments' patterns, and those the function's library asks for. */
  public HashSet getRequiredFactPatterns( INodeHelper helper ) {
    HashSet result = super.getRequiredFactPatterns( helper );
    // Without a helper, or when no library handles this name with this many arguments, only the
    // arguments' patterns are returned.
    IFunctionLibrary library = helper == null ? null : helper.getFunctionHandler( m_name, m_parameters.size() );
    HashSet patterns = library == null ? null : library.getRequiredFactPatterns( m_name, m_parameters );
    if( patterns != null )
      result.addAll( patterns );
    return result;
  }

  public Object calculate( FactsTuple facts, StringBuffer trace, INodeHelper helper ) throws ParseException {
    return helper.calculate( this, facts, trace );
  }

  public String toFullForm() {
    StringBuffer text = new StringBuffer( m_name ).append( "(" );
    for( Iterator it = m_parameters.iterator(); it.hasNext(); ) {
      text.append( ( ( INode )it.next() ).toFullForm() );
      if( it.hasNext() )
        text.append( ", " );
    }
    // The text puts a comma and a space between arguments. For example, NAME(a, 2) is written back
    // exactly in that form.
    return text.append( ")" ).toString();
  }
}
