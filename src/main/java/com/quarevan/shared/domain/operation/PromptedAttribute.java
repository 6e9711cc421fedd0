package com.quarevan.shared.domain.operation;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.xml.ILocaleProvider;

import java.util.Iterator;
import java.util.Vector;

/**
 * A value the user is prompted for before a query runs.
 */
public class PromptedAttribute {

  /** The configured attribute of the prompt, or null when it has none. */
  public EntityAttribute m_attr;
  /** The prompt name, which gives the label. */
  public String m_name;
  /** The entity that owns the attribute. */
  public String m_ownerName;

  /**
   * The prompts of the query, one per prompt name: on the object the query searches, with its
   * attribute of that name when it has one; empty when the query has no prompt names.
   * @param localeProvider not used: the encoder translates the labels
   */
  public static Vector getQueryPrompts( Query query, IDomainVersion dv, ILocaleProvider localeProvider ) {
    Vector prompts = new Vector();
    if( !query.hasPromptNames() )
      return prompts;
    DomainVersionHelper helper = new DomainVersionHelper( dv );
    String ownerName = helper.getEntityName( query.getQueryOnName() );
    for( Iterator it = query.getPromptNames().iterator(); it.hasNext(); ) {
      PromptedAttribute prompt = new PromptedAttribute();
      prompt.m_name = ( String )it.next();
      prompt.m_ownerName = ownerName;
      prompt.m_attr = ( EntityAttribute )ConfigurationModelUtils.findElementByName( helper.getAttributes( ownerName ), prompt.m_name );
      prompts.add( prompt );
    }
    return prompts;
  }
}
