package org.welvelix.documents;

import io.meeds.spring.PortalLauncher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * The documents application, started once for all the tests through the stand-in host's launcher,
 * as the README starts it, with the profile mcp-server and the stand-in chapters requester on, on a
 * free port; the sample users' passwords are their names with "-pass".
 */
public final class StartedApplication {

  private static ConfigurableApplicationContext context;

  private static final HttpClient               CLIENT = HttpClient.newHttpClient();

  private StartedApplication() {
  }

  public static synchronized ConfigurableApplicationContext context() {
    if (context == null) {
      context = PortalLauncher.run(DocumentApplication.class, "--server.port=0", "--spring.profiles.active=mcp-server",
                                   "--documents.transcription.standin.chapters=true");
    }
    return context;
  }

  public static <T> T bean(Class<T> type) {
    return context().getBean(type);
  }

  /**
   * Calls the REST of the application as a user (null for anonymous), with an optional JSON body.
   */
  public static HttpResponse<String> call(String method, String path, String user, String json) throws Exception {
    String port = context().getEnvironment().getProperty("local.server.port");
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/documents-portlet/rest" + path))
                                             .method(method, json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(json))
                                             .header("Content-Type", "application/json");
    if (user != null) {
      String credentials = user + ":" + user + "-pass";
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }
}
