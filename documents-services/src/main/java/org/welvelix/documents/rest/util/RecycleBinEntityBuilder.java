/*
 * Maps Recycle Bin model objects to their REST entities through static methods only. toItemEntity
 * copies the item fields, gets the deleter's display name through toUser and getFullName, and
 * turns the restore path into a drive-relative location through toOriginalLocation and toTitles.
 * toDriveEntity treats the drive owner as either a space or a user, and takes the name and avatar
 * from the space or from the identity profile. It marks the drive deleted when the owner cannot be
 * found. The only shared state is the two compiled patterns, which are read-only.
 */
package org.welvelix.documents.rest.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.documents.model.RecycleBinDrive;
import org.welvelix.documents.model.RecycleBinItem;
import org.welvelix.documents.rest.model.RecycleBinDriveEntity;
import org.welvelix.documents.rest.model.RecycleBinItemEntity;
import org.welvelix.documents.rest.model.RecycleBinLocationEntity;
import org.welvelix.documents.rest.model.RecycleBinUserEntity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

/** Assembles the {@code recyclebin} REST entities. Pure mapping, no Recycle Bin access. */
public final class RecycleBinEntityBuilder {

  /**
   * Matches a parent folder inside a user's Private or Public drive, allowing up to three
   * intermediate segments ending in "___" before the user segment; group 1 is the drive, group 2
   * the optional rest.
   */
  private static final Pattern USER_DRIVE = Pattern.compile("^/Users/(?:[^/]+___/){0,3}[^/]+/(Private|Public)(/.*)?$");

  /**
   * Matches a parent folder inside a space's Documents drive; group 1 is the optional part below
   * Documents.
   */
  private static final Pattern SPACE_DRIVE = Pattern.compile("^/Groups/spaces/[^/]+/Documents(/.*)?$");

  private static final String PUBLIC_FOLDER = "Public";

  private RecycleBinEntityBuilder() {
  }

  /** @param viewable whether the document of the item may be viewed */
  public static RecycleBinItemEntity toItemEntity(RecycleBinItem item, boolean viewable, IdentityManager identityManager) {
    RecycleBinItemEntity entity = new RecycleBinItemEntity();
    entity.setId(item.getId());
    entity.setName(item.getName());
    entity.setFolder(item.isFolder());
    entity.setShortcut(item.isShortcut());
    entity.setTargetFolder(item.isTargetFolder());
    entity.setMimeType(item.getMimeType());
    entity.setSize(item.getSize());
    entity.setDeletedDate(item.getDeletedDate());
    entity.setDeletedBy(toUser(item.getDeletedBy(), identityManager));
    String location = toOriginalLocation(item.getRestorePath(), item.getRestoreFolderTitles());
    entity.setOriginalLocation(location == null ? null : new RecycleBinLocationEntity(location));
    // Folders and shortcuts are never viewable, even when the caller allows it.
    entity.setCanView(viewable && ! item.isFolder() && ! item.isShortcut());
    // The document id is only exposed for items that can be viewed.
    entity.setDocumentId(entity.isCanView() ? item.getDocumentId() : null);
    return entity;
  }

  /**
   * Rebuilds the location of the parent folder of the restore point, relative to its user or
   * space drive.
   */
  public static String toOriginalLocation(String restorePath) {
    return toOriginalLocation(restorePath, null);
  }

