/*
 * A throwing response supplier, so one controller handler can map every failure to a status.
 */
package org.welvelix.documents.rest;

import org.springframework.http.ResponseEntity;

/**
 * The work of a request on a Recycle Bin, whose exceptions the end points map
 * in one place to the statuses of the answer.
 */
@FunctionalInterface
interface RecycleBinAnswer {

  ResponseEntity<Object> get() throws Exception;

}
