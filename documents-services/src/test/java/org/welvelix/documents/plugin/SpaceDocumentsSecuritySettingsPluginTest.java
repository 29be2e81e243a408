/*
 * Tests that the documents space security settings plugin passes each "documents kept inside"
 * change on to SpaceDocumentsExposureService.removePublicLinks with the same space, flag and user
 * name, whichever way the flag goes. A failure thrown by that service must reach the caller
 * unchanged. The plugin class must also keep the Service annotation with its bean name, stay
 * subclassable and declare SpaceSecuritySettingsPlugin as its first interface.
 */
package org.welvelix.documents.plugin;

import io.meeds.social.space.security.plugin.SpaceSecuritySettingsPlugin;

import java.lang.reflect.Modifier;

import org.welvelix.documents.service.SpaceDocumentsExposureService;
import org.welvelix.social.core.space.model.Space;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.stereotype.Service;

/**
 * Guards the contract of the documents space security settings plugin: the
 * space's public links are removed through
 * {@link SpaceDocumentsExposureService#removePublicLinks} before a
 * "Keep documents inside space" change is accepted.
 */
@ExtendWith(MockitoExtension.class)
class SpaceDocumentsSecuritySettingsPluginTest {

  @Mock
  private SpaceDocumentsExposureService spaceDocumentsExposureService;

  /**
   * InjectMocks builds the plugin around the mock above, so every call the plugin makes on the
   * exposure service is recorded and can be verified or stubbed.
   */
  @InjectMocks
  private SpaceDocumentsSecuritySettingsPlugin plugin;

  @Test
  void aChangeOfTheSettingRemovesTheSpacePublicLinksFirst() throws Exception {
    Space space = new Space();

    plugin.beforeDocumentsKeptInsideChange(space, true, "manager");
    // Switching back to not restricted removes the public links the same way.
    plugin.beforeDocumentsKeptInsideChange(space, false, "manager");

    // Each verify expects exactly one call with these exact arguments, so the flag and the user
    // name must be handed over unchanged and not called twice.
    Mockito.verify(spaceDocumentsExposureService).removePublicLinks(space, true, "manager");
    Mockito.verify(spaceDocumentsExposureService).removePublicLinks(space, false, "manager");
  }

  @Test
  void aFailedRemovalRefusesTheChange() {
    Space space = new Space();
    // The doThrow form is needed because removePublicLinks is stubbed here as a void call.
    Mockito.doThrow(new IllegalStateException("unreadable"))
           .when(spaceDocumentsExposureService)
           .removePublicLinks(space, true, "manager");

    // The plugin must neither catch nor wrap the exception; returning normally or throwing another
    // type fails the assertion.
    Assertions.assertThrows(IllegalStateException.class,
                            () -> plugin.beforeDocumentsKeptInsideChange(space, true, "manager"));
  }

  @Test
  void thePluginIsAServiceOtherAddonsCanCollect() {
    Service service = SpaceDocumentsSecuritySettingsPlugin.class.getAnnotation(Service.class);

    Assertions.assertNotNull(service);
    Assertions.assertEquals("documentsSpaceSecuritySettingsPlugin", service.value());
    // The class must not be final, so subclassing it stays possible.
    Assertions.assertFalse(Modifier.isFinal(SpaceDocumentsSecuritySettingsPlugin.class.getModifiers()));
    // getInterfaces lists only interfaces declared directly on this class, in declaration order,
    // so SpaceDocumentsSecuritySettingsPlugin must implement SpaceSecuritySettingsPlugin itself
    // and name it first.
    Assertions.assertEquals(SpaceSecuritySettingsPlugin.class,
                            SpaceDocumentsSecuritySettingsPlugin.class.getInterfaces()[0]);
  }
}
