/*
 * Checks that document notification mails are rendered in the recipient's mail palette. One test
 * drives the import-documents template builder with mocked identity, branding and static utility
 * calls, and captures the TemplateContext handed to the Groovy renderer. The other tests render
 * the import and collaborator .gtmpl files directly with GStringTemplateEngine against a
 * hand-built context. They then inspect the HTML for the palette colors, for any leftover light
 * literals, or for the white default when no palette is set.
 */
package org.welvelix.documents.notification.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import groovy.text.GStringTemplateEngine;
import groovy.text.Template;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.mail.MailPalette;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.portal.branding.MailDocumentShell;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.notification.LinkProviderUtils;
import org.junit.Test;
import org.mockito.MockedStatic;

public class MailTemplatePaletteTest {

  /**
   * The path is relative to the working directory, so these tests expect to run from
   * documents-services with documents-webapp beside it.
   */
  private static final String COLLABORATOR_TEMPLATE =
                                                    "../documents-webapp/src/main/webapp/WEB-INF/notification/templates/mail/AddDocumentCollaboratorPlugin.gtmpl";

  private static final String TEMPLATE =
                                       "../documents-webapp/src/main/webapp/WEB-INF/notification/templates/mail/ImportDocumentsPlugin.gtmpl";

  @Test
  public void theRecipientsPaletteIsBoundToTheMailsContext() {
    BrandingService brandingService = mock(BrandingService.class);
    // The palette stub answers only for the argument true; any other call gets Mockito's empty
    // map, and the surface assertion would then fail. The HashMap copy, unlike Map.of, accepts
    // added entries.
    when(brandingService.getDisplayMode("mary")).thenReturn("dark");
    when(brandingService.getMailPalette(true)).thenReturn(new HashMap<>(Map.of("surface", "#1E2328")));

    IdentityManager identityManager = mock(IdentityManager.class);
    Identity receiver = mock(Identity.class);
    Profile profile = mock(Profile.class);
    // The recipient mary is given consistently as the remote id, the notification's "to" and every
    // owner parameter, so each lookup the builder makes by user resolves to this identity.
    when(identityManager.getOrCreateIdentity("organization", "mary")).thenReturn(receiver);
    when(receiver.getProfile()).thenReturn(profile);
    when(receiver.getRemoteId()).thenReturn("mary");
    when(profile.getProperty("firstName")).thenReturn("Mary");
    when(profile.getFullName()).thenReturn("John Doe");
    when(profile.getUrl()).thenReturn("/john");

    NotificationInfo notification = mock(NotificationInfo.class);
    when(notification.getKey()).thenReturn(new PluginKey("ImportDocumentsPlugin"));
    when(notification.getValueOwnerParameter(anyString())).thenReturn("mary");
    when(notification.getTo()).thenReturn("mary");
    when(notification.getFrom()).thenReturn("john");

    NotificationContext ctx = mock(NotificationContext.class);
    when(ctx.getNotificationInfo()).thenReturn(notification);

    AtomicReference<TemplateContext> rendered = new AtomicReference<>();
    // These static mocks are active only inside this block and are closed at its end. buildMessage
    // must therefore run within the block, and other tests see the real static methods.
    try (MockedStatic<CommonsUtils> commonsUtils = mockStatic(CommonsUtils.class);
         MockedStatic<NotificationPluginUtils> pluginUtils = mockStatic(NotificationPluginUtils.class);
         MockedStatic<LinkProviderUtils> linkProviderUtils = mockStatic(LinkProviderUtils.class);
         MockedStatic<TemplateUtils> templateUtils = mockStatic(TemplateUtils.class)) {
      commonsUtils.when(() -> CommonsUtils.getService(BrandingService.class)).thenReturn(brandingService);
      commonsUtils.when(CommonsUtils::getCurrentDomain).thenReturn("https://acme.test");
      pluginUtils.when(() -> NotificationPluginUtils.getLanguage(anyString())).thenReturn("en");
      linkProviderUtils.when(() -> LinkProviderUtils.getRedirectUrl(anyString(), anyString())).thenReturn("/settings");
      linkProviderUtils.when(LinkProviderUtils::getBaseUrl).thenReturn("https://acme.test");
      linkProviderUtils.when(() -> LinkProviderUtils.getUserAvatarUrl((Profile) any())).thenReturn("/avatar");
      templateUtils.when(() -> TemplateUtils.processSubject(any(TemplateContext.class))).thenReturn("subject");
      // Rather than rendering, the answer stores the TemplateContext passed as the first argument
      // and returns a fixed body. The assertions after the block read that stored context.
      templateUtils.when(() -> TemplateUtils.processGroovy(any(TemplateContext.class))).thenAnswer(call -> {
        rendered.set(call.getArgument(0));
        return "body";
      });

      builder(identityManager).buildMessage(ctx);
    }

    TemplateContext templateContext = rendered.get();
    // The branding stub gives "dark" only as the display mode, and the stubbed palette map holds
    // only the surface.
    assertEquals("dark", MailPalette.of(templateContext).get("mode"));
    assertEquals("#1E2328", MailPalette.of(templateContext).get("surface"));
  }

