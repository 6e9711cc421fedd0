package com.quarevan.shared.rete;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * The facts a rule node is evaluated against, filed by pattern. Patterns compare by value, so a
 * lookup with a rebuilt pattern finds the facts added under an equal one.
 */
public class FactsTuple {

  private Vector m_facts = new Vector();
  private HashMap m_factsByPattern = new HashMap();

  public void addFact( Fact fact ) {
    m_facts.add( fact );
    Vector facts = ( Vector )m_factsByPattern.get( fact.getPattern() );
    if( facts == null ) {
      facts = new Vector();
      m_factsByPattern.put( fact.getPattern(), facts );
    }
    facts.add( fact );
  }

  /** Every fact, in the order they were added. */
  public Vector getAllFacts() {
    return m_facts;
  }

  /** The facts added under a pattern equal to the given one, in the order they were added; empty when there are none. */
  public Collection getFacts( IFactPattern pattern ) {
    Vector facts = ( Vector )m_factsByPattern.get( pattern );
    return facts == null ? new Vector() : facts;
  }
}
