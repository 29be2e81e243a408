package org.welvelix.documents.mcp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.documents.constant.UploadConflictAction;
import org.welvelix.documents.mcp.model.ChunkedUpload;
import org.welvelix.documents.mcp.model.DocumentModel;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Thread-safe in-memory registry of the not yet filed uploads in several
 * pieces. Piece bytes are stored as soon as they are received in one temporary
 * file per upload.
 *
 * All the operations are under one lock.
 */
class ChunkedUploadStore {

  private static final Log                   LOG          =
                                                 ExoLogger.getLogger(ChunkedUploadStore.class);

  private static final String                PART_SUFFIX  = ".part";

  /** rwx for the owner only: the uploads contain document bytes. */
  private static final Set<PosixFilePermission> OWNER_ONLY = PosixFilePermissions.fromString("rwx------");

  private final Map<String, ChunkedUpload> uploads         = new ConcurrentHashMap<>();

  private final long                       maxBytes;

  private final int                        maxOpenPerUser;

  private final Duration                   timeToLive;

  private final Clock                      clock;

  private final Path                       requestedDirectory;

  /** The directory in use, null when none could be prepared. */
  private Path                             directory;

  /**
   * @param maxBytes the biggest file that can be uploaded
   * @param maxOpenPerUser how many uploads can be in progress at a time for one
   *          user
   * @param timeToLive the delay of inactivity after which an upload expires
   * @param clock the time source, injectable to test expiration
   * @param directory where the pieces are stored; replaced by a fresh
   *          directory when it is not a real directory this user owns
   */
  ChunkedUploadStore(long maxBytes, int maxOpenPerUser, Duration timeToLive, Clock clock, Path directory) {
    this.maxBytes = maxBytes;
    this.maxOpenPerUser = maxOpenPerUser;
    this.timeToLive = timeToLive;
    this.clock = clock;
    this.requestedDirectory = directory;
    this.directory = prepareDirectory();
    if (this.directory != null) {
      emptyDirectory();
    }
  }

  /**
   * Both checks run before expire() and before a slot or file is taken, so a refused size never
   * touches the directory or the count of open uploads.
   */
  synchronized ChunkedUpload start(String userName, String folderId, String name, long size, UploadConflictAction conflictAction) {
    if (size <= 0) {
      throw new IllegalArgumentException("The 'size' is the file's size in bytes, more than 0.");
    }
    if (size > maxBytes) {
      throw new IllegalArgumentException(
                                         "The file is %d bytes, over the %d MB a file uploaded can be.".formatted(size,
                                                                                                                  maxBytes / 1048576));
    }

    // Expire to free the slots

    expire();
    // Only uploads without a document take a slot. Filed uploads stay in the map until they expire
    // but no longer count.
    long open = uploads.values().stream().filter(upload -> upload.userName().equals(userName) && upload.document() == null).count();
    if (open >= maxOpenPerUser) {
      throw new IllegalStateException("You already have %d uploads in progress. Send their last pieces, or wait %d minutes for them to expire.".formatted(open,
                                                                                                                                                           timeToLive.toMinutes()));
    }

    // NOFOLLOW_LINKS, so a link put in place of the directory counts as gone and the directory is
    // resolved again through ownDirectory.
    if (directory == null || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
      directory = prepareDirectory();
      if (directory == null) {
        throw new IllegalStateException("The upload can't be started: the directory of its pieces can't be prepared on this server.");
      }
    }
    try {
      // The name ends with PART_SUFFIX so that emptyDirectory can match it after a restart.
      Path file = Files.createTempFile(directory, "upload-", PART_SUFFIX);
      ChunkedUpload upload = new ChunkedUpload(UUID.randomUUID().toString(),
                                               userName,
                                               folderId,
                                               name,
                                               size,
                                               conflictAction,
                                               file,
                                               0,
                                               0,
                                               null,
                                               clock.instant(),
                                               false,
                                               null);
      uploads.put(upload.id(), upload);
      return upload;
    } catch (IOException e) {
      throw new IllegalStateException("The upload can't be started: " + e.getMessage());
    }
  }

