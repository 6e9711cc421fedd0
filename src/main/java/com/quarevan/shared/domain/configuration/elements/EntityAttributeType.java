package com.quarevan.shared.domain.configuration.elements;

import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.SDOType;

/**
 * The document and picture types. Their values are DataObjects with the attributes "DOCTYPE"
 * (the file name) and "DOCDATA" (the bytes).
 */
public class EntityAttributeType {

  /** The type of a document (file) attribute. */
  public static final DOType DOCUMENT_TYPE = new DOType( "Document", createFileAttributes() );

  /** The type of a picture attribute; its values are rendered as images. */
  public static final DOType PICTURE_TYPE = new DOType( "Picture", createFileAttributes() );

  private static DOAttribute[] createFileAttributes() {
    return new DOAttribute[]{ new DOType.Attribute( "DOCTYPE", SDOType.STRING ), new DOType.Attribute( "DOCDATA", SDOType.OPAQUE ) };
  }

  public static boolean isDocumentOrPictureType( DOType type ) {
    return isDocumentType( type ) || isPictureType( type );
  }

  public static boolean isPictureType( DOType type ) {
    return type != null && PICTURE_TYPE.getName().equals( type.getName() );
  }

  public static boolean isDocumentType( DOType type ) {
    return type != null && DOCUMENT_TYPE.getName().equals( type.getName() );
  }
}
