package org.welvelix.documents.model;

import java.util.Set;

/**
 * Permission identities of a document before and after a sharing change,
 * with the document owner and the drive root identities.
 */
public record DocumentAccessChange(Set<String> storedIdentities,
                                   Set<String> requestedIdentities,
                                   String owner,
                                   Set<String> driveRootIdentities) {

}
