package com.quarevan.shared.domain.configuration;

/**
 * A business space model error, such as an attribute path that does not fit the model.
 */
public class DomainException extends Exception {
}