  /**
   * Appends a piece and reports the upload's state after.
   *
   * @param index its 0-based position
   * @throws IllegalArgumentException the upload is unknown, owned by another
   *           user, not at that position, or the piece would exceed the
   *           announced size
   */
  synchronized ChunkedUpload append(String userName, String uploadId, int index, byte[] bytes) {
    ChunkedUpload upload = get(userName, uploadId);
    String digest = digest(bytes);

    // A resent last piece, e.g. a retry after a lost answer, is accepted only with the same
    // SHA-256 content and returns the current state without writing again.
    if (index == upload.nextIndex() - 1) {
      if (!digest.equals(upload.lastPieceDigest())) {
        throw new IllegalArgumentException("Piece %d was already received with another content. Send piece %d next; to change the file, start a new upload.".formatted(index,
                                                                                                                                                                   upload.nextIndex()));
      }
      if (upload.filing()) {
        throw new IllegalStateException("Piece %d completed the file, which is being filed: send it again in a few seconds to get the document.".formatted(index));
      }
      // The same last piece is sent again: it is acknowledged again.
      return replace(upload.touchedAt(clock.instant()));
    }
    // Once filing starts or a document is recorded, only the last piece is accepted, through the
    // branch above.
    if (upload.document() != null || upload.filing()) {
      throw new IllegalArgumentException("The upload is complete: its %d pieces were received and the file is filed.".formatted(upload.nextIndex()));
    }
    if (index != upload.nextIndex()) {
      throw new IllegalArgumentException("Send the pieces in order: piece %d is expected next, not piece %d.".formatted(upload.nextIndex(),
                                                                                                                                index));
    }
    // With size 10, 8 received and a 3-byte piece, 11 > 10, so the piece is refused before any
    // write.
    if (upload.received() + bytes.length > upload.size()) {
      throw new IllegalArgumentException("Piece %d is %d bytes, but the file announced is %d bytes and %d were received: the piece would make it larger. Send the rest of the file's bytes only.".formatted(index,
                                                                                                                                                                                                 bytes.length,
                                                                                                                                                                                                 upload.size(),
                                                                                                                                                                                                 upload.received()));
    }
    // APPEND without CREATE, so writing fails if the file was deleted, e.g. by expire().
    try (OutputStream out = Files.newOutputStream(upload.file(), StandardOpenOption.APPEND)) {
      out.write(bytes);
    } catch (IOException e) {
      // A failed write can leave part of the piece in the file, so the upload is dropped rather
      // than left open to a retry.
      discard(upload);
      throw new IllegalStateException("The piece could not be stored, the upload is cancelled: " + e.getMessage());
    }
    // The received count and digest move forward only after the bytes are written.
    return replace(upload.withPiece(bytes.length, digest, clock.instant()));
  }

  /** Records the document an upload was filed as and deletes its file. */
  synchronized void filed(String uploadId, DocumentModel document) {
    ChunkedUpload upload = uploads.get(uploadId);
    if (upload != null) {
      deleteQuietly(upload.file());
      // The entry is kept with its document so that a resent last piece still gets an answer,
      // until expire() removes it.
      uploads.put(uploadId, upload.filedAs(document, clock.instant()));
    }
  }

  /** Drops an upload whose file could not be filed. */
  synchronized void failed(String uploadId) {
    ChunkedUpload upload = uploads.get(uploadId);
    if (upload != null) {
      discard(upload);
    }
  }

  /** Forgets and deletes the uploads inactive for too long. */
  synchronized void expire() {
    Instant limit = clock.instant().minus(timeToLive);
    Iterator<ChunkedUpload> iterator = uploads.values().iterator();
    while (iterator.hasNext()) {
      ChunkedUpload upload = iterator.next();
      // Uploads being filed never expire here. With a 30-minute time to live, an upload last
      // touched 31 minutes ago is removed and its file deleted.
      if (!upload.filing() && upload.touched().isBefore(limit)) {
        // Removing through the values iterator removes the map entry.
        iterator.remove();
        deleteQuietly(upload.file());
      }
    }
  }

  private ChunkedUpload get(String userName, String uploadId) {
    // Expire before looking the upload up: an upload inactive for too long is
    // gone even if not yet removed.
    expire();
    ChunkedUpload upload = StringUtils.isBlank(uploadId) ? null : uploads.get(uploadId);
    // Blank ids, unknown ids and ids of another user's upload all give the same message.
    if (upload == null || !upload.userName().equals(userName)) {
      throw new IllegalArgumentException("No upload in progress has the id %s: it expired after %d minutes without a piece, its file could not be filed, or it was started on another server of the platform. Start again with start_document_upload.".formatted(uploadId,
                                                                                                                                                                                                                                  timeToLive.toMinutes()));
    }
    return upload;
  }

