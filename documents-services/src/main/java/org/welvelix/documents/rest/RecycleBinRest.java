/*
 * Turns HTTP requests on recycle bins into calls to RecycleBinService and wraps each result in a
 * response no cache may store. Every end point passes its work as a lambda to answer. answer runs
 * it and maps ObjectNotFoundException, IllegalAccessException and IllegalArgumentException to 404,
 * 403 and 400, and any other failure to a logged 500. Scope parameters go through toScope and
 * paging parameters through checkPage, so malformed input ends as a 400 whose body is a
 * "recycleBin." key. Each call that acts on a bin or changes the settings carries the request's
 * remote user.
 */
package org.welvelix.documents.rest;

import io.meeds.portal.thumbnail.model.FileContent;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.constant.RecycleBinScopeType;
import org.welvelix.documents.constant.RecycleBinSortField;
import org.welvelix.documents.model.RecycleBinFilter;
import org.welvelix.documents.model.RecycleBinScope;
import org.welvelix.documents.rest.model.RecycleBinDriveEntity;
import org.welvelix.documents.rest.model.RecycleBinItemEntity;
import org.welvelix.documents.rest.model.RecycleBinSettingsEntity;
import org.welvelix.documents.rest.util.RecycleBinEntityBuilder;
import org.welvelix.documents.service.RecycleBinService;
import org.welvelix.portal.rest.CollectionEntity;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST end points to the Recycle Bin : reading the contents of a bin, bringing
 * items back, removals for good, and the settings that govern the whole. The
 * service checks what each request may do, so every end point carries the user
 * whose request it answers.
 */
@Tag(name = "/documents-portlet/rest/recycle-bin", description = "The Recycle Bins of the drives")
@RestController
@RequestMapping("/recycle-bin")
public class RecycleBinRest {

  /**
   * The number of items of a page when the request does not fix one.
   */
  static final int PAGE_SIZE = 20;

  /**
   * The largest number of items of a page.
   */
  static final int MAX_PAGE_SIZE = 100;

  /**
   * Shared by answer and refuse: unexpected failures are logged at warn with their stack trace,
   * while expected refusals are logged only at debug.
   */
  private static final Log        LOG = ExoLogger.getLogger(RecycleBinRest.class);

  /**
   * Does all the reading, checking and changing; the controller only parses input, calls it and
   * shapes the answer.
   */
  private final RecycleBinService recycleBinService;

  /**
   * Passed through to RecycleBinEntityBuilder when item and drive entities are built; the
   * controller never calls it itself.
   */
  private final IdentityManager   identityManager;

  /**
   * Passed through only to the drive entity builder in getDrives.
   */
  private final SpaceService      spaceService;

  /**
   * Spring injects the three collaborators through this constructor; they are final and never
   * replaced afterward.
   */
  @Autowired
  public RecycleBinRest(RecycleBinService recycleBinService,
                        IdentityManager identityManager,
                        SpaceService spaceService) {
    this.recycleBinService = recycleBinService;
    this.identityManager = identityManager;
    this.spaceService = spaceService;
  }

