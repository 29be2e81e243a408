/*
 * Tests the store that stages a chunked upload on disk piece by piece until its declared size is
 * reached. Each test builds a fresh store over a temporary folder with a manual clock, so expiry
 * is checked by moving time rather than by waiting. start opens an upload for a user, and append
 * takes numbered pieces in order. When the received bytes reach the declared size the upload turns
 * to filing, and filed or failed then ends it. The tests also cover refused resends, ownership,
 * size and count bounds, and how the staging directory is cleaned, locked down, rebuilt or given
 * up.
 */
package org.welvelix.documents.mcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;

import org.welvelix.documents.constant.UploadConflictAction;
import org.welvelix.documents.mcp.model.ChunkedUpload;
import org.welvelix.documents.mcp.model.DocumentModel;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Unit tests for {@link ChunkedUploadStore} : the in-order staging, the exact resends, the
 * documents filed, and the bound on how much and how long an upload can hold.
 */
public class ChunkedUploadStoreTest {

  /** The clock of the test, advanced, rather than waited on. */
  private static final class MovingClock extends Clock {

    /**
     * A fixed starting instant makes every duration in the tests exact; only advance moves it.
     */
    private Instant now = Instant.parse("2026-10-20T10:00:00Z");

    void advance(Duration duration) {
      now = now.plus(duration);
    }

    @Override
    public ZoneId getZone() {
      return ZoneId.of("UTC");
    }

    @Override
    public Clock withZone(ZoneId zone) {
      // Returns itself, so a clock derived for another zone still reads the same moving instant.
      return this;
    }

    @Override
    public Instant instant() {
      return now;
    }

  }

