package org.welvelix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SignInTest {

  @Test
  void aSignedInUserGetsPastSignInAndAnAnonymousOneIsRefused() throws Exception {
    assertEquals(200, StartedApplication.call("GET", "/recycle-bin/settings", "john", null).statusCode());
    assertEquals(401, StartedApplication.call("GET", "/recycle-bin/settings", null, null).statusCode());
    assertEquals(401, StartedApplication.call("GET", "/recycle-bin/settings", "nobody", null).statusCode());
  }
}
