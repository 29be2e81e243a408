/*
 * Lets REST code pass in a service operation on an id that returns a response builder and may
 * throw either checked exception.
 */
package org.welvelix.documents.rest;

import javax.ws.rs.core.Response;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.service.RecycleBinService;

@FunctionalInterface
interface RecycleBinCall {

  Response.ResponseBuilder apply(RecycleBinService service, String id) throws ObjectNotFoundException, IllegalAccessException;

}