  private ChunkedUpload replace(ChunkedUpload upload) {
    uploads.put(upload.id(), upload);
    return upload;
  }

  private void discard(ChunkedUpload upload) {
    uploads.remove(upload.id());
    deleteQuietly(upload.file());
  }

  /**
   * @return the directory prepared, null when none can be prepared
   */
  private Path prepareDirectory() {
    try {
      return ownDirectory(requestedDirectory);
    } catch (IllegalStateException e) {
      // start() calls this again on each new upload, so uploads resume once the directory can be
      // prepared.
      LOG.warn("The directory of the uploads in pieces can't be prepared: uploads in pieces are refused until it can", e);
      return null;
    }
  }

  /**
   * Resolves the directory the pieces are stored in into one this user can be
   * sure of. An existing directory is kept when it is a real directory this
   * user owns, secured to the owner only when the file system supports POSIX
   * attributes. Any other state of the path - a symbolic link, not this user's
   * directory, ... - is not trusted: the pieces are stored in a fresh
   * temporary directory this user created instead.
   *
   * @param requested the directory the configuration points to, created with
   *          its parents when missing
   * @return the directory to use
   */
  static Path ownDirectory(Path requested) {
    try {
      boolean posix = requested.getFileSystem().supportedFileAttributeViews().contains("posix");
      if (Files.exists(requested, LinkOption.NOFOLLOW_LINKS)) {
        // The symbolic link test comes first, so a link is never followed to check type or owner.
        if (Files.isSymbolicLink(requested) || !Files.isDirectory(requested, LinkOption.NOFOLLOW_LINKS) || !isOwnedByThisUser(requested)) {
          // Created under the default temporary directory. The constructor empties only the
          // directory in use, so earlier replacements keep their files.
          Path own = Files.createTempDirectory(requested.getFileName().toString() + "-");
          LOG.warn("The directory {} of the uploads in pieces is a link, not a directory, or not this user's: {} is used instead, which a restart does not empty",
                   requested,
                   own);
          return own;
        }
        if (posix) {
          // Permissions are reset on every run, so an existing directory is narrowed to the owner
          // as well.
          Files.setPosixFilePermissions(requested, OWNER_ONLY);
        }
        return requested;
      }
      Files.createDirectories(requested.getParent());
      if (posix) {
        // The permissions are set at creation, so the directory never exists with wider ones.
        Files.createDirectory(requested, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
      } else {
        Files.createDirectory(requested);
      }
      return requested;
    } catch (IOException e) {
      throw new IllegalStateException("The directory of the uploads in pieces " + requested + " can't be prepared", e);
    }
  }

  private static boolean isOwnedByThisUser(Path directory) {
    try {
      UserPrincipal user = directory.getFileSystem()
                                    .getUserPrincipalLookupService()
                                    .lookupPrincipalByName(System.getProperty("user.name"));
      return user.equals(Files.getOwner(directory, LinkOption.NOFOLLOW_LINKS));
    } catch (IOException e) {
      LOG.debug("The owner of {} can't be compared to this user", directory, e);
      return false;
    }
  }

  /** Removes the pieces files a previous run left behind it. */
  private void emptyDirectory() {
    if (!Files.isDirectory(directory)) {
      return;
    }
    // Only files ending with PART_SUFFIX are deleted; any other file in the directory stays.
    try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*" + PART_SUFFIX)) {
      for (Path file : files) {
        deleteQuietly(file);
      }
    } catch (IOException e) {
      LOG.warn("Could not empty the directory of the uploads in pieces {}", directory, e);
    }
  }

  private static String digest(byte[] bytes) {
    try {
      // 64 lowercase hex characters, compared as text against the last piece's digest.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is not available", e);
    }
  }

  private static void deleteQuietly(Path file) {
    try {
      Files.deleteIfExists(file);
    } catch (IOException e) {
      // A failed deletion is only logged, so the file can stay on disk until the next
      // emptyDirectory.
      LOG.debug("Could not delete the temporary upload file {}", file, e);
    }
  }
}
