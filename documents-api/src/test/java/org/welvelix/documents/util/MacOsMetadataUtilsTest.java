/*
 * Checks MacOsMetadataUtils.isMacOsMetadata against two path lists: every path in the first must
 * be flagged as macOS metadata, and every path in the second must pass as user content. Together
 * they show that matching works on whole path segments and accepts both slash and backslash
 * separators.
 */
package org.welvelix.documents.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MacOsMetadataUtilsTest {

  /**
   * Flagged: a __MACOSX segment at any depth, and a last segment that is .DS_Store or starts with
   * ._, each allowed one trailing slash; the bare prefix ._ counts as well.
   */
  @ParameterizedTest
  @ValueSource(strings = {
                          "__MACOSX",
                          "__MACOSX/",
                          "__MACOSX/folderX/._doc.txt",
                          "folderX/__MACOSX/info.txt",
                          "folderX\\__MACOSX\\info.txt",
                          ".DS_Store",
                          "folderX/.DS_Store",
                          "folderX\\.DS_Store",
                          "._doc.txt",
                          "folderX/sub/._note.txt",
                          "folderX\\._doc.txt",
                          "folderX/._sub/",
                          "folderX/.DS_Store/",
                          "._",
                          "folderX/._"
  })
  void isMacOsMetadataForMacOsMetadataPaths(String path) {
    assertTrue(MacOsMetadataUtils.isMacOsMetadata(path));
  }

  /**
   * Kept: names that only contain or extend a marker, other dot files, and files inside a ._ or
   * .DS_Store folder, since those two markers count only as the last segment.
   */
  @ParameterizedTest
  @ValueSource(strings = {
                          "doc.txt",
                          "folderX/doc.txt",
                          "folderX/a._b.txt",
                          "folderX/my__MACOSX.txt",
                          "folderX/__MACOSX_notes/c.txt",
                          "folderX/.DS_Store.txt",
                          "folderX/.gitignore",
                          ".hidden",
                          "folderX/._sub/doc.txt",
                          "folderX/.DS_Store/doc.txt"
  })
  void isNotMacOsMetadataForUserContent(String path) {
    assertFalse(MacOsMetadataUtils.isMacOsMetadata(path));
  }

}
