package com.quarevan.basserver.documents;

/**
 * The context of a report query that a document engine runs through IDocEngineHelper.runQuery;
 * passed on unchanged to ExecutionContext.runQuery.
 */
public interface QueryContext {
}
