/*
 * Checks how RecycleBinEntityBuilder turns recycle bin items and drives into REST entities, and
 * how it turns a stored restore path into a folder location relative to its drive. Identity and
 * space lookups go through an IdentityManager and a SpaceService that are mocked again before
 * every test, so each test stubs only the owners it needs. Any lookup a test leaves unstubbed
 * returns Mockito's default of null, which the tests use for unknown deleters, unknown owners and
 * vanished spaces. Two helpers build a sample item and a mocked identity with a mocked profile.
 */
package org.welvelix.documents.rest.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import java.util.List;

import org.welvelix.documents.model.RecycleBinDrive;
import org.welvelix.documents.model.RecycleBinItem;
import org.welvelix.documents.rest.model.RecycleBinDriveEntity;
import org.welvelix.documents.rest.model.RecycleBinItemEntity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecycleBinEntityBuilderTest {

  /**
   * Mocked in setUp before every test, so stubbings and recorded calls never carry over; the
   * never() check on deleter lookups relies on this.
   */
  private IdentityManager identityManager;

  /**
   * Unstubbed space names resolve to null, which the deleted-owner test relies on for a space that
   * no longer exists.
   */
  private SpaceService    spaceService;

  @BeforeEach
  void setUp() {
    identityManager = mock(IdentityManager.class);
    spaceService = mock(SpaceService.class);
  }

  /**
   * The second argument of toItemEntity is the caller's permission to view; here it is granted, so
   * the document id is expected in the entity.
   */
  @Test
  void anItemIsListedWithWhatWasRecordedAndTheCurrentNameOfWhoDeletedIt() {
    Identity mary = identity(false, "mary", "Mary Smith", null, false);
    when(identityManager.getOrCreateUserIdentity("mary")).thenReturn(mary);

    RecycleBinItem item = item();
    RecycleBinItemEntity entity = RecycleBinEntityBuilder.toItemEntity(item, true, identityManager);

    assertEquals("item-id", entity.getId());
    assertEquals("Report.docx", entity.getName());
    assertFalse(entity.isFolder());
    assertEquals("application/msword", entity.getMimeType());
    assertEquals(12L, entity.getSize());
    // The recorded deletion time comes back boxed as a Long, so it is compared with a Long rather
    // than a primitive.
    assertEquals(Long.valueOf(1234L), entity.getDeletedDate());
    // The username stays the one stored on the item, while the full name comes from the identity's
    // profile at build time.
    assertEquals("mary", entity.getDeletedBy().getUsername());
    assertEquals("Mary Smith", entity.getDeletedBy().getFullName());
    // The restore path ends in "/Private/Projects/2026/report.docx" under john's home, so dropping
    // the home prefix and the file name leaves "/Projects/2026".
    assertEquals("/Projects/2026", entity.getOriginalLocation().getPath());
    assertTrue(entity.isCanView());
    assertEquals("document-id", entity.getDocumentId());
  }

  @Test
  void theIdOfTheDocumentIsGivenOnlyToWhoMayOpenIt() {
    // Without the view permission the entity hides both the flag and the document id, even for a
    // plain file.
    RecycleBinItemEntity inDrive = RecycleBinEntityBuilder.toItemEntity(item(), false, identityManager);
    assertFalse(inDrive.isCanView());
    assertNull(inDrive.getDocumentId());

    RecycleBinItem folder = item();
    // A folder never gets a viewable document id, even when the permission is granted.
    folder.setFolder(true);
    RecycleBinItemEntity folderEntity = RecycleBinEntityBuilder.toItemEntity(folder, true, identityManager);
    assertTrue(folderEntity.isFolder());
    assertFalse(folderEntity.isCanView());
    assertNull(folderEntity.getDocumentId());

    RecycleBinItem shortcut = item();
    shortcut.setShortcut(true);
    RecycleBinItemEntity shortcutEntity = RecycleBinEntityBuilder.toItemEntity(shortcut, true, identityManager);
    assertTrue(shortcutEntity.isShortcut());
    assertFalse(shortcutEntity.isCanView());
    assertNull(shortcutEntity.getDocumentId());

    // Folder and shortcut flags are independent: marking an item as a folder does not mark it as a
    // shortcut.
    assertFalse(folderEntity.isShortcut());

    // The same shortcut item is changed after shortcutEntity was built; the assertion on
    // shortcutEntity below shows the earlier entity still reports no target folder.
    shortcut.setTargetFolder(true);
    RecycleBinItemEntity folderShortcutEntity = RecycleBinEntityBuilder.toItemEntity(shortcut, true, identityManager);
    assertTrue(folderShortcutEntity.isTargetFolder());
    // A shortcut that targets a folder is not itself listed as a folder.
    assertFalse(folderShortcutEntity.isFolder());
    assertFalse(folderShortcutEntity.isCanView());
    assertFalse(shortcutEntity.isTargetFolder());
  }

  @Test
  void whoDeletedAnItemIsEmptyWhenItWasNotRecordedAndNamedByTheUsernameWhenNoNameIsKnown() {
    RecycleBinItem unknown = item();
    // With no recorded deleter and no restore path, both derived fields are null and no identity
    // lookup is made at all.
    unknown.setDeletedBy(null);
    unknown.setRestorePath(null);
    RecycleBinItemEntity entity = RecycleBinEntityBuilder.toItemEntity(unknown, true, identityManager);
    assertNull(entity.getDeletedBy());
    assertNull(entity.getOriginalLocation());
    verify(identityManager, never()).getOrCreateUserIdentity(anyString());

    RecycleBinItem anonymous = item();
    // No identity is stubbed for "mary" yet, so the lookup yields null and the full name falls
    // back to the username.
    assertEquals("mary",
                 RecycleBinEntityBuilder.toItemEntity(anonymous, true, identityManager).getDeletedBy().getFullName());

    // A blank full name of " " counts as no name, so the username is used again.
    Identity nameless = identity(false, "mary", " ", null, false);
    when(identityManager.getOrCreateUserIdentity("mary")).thenReturn(nameless);
    assertEquals("mary",
                 RecycleBinEntityBuilder.toItemEntity(anonymous, true, identityManager).getDeletedBy().getFullName());

    // A bare Identity mock returns a null profile, and the full name still falls back to the
    // username.
    Identity noProfile = mock(Identity.class);
    when(identityManager.getOrCreateUserIdentity("mary")).thenReturn(noProfile);
    assertEquals("mary",
                 RecycleBinEntityBuilder.toItemEntity(anonymous, true, identityManager).getDeletedBy().getFullName());
  }

  /**
   * toOriginalLocation takes the full stored path of the document, drops its file name, and strips
   * everything up to the root of the drive that holds it.
   */
  @Test
  void theOriginalLocationIsTheFolderFromTheRootOfItsDrive() {
    // A user's drive is its Private plus the Public ones.
    assertEquals("/Projects/2026",
                 RecycleBinEntityBuilder.toOriginalLocation("/Users/j___/jo___/joh___/john/Private/Projects/2026/report.docx"));
    assertEquals("/", RecycleBinEntityBuilder.toOriginalLocation("/Users/j___/jo___/joh___/john/Private/report.docx"));
    // A space's drive is its Documents.
    assertEquals("/Plans", RecycleBinEntityBuilder.toOriginalLocation("/Groups/spaces/sales/Documents/Plans/q1.xlsx"));
    assertEquals("/", RecycleBinEntityBuilder.toOriginalLocation("/Groups/spaces/sales/Documents/q1.xlsx"));
    // A 'Private' nested inside the drive is relative to its root, not to the user's own.
    assertEquals("/Private/Documents",
                 RecycleBinEntityBuilder.toOriginalLocation("/Users/j___/jo___/joh___/john/Private/Private/Documents/a.txt"));
    // A Public folder is part of the drive: its location starts with "Public".
    assertEquals("/Public", RecycleBinEntityBuilder.toOriginalLocation("/Users/j___/jo___/joh___/john/Public/a.txt"));
    assertEquals("/Public/Photos",
                 RecycleBinEntityBuilder.toOriginalLocation("/Users/j___/jo___/joh___/john/Public/Photos/a.png"));
    // Homes with fewer levels under /Users are recognised too: the user name may follow one, two
    // or three prefix segments.
    assertEquals("/Docs", RecycleBinEntityBuilder.toOriginalLocation("/Users/b___/bo___/bob/Private/Docs/a.txt"));
    assertEquals("/", RecycleBinEntityBuilder.toOriginalLocation("/Users/a___/al/Private/a.txt"));
    assertEquals("/Public", RecycleBinEntityBuilder.toOriginalLocation("/Users/x/Public/a.txt"));
    // Neither a user's "Private" nor a space's "Documents": the drive cannot be found.
    assertEquals("/Users/shared/team/Private/x",
                 RecycleBinEntityBuilder.toOriginalLocation("/Users/shared/team/Private/x/a.txt"));
    // Outside of any drive, the whole folder path is kept.
    assertEquals("/Users/j___/jo___/joh___/john",
                 RecycleBinEntityBuilder.toOriginalLocation("/Users/j___/jo___/joh___/john/a.txt"));
    // A "Private" that is not in user home position is not the user's one.
    assertEquals("/Users/j___/jo___/joh___/john/Other/Private",
                 RecycleBinEntityBuilder.toOriginalLocation("/Users/j___/jo___/joh___/john/Other/Private/a.txt"));
    // Documents counts as a space drive only under /Groups/spaces/<space>; under
    // /Groups/platform/users it does not.
    assertEquals("/Groups/platform/users/Documents",
                 RecycleBinEntityBuilder.toOriginalLocation("/Groups/platform/users/Documents/a.txt"));
    assertEquals("/sites", RecycleBinEntityBuilder.toOriginalLocation("/sites/a.txt"));
    // A document at the root is located at "/".
    assertEquals("/", RecycleBinEntityBuilder.toOriginalLocation("/a.txt"));
    // Null and blank paths both give a null location rather than "/".
    assertNull(RecycleBinEntityBuilder.toOriginalLocation(null));
    assertNull(RecycleBinEntityBuilder.toOriginalLocation(" "));
  }

  /**
   * The two-argument form takes display names aligned by index with the path segments, file name
   * excluded, and uses them for the folders kept in the location.
   */
  @Test
  void theFoldersOfTheOriginalLocationAreNamedAsTheDocumentsShowThem() {
    // The folders are stored in an encoded form, displayed under their real name.
    String inSpace = "/Groups/spaces/sales/Documents/plans_2026/q_1/report.docx";
    // Six names for six folder segments: "plans_2026" at index 4 becomes "Plans 2026" and "q_1" at
    // index 5 becomes "Q 1".
    List<String> names = List.of("Groups", "spaces", "sales", "Documents", "Plans 2026", "Q 1");
    assertEquals("/Plans 2026/Q 1", RecycleBinEntityBuilder.toOriginalLocation(inSpace, names));

    names = List.of("Users", "j___", "jo___", "joh___", "john", "Private", "Projets 2026");
    assertEquals("/Projets 2026",
                 RecycleBinEntityBuilder.toOriginalLocation("/Users/j___/jo___/joh___/john/Private/projets_2026/a.txt", names));
    // Display names may hold non-ASCII text; "photos_ete" is shown with its accented display name.
    assertEquals("/Public/Photos \u00e9t\u00e9",
                 RecycleBinEntityBuilder.toOriginalLocation("/Users/x/Public/photos_ete/a.png",
                                                            List.of("Users", "x", "Public", "Photos \u00e9t\u00e9")));

    // A document at the root of its drive is located at "/".
    assertEquals("/",
                 RecycleBinEntityBuilder.toOriginalLocation("/Groups/spaces/sales/Documents/q1.xlsx",
                                                            List.of("Groups", "spaces", "sales", "Documents")));

    // A missing name falls back to the encoded one.
    assertEquals("/plans_2026/Q 1",
                 RecycleBinEntityBuilder.toOriginalLocation(inSpace,
                                                            List.of("Groups", "spaces", "sales", "Documents", " ", "Q 1")));
    // Two names for six folders do not line up with the path, so none of them is used, not even by
    // matching from the end.
    assertEquals("/plans_2026/q_1", RecycleBinEntityBuilder.toOriginalLocation(inSpace, List.of("Plans 2026", "Q 1")));
    assertEquals("/plans_2026/q_1", RecycleBinEntityBuilder.toOriginalLocation(inSpace, null));

    // Outside of any drive, the stored folder names are kept.
    assertEquals("/sites/shared",
                 RecycleBinEntityBuilder.toOriginalLocation("/sites/shared/a.txt", List.of("sites", "Shared")));

    // A null path gives null even when a names list is supplied.
    assertNull(RecycleBinEntityBuilder.toOriginalLocation(null, List.of()));
  }

  @Test
  void aDriveIsListedWithTheNameAndTheAvatarOfItsOwner() {
    Identity john = identity(false, "john", "John Doe", "/avatar/john", false);
    // The space identity's profile carries "/avatar/identity", but the drive entity is expected to
    // take the name and avatar from the Space found by the identity's remote id.
    Identity sales = identity(true, "sales", "sales", "/avatar/identity", false);
    when(identityManager.getIdentity("7")).thenReturn(john);
    when(identityManager.getIdentity("20")).thenReturn(sales);

    Space space = new Space();
    space.setDisplayName("Sales Team");
    space.setAvatarUrl("/avatar/sales");
    when(spaceService.getSpaceByPrettyName("sales")).thenReturn(space);

    // The drive is built from owner identity id 7, size 150 and item count 3; the owner is looked
    // up by the id as the string "7".
    RecycleBinDriveEntity user =
                               RecycleBinEntityBuilder.toDriveEntity(new RecycleBinDrive(7, 150, 3), identityManager, spaceService);
    assertEquals(7, user.getOwnerIdentityId());
    assertEquals("USER", user.getType());
    assertEquals("John Doe", user.getName());
    assertEquals("/avatar/john", user.getAvatarUrl());
    assertEquals(150, user.getSize());
    assertEquals(3, user.getItemsCount());
    assertFalse(user.isDeleted());

    RecycleBinDriveEntity ofSpace =
                                  RecycleBinEntityBuilder.toDriveEntity(new RecycleBinDrive(20, 70, 1),
                                                                        identityManager,
                                                                        spaceService);
    assertEquals(20, ofSpace.getOwnerIdentityId());
    assertEquals("SPACE", ofSpace.getType());
    assertEquals("Sales Team", ofSpace.getName());
    assertEquals("/avatar/sales", ofSpace.getAvatarUrl());
    assertFalse(ofSpace.isDeleted());
  }

  @Test
  void aDriveWhoseOwnerWasDeletedKeepsItsLastKnownNameAndSaysSo() {
    Identity deletedUser = identity(false, "paul", "Paul Gone", null, true);
    // This space identity is not itself deleted, but no Space is stubbed for "old", so the drive
    // is expected to be flagged deleted while keeping the profile's name.
    Identity goneSpace = identity(true, "old", "Old Team", null, false);
    // An identity without a profile.
    Identity bare = mock(Identity.class);
    // With no profile, the drive name falls back to the identity's remote id and the avatar stays
    // null.
    when(bare.getRemoteId()).thenReturn("bare");

    when(identityManager.getIdentity("8")).thenReturn(deletedUser);
    when(identityManager.getIdentity("21")).thenReturn(goneSpace);
    when(identityManager.getIdentity("9")).thenReturn(bare);

    RecycleBinDriveEntity user =
                               RecycleBinEntityBuilder.toDriveEntity(new RecycleBinDrive(8, 10, 1), identityManager, spaceService);
    assertEquals("USER", user.getType());
    assertEquals("Paul Gone", user.getName());
    assertTrue(user.isDeleted());

    RecycleBinDriveEntity ofSpace =
                                  RecycleBinEntityBuilder.toDriveEntity(new RecycleBinDrive(21, 10, 1),
                                                                        identityManager,
                                                                        spaceService);
    assertEquals("SPACE", ofSpace.getType());
    assertEquals("Old Team", ofSpace.getName());
    assertNull(ofSpace.getAvatarUrl());
    assertTrue(ofSpace.isDeleted());

    RecycleBinDriveEntity noProfile =
                                    RecycleBinEntityBuilder.toDriveEntity(new RecycleBinDrive(9, 10, 1),
                                                                          identityManager,
                                                                          spaceService);
    assertEquals("bare", noProfile.getName());
    assertNull(noProfile.getAvatarUrl());

    // Id 99 is unstubbed, so no identity is found: type and name are null and the drive counts as
    // deleted, while id, size and count still come from the drive record.
    RecycleBinDriveEntity unknown =
                                  RecycleBinEntityBuilder.toDriveEntity(new RecycleBinDrive(99, 10, 2),
                                                                        identityManager,
                                                                        spaceService);
    assertEquals(99, unknown.getOwnerIdentityId());
    assertEquals(10, unknown.getSize());
    assertEquals(2, unknown.getItemsCount());
    assertNull(unknown.getType());
    assertNull(unknown.getName());
    assertTrue(unknown.isDeleted());
  }

  /**
   * Builds a new item on every call, so tests can change flags on it without affecting other
   * tests; the restore path lies in john's Private drive.
   */
  private static RecycleBinItem item() {
    RecycleBinItem item = new RecycleBinItem();
    item.setId("item-id");
    item.setDocumentId("document-id");
    item.setName("Report.docx");
    item.setMimeType("application/msword");
    item.setSize(12);
    item.setDeletedDate(1234L);
    item.setDeletedBy("mary");
    item.setRestorePath("/Users/j___/jo___/joh___/john/Private/Projects/2026/report.docx");
    return item;
  }

  /**
   * Returns a mocked identity whose profile is also a mock, so name, avatar and deleted state can
   * be set independently per test.
   */
  private static Identity identity(boolean space, String remoteId, String fullName, String avatarUrl, boolean deleted) {
    Identity identity = mock(Identity.class);
    Profile profile = mock(Profile.class);
    when(identity.isSpace()).thenReturn(space);
    when(identity.getRemoteId()).thenReturn(remoteId);
    when(identity.isDeleted()).thenReturn(deleted);
    when(identity.getProfile()).thenReturn(profile);
    when(profile.getFullName()).thenReturn(fullName);
    when(profile.getAvatarUrl()).thenReturn(avatarUrl);
    return identity;
  }

}
