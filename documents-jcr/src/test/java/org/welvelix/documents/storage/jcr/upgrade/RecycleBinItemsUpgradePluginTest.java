package org.welvelix.documents.storage.jcr.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.welvelix.commons.upgrade.UpgradePluginException;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.documents.service.RecycleBinService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The two steps of the upgrade, tested apart: give every retained deletion
 * its facts, then recount the bins. The recount comes last.
 */
class RecycleBinItemsUpgradePluginTest {

  private RecycleBinService recycleBinService;

  /**
   * Records, in order, the overridden wait and lookup and the mocked service calls, so each test
   * can check both which steps ran and their order.
   */
  private List<String>      calls;

  @BeforeEach
  void setUp() {
    calls = new ArrayList<>();

    recycleBinService = mock(RecycleBinService.class);
    // The count of 3 is never checked; the answer exists to record "normalize" in the shared
    // order.
    when(recycleBinService.normalizeItems()).thenAnswer(invocation -> {
      calls.add("normalize");
      return 3;
    });
    // The recount is stubbed through doAnswer because its result is not used; it records "recount"
    // so its place after "normalize" can be asserted.
    doAnswer(invocation -> {
      calls.add("recount");
      return null;
    }).when(recycleBinService).recountDrives();
  }

  /**
   * Once the server has started, the retained deletions are given their
   * facts, then the bins are counted again.
   */
  @Test
  void onceTheServerHasStartedTheItemsAreGivenTheirFactsThenTheBinsAreCountedAgain() {
    plugin(null, recycleBinService).processUpgrade("7.2.0", "7.3.0");

    // The whole sequence is pinned: the service is looked up only after the wait, and the recount
    // only follows a normalization that returned.
    assertEquals(List.of("await", "lookup", "normalize", "recount"), calls);
  }

  /**
   * A failed normalization is thrown, and the bins are not counted.
   */
  @Test
  void aFailedNormalizationIsThrownAndCountsNothing() {
    IllegalStateException failure = new IllegalStateException("The trash cannot be read");
    // This replaces the answer from setUp, so "normalize" is never recorded here.
    when(recycleBinService.normalizeItems()).thenThrow(failure);
    RecycleBinItemsUpgradePlugin plugin = plugin(null, recycleBinService);

    UpgradePluginException thrown = assertThrows(UpgradePluginException.class,
                                                 () -> plugin.processUpgrade("7.2.0", "7.3.0"));
    assertSame(failure, thrown.getCause());
    // A failed first step must stop the second; counting the bins over half-normalized items would
    // store wrong totals.
    verify(recycleBinService, never()).recountDrives();
  }

  /**
   * A failed recount is thrown too, so that the upgrade is not recorded as
   * done.
   */
  @Test
  void aFailedCountIsThrownSoThatTheUpgradeIsNotRecordedAsDone() {
    IllegalStateException failure = new IllegalStateException("The database is not available");
    doThrow(failure).when(recycleBinService).recountDrives();
    RecycleBinItemsUpgradePlugin plugin = plugin(null, recycleBinService);

    UpgradePluginException thrown = assertThrows(UpgradePluginException.class,
                                                 () -> plugin.processUpgrade("7.2.0", "7.3.0"));
    assertSame(failure, thrown.getCause());
  }

  /**
   * An unavailable Recycle Bin service handles nothing, and the upgrade
   * fails with its own message.
   */
  @Test
  void anUnavailableServiceHandlesNothingAndIsThrownWithItsOwnMessage() {
    RecycleBinItemsUpgradePlugin plugin = plugin(null, null);

    UpgradePluginException thrown = assertThrows(UpgradePluginException.class,
                                                 () -> plugin.processUpgrade("7.2.0", "7.3.0"));
    // No cause: the plugin raises this failure itself rather than wrapping one.
    assertNull(thrown.getCause());
    assertTrue(thrown.getMessage().startsWith("The Recycle Bin service is not available"), thrown.getMessage());
    // The lookup ran and returned null, and nothing was attempted after it.
    assertEquals(List.of("await", "lookup"), calls);
  }

