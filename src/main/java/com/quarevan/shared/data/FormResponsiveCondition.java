package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * When the condition (on Screen.Width, Height, Orientation) holds, the form getFormName() is used.
 */
public class FormResponsiveCondition implements Serializable {

  private String formName;
  private String condition;

  public FormResponsiveCondition( String formName, String condition ) {
    this.formName = formName;
    this.condition = condition;
  }

  public String getFormName() {
    return formName;
  }

  public String getCondition() {
    return condition;
  }
}
