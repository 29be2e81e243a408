package org.welvelix.documents.constant;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.welvelix.commons.utils.PropertyManager;

/**
 * Centralizes the file size limit enforced on uploaded documents/audios.
 * Reads the same {@code exo.social.composer.maxFileSizeInMB} property used to
 * cap Activity Composer attachments.
 */
public final class DocumentUploadLimit {

    /**
     * Name of the configuration property used by the Composer too.
     */
    public static final String PROPERTY_NAME = "exo.social.composer.maxFileSizeInMB";

    /**
     * Default value, used when the property is missing or invalid.
     */
    public static final long DEFAULT_MAX_SIZE_IN_MB = 200L;

    private DocumentUploadLimit() {
        // Utility class
    }

    /**
     * Gets the maximum allowed size, in MB, of an uploaded document/audio
     * file.
     *
     * @return the size limit in megabytes. Defaults to
     *         {@value #DEFAULT_MAX_SIZE_IN_MB} when the property is missing
     *         or invalid.
     */
    public static long getMaxSizeInMB() {
        // A missing, blank or non-numeric property parses to 0 here, and trimming first lets a
        // value padded with spaces still parse.
        long value = NumberUtils.toLong(StringUtils.trim(PropertyManager.getProperty(PROPERTY_NAME)), 0);
        // Zero and negative values fall back to the 200 MB default, so the limit is always
        // positive.
        return value > 0 ? value : DEFAULT_MAX_SIZE_IN_MB;
    }

    /**
     * Gets the maximum allowed size, in bytes, of an uploaded document/audio file.
     */
    public static long getMaxBytes() {
        // The property is read again on every call. For example, 200 MB gives 200 * 1024 * 1024 =
        // 209,715,200 bytes.
        return getMaxSizeInMB() * 1024 * 1024;
    }

    /** Cap, in bytes, on the content read when fetching a URL (15 MB). */
    public static final long URL_FETCH_MAX_BYTES = 15L * 1024 * 1024;
}
