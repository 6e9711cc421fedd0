package com.quarevan.shared.domain.configuration.elements;

import java.io.Serializable;
import java.util.Vector;

/**
 * The cells of a form section, in order.
 */
public class FormSectionLayout implements Serializable {

  String m_caption;
  /** LayoutCell elements. */
  Vector m_cells = new Vector();

  /** The section caption, or null. */
  public String getCaption() {
    return m_caption;
  }

  /** The LayoutCell elements, in order. */
  public Vector getCells() {
    return m_cells;
  }

  /**
   * One cell. Types: 1 attribute (the key is the attribute name), 2 text or script, 3 the key is
   * a template, 4 Google map (the extra key holds GoogleMapProps), 5 group or separator, 6 chart.
   */
  public static class LayoutCell implements Serializable {

    int m_type;
    String m_key;
    String m_extraKey;
    LayoutGroup m_groupProperties;

    public int getType() {
      return m_type;
    }

    /** The attribute name, text, template or map/chart attribute of the cell; may be null. */
    public String getKey() {
      return m_key;
    }

    /** The map properties or chart XML of the cell; may be null. */
    public String getExtraKey() {
      return m_extraKey;
    }

    /** The group properties of a group or separator cell; null for other cells. */
    public LayoutGroup getGroupProperties() {
      return m_groupProperties;
    }
  }

  /** The properties of a group of cells. */
  public static class LayoutGroup implements Serializable {

    String m_notPresentCondition;

    /** Rule-language condition text that hides the group when true; or null. */
    public String getNotPresentCondition() {
      return m_notPresentCondition;
    }
  }
}
