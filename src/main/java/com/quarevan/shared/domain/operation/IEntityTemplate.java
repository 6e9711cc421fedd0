package com.quarevan.shared.domain.operation;

public interface IEntityTemplate {
}
