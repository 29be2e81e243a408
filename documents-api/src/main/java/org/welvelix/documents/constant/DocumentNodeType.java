package org.welvelix.documents.constant;

/**
 * What a node of a drive stores: a file, a folder, a symlink to another node, or anything else.
 */
public enum DocumentNodeType {
  FILE, FOLDER, SYMLINK, OTHER
}
