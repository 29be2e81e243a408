package org.welvelix.documents.model;

/**
 * One heading of the document outline.
 *
 * @param index the heading's position in reading order
 * @param level the heading depth
 * @param title the heading text
 * @param offset the character offset into the extracted text where the
 *               heading starts
 * @param page   the source page the heading sits on, or {@code null} when
 *               unknown
 */
public record DocumentOutlineEntry(int index, int level, String title, long offset, Integer page) {
}