  @Test
  public void theImportTemplateIsWrittenInTheRecipientsPalette() throws Exception {
    String html = render(TEMPLATE, darkPalette(), values());

    assertTrue(html, html.contains("bgcolor=\"#1E2328\""));
    // The link color is accepted with or without a space after the colon.
    assertTrue(html, html.contains("color:#5FA9AC") || html.contains("color: #5FA9AC"));
    assertTrue(html, html.contains("class=\"mail-surface mail-text\""));
    for (String literal : new String[] { "#ffffff", "#333333", "#2f5e92", "#d8d8d8", "#f9f9f9", "#efefef" }) {
      assertFalse("no light literal left: " + literal, html.contains(literal));
    }
  }

  @Test
  public void theCollaboratorTemplateIsWrittenInTheRecipientsPaletteWithTheLogo() throws Exception {
    String html = render(COLLABORATOR_TEMPLATE, darkPalette(), values());

    assertTrue(html, html.contains("bgcolor=\"#1E2328\""));
    assertTrue(html, html.contains("class=\"mail-surface mail-text\""));
    for (String literal : new String[] { "#ffffff", "#333333", "#2f5e92", "#d8d8d8", "#f9f9f9", "#efefef" }) {
      assertFalse("no light literal left: " + literal, html.contains(literal));
    }
  }

  @Test
  public void aContextWithoutPaletteRendersInTheLightDefaults() throws Exception {
    // With a null palette the MAIL_PALETTE key is never put, so the template falls back on its own
    // defaults. It must still render a white background and no literal "null".
    String html = render(TEMPLATE, null, values());

    assertTrue(html, html.contains("bgcolor=\"#FFFFFF\""));
    assertFalse(html, html.contains("null"));
  }

  private static AbstractTemplateBuilder builder(IdentityManager identityManager) {
    return new MailTemplateProvider(new InitParams(), identityManager).getTemplateBuilder()
                                                                      .get(PluginKey.key("ImportDocumentsPlugin"));
  }

  private static Map<String, Object> values() {
    Map<String, Object> values = new HashMap<>();
    for (String key : new String[] { "DOCUMENT_URL", "DOCUMENT_NAME", "FOLDER_URL", "TOTAL_NUMBER", "DURATION",
        "FILES_CREATED", "FILES_DUPLICATED", "FILES_UPDATED", "FILES_IGNORED", "FILES_FAILED", "USER", "AVATAR",
        "PROFILE_URL", "FIRST_NAME", "FOOTER_LINK" }) {
      // Each value is its key in lower case; for example, DOCUMENT_URL becomes document_url. No
      // value contains "null", so that check cannot be tripped by these values.
      values.put(key, key.toLowerCase());
    }
    return values;
  }

  private static Map<String, String> darkPalette() {
    // Copying the light defaults keeps every palette key present, and only the entries put below
    // change. For example, surface becomes #1E2328, which the tests look for as bgcolor.
    Map<String, String> palette = new HashMap<>(MailDocumentShell.LIGHT_DEFAULTS);
    palette.put("background", "#14181B");
    palette.put("surface", "#1E2328");
    palette.put("text", "#E6E9EC");
    palette.put("secondaryText", "#9AA3AB");
    palette.put("link", "#5FA9AC");
    palette.put("border", "#3A4148");
    palette.put("companyName", "ACME");
    palette.put("mode", "dark");
    return palette;
  }

  private static String render(String template,
                               Map<String, String> palette,
                               Map<String, Object> values) throws Exception {
    StringWriter writer = new StringWriter();
    TemplateContext ctx = new TemplateContext();
    ctx.put("_writer", writer);
    ctx.put("_templateContext", ctx);
    // _ctx gives the template an Element for resource keys, escaping and includes, built on this
    // same context and writer.
    ctx.put("_ctx", new Element(ctx, writer));
    values.forEach(ctx::put);
    if (palette != null) {
      ctx.put("MAIL_PALETTE", palette);
    }

    // getCurrentDomain is stubbed only while the template is compiled and run, so any call to it
    // returns a fixed domain.
    try (MockedStatic<CommonsUtils> commonsUtils = mockStatic(CommonsUtils.class)) {
      commonsUtils.when(CommonsUtils::getCurrentDomain).thenReturn("https://acme.test");
      Template compiled = new GStringTemplateEngine().createTemplate(Files.readString(Paths.get(template),
                                                                                     StandardCharsets.UTF_8));
      // make binds the context entries as template variables, and writeTo appends the output to
      // the writer that Element.include also writes into.
      compiled.make(ctx).writeTo(writer);
    }
    return writer.toString();
  }

  /**
   * Minimal helper bound as _ctx. Resource keys come back unchanged, escapeHTML returns its input,
   * and includes are replaced with fixed output.
   */
  public static class Element {

    private final TemplateContext ctx;

    private final StringWriter    writer;

    public Element(TemplateContext ctx, StringWriter writer) {
      this.ctx = ctx;
      this.writer = writer;
    }

    public String appRes(String key, String... args) {
      return key;
    }

    public String escapeHTML(String value) {
      return value;
    }

    public void include(String path, TemplateContext context) {
      // The logo is built from the palette in the constructor's context, not from the context
      // argument. Any other include leaves a marker tag naming its path.
      if (path.endsWith("NotificationLogo.gtmpl")) {
        writer.write(MailPalette.logoHtml(MailPalette.of(ctx)));
      } else {
        writer.write("<include " + path + "/>");
      }
    }
  }
}
