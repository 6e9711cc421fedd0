package com.quarevan.shared.domain.configuration.elements;

public class DataPresentationTemplate {
}
