package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;

import java.util.Vector;

/**
 * A document template definition: the template and, optionally, the query giving its data. Its
 * files are the resource group named after the template, in the "DocTemplates" folder.
 */
public class DocTemplateDefinitionImpl extends ConfigurationElement implements IDocTemplateDefinition, ITemplateContainer {

  private DataPresentationTemplate m_template;
  private Query m_query;

  public DocTemplateDefinitionImpl( DataPresentationTemplate template ) {
    m_template = template;
    m_name = template.getName();
  }

  public DataPresentationTemplate getTemplate() {
    return m_template;
  }

  public void setQuery( Query query ) {
    m_query = query;
  }

  /** The query giving the document's data; may be null. */
  public Query getQuery() {
    return m_query;
  }

  /** Makes the files the template's one resource group, held in memory until they are stored. */
  public void setFiles( BinaryResource[] files ) {
    ElementKey key = new ElementKey( m_template.getName() );
    m_groupKeys = new Vector();
    m_groupKeys.add( key );
    m_loadedResources = new Vector();
    m_loadedResources.add( new ResourceGroup( key, files ) );
  }

  public String getCombinedResourceKey( DataPresentationTemplate template ) {
    return ConfigurationModelUtils.createCombinedResourceKey( "DocTemplates", getId(), new ElementKey( template.getName() ) );
  }
}
