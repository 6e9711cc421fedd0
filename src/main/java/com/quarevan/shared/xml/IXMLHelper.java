package com.quarevan.shared.xml;

/**
 * The callback context handed to the shared XML serialisers (a PresentationContext at run time).
 */
public interface IXMLHelper {
}
