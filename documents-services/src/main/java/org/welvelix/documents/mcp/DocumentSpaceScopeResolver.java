/*
 * Maps a document id to the numeric id of the space that holds it. spaceOf accepts only 32
 * lowercase hex digits, asks DocumentFileService for the document's group id, looks the space up
 * by that group through SpaceService, and returns its id when numeric and positive; any other
 * outcome, a runtime failure included, yields null, meaning unscoped.
 */
package org.welvelix.documents.mcp;

import io.meeds.mcp.server.plugin.SpaceScopeResolver;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * The space scope resolver of the documents. Ids the resolver does not know
 * about stay unscoped.
 */
@Service("documentSpaceScopeResolver")
@Profile("mcp-server")
public class DocumentSpaceScopeResolver implements SpaceScopeResolver {

  public static final String     NAME    = "document";

  private static final Log       LOG     =
                                             ExoLogger.getLogger(DocumentSpaceScopeResolver.class);

  /** Like a JCR node id: 32 lowercase hexadecimal digits. */
  private static final Pattern   NODE_ID = Pattern.compile("[0-9a-f]{32}");

  private final DocumentFileService documentFileService;

  private final SpaceService     spaceService;

  public DocumentSpaceScopeResolver(DocumentFileService documentFileService, SpaceService spaceService) {
    this.documentFileService = documentFileService;
    this.spaceService = spaceService;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Long spaceOf(String objectId) {
    // Checking the id's shape first skips the service calls for other ids: "abc" or an uppercase
    // id returns null at once.
    if (objectId == null || !NODE_ID.matcher(objectId).matches()) {
      return null;
    }
    try {
      String groupId = documentFileService.getDocumentSpaceGroupId(objectId);
      Space space = StringUtils.isBlank(groupId) ? null : spaceService.getSpaceByGroupId(groupId);
      // A space id of "" or "-1" fails isNumeric and gives null; "0" passes it but is dropped on
      // the next line.
      Long id = space == null || !StringUtils.isNumeric(space.getId()) ? null : Long.valueOf(space.getId());
      return id == null || id <= 0 ? null : id;
    } catch (RuntimeException e) {
      LOG.debug("The space of document '{}' couldn't be read", objectId, e);
      return null;
    }
  }
}
