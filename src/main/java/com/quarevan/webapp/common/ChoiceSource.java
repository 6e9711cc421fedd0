package com.quarevan.webapp.common;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.RuleUtils;

import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The choices of a field whose user may also type a value of their own: the same Vector serves
 * as values and labels.
 */
public class ChoiceSource {

  /** The choice values (String); null when the attribute has none. */
  public Vector choices;
  public boolean includeBlank;
  public boolean sorted;

  /**
   * The attribute's fixed values in their configured order, led by a blank choice unless the
   * attribute is required. Forms do not override the choices, so the form and section (which
   * may be null) do not change them.
   */
  public static ChoiceSource create( EntityAttribute attr, String entityName, String formName, String sectionName, IDomainVersion dv,
      ServletContext context, HttpSession session ) {
    ChoiceSource source = new ChoiceSource();
    source.choices = attr.getChoices();
    source.includeBlank = !RuleUtils.isRequired( entityName, attr.getName(), dv );
    return source;
  }
}