  /**
   * Expose a page of the items a bin holds, of the term they contain and in the
   * order the request gives, with the number of items it holds, so the whole of
   * the bin can be read through.
   *
   * @param request        the request whose remote user reads the bin
   * @param scope          the type of the bin : USER, SPACE or DRIVE
   * @param spaceId        the space of a SPACE bin
   * @param ownerIdentityId
   *                       the identity of the owner of a DRIVE bin
   * @param name           the term the names of the items contain
   * @param sortField      the sorting criteria : name, originalLocation, deletedDate,
   *                         deletedBy or size
   * @param sortDirection  asc, anything else meaning the opposite
   * @param offset         the offset of the first item to expose
   * @param limit          the number of items to expose, 20 when it is zero
   * @return the page of the items, with the number of them in the bin
   */
  @GetMapping(path = "items",
              produces = "application/json")
  @Secured("users")
  @Operation(summary = "Lists the items of a Recycle Bin",
             method = "GET",
             description = "Lists a page of the items of the Recycle Bin of the user, of a space or, for an administrator, of a drive")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "400", description = "Invalid query input"),
      @ApiResponse(responseCode = "403", description = "The user does not hold the bin"),
      @ApiResponse(responseCode = "404", description = "The drive does not exist")
  })
  public ResponseEntity<Object> getItems(HttpServletRequest request,
                                         @Parameter(description = "The bin: USER, SPACE or DRIVE")
                                         @RequestParam(name = "scope", required = false) String scope,
                                         @Parameter(description = "Id of the space, for a SPACE bin")
                                         @RequestParam(name = "spaceId", required = false) Long spaceId,
                                         @Parameter(description = "Identity id of the owner of the drive, for a DRIVE bin")
                                         @RequestParam(name = "ownerIdentityId", required = false) Long ownerIdentityId,
                                         @Parameter(description = "Term the names contain")
                                         @RequestParam(name = "name", required = false) String name,
                                         @Parameter(description = "name, originalLocation, deletedDate, deletedBy or size")
                                         @RequestParam(name = "sortField", required = false) String sortField,
                                         @Parameter(description = "asc or desc")
                                         @RequestParam(name = "sortDirection", required = false) String sortDirection,
                                         @Parameter(description = "Offset of results to return")
                                         @RequestParam(name = "offset", defaultValue = "0") int offset,
                                         @Parameter(description = "Limit of results to return, 20 when 0, at most 100")
                                         @RequestParam(name = "limit", defaultValue = "0") int limit) {
    // The whole body runs inside answer, so a bad scope, a refused bin or a bad page all come back
    // as statuses instead of propagating out of the controller.
    return answer(() -> {
      // Parsed first: a blank scope means the user's own bin, and SPACE or DRIVE without its id
      // fails here with 400 before the service is reached.
      RecycleBinScope bin = toScope(scope, spaceId, ownerIdentityId);
      // A limit of 0, the default, becomes 20; any other value is kept as given, so 50 stays 50,
      // while 150 or -5 are kept here and rejected only by checkPage below.
      int pageSize = limit == 0 ? PAGE_SIZE : limit;
      // The sort flag is true only for "asc" in any case, so a missing or other direction such as
      // null or "desc" sorts descending; the offset and the resolved page size go into the filter
      // the service pages with.
      RecycleBinFilter filter = new RecycleBinFilter(0L,
                                                     name,
                                                     toSortField(sortField),
                                                     "asc".equalsIgnoreCase(sortDirection),
                                                     offset,
                                                     pageSize);
      // The authenticated user whose rights the service checks, for both the count and the page.
      String username = request.getRemoteUser();
      // Counted before the page is validated, so when the service refuses the bin its 403 or 404
      // wins over a 400 for a bad offset or limit; the count is the total of matching items, not
      // the size of this page.
      int size = recycleBinService.countItems(bin, filter, username);
      // An offset below 0, or a limit below 0 or above 100, ends the request here with 400 before
      // any item is read; a limit of exactly 100 passes.
      checkPage(offset, limit);
      // Items listed from a DRIVE bin are built as not viewable; those of user and space bins are
      // built as viewable.
      boolean viewable = bin.getType() != RecycleBinScopeType.DRIVE;
      // Each service item becomes an entity in the order the service returns, so the sort and
      // paging chosen in the filter are kept as they are.
      List<RecycleBinItemEntity> entities = recycleBinService.getItems(bin, filter, username)
                                                             .stream()
                                                             .map(item -> RecycleBinEntityBuilder.toItemEntity(item,
                                                                                                               viewable,
                                                                                                               identityManager))
                                                             .toList();
      // The collection carries the requested offset, the resolved page size and the total count,
      // so a request for offset 40 with limit 0 on a bin of 45 items gets the remaining items with
      // offset 40, page size 20 and total 45.
      return ResponseEntity.ok().cacheControl(noStore()).body(new CollectionEntity(entities, offset, pageSize, size));
    });
  }

  /**
   * Restores an item of a Recycle Bin.
   *
   * @param request        the request whose remote user brings the item back
   * @param id             the id of the item
   * @param scope          the type of the bin : USER, SPACE or DRIVE
   * @param spaceId        the space of a SPACE bin
   * @param ownerIdentityId
   *                       the identity of the owner of a DRIVE bin
   * @return No Content when the item has been restored
   */
  @PutMapping(path = "items/{id}/restore")
  @Secured("users")
  @Operation(summary = "Restores an item of a Recycle Bin",
             method = "PUT",
             description = "Restores an item of a Recycle Bin")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "Request fulfilled"),
      @ApiResponse(responseCode = "400", description = "The drive or the folder the item was deleted from no longer exists or is not known, the item has already been restored, or it is a shortcut whose document is in a Recycle Bin or no longer exists"),
      @ApiResponse(responseCode = "403", description = "The user does not hold the bin or can add content to no target"),
      @ApiResponse(responseCode = "404", description = "The item is no longer in the bin")
  })
  public ResponseEntity<Object> restoreItem(HttpServletRequest request,
                                            @Parameter(description = "Id of the item in the bin", required = true)
                                            @PathVariable("id") String id,
                                            @RequestParam(name = "scope", required = false) String scope,
                                            @RequestParam(name = "spaceId", required = false) Long spaceId,
                                            @RequestParam(name = "ownerIdentityId", required = false) Long ownerIdentityId) {
    // The scope is parsed inside the lambda, so a missing spaceId for a SPACE bin becomes a 400
    // like any service refusal.
    return answer(() -> {
      // The service decides the target and the checks; an ObjectNotFoundException,
      // IllegalAccessException or IllegalArgumentException it throws becomes 404, 403 or 400.
      recycleBinService.restoreItem(id, toScope(scope, spaceId, ownerIdentityId), request.getRemoteUser());
      return noContent();
    });
  }

  /**
   * Removes an item of a Recycle Bin for good.
   *
   * @param request        the request whose remote user deletes the item
   * @param id             the id of the item
   * @param scope          the type of the bin : USER, SPACE or DRIVE
   * @param spaceId        the space of a SPACE bin
   * @param ownerIdentityId
   *                       the identity of the owner of a DRIVE bin
   * @return No Content when the item has been deleted
   */
  @DeleteMapping(path = "items/{id}")
  @Secured("users")
  @Operation(summary = "Removes an item of a Recycle Bin for good",
             method = "DELETE",
             description = "Removes an item of a Recycle Bin for good")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "Request fulfilled"),
      @ApiResponse(responseCode = "403", description = "The user does not hold the bin"),
      @ApiResponse(responseCode = "404", description = "The item is no longer in the bin")
  })
  public ResponseEntity<Object> deleteItem(HttpServletRequest request,
                                           @Parameter(description = "Id of the item in the bin", required = true)
                                           @PathVariable("id") String id,
                                           @RequestParam(name = "scope", required = false) String scope,
                                           @RequestParam(name = "spaceId", required = false) Long spaceId,
                                           @RequestParam(name = "ownerIdentityId", required = false) Long ownerIdentityId) {
    return answer(() -> {
      // Same flow as restoring: the scope is parsed first, then the service removes the item for
      // the remote user, and success answers 204 with no body.
      recycleBinService.deleteItem(id, toScope(scope, spaceId, ownerIdentityId), request.getRemoteUser());
      return noContent();
    });
  }

  /**
   * Starts a bulk action which brings the items given back to life, each one
   * checked again at its turn.
   *
   * @param request        the request whose remote user brings the items back
   * @param actionId       the client id of the action, a UUID
   * @param scope          the type of the bin : USER, SPACE or DRIVE
   * @param spaceId        the space of a SPACE bin
   * @param ownerIdentityId
   *                       the identity of the owner of a DRIVE bin
   * @param itemIds        the ids of the items to restore
   * @return No Content when the action has been started
   */
  @PutMapping(path = "bulk/restore/{actionId}")
  @Secured("users")
  @Operation(summary = "Restores several items of a Recycle Bin",
             method = "PUT",
             description = "Starts a bulk action that restores the items given, each checked again at its turn")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "Bulk action started"),
      @ApiResponse(responseCode = "400", description = "Invalid query input"),
      @ApiResponse(responseCode = "403", description = "The user does not hold the bin"),
      @ApiResponse(responseCode = "404", description = "The drive does not exist")
  })
  public ResponseEntity<Object> restoreItems(HttpServletRequest request,
                                             @Parameter(description = "Id of the bulk action, a UUID", required = true)
                                             @PathVariable("actionId") String actionId,
                                             @RequestParam(name = "scope", required = false) String scope,
                                             @RequestParam(name = "spaceId", required = false) Long spaceId,
                                             @RequestParam(name = "ownerIdentityId", required = false) Long ownerIdentityId,
                                             @RequestBody(required = false) List<String> itemIds) {
    // The 204 only means the service took the action; the controller neither checks the actionId
    // nor looks at the ids.
    return answer(() -> {
      // With no body the optional itemIds is null, and it reaches the service as is, along with
      // the parsed scope and the remote user.
      recycleBinService.restoreItems(actionId, itemIds, toScope(scope, spaceId, ownerIdentityId), request.getRemoteUser());
      return noContent();
    });
  }

  /**
   * Starts a bulk action which removes the items given for good, each one
   * checked again at its turn.
   *
   * @param request        the request whose remote user deletes the items
   * @param actionId       the client id of the action, a UUID
   * @param scope          the type of the bin : USER, SPACE or DRIVE
   * @param spaceId        the space of a SPACE bin
   * @param ownerIdentityId
   *                       the identity of the owner of a DRIVE bin
   * @param itemIds        the ids of the items to delete
   * @return No Content when the action has been started
   */
  @DeleteMapping(path = "bulk/delete/{actionId}")
  @Secured("users")
  @Operation(summary = "Removes several items of a Recycle Bin for good",
             method = "DELETE",
             description = "Starts a bulk action that removes the items given for good, each checked again at its turn")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "Bulk action started"),
      @ApiResponse(responseCode = "400", description = "Invalid query input"),
      @ApiResponse(responseCode = "403", description = "The user does not hold the bin"),
      @ApiResponse(responseCode = "404", description = "The drive does not exist")
  })
  public ResponseEntity<Object> deleteItems(HttpServletRequest request,
                                            @Parameter(description = "Id of the bulk action, a UUID", required = true)
                                            @PathVariable("actionId") String actionId,
                                            @RequestParam(name = "scope", required = false) String scope,
                                            @RequestParam(name = "spaceId", required = false) Long spaceId,
                                            @RequestParam(name = "ownerIdentityId", required = false) Long ownerIdentityId,
                                            @RequestBody(required = false) List<String> itemIds) {
    return answer(() -> {
      // Mirrors the bulk restore: the ids, null when no body is sent, and the actionId go to the
      // service without any check by the controller.
      recycleBinService.deleteItems(actionId, itemIds, toScope(scope, spaceId, ownerIdentityId), request.getRemoteUser());
      return noContent();
    });
  }

  /**
   * Starts a bulk action which empties a Recycle Bin, and removes for good all
   * the items it holds.
   *
   * @param request        the request whose remote user empties the bin
   * @param actionId       the client id of the action, a UUID
   * @param scope          the type of the bin : USER, SPACE or DRIVE
   * @param spaceId        the space of a SPACE bin
   * @param ownerIdentityId
   *                       the identity of the owner of a DRIVE bin
   * @return No Content when the action has been started
   */
  @DeleteMapping(path = "{actionId}")
  @Secured("users")
  @Operation(summary = "Empties a Recycle Bin",
             method = "DELETE",
             description = "Starts a bulk action that removes for good the items the bin holds")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "Bulk action started"),
      @ApiResponse(responseCode = "400", description = "Invalid query input"),
      @ApiResponse(responseCode = "403", description = "The user does not hold the bin"),
      @ApiResponse(responseCode = "404", description = "The drive does not exist")
  })
  public ResponseEntity<Object> emptyBin(HttpServletRequest request,
                                         @Parameter(description = "Id of the bulk action, a UUID", required = true)
                                         @PathVariable("actionId") String actionId,
                                         @RequestParam(name = "scope", required = false) String scope,
                                         @RequestParam(name = "spaceId", required = false) Long spaceId,
                                         @RequestParam(name = "ownerIdentityId", required = false) Long ownerIdentityId) {
    return answer(() -> {
      // Mapped at DELETE on the bin root with only an action id; the scope parameters decide which
      // bin is emptied, and with none given it is the user's own.
      recycleBinService.emptyBin(actionId, toScope(scope, spaceId, ownerIdentityId), request.getRemoteUser());
      return noContent();
    });
  }

  /**
   * Reads the content of a document deleted in the Recycle Bin, as the user is
   * granted to read it in the Recycle Bin of the user, or of a space they
   * manage or publish in.
   *
   * @param request        the request whose remote user reads the document
   * @param id             the id of the item
   * @return the content of the document, with the name and the type it had
   */
  @GetMapping(path = "items/{id}/content")
  @Secured("users")
  @Operation(summary = "Reads the content of a deleted document",
             method = "GET",
             description = "Reads the content of an item of the Recycle Bin of the user or of a space they manage or publish in")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "403", description = "The user does not hold the bin of the item"),
      @ApiResponse(responseCode = "404", description = "The item is no longer in the bin, or has no content")
  })
  public ResponseEntity<Object> getItemContent(HttpServletRequest request,
                                               @Parameter(description = "Id of the item in the bin", required = true)
                                               @PathVariable("id") String id) {
    return answer(() -> {
      // No scope is taken: the service finds the item by id alone and checks the remote user
      // against its bin; a failure there becomes 404 or 403.
      FileContent file = recycleBinService.getItemContent(id, request.getRemoteUser());
      // A null name becomes an empty one and is then percent-encoded in UTF-8. URLEncoder writes a
      // space as "+", so each "+" is turned into "%20", while a literal plus was already written
      // as "%2B". For "my report+v2.pdf" this gives "my%20report%2Bv2.pdf".
      String fileName = URLEncoder.encode(StringUtils.defaultString(file.getName()), StandardCharsets.UTF_8)
                                  .replace("+", "%20");
      // The same encoded name fills both filename and the UTF-8 filename* parameter; nosniff tells
      // the browser to keep to the declared content type, and the stream is handed to the response
      // without being read here.
      return ResponseEntity.ok()
                           .cacheControl(noStore())
                           .contentType(toMediaType(file.getMimeType()))
                           .header("Content-Disposition",
                                   "filename=\"" + fileName + "\"; filename*=UTF-8''" + fileName)
                           .header("X-Content-Type-Options", "nosniff")
                           .body(new InputStreamResource(file.getContent()));
    });
  }

  /**
   * Lists a page of the drives whose Recycle Bin holds items, largest first,
   * with the number of them, together with whether administrators may act on
   * them.
   *
   * @param request the request whose remote user reads the drives
   * @param offset the offset of the first drive to expose
   * @param limit the number of drives to expose, {@value #PAGE_SIZE} when it is
   *              zero
   * @return the page of the drives, with the number of the drives whose bin is
   *         not empty, and whether administrators may act on them
   */
  @GetMapping(path = "drives",
              produces = "application/json")
  @Secured("administrators")
  @Operation(summary = "Lists the drives whose Recycle Bin holds items",
             method = "GET",
             description = "Lists a page of the drives whose Recycle Bin holds items, largest first, and tells whether administrators may act on them")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "400", description = "Invalid query input"),
      @ApiResponse(responseCode = "403", description = "The user is no administrator of the platform")
  })
  public ResponseEntity<Object> getDrives(HttpServletRequest request,
                                          @Parameter(description = "Offset of results to return")
                                          @RequestParam(name = "offset", defaultValue = "0") int offset,
                                          @Parameter(description = "Limit of results to return, 20 when 0, at most 100")
                                          @RequestParam(name = "limit", defaultValue = "0") int limit) {
    return answer(() -> {
      // Unlike getItems, the page is checked before anything is read, so an offset of -1 or a
      // limit of 101 is refused with 400 at once.
      checkPage(offset, limit);
      // Resolved after the check, so it is either 20 for a limit of 0 or the given limit between 1
      // and 100.
      int pageSize = limit == 0 ? PAGE_SIZE : limit;
      String username = request.getRemoteUser();
      // The service returns one page of drives from the offset in its own order, and each is built
      // into an entity with the identity and space services.
      List<RecycleBinDriveEntity> entities = recycleBinService.getDrives(offset, pageSize, username)
                                                              .stream()
                                                              .map(drive -> RecycleBinEntityBuilder.toDriveEntity(drive,
                                                                                                                  identityManager,
                                                                                                                  spaceService))
                                                              .toList();
      // The total is countDrives for the same user, narrowed to int for the collection, so a
      // client can page through every drive whose bin holds items.
      CollectionEntity<RecycleBinDriveEntity> drives = new CollectionEntity(entities,
                                                                            offset,
                                                                            pageSize,
                                                                            (int) recycleBinService.countDrives(username));
      // put stores the flag in the collection beside the page; it is read from the service with no
      // user.
      drives.put("administratorAccessEnabled", recycleBinService.isAdministratorAccessEnabled());
      return ResponseEntity.ok().cacheControl(noStore()).body(drives);
    });
  }

  /**
   * Reads the settings of the Recycle Bins.
   *
   * @return the settings of the Recycle Bins
   */
  @GetMapping(path = "settings",
              produces = "application/json")
  @Secured("users")
  @Operation(summary = "Reads the settings of the Recycle Bins",
             method = "GET",
             description = "Reads the retention period of the Recycle Bins")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled")
  })
  public ResponseEntity<Object> getSettings() {
    // No user is passed, so any authenticated user may read the period; the number from the
    // service is converted to the Long the entity takes.
    return answer(() -> ResponseEntity.ok()
                                      .cacheControl(noStore())
                                      .body(new RecycleBinSettingsEntity(Long.valueOf(recycleBinService.getRetentionDays()))));
  }

  /**
   * Changes the settings of the Recycle Bins, and removes at once the items the
   * shorter retention period makes due.
   *
   * @param request  the request whose remote user changes the settings
   * @param settings the new settings of the Recycle Bins
   * @return No Content when the settings have been changed
   */
  @PutMapping(path = "settings")
  @Secured("administrators")
  @Operation(summary = "Changes the settings of the Recycle Bins",
             method = "PUT",
             description = "Changes the retention period of the Recycle Bins; a shorter period removes at once the items it makes due")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "Request fulfilled"),
      @ApiResponse(responseCode = "400", description = "The period is outside its bounds"),
      @ApiResponse(responseCode = "403", description = "The user is no administrator of the platform")
  })
  public ResponseEntity<Object> updateSettings(HttpServletRequest request,
                                               @RequestBody(required = false) RecycleBinSettingsEntity settings) {
    return answer(() -> {
      // A missing body, or a body without retentionDays, is refused here with 400 and the key
      // "recycleBin.retention.invalid", which refuse sends back as text because it starts with
      // "recycleBin.".
      if (settings == null || settings.getRetentionDays() == null) {
        throw new IllegalArgumentException("recycleBin.retention.invalid");
      }
      // Bounds and the removal of items made due are left to the service; an
      // IllegalArgumentException it throws becomes 400 and an IllegalAccessException 403.
      recycleBinService.setRetentionDays(settings.getRetentionDays(), request.getRemoteUser());
      return noContent();
    });
  }

  /**
   * Runs the work and turns every Exception it throws into a response, so checked exceptions from
   * the service never leave the controller. Java requires the three specific catches to come
   * before the catch of Exception. A NumberFormatException, being an IllegalArgumentException,
   * also becomes 400.
   */
  private static ResponseEntity<Object> answer(RecycleBinAnswer work) {
    try {
      return work.get();
    } catch (ObjectNotFoundException e) {
      return refuse(HttpStatus.NOT_FOUND, e);
    } catch (IllegalAccessException e) {
      // IllegalAccessException, a checked JDK exception, serves here as the sign of a refused
      // right and becomes 403.
      return refuse(HttpStatus.FORBIDDEN, e);
    } catch (IllegalArgumentException e) {
      return refuse(HttpStatus.BAD_REQUEST, e);
    } catch (Exception e) {
      // Only unexpected failures reach warn with their stack trace; the client gets a fixed key,
      // and the exception's message is never written to the body.
      LOG.warn("A request on a Recycle Bin failed", e);
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                           .cacheControl(noStore())
                           .contentType(MediaType.TEXT_PLAIN)
                           .body("recycleBin.error.unexpected");
    }
  }

  /**
   * Expected refusals are logged at debug with the status and the exception, then answered with
   * the given status.
   */
  private static ResponseEntity<Object> refuse(HttpStatus status, Exception refusal) {
    LOG.debug("A request on a Recycle Bin is refused with the status {}", status, refusal);
    String message = refusal.getMessage();
    // A message starting with "recycleBin." is treated as a message key and sent as the plain text
    // body; for example "recycleBin.scope.invalid" from toScope becomes the body of a 400.
    if (message != null && message.startsWith("recycleBin.")) {
      return ResponseEntity.status(status)
                           .cacheControl(noStore())
                           .contentType(MediaType.TEXT_PLAIN)
                           .body(message);
    }
    // Any other message, or none, gives an empty body with only the status, so the text of an
    // exception from elsewhere is not passed on.
    return ResponseEntity.status(status).cacheControl(noStore()).build();
  }

  /**
   * Every 204 answer carries the same no-store cache control as the others.
   */
  private static ResponseEntity<Object> noContent() {
    return ResponseEntity.noContent().cacheControl(noStore()).build();
  }

  /**
   * Keeps the answers out of any shared cache and out of the browser's store.
   */
  private static CacheControl noStore() {
    // Produces the header value "no-store, private"; the same value is used on every answer,
    // errors included.
    return CacheControl.noStore().cachePrivate();
  }

  /**
   * A blank or malformed type becomes the generic one.
   */
  private static MediaType toMediaType(String mimeType) {
    // Null, empty or whitespace-only values fall back to application/octet-stream at once, before
    // parseMediaType sees them.
    if (StringUtils.isBlank(mimeType)) {
      return MediaType.APPLICATION_OCTET_STREAM;
    }
    try {
      // A valid type keeps its parameters, so "text/plain;charset=UTF-8" is sent as is. A value
      // such as "pdf", which has no slash, throws and falls back, so a bad stored type never turns
      // the content request into a 500.
      return MediaType.parseMediaType(mimeType);
    } catch (InvalidMediaTypeException e) {
      return MediaType.APPLICATION_OCTET_STREAM;
    }
  }

  /**
   * Builds the bin a request names; every end point goes through it except the content read, the
   * drive list and the settings.
   */
  private static RecycleBinScope toScope(String scope, Long spaceId, Long ownerIdentityId) {
    // A blank or absent scope means USER; otherwise it is trimmed and upper-cased in Locale.ROOT,
    // so " space " and "Space" both become "SPACE" whatever the server's default locale, where a
    // Turkish default would turn "drive" into a dotted "DRİVE".
    String type = StringUtils.isBlank(scope) ? "USER" : scope.trim().toUpperCase(Locale.ROOT);
    return switch (type) {
    case "USER" -> RecycleBinScope.user();
    // spaceId is required only for SPACE, and ownerIdentityId only for DRIVE. An id given for
    // another scope is ignored, so scope=USER&spaceId=5 reads the user's own bin.
    case "SPACE" -> {
      if (spaceId == null) {
        throw new IllegalArgumentException("recycleBin.scope.invalid");
      }
      yield RecycleBinScope.space(spaceId);
    }
    case "DRIVE" -> {
      if (ownerIdentityId == null) {
        throw new IllegalArgumentException("recycleBin.scope.invalid");
      }
      yield RecycleBinScope.drive(ownerIdentityId);
    }
    // Any other name, such as "GROUP", is refused with the same key as a missing id, which the
    // client receives as the body of a 400.
    default -> throw new IllegalArgumentException("recycleBin.scope.invalid");
    };
  }

  /**
   * Maps the sort names the client sends to sort fields, and never fails.
   */
  private static RecycleBinSortField toSortField(String sortField) {
    if (StringUtils.isBlank(sortField)) {
      return RecycleBinSortField.DELETED_DATE;
    }
    // Trimmed but case-sensitive: "size" sorts by size, while "Size", "deletedDate" and any
    // unknown name all fall to DELETED_DATE, the same as no field at all.
    return switch (sortField.trim()) {
    case "name" -> RecycleBinSortField.NAME;
    case "originalLocation" -> RecycleBinSortField.ORIGINAL_LOCATION;
    case "deletedBy" -> RecycleBinSortField.DELETED_BY;
    case "size" -> RecycleBinSortField.SIZE;
    default -> RecycleBinSortField.DELETED_DATE;
    };
  }

  /**
   * Validates the raw limit, not the resolved page size, so 0 passes as the default; the accepted
   * range is 0 to 100 for the limit and 0 upward for the offset.
   */
  private static void checkPage(int offset, int limit) {
    if (offset < 0 || limit < 0 || limit > MAX_PAGE_SIZE) {
      throw new IllegalArgumentException("recycleBin.page.invalid");
    }
  }

}