  /**
   * The JUnit 4 rule gives each test a new root folder and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder   temporaryFolder = new TemporaryFolder();

  private final MovingClock clock = new MovingClock();

  private ChunkedUploadStore newStore() throws IOException {
    // From the tests below: a file holds at most 10 bytes, a user has at most 2 uploads in
    // progress, and an upload idle for 30 minutes expires.
    return new ChunkedUploadStore(10, 2, Duration.ofMinutes(30), clock, temporaryFolder.getRoot()
                                                                                       .toPath()
                                                                                       .resolve("uploads"));
  }

  private static ChunkedUpload start(ChunkedUploadStore store, String userName, long size) {
    // Only the user and the declared size vary between tests; the folder, file name and conflict
    // action stay fixed.
    return store.start(userName, "folder", "grid.xlsx", size, UploadConflictAction.KEEP_BOTH);
  }

  @Test
  public void piecesInOrderMakeTheFileOnce() throws Exception {
    ChunkedUploadStore store = newStore();
    ChunkedUpload upload = start(store, "john", 4);

    // The first piece of 2 bytes leaves 2 of the 4 declared, so the upload is not filing yet.
    assertFalse(store.append("john", upload.id(), 0, new byte[] { 1, 2 }).filing());
    store.append("john", upload.id(), 1, new byte[] { 3 });
    // Sending piece 1 again with the same bytes is accepted with no effect: received stays 3 and
    // nextIndex stays 2.
    ChunkedUpload repeated = store.append("john", upload.id(), 1, new byte[] { 3 });
    assertEquals(3, repeated.received());
    assertEquals(2, repeated.nextIndex());
    assertFalse(repeated.filing());

    // Index 3 skips index 2 and is refused. Index 0 with different bytes is refused too.
    assertThrows(IllegalArgumentException.class,
                 () -> store.append("john", upload.id(), 3, new byte[] { 4 }));
    assertThrows(IllegalArgumentException.class,
                 () -> store.append("john", upload.id(), 0, new byte[] { 9, 9 }));

    // Piece 2 brings received to 4, the declared size, so the upload turns to filing. It has no
    // document until filed is called, and the staged file holds the pieces joined in order.
    ChunkedUpload complete = store.append("john", upload.id(), 2, new byte[] { 4 });
    assertTrue(complete.filing());
    assertNull(complete.document());
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(complete.file()));
  }

  @Test
  public void anotherPieceUnderTheLastNumberIsRefused() throws Exception {
    ChunkedUploadStore store = newStore();
    ChunkedUpload upload = start(store, "john", 6);

    store.append("john", upload.id(), 0, new byte[] { 1, 2 });
    // Piece 0 sent again with different bytes (1,3 rather than 1,2) is refused, with a message
    // that names the differing content.
    IllegalArgumentException refusal =
                                   assertThrows(IllegalArgumentException.class,
                                                () -> store.append("john",
                                                                   upload.id(),
                                                                   0,
                                                                   new byte[] { 1, 3 }));
    assertTrue(refusal.getMessage().contains("another content"));

    // the next piece is still taken, and the upload moves on
    ChunkedUpload next = store.append("john", upload.id(), 1, new byte[] { 3 });
    assertEquals(3, next.received());
    assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(next.file()));
  }

  @Test
  public void theLastPieceSentAgainReturnsTheFiledDocument() throws Exception {
    ChunkedUploadStore store = newStore();
    ChunkedUpload upload = start(store, "john", 2);

    // One piece of 2 bytes completes an upload of declared size 2.
    ChunkedUpload complete = store.append("john", upload.id(), 0, new byte[] { 1, 2 });
    // a resend while the filing runs is refused
    assertThrows(IllegalStateException.class,
                 () -> store.append("john", upload.id(), 0, new byte[] { 1, 2 }));

    DocumentModel document = mock(DocumentModel.class);
    // Filing ends the staging and attaches the document to the upload.
    store.filed(upload.id(), document);

    // After filing, the same last piece sent again returns the same document. A client that lost
    // the first answer can get the result this way.
    ChunkedUpload again = store.append("john", upload.id(), 0, new byte[] { 1, 2 });
    assertSame(document, again.document());
    assertFalse(again.filing());

    // once filed, the upload leaves no file behind and no longer takes pieces
    assertFalse(Files.exists(complete.file()));
    // A further piece after filing is refused as an argument error.
    assertThrows(IllegalArgumentException.class,
                 () -> store.append("john", upload.id(), 1, new byte[] { 3 }));
  }

  @Test
  public void anUploadThatCouldntBeFiledIsGone() throws Exception {
    ChunkedUploadStore store = newStore();
    ChunkedUpload upload = start(store, "john", 1);
    ChunkedUpload complete = store.append("john", upload.id(), 0, new byte[] { 1 });

    // A failed filing drops the upload and deletes its staged file.
    store.failed(upload.id());

    assertFalse(Files.exists(complete.file()));
    // told the same as an upload that doesn't exist
    assertThrows(IllegalArgumentException.class,
                 () -> store.append("john", upload.id(), 0, new byte[] { 1 }));
  }

  @Test
  public void anotherUsersUploadIsNotFound() throws Exception {
    ChunkedUploadStore store = newStore();
    ChunkedUpload upload = start(store, "john", 2);

    // not a better answer than the upload not being there
    IllegalArgumentException refusal =
                                   assertThrows(IllegalArgumentException.class,
                                                () -> store.append("mary",
                                                                   upload.id(),
                                                                   0,
                                                                   new byte[] { 1 }));
    assertTrue(refusal.getMessage().contains("start_document_upload"));

    // The owner's upload is untouched by the other user's refused attempt, so its first piece
    // still moves nextIndex to 1.
    assertEquals(1, store.append("john", upload.id(), 0, new byte[] { 1 }).nextIndex());
  }

  @Test
  public void theSizeBoundsTheFile() throws Exception {
    ChunkedUploadStore store = newStore();

    // A declared size of 11 is over the 10-byte bound, and a size of 0 is refused as well.
    assertThrows(IllegalArgumentException.class, () -> start(store, "john", 11));
    assertThrows(IllegalArgumentException.class, () -> start(store, "john", 0));

    ChunkedUpload upload = start(store, "john", 10);
    // 8 zero bytes are staged, leaving 2 of the 10 declared.
    store.append("john", upload.id(), 0, new byte[8]);
    // 8 bytes staged, a piece of 3 more is 11 of the 10 promised
    assertThrows(IllegalArgumentException.class,
                 () -> store.append("john", upload.id(), 1, new byte[3]));
    // nothing of the refused piece was staged
    assertEquals(8, Files.size(upload.file()));
    // 8 + 2 = 10 reaches the declared size, so the upload turns to filing.
    assertTrue(store.append("john", upload.id(), 1, new byte[2]).filing());
  }

  @Test
  public void uploadsInProgressAreBoundedAndExpire() throws Exception {
    ChunkedUploadStore store = newStore();

    ChunkedUpload first = start(store, "john", 1);
    // These two uploads reach the bound of 2 in progress for this user.
    ChunkedUpload second = start(store, "john", 1);
    // the third is refused
    assertThrows(IllegalStateException.class, () -> start(store, "john", 1));

    // the bound is on the user, another user is not asked to wait
    start(store, "mary", 1);

    // filing one frees the slot
    store.append("john", second.id(), 0, new byte[] { 1 });
    // Filing the second upload frees its slot, so the next start for the same user succeeds.
    store.filed(second.id(), mock(DocumentModel.class));
    start(store, "john", 1);

    // and one quietly abandoned expires, its file with it
    clock.advance(Duration.ofMinutes(31));
    // 31 minutes with no piece is past the 30-minute idle limit, so expire drops the first upload.
    store.expire();
    assertFalse(Files.exists(first.file()));
    // An expired upload is answered as unknown, and its slot is free again for a new start.
    assertThrows(IllegalArgumentException.class,
                 () -> store.append("john", first.id(), 0, new byte[] { 1 }));
    start(store, "john", 1);
  }

  @Test
  public void aPieceKeepsItsUploadAlive() throws Exception {
    ChunkedUploadStore store = newStore();

    ChunkedUpload upload = start(store, "john", 3);
    // Time moves 20 minutes before each call, reaching 20, 40 and 60 minutes after start; each
    // piece, the resend included, resets the idle time.
    clock.advance(Duration.ofMinutes(20));
    store.append("john", upload.id(), 0, new byte[] { 1 });
    clock.advance(Duration.ofMinutes(20));
    store.append("john", upload.id(), 0, new byte[] { 1 });
    clock.advance(Duration.ofMinutes(20));
    // 60 minutes after it was started, but only 20 after the last piece, a resend included
    assertEquals(2, store.append("john", upload.id(), 1, new byte[] { 2 }).received());
  }

  @Test
  public void theDirectoryIsEmptiedOfAnEarlierRunsPieces() throws Exception {
    // Simulates files left from an earlier run. Building the store deletes the leftover
    // upload-*.part file and keeps any other file there.
    Path directory = Files.createDirectories(temporaryFolder.getRoot().toPath()
                                                            .resolve("uploads"));
    Path leftOver = Files.writeString(directory.resolve("upload-1.part"), "left");
    Path other = Files.writeString(directory.resolve("keep.txt"), "other");

    newStore();

    assertFalse(Files.exists(leftOver));
    assertTrue(Files.exists(other));
  }

  @Test
  public void theDirectoryIsThisUsersOnly() throws Exception {
    // a filesystem without POSIX permissions has nothing to harden to begin with
    Assume.assumeTrue(FileSystems.getDefault()
                                 .supportedFileAttributeViews()
                                 .contains("posix"));

    // ownDirectory creates the directory with permissions rwx------, so only the owning user can
    // read or enter it.
    Path created = ChunkedUploadStore.ownDirectory(temporaryFolder.getRoot().toPath()
                                                                  .resolve("uploads"));
    assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(created)));

    // a symlink put there is not used, nor what its target holds deleted
    Path target = Files.createDirectories(temporaryFolder.getRoot().toPath()
                                                         .resolve("elsewhere"));
    Path leftInTarget = Files.writeString(target.resolve("upload-2.part"), "someone else's");
    Path link = Files.createSymbolicLink(temporaryFolder.getRoot().toPath()
                                                        .resolve("linked"), target);

    // The store is handed a symlink. Its upload must land neither under the link nor under the
    // link's target, and the earlier .part file in the target must survive.
    ChunkedUploadStore store = new ChunkedUploadStore(10,
                                                      2,
                                                      Duration.ofMinutes(30),
                                                      clock,
                                                      link);
    ChunkedUpload upload = start(store, "john", 1);

    assertTrue(Files.exists(leftInTarget));
    assertFalse(upload.file().startsWith(link));
    // compared under their real location, the symlinked temporary folder differs only in appearance
    assertFalse(upload.file().toRealPath().startsWith(target.toRealPath()));

    // The upload file lies outside the temporary folder, so the test deletes it and its directory
    // itself.
    Files.deleteIfExists(upload.file());
    Files.deleteIfExists(upload.file().getParent());
  }

  @Test
  public void aDirectoryRemovedWhileRunningIsPreparedAgain() throws Exception {
    ChunkedUploadStore store = newStore();
    Path directory = temporaryFolder.getRoot().toPath().resolve("uploads");
    // The directory is deleted after the store was built.
    Files.delete(directory);

    // Starting an upload creates the directory again and stages the file inside it.
    ChunkedUpload upload = start(store, "john", 1);

    assertTrue(Files.isDirectory(directory));
    assertTrue(upload.file().startsWith(directory));
  }

  @Test
  public void aUserThatCantBeResolvedDoesntPreventTheStore() throws Exception {
    Path directory = Files.createDirectories(temporaryFolder.getRoot().toPath().resolve("uploads"));
    String userName = System.getProperty("user.name");
    // A user.name that cannot be resolved makes hardening the directory fail. The finally block
    // restores the real name so later tests are unaffected.
    System.setProperty("user.name", "no-such-user-" + System.nanoTime());
    ChunkedUploadStore store;
    try {
      // hardening is a detail, not a condition of the service coming up
      store = newStore();
    } finally {
      System.setProperty("user.name", userName);
    }

    ChunkedUpload upload = start(store, "john", 1);
    // The store still comes up but stages its files outside the requested directory.
    assertFalse(upload.file().startsWith(directory));

    Files.deleteIfExists(upload.file());
    Files.deleteIfExists(upload.file().getParent());
  }

  @Test
  public void aDirectoryThatCantBePreparedRefusesTheUploadsOnly() throws Exception {
    // A path under a regular file can never be created as a directory.
    Path file = Files.writeString(temporaryFolder.getRoot().toPath().resolve("a-file"),
                                  "not a directory");
    ChunkedUploadStore store = new ChunkedUploadStore(10,
                                                      2,
                                                      Duration.ofMinutes(30),
                                                      clock,
                                                      file.resolve("uploads"));

    // The constructor succeeds, but every start is refused with "can't be prepared".
    IllegalStateException notReady = assertThrows(IllegalStateException.class,
                                                  () -> start(store, "john", 1));
    assertTrue(notReady.getMessage().contains("can't be prepared"));
  }

}
