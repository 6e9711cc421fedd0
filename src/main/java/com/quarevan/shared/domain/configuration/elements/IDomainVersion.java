package com.quarevan.shared.domain.configuration.elements;

public interface IDomainVersion {
}
