package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;

import java.io.Serializable;
import java.util.Collection;

/**
 * The presentation of a reference attribute.
 */
public class ReferencePresentationInfoHandler extends GeneralPresentationInfoHandler {

  /** The embedded form; null when there is none. */
  public FormInfo m_formInfo;
  /** The grid columns and display template; may be null. */
  public QueryPresentationInfo m_embeddedPresentation;
  /** Set for a tag field; may be null. */
  public TagInfo m_tagInfo;
  public String m_width;
  public String m_height;
  public int m_pageSize;
  /** The swap-select list labels. */
  public String m_ssLabels;
  public boolean m_saveOnSelect;
  public boolean m_mobilePopup;
  /**
   * How a form section shows the references: 0 a select list (a multiselect list for an array,
   * a swap select when m_ssLabels is set), 1 a table, 2 a checkbox list, 3 a tree. With an
   * embedded form (m_formInfo), a single reference shows that form and an array a table.
   */
  public int m_displayType;
  /** PanelOperation elements; may be null. */
  public Collection m_panelOperations;

  public Collection getPanelOperations() {
    return m_panelOperations;
  }

  /** An embedded form: a section of a form of the referred object. */
  public static class FormInfo implements Serializable {

    public String m_formName;
    public String m_sectionName;
    /** The object owning the form; null means the referred object. */
    public String m_entityName;
  }

  /** A reference shown as a tag field. */
  public static class TagInfo implements Serializable {

    public boolean m_stacked;
    public boolean m_filterPickList;
  }
}
