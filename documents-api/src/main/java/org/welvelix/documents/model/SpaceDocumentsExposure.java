package org.welvelix.documents.model;

/**
 * Documents exposure counters of a space: public links and documents shared
 * outside the space.
 */
public record SpaceDocumentsExposure(int publicLinks, int sharedOutside) {
}
