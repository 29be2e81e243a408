/*
 * Tests transcription speaker naming, suggestion saving and file access checks of
 * JCRDocumentFileStorage against an in-memory FakeJcr. setUp builds one audio file in a space
 * drive whose transcript is DONE with update time 100 and whose speaker 1 is already named. It
 * mocks the repository so that each login opens a FakeJcr session for the logged-in user, which
 * lets permission rules differ per user.
 */
package org.welvelix.documents.storage.jcr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.DocumentAudience;
import org.welvelix.documents.model.TranscriptionSpeakerSuggestion;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.security.Identity;

class JCRDocumentFileStorageTest {

  private static final Identity  JOHN = new Identity("john");

  private static final String    PATH = "/Groups/spaces/team/Documents/meeting.mp3";

  private FakeJcr                jcr;

  private FakeJcr.Item           file;

  private JCRDocumentFileStorage storage;

  @BeforeEach
  void setUp() throws Exception {
    jcr = new FakeJcr("collaboration");
    // The update time 100 is the transcript version; suggestions quoting 99 are refused in the
    // first two tests.
    file = jcr.addFile(PATH, 10)
              .set(JCRDocumentFileStorage.STATUS, "DONE")
              .set(JCRDocumentFileStorage.UPDATED, 100L)
              .set(JCRDocumentFileStorage.SPEAKERS, new String[] { "1|name:Ann" });
    // audio/mpeg on the content node is what makes the file count as media in the last test.
    jcr.at(PATH + "/jcr:content").set("jcr:mimeType", "audio/mpeg");
    jcr.commit();
    ManageableRepository repository = mock(ManageableRepository.class);
    when(repository.getConfiguration()).thenReturn(new ManageableRepository.Configuration("collaboration"));
    // Each login opens a session as the identity's user id, so a refusal set with jcr.refuse
    // applies only to that user.
    when(repository.login(any(Identity.class), anyString())).thenAnswer(login -> jcr.session(login.<Identity> getArgument(0).getUserId()));
    RepositoryService repositoryService = mock(RepositoryService.class);
    when(repositoryService.getCurrentRepository()).thenReturn(repository);
    NodeHierarchyCreator nodeHierarchyCreator = mock(NodeHierarchyCreator.class);
    // With this groups path, the file lies in the Documents folder of space team.
    when(nodeHierarchyCreator.getJcrPath("groupsPath")).thenReturn("/Groups");
    storage = new JCRDocumentFileStorage(repositoryService, nodeHierarchyCreator);
  }

  @Test
  void aSuggestionIsAppliedOnlyOnItsTranscriptToAnUnnamedSpeakerByAPersonNamingNoOther() throws Exception {
    TranscriptionSpeakerSuggestion second = new TranscriptionSpeakerSuggestion("2", 42, true, false, List.of(0));
    TranscriptionSpeakerSuggestion third = new TranscriptionSpeakerSuggestion("3", 42, true, false, List.of(1));
    // Saving succeeds because 100 matches the transcript's update time.
    assertTrue(storage.saveTranscriptionSpeakerSuggestions(file.getId(), List.of(second, third), 100L));

    // 99 names an older transcript, so the suggestion is rejected even though speaker 2 is
    // unnamed.
    assertFalse(storage.applyTranscriptionSpeakerSuggestion(file.getId(), second, 99L, JOHN), "Made on another transcript");
    assertFalse(storage.applyTranscriptionSpeakerSuggestion(file.getId(),
                                                            new TranscriptionSpeakerSuggestion("1", 43, true, false, List.of()),
                                                            100L,
                                                            JOHN),
                "Speaker already named");
    // Accepted: speaker 2 is unnamed, the transcript matches, and person 42 names no speaker yet.
    assertTrue(storage.applyTranscriptionSpeakerSuggestion(file.getId(), second, 100L, JOHN));
    // Rejected because 42 now names speaker 2, so the same person cannot name speaker 3 too.
    assertFalse(storage.applyTranscriptionSpeakerSuggestion(file.getId(), third, 100L, JOHN), "The person names speaker 2");

    // The applied suggestion stores the person id 42 as plain text, beside the existing name:Ann
    // entry.
    assertEquals(Map.of("1", "name:Ann", "2", "42"), storage.getTranscriptionSpeakers(file.getId(), JOHN));
    // Only the applied suggestion is marked as auto applied; the refused one is kept unchanged.
    assertEquals(List.of(second.withAutoApplied(true), third), storage.getTranscriptionSpeakerSuggestions(file.getId(), JOHN));
  }

  @Test
  void suggestionsOnATranscriptRedoneSinceAreNotSaved() throws Exception {
    // The stored update time is 100, so suggestions made for 99 are refused and nothing is
    // written.
    assertFalse(storage.saveTranscriptionSpeakerSuggestions(file.getId(),
                                                            List.of(new TranscriptionSpeakerSuggestion("2", 42, true, false, List.of())),
                                                            99L));

    assertEquals(List.of(), storage.getTranscriptionSpeakerSuggestions(file.getId(), JOHN));
  }

  @Test
  void aReaderWhoMayNotEditCannotNameSpeakers() throws Exception {
    jcr.refuse("mary", PATH);
    Identity mary = new Identity("mary");

    assertFalse(storage.hasEditPermission(file.getId(), mary));
    // For mary, the refusal throws here, while hasEditPermission only reports it as false.
    assertThrows(IllegalAccessException.class, () -> storage.setTranscriptionSpeaker(file.getId(), "1", null, mary));
    storage.setTranscriptionSpeaker(file.getId(), "1", null, JOHN);
    // Naming speaker 1 with null removes its entry, leaving SPEAKERS as an empty array rather than
    // removing the property.
    assertArrayEquals(new String[0], (String[]) jcr.find(file.getId()).get(JCRDocumentFileStorage.SPEAKERS));
  }

  @Test
  void aFileIsReadAsMediaWithTheSpaceOfItsDrive() throws Exception {
    // Adds read entries for a user, a space membership and any; the expected audience keeps only
    // mary as a user, with group /spaces/team.
    file.permission("mary", "read").permission("*:/spaces/team", "read").permission("any", "read");
    jcr.commit();

    assertTrue(storage.getTranscriptionState(file.getId(), JOHN).media());
    assertEquals(new DocumentAudience("__system", List.of("mary"), "/spaces/team"), storage.getDocumentAudience(file.getId()));
    // A file in the space but outside its Documents folder has no space group id.
    assertNull(storage.getDocumentSpaceGroupId(jcr.add("/Groups/spaces/team/Other/x", "nt:file").getId()));
    // An unknown id gives ObjectNotFoundException when reading state but IllegalAccessException
    // when checking edit rights.
    assertThrows(ObjectNotFoundException.class, () -> storage.getTranscriptionState("unknown", JOHN));
    assertThrows(IllegalAccessException.class, () -> storage.hasEditPermission("unknown", JOHN));
  }
}
