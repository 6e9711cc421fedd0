package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.ResizingOptions;
import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A form of a business object: its sections, or a custom HTML page, and its settings.
 */
public class EntityForm extends ConfigurationElement implements Cloneable {

  boolean m_wizardStyleNavigation;
  String m_customHTML;
  /** EntityFormSection elements. */
  Vector m_sections = new Vector();
  /** CustomAttributeProperties by Long attribute id; null when the custom HTML uses none. */
  Hashtable m_attributesUsed;
  /** PanelOperation by Long id; null when the custom HTML uses none. */
  Hashtable m_panelOperationsUsed;
  Tour m_tour;
  int m_width;
  int m_height;
  boolean m_centreAligned;
  String m_initScript;
  String m_renderScript;
  /** PanelOperation elements; may be null. */
  Vector m_panelOperations;
  ResizingOptions m_resizingOptions;
  PanelHeader m_panelHeader;
  boolean m_usedForEditing;
  boolean m_usedForInput;
  boolean m_usedForRegistration;
  /** The access level the form is meant for; null means any. */
  String m_accessLevelName;
  /** FormResponsiveCondition elements; may be null. */
  private Vector m_responsiveConditions;
  /** The form this copy replaced after a responsive condition; null for a configured form. */
  private String m_responsiveFormName;

  /**
   * The first form for the context (create, new user registration, or editing) that is meant for
   * the access level accessLevelName or for any; null when none fits.
   */
  public static EntityForm getAppropriateForm( Collection forms, boolean isCreate, boolean isNewUserRegistration, String accessLevelName ) {
    if( forms == null )
      return null;
    for( Iterator it = forms.iterator(); it.hasNext(); ) {
      EntityForm form = ( EntityForm )it.next();
      boolean fits = isNewUserRegistration ? form.m_usedForRegistration : isCreate ? form.m_usedForInput : form.m_usedForEditing;
      if( fits && ( form.m_accessLevelName == null || form.m_accessLevelName.equals( accessLevelName ) ) )
        return form;
    }
    return null;
  }

  public boolean getWizardStyleNavigation() {
    return m_wizardStyleNavigation;
  }

  /** The HTML of a custom form, with &lt;&lt;tags&gt;&gt;; null for a form of sections. */
  public String getCustomHTML() {
    return m_customHTML;
  }

  public Collection getFormSections() {
    return m_sections;
  }

  /** The section with that name, or null. */
  public EntityFormSection getSection( String sectionName ) {
    return ( EntityFormSection )ConfigurationModelUtils.findElementByName( m_sections, sectionName );
  }

  public Hashtable getAttributesUsed() {
    return m_attributesUsed;
  }

  public Hashtable getPanelOperationsUsed() {
    return m_panelOperationsUsed;
  }

  public Tour getTour() {
    return m_tour;
  }

  /** 0 or less means the client's default, as for getHeight(). */
  public int getWidth() {
    return m_width;
  }

  public int getHeight() {
    return m_height;
  }

  public boolean isCentreAligned() {
    return m_centreAligned;
  }

  public String getInitScript() {
    return m_initScript;
  }

  public String getRenderScript() {
    return m_renderScript;
  }

  public Collection getPanelOperations() {
    return m_panelOperations;
  }

  public ResizingOptions getResizingOptions() {
    return m_resizingOptions;
  }

  public PanelHeader getPanelHeader() {
    return m_panelHeader;
  }

  public boolean isUsedForEditing() {
    return m_usedForEditing;
  }

  public boolean isUsedForInput() {
    return m_usedForInput;
  }

  public Vector getResponsiveConditions() {
    return m_responsiveConditions;
  }

  public void setResponsiveConditions( Vector conditions ) {
    m_responsiveConditions = conditions;
  }

  public void setResponsiveFormName( String formName ) {
    m_responsiveFormName = formName;
  }

  /** A copy whose responsive settings can change without changing this form. */
  public Object deepCopy() {
    try {
      EntityForm copy = ( EntityForm )clone();
      if( m_responsiveConditions != null )
        copy.m_responsiveConditions = new Vector( m_responsiveConditions );
      return copy;
    }
    catch( CloneNotSupportedException e ) {
      throw new IllegalStateException( e );
    }
  }

  /** The settings of one attribute of a custom HTML form. */
  public static class CustomAttributeProperties implements Serializable {

    public String m_attrName;
    public boolean m_useWidget;
    public ReferencePresentationInfoHandler m_rpih;
    public boolean m_saveOnSelect;
    public boolean m_isSwitch;
    public boolean m_spinners;
    /** 1 date picker, 2 masked input. */
    public int m_dateWidgetType;
    public TimeSettings m_timeSettings;
    public String m_inputMask;
    public boolean m_storeUnmasked;
    public String m_promptChar;
    public String m_initScript;
  }

  /** The time picker settings of a custom HTML attribute. */
  public static class TimeSettings implements Serializable {

    public int m_minutesIncrement;
    public String m_maxValue;
    public String m_minValue;
  }
}
