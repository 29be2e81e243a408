/*
 * Boots the WebDAV application on a random port and checks that an unauthenticated GET on its REST
 * root answers 401. This shows that the app starts and that it asks for sign-in.
 */
package org.welvelix.documents.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.meeds.spring.PortalLauncher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class WebdavApplicationTest {

  @Test
  void startsAsTheReadmeStartsItAndAsksForSignIn() throws Exception {
    // With port 0 the server picks a free port. Try-with-resources closes the context, so the
    // server stops even when the assertion fails.
    try (ConfigurableApplicationContext context = PortalLauncher.run(WebdavApplication.class, "--server.port=0")) {
      // This property holds the port that was actually bound.
      String port = context.getEnvironment().getProperty("local.server.port");
      HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/documents-webdav/rest/")).build();
      assertEquals(401, HttpClient.newHttpClient().send(request, BodyHandlers.ofString()).statusCode());
    }
  }
}
