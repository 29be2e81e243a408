package org.welvelix.documents.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.welvelix.documents.constant.RecycleBinScopeType;

/**
 * The recycle bin a request is about: the caller's own bin, a space's bin (by space id) or a
 * drive's bin (by the social identity id of its owner). The user scope has the id 0.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class RecycleBinScope {

  RecycleBinScopeType type;

  long                id;

  public static RecycleBinScope user() {
    return new RecycleBinScope(RecycleBinScopeType.USER, 0);
  }

  public static RecycleBinScope space(long spaceId) {
    return new RecycleBinScope(RecycleBinScopeType.SPACE, spaceId);
  }

  public static RecycleBinScope drive(long ownerIdentityId) {
    return new RecycleBinScope(RecycleBinScopeType.DRIVE, ownerIdentityId);
  }
}