  /**
   * Rebuilds the location of the parent folder of the restore point, relative to its user or
   * space drive, naming each folder inside the drive after its title when one is known.
   *
   * @param restorePath the restore point, as taken from the Recycle Bin
   * @param folderTitles the title of each segment of the parent folder path of
   *        {@code restorePath}, or {@code null} when unknown
   */
  public static String toOriginalLocation(String restorePath, List<String> folderTitles) {
    if (StringUtils.isBlank(restorePath)) {
      return null;
    }
    // The last '/' separates the item name from its parent folder; if there is no slash, or the
    // only slash is the leading one, the parent becomes "/", which matches neither drive.
    int nameIndex = restorePath.lastIndexOf('/');
    String folder = nameIndex <= 0 ? "/" : restorePath.substring(0, nameIndex);
    Matcher userDrive = USER_DRIVE.matcher(folder);
    if (userDrive.matches()) {
      // For "/Users/j___/jo___/joe/Public/Docs/a.txt", the folder is ".../joe/Public/Docs" and
      // group 2 is "/Docs".
      String inDrive = toTitles(folder, StringUtils.defaultString(userDrive.group(2)), folderTitles);
      // Public keeps its drive prefix ("/Public/Docs", or "/Public" at the drive root), while
      // Private hides it ("/Docs", or "/" at the root).
      return PUBLIC_FOLDER.equals(userDrive.group(1)) ? "/" + PUBLIC_FOLDER + inDrive
                                                      : StringUtils.defaultIfEmpty(inDrive, "/");
    }
    Matcher spaceDrive = SPACE_DRIVE.matcher(folder);
    if (spaceDrive.matches()) {
      // "/Groups/spaces/team/Documents/Plans/x.odt" gives "/Plans", and a file directly in
      // Documents gives "/".
      return StringUtils.defaultIfEmpty(toTitles(folder, StringUtils.defaultString(spaceDrive.group(1)), folderTitles), "/");
    }
    // Paths outside both drives are returned as their raw parent folder.
    return folder;
  }

  private static String toTitles(String folder, String inDrive, List<String> folderTitles) {
    String[] names = StringUtils.split(folder, '/');
    // Titles are used only when there is exactly one per folder segment; otherwise the raw
    // in-drive path is kept.
    if (inDrive.isEmpty() || folderTitles == null || folderTitles.size() != names.length) {
      return inDrive;
    }
    StringBuilder titled = new StringBuilder();
    int folders = StringUtils.split(inDrive, '/').length;
    // Only the trailing in-drive segments are rebuilt: with 7 segments and in-drive "/Docs", only
    // index 6 is read, and a blank title falls back to the segment name.
    for (int i = names.length - folders ; i < names.length ; i++) {
      titled.append('/').append(StringUtils.defaultIfBlank(folderTitles.get(i), names[i]));
    }
    return titled.toString();
  }

  public static RecycleBinDriveEntity toDriveEntity(RecycleBinDrive drive,
                                                    IdentityManager identityManager,
                                                    SpaceService spaceService) {
    RecycleBinDriveEntity entity = new RecycleBinDriveEntity();
    entity.setOwnerIdentityId(drive.getOwnerId());
    entity.setSize(drive.getItemsSize());
    entity.setItemsCount(drive.getItemsCount());

    Identity owner = identityManager.getIdentity(String.valueOf(drive.getOwnerId()));
    // An owner id that resolves to no identity yields a deleted drive with no type, name or
    // avatar.
    if (owner == null) {
      entity.setDeleted(true);
      return entity;
    }
    entity.setDeleted(owner.isDeleted());
    if (owner.isSpace()) {
      entity.setType("SPACE");
      Space space = spaceService.getSpaceByPrettyName(owner.getRemoteId());
      // A space identity whose space is gone is reported deleted, named after the identity or its
      // remote id.
      if (space == null) {
        entity.setDeleted(true);
        entity.setName(getFullName(owner, owner.getRemoteId()));
      } else {
        entity.setName(space.getDisplayName());
        entity.setAvatarUrl(space.getAvatarUrl());
      }
    } else {
      entity.setType("USER");
      entity.setName(getFullName(owner, owner.getRemoteId()));
      entity.setAvatarUrl(owner.getProfile() == null ? null : owner.getProfile().getAvatarUrl());
    }
    return entity;
  }

  private static RecycleBinUserEntity toUser(String username, IdentityManager identityManager) {
    if (StringUtils.isBlank(username)) {
      return null;
    }
    // When the identity, its profile or its full name is missing, the display name falls back to
    // the username.
    return new RecycleBinUserEntity(username, getFullName(identityManager.getOrCreateUserIdentity(username), username));
  }

  private static String getFullName(Identity identity, String fallback) {
    String fullName = identity == null || identity.getProfile() == null ? null : identity.getProfile().getFullName();
    return StringUtils.isBlank(fullName) ? fallback : fullName;
  }

}
