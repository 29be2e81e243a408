package org.welvelix.documents.model;

/**
 * A document or folder to be downloaded from outside of user interface.
 */
public class DownloadItem {
}
