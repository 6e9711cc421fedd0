package com.quarevan.shared.rete;

/**
 * The members of a reference list, as one fact whose value is a Vector of ObjectReference. The key
 * is composite and ends with the list attribute: Client.Children has the path [Client, Children].
 */
public class RefListFactPattern extends AttributeFactPattern {

  /** The list that an attribute pattern reads; its attribute, when it has one, becomes the last path name. */
  public RefListFactPattern( AttributeFactPattern pattern ) {
    super( pattern.getListKey(), null, pattern.getRelatedPattern() );
    setEntityAttribute( pattern.getEntityAttribute() );
  }
}
