package com.quarevan.shared.domain.configuration.elements.attrpres;

import java.io.Serializable;

/**
 * How an attribute is presented; the subclass tells the kind of field.
 */
public abstract class AbstractPresentationInfoHandler implements Serializable {
}