  /**
   * An interrupted wait stops the upgrade before any work, and the thread
   * keeps its interrupted status.
   */
  @Test
  void anInterruptedWaitHandlesNothingAndKeepsTheInterruption() {
    InterruptedException interruption = new InterruptedException("The server is stopping");
    RecycleBinItemsUpgradePlugin plugin = plugin(interruption, recycleBinService);

    // The finally block must clear the flag even when an assertion fails, or later tests on this
    // thread would start out interrupted.
    try {
      UpgradePluginException thrown = assertThrows(UpgradePluginException.class,
                                                   () -> plugin.processUpgrade("7.2.0", "7.3.0"));
      assertSame(interruption, thrown.getCause());
      // The plugin restores the interrupted status it caught, so callers up the stack can still
      // see the stop request.
      assertTrue(Thread.currentThread().isInterrupted());
      // The wait throws before recording "await", so an empty list shows that the lookup was never
      // reached.
      assertEquals(List.of(), calls);
      verifyNoInteractions(recycleBinService);
    } finally {
      Thread.interrupted();
    }
  }

  /**
   * Declared on the upgrade product service to run once, asynchronously,
   * in the social product group.
   */
  @Test
  void thePluginIsDeclaredToRunOnceWithoutHoldingTheStartup() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // With DOCTYPE declarations refused, parsing the configuration file cannot pull in external
    // entities.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    // The path is relative to the working directory, so the test has to run from the module root.
    Element configuration = factory.newDocumentBuilder()
                                   .parse(new File("src/main/resources/conf/portal/configuration.xml"))
                                   .getDocumentElement();

    Element declaration = null;
    NodeList plugins = configuration.getElementsByTagName("component-plugin");
    // If the plugin were declared twice, the last declaration is the one checked.
    for (int i = 0; i < plugins.getLength(); i++) {
      Element plugin = (Element) plugins.item(i);
      if (RecycleBinItemsUpgradePlugin.class.getName().equals(text(plugin, "type"))) {
        declaration = plugin;
      }
    }
    // Fails with a message here rather than with a NullPointerException below.
    assertTrue(declaration != null, "The upgrade plugin is not declared");

    // Added to the upgrade product service.
    assertEquals("org.welvelix.commons.upgrade.UpgradeProductService",
                 text((Element) declaration.getParentNode(), "target-component"));
    assertEquals("addUpgradePlugin", text(declaration, "set-method"));

    Map<String, String> params = new HashMap<>();
    NodeList valueParams = declaration.getElementsByTagName("value-param");
    for (int i = 0; i < valueParams.getLength(); i++) {
      Element param = (Element) valueParams.item(i);
      params.put(text(param, "name"), text(param, "value"));
    }
    assertEquals("true", params.get("plugin.upgrade.async.execution"));
    assertEquals("true", params.get("plugin.upgrade.execute.once"));
    assertEquals("org.welvelix.social", params.get("product.group.id"));
  }

  /**
   * The plugin with its wait and its lookup controlled, so that it can be
   * tested without a container.
   *
   * @param interruption the interruption the wait raises, or {@code null}
   * @param service      the service the lookup answers, or {@code null}
   */
  private RecycleBinItemsUpgradePlugin plugin(InterruptedException interruption,
                                              RecycleBinService service) {
    InitParams params = new InitParams();
    ValueParam groupId = new ValueParam();
    groupId.setName("product.group.id");
    groupId.setValue("org.welvelix.social");
    params.addParameter(groupId);

    // The container mock is never stubbed; the two package-private overrides replace the startup
    // wait and the service lookup.
    return new RecycleBinItemsUpgradePlugin(mock(PortalContainer.class), params) {
      @Override
      void awaitServerStartup() throws InterruptedException {
        if (interruption != null) {
          // Thrown before "await" is recorded, so an interrupted wait leaves no trace in the
          // calls.
          throw interruption;
        }
        calls.add("await");
      }

      @Override
      RecycleBinService getRecycleBinService() {
        calls.add("lookup");
        return service;
      }
    };
  }

  private static String text(Element parent, String tag) {
    NodeList elements = parent.getElementsByTagName(tag);
    // Takes the first descendant with that tag in document order, trimmed, or null when there is
    // none.
    return elements.getLength() == 0 ? null : elements.item(0).getTextContent().trim();
  }

}
