/*
 * Groups an identifier, a JCR node and its document node type into one value.
 */
package org.welvelix.documents.storage.jcr.model;

import javax.jcr.Node;

import org.welvelix.documents.constant.DocumentNodeType;

public record ChainEnd(String id, Node node, DocumentNodeType type) { }
