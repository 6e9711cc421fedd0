package com.quarevan.shared.ruleparser;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

/**
 * A node of a parsed rule-language tree. Nodes are Serializable: a query carries its tree in
 * server messages.
 */
public interface INode extends Serializable {

  /** The IFactPatterns whose facts the node reads; may be empty. */
  HashSet getRequiredFactPatterns( INodeHelper helper );

  /** The node in the rule language; the text parses back to an equal tree. */
  String toFullForm();

  /** Every ASTAttributeIdentifier of the tree. */
  Collection getAttributeIdentifiers();
}
