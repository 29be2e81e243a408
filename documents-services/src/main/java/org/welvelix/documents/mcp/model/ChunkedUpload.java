/*
 * Holds one resumable upload's progress as an immutable snapshot: the target folder, name and
 * expected size, the temporary file, bytes and pieces received so far, the last piece digest and a
 * last-touched time. Each transition method builds a new instance that copies every component
 * except the ones it changes, so callers must store the returned value in place of the old one. A
 * normal run is a series of withPiece calls until filing turns true, touchedAt calls in between to
 * refresh the time, and a final filedAs once a document exists.
 */
package org.welvelix.documents.mcp.model;

import java.nio.file.Path;
import java.time.Instant;

import org.welvelix.documents.constant.UploadConflictAction;

/**
 * Here filing is true only when received equals size exactly, and document stays null until
 * filedAs supplies it.
 */
public record ChunkedUpload(
                            String id,
                            String userName,
                            String folderId,
                            String name,
                            long size,
                            UploadConflictAction conflictAction,
                            Path file,
                            long received,
                            int nextIndex,
                            String lastPieceDigest,
                            Instant touched,
                            boolean filing,
                            DocumentModel document) {

  /**
   * New state after appending {@code length} bytes, stamped with the piece
   * {@code digest} and marked for filing once all {@code size} bytes have
   * arrived.
   */
  public ChunkedUpload withPiece(int length, String digest, Instant now) {
    // With size 10, received 6 and length 4, totalReceived is 10, so filing becomes true; the
    // equality is exact, so a total that passes size leaves filing false.
    long totalReceived = received + length;
    // The piece index moves on by one, the digest and time are replaced, and document is reset to
    // null with each new piece.
    return new ChunkedUpload(id,
                             userName,
                             folderId,
                             name,
                             size,
                             conflictAction,
                             file,
                             totalReceived,
                             nextIndex + 1,
                             digest,
                             now,
                             totalReceived == size,
                             null);
  }

  /** New state with only the last-touched timestamp refreshed. */
  public ChunkedUpload touchedAt(Instant now) {
    // The byte count, piece index, filing flag and document are carried over unchanged.
    return new ChunkedUpload(id,
                             userName,
                             folderId,
                             name,
                             size,
                             conflictAction,
                             file,
                             received,
                             nextIndex,
                             lastPieceDigest,
                             now,
                             filing,
                             document);
  }

  /**
   * New state marking the upload as filed with the assigned {@code document}.
   */
  public ChunkedUpload filedAs(DocumentModel filed, Instant now) {
    // Filing is cleared and the document attached, while received, nextIndex and the digest keep
    // their values.
    return new ChunkedUpload(id,
                             userName,
                             folderId,
                             name,
                             size,
                             conflictAction,
                             file,
                             received,
                             nextIndex,
                             lastPieceDigest,
                             now,
                             false,
                             filed);
  }
}
