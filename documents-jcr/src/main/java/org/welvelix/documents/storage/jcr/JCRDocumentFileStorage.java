/*
 * Reads and changes file facts and transcription properties on JCR nodes, each looked up by
 * identifier. Every public method goes through `read`. `write` adds checkout and save on top of
 * it, and `edit` adds the edit permission check on top of `write`. `read` opens a session as the
 * given identity, or as the system when none is given, closes it in `finally`, and maps JCR
 * failures to access, busy or state exceptions. Named speakers are stored as multi-valued
 * `label|value` strings and suggestions as JSON. Changes to either are synchronized on this
 * instance and tied to the transcription's `UPDATED` version.
 */
package org.welvelix.documents.storage.jcr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.lock.LockException;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.constant.TranscriptionStatus;
import org.welvelix.documents.model.AbstractNode;
import org.welvelix.documents.model.DocumentAudience;
import org.welvelix.documents.model.FileNode;
import org.welvelix.documents.model.TranscriptionBusyException;
import org.welvelix.documents.model.TranscriptionSpeakerSuggestion;
import org.welvelix.documents.model.TranscriptionState;
import org.welvelix.documents.storage.DocumentFileStorage;
import org.welvelix.documents.storage.jcr.util.JCRDocumentsUtil;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityConstants;
import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;

/**
 * The JCR implementation of the {@link DocumentFileStorage}. The transcription of a file is kept
 * on its node, in the properties of the mixin {@value #TRANSCRIPTION_MIXIN} declared in
 * /conf/documents-nodetypes.xml.
 */
@Component
public class JCRDocumentFileStorage implements DocumentFileStorage {

  public static final String  TRANSCRIPTION_MIXIN     = "exo:mediaTranscription";

  /**
   * Holds a TranscriptionStatus constant name; `getTranscriptionState` turns it back with
   * `valueOf`, which throws on an unknown name.
   */
  public static final String  STATUS                  = "exo:transcriptionStatus";

  /**
   * A free string returned as stored, such as "2/5".
   */
  public static final String  PROGRESS                = "exo:transcriptionProgress";

  public static final String  ERROR                   = "exo:transcriptionError";

  public static final String  LANGUAGE                = "exo:transcriptionLanguage";

  /** Audio duration in whole seconds. */
  public static final String  DURATION                = "exo:transcriptionDuration";

  /** Epoch millis of the last change of the transcription, the version its suggestions are made on. */
  public static final String  UPDATED                 = "exo:transcriptionUpdated";

  public static final String  TEXT                    = "exo:transcriptionText";

  /** JSON array of the timed segments. */
  public static final String  SEGMENTS                = "exo:transcriptionSegments";

  /** JSON array of the chapters. */
  public static final String  CHAPTERS                = "exo:transcriptionChapters";

  /** Multiple values "label|value": a guest name holds no '|', so the last one separates. */
  public static final String  SPEAKERS                = "exo:transcriptionSpeakers";

  /** JSON array of the speaker suggestions. */
  public static final String  SPEAKER_SUGGESTIONS     = "exo:transcriptionSpeakerSuggestions";

  /**
   * `getSpeakers` splits each stored value at its last occurrence.
   */
  private static final String SPEAKER_SEPARATOR       = "|";

  private static final String SPACES_FOLDER           = "/spaces/";

  private final RepositoryService    repositoryService;

  private final NodeHierarchyCreator nodeHierarchyCreator;

  /**
   * One mapper is shared by all calls for the suggestion JSON; Jackson mappers are thread-safe
   * once configured.
   */
  private final ObjectMapper         objectMapper     = new ObjectMapper();

  public JCRDocumentFileStorage(RepositoryService repositoryService, NodeHierarchyCreator nodeHierarchyCreator) {
    this.repositoryService = repositoryService;
    this.nodeHierarchyCreator = nodeHierarchyCreator;
  }

  @Override
  public AbstractNode getDocumentById(String documentId, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException {
    // Only the id, title and path are filled in, read with the caller's access rights.
    return read(documentId, aclIdentity, (session, node) -> {
      FileNode file = new FileNode();
      file.setId(documentId);
      file.setName(JCRDocumentsUtil.getTitle(node));
      file.setPath(node.getPath());
      return file;
    });
  }

  @Override
  public String getDocumentSpaceGroupId(String documentId) {
    try {
      // Read as the system. Both a missing file and a refusal come out as null, as does a file
      // outside a space drive.
      return read(documentId, null, (session, node) -> getSpaceGroupId(node));
    } catch (ObjectNotFoundException | IllegalAccessException e) {
      return null;
    }
  }

  @Override
  public DocumentAudience getDocumentAudience(String documentId) throws ObjectNotFoundException {
    try {
      // Read as the system, so refusal is not expected here and is wrapped as a state error.
      return read(documentId, null, (session, node) -> {
        // The filter drops identities holding '/' (groups and memberships), "any" and the system;
        // `distinct` keeps one entry per user. For example, entries `user1` read, `user1` remove
        // and `*:/platform/users` give `[user1]`.
        AccessControlList acl = ((ExtendedNode) node).getACL();
        // Users named in the access list; groups, memberships, anyone and the system are no users.
        List<String> users = acl.getPermissionEntries()
                                .stream()
                                .map(AccessControlEntry::getIdentity)
                                .filter(identity -> !identity.contains("/") && !IdentityConstants.ANY.equals(identity)
                                    && !SessionProvider.SYSTEM_USER.equals(identity))
                                .distinct()
                                .toList();
        return new DocumentAudience(acl.getOwner(), users, getSpaceGroupId(node));
      });
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("The system may read every file", e);
    }
  }

  @Override
  public boolean hasEditPermission(String documentId, Identity aclIdentity) throws IllegalAccessException {
    try {
      // A missing file becomes IllegalAccessException, so callers cannot tell a missing file from
      // a refused one.
      return read(documentId, aclIdentity, JCRDocumentsUtil::hasEditPermission);
    } catch (ObjectNotFoundException e) {
      throw new IllegalAccessException("No file " + documentId + " to see");
    }
  }

  @Override
  public TranscriptionState getTranscriptionState(String documentId, Identity aclIdentity) throws IllegalAccessException,
                                                                                           ObjectNotFoundException {
    // A file never transcribed has no status, so the status comes back null. Folders pass a null
    // MIME type, for which `startsWithAny` is false, so `media` is true only for audio/ or video/
    // types.
    return read(documentId, aclIdentity, (session, node) -> {
      String status = getString(node, STATUS);
      String mimeType = JCRDocumentsUtil.isFolder(node) ? null : JCRDocumentsUtil.getMimeType(node);
      return TranscriptionState.builder()
                               .status(status == null ? null : TranscriptionStatus.valueOf(status))
                               .progress(getString(node, PROGRESS))
                               .error(getString(node, ERROR))
                               .language(getString(node, LANGUAGE))
                               .durationSeconds(getLong(node, DURATION))
                               .updated(getLong(node, UPDATED))
                               .hasSegments(StringUtils.isNotBlank(getString(node, SEGMENTS)))
                               .hasChapters(StringUtils.isNotBlank(getString(node, CHAPTERS)))
                               .media(StringUtils.startsWithAny(mimeType, "audio/", "video/"))
                               .build();
    });
  }

  @Override
  public String getTranscriptionText(String documentId, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException {
    // Null when the file has no text property.
    return read(documentId, aclIdentity, (session, node) -> getString(node, TEXT));
  }

  @Override
  public String getTranscriptionSegments(String documentId, Identity aclIdentity) throws IllegalAccessException,
                                                                                  ObjectNotFoundException {
    return read(documentId, aclIdentity, (session, node) -> getString(node, SEGMENTS));
  }

  @Override
  public String getTranscriptionChapters(String documentId, Identity aclIdentity) throws IllegalAccessException,
                                                                                  ObjectNotFoundException {
    return read(documentId, aclIdentity, (session, node) -> getString(node, CHAPTERS));
  }

  @Override
  public Map<String, String> getTranscriptionSpeakers(String documentId, Identity aclIdentity) throws IllegalAccessException,
                                                                                               ObjectNotFoundException {
    return read(documentId, aclIdentity, (session, node) -> getSpeakers(node));
  }

  @Override
  public synchronized void setTranscriptionSpeaker(String documentId,
                                                   String speaker,
                                                   String value,
                                                   Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException {
    // Goes through `edit`, so only users who may edit the file change speakers. A null value
    // removes the speaker. Even when nothing was removed, the whole property is written back and
    // saved.
    edit(documentId, aclIdentity, (session, node) -> {
      Map<String, String> speakers = getSpeakers(node);
      if (value == null) {
        speakers.remove(speaker);
      } else {
        speakers.put(speaker, value);
      }
      // The TreeMap writes keys in string order, so "10" sorts before "2".
      setSpeakers(node, speakers);
      return null;
    });
  }

  @Override
  public synchronized boolean saveTranscriptionSpeakerSuggestions(String documentId,
                                                                  List<TranscriptionSpeakerSuggestion> suggestions,
                                                                  long transcriptUpdated) throws ObjectNotFoundException {
    try {
      // Written as the system, with no edit permission check, so the caller needs no rights on the
      // file.
      return write(documentId, null, (session, node) -> {
        // Suggestions made on a transcription redone since are dropped.
        if (!Long.valueOf(transcriptUpdated).equals(getLong(node, UPDATED))) {
          return false;
        }
        // Replaces every stored suggestion with the given list.
        node.setProperty(SPEAKER_SUGGESTIONS, objectMapper.writeValueAsString(suggestions));
        return true;
      });
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("The system may write every file", e);
    }
  }

  @Override
  public List<TranscriptionSpeakerSuggestion> getTranscriptionSpeakerSuggestions(String documentId,
                                                                                 Identity aclIdentity) throws IllegalAccessException,
                                                                                                       ObjectNotFoundException {
    return read(documentId, aclIdentity, (session, node) -> getSuggestions(node));
  }

  @Override
  public synchronized void removeTranscriptionSpeakerSuggestion(String documentId,
                                                                String speaker,
                                                                Identity aclIdentity) throws IllegalAccessException,
                                                                                      ObjectNotFoundException {
    edit(documentId, aclIdentity, (session, node) -> {
      List<TranscriptionSpeakerSuggestion> suggestions = getSuggestions(node);
      // The property is rewritten only when a suggestion for that speaker was removed. `write`
      // still saves the session either way.
      if (suggestions.removeIf(suggestion -> suggestion.speaker().equals(speaker))) {
        node.setProperty(SPEAKER_SUGGESTIONS, objectMapper.writeValueAsString(suggestions));
      }
      return null;
    });
  }

  @Override
  public synchronized boolean applyTranscriptionSpeakerSuggestion(String documentId,
                                                                  TranscriptionSpeakerSuggestion suggestion,
                                                                  long transcriptUpdated,
                                                                  Identity aclIdentity) throws IllegalAccessException,
                                                                                        ObjectNotFoundException {
    return edit(documentId, aclIdentity, (session, node) -> {
      Map<String, String> speakers = getSpeakers(node);
      // Speaker values are compared as strings, so the identity id is stored in this decimal form.
      String person = String.valueOf(suggestion.identityId());
      // Only on the transcription the suggestion was made on, for an unnamed speaker, and for a
      // person who names no other speaker yet.
      if (!Long.valueOf(transcriptUpdated).equals(getLong(node, UPDATED)) || speakers.containsKey(suggestion.speaker())
          || speakers.containsValue(person)) {
        return false;
      }
      speakers.put(suggestion.speaker(), person);
      setSpeakers(node, speakers);
      List<TranscriptionSpeakerSuggestion> suggestions = getSuggestions(node);
      // Marks as applied only the stored suggestion with the same speaker and identity. If none
      // matches, the list is written back unchanged.
      suggestions.replaceAll(stored -> stored.speaker().equals(suggestion.speaker()) && stored.identityId() == suggestion.identityId()
                                                                                                                ? stored.withAutoApplied(true)
                                                                                                                : stored);
      node.setProperty(SPEAKER_SUGGESTIONS, objectMapper.writeValueAsString(suggestions));
      return true;
    });
  }

  /**
   * Sessions are opened on the default workspace of the current repository.
   */
  private Session getSession(SessionProvider sessionProvider) throws RepositoryException {
    // Every session is opened on the default workspace that the current repository is configured
    // with.
    ManageableRepository repository = repositoryService.getCurrentRepository();
    return sessionProvider.getSession(repository.getConfiguration().getDefaultWorkspaceName(), repository);
  }

  /**
   * Runs an action on the node of a file, as the given user or, without one, as the system.
   */
  private <T> T read(String documentId, Identity aclIdentity, NodeAction<T> action) throws IllegalAccessException,
                                                                                     ObjectNotFoundException {
    // Without an identity, the system provider is used and reads with no ACL limit. Either
    // provider is closed in `finally`.
    SessionProvider sessionProvider = aclIdentity == null ? SessionProvider.createSystemProvider()
                                                          : new SessionProvider(aclIdentity);
    // AccessDeniedException, InvalidItemStateException and LockException are all
    // RepositoryExceptions, so they must be caught before the general case to get their own
    // mapping.
    try {
      Session session = getSession(sessionProvider);
      // A blank id skips the lookup and is reported as not found.
      Node node = StringUtils.isBlank(documentId) ? null : JCRDocumentsUtil.getNodeByIdentifier(session, documentId);
      if (node == null) {
        throw new ObjectNotFoundException("No file " + documentId);
      }
      // An IllegalAccessException thrown by the action is no RepositoryException, so it passes
      // through unchanged.
      return action.apply(session, node);
    } catch (AccessDeniedException e) {
      throw new IllegalAccessException("File " + documentId + " is refused to the user");
    } catch (InvalidItemStateException | LockException e) {
      // A concurrent change or a lock on the node surfaces as TranscriptionBusyException; the
      // method does not declare it, so it is unchecked.
      throw new TranscriptionBusyException("File " + documentId + " is being changed");
    } catch (RepositoryException e) {
      throw new IllegalStateException("File " + documentId + " could not be read", e);
    } finally {
      // Closing the provider ends the session even on failure. Changes the action made but did not
      // save are discarded with it.
      sessionProvider.close();
    }
  }

  /**
   * Runs a change on the node of a file, as a user who may edit it.
   */
  private <T> T edit(String documentId, Identity aclIdentity, NodeAction<T> action) throws IllegalAccessException,
                                                                                     ObjectNotFoundException {
    return write(documentId, aclIdentity, (session, node) -> {
      // Checked before the action runs, so a refused user changes nothing.
      if (!JCRDocumentsUtil.hasEditPermission(session, node)) {
        throw new IllegalAccessException("File " + documentId + " may not be edited by the user");
      }
      return action.apply(session, node);
    });
  }

  private <T> T write(String documentId, Identity aclIdentity, NodeAction<T> action) throws IllegalAccessException,
                                                                                      ObjectNotFoundException {
    return read(documentId, aclIdentity, (session, node) -> {
      // A checked-in versionable node refuses property changes; nodes that are not versionable
      // always report themselves as checked out.
      if (!node.isCheckedOut()) {
        node.checkout();
      }
      T result = action.apply(session, node);
      // Saved only after the action returns. If it throws, nothing is saved.
      session.save();
      return result;
    });
  }

  /**
   * @return "/spaces/<group>" when the node is in a space drive, else null
   */
  private String getSpaceGroupId(Node node) throws RepositoryException {
    // Spaces live under the configured groups path plus "/spaces/".
    String spacesPath = nodeHierarchyCreator.getJcrPath("groupsPath") + SPACES_FOLDER;
    String path = node.getPath();
    if (!path.startsWith(spacesPath)) {
      return null;
    }
    String[] names = path.substring(spacesPath.length()).split("/");
    // For example, with a groups path of /Groups, "/Groups/spaces/marketing/Documents/a.txt" gives
    // "/spaces/marketing", while "/Groups/spaces/marketing/Other/a.txt" gives null.
    return names.length > 1 && "Documents".equals(names[1]) ? SPACES_FOLDER + names[0] : null;
  }

  private Map<String, String> getSpeakers(Node node) throws RepositoryException {
    // A TreeMap keeps speakers sorted by label, and it is mutable for the callers that change it.
    Map<String, String> speakers = new TreeMap<>();
    if (node.hasProperty(SPEAKERS)) {
      for (Value value : node.getProperty(SPEAKERS).getValues()) {
        String speaker = value.getString();
        int separator = speaker.lastIndexOf(SPEAKER_SEPARATOR);
        // For example, "2|name:Guest" gives "2" mapped to "name:Guest". A value holding no '|'
        // gives an index of -1, and `substring` then throws.
        speakers.put(speaker.substring(0, separator), speaker.substring(separator + 1));
      }
    }
    return speakers;
  }

  private void setSpeakers(Node node, Map<String, String> speakers) throws RepositoryException {
    // The map is written as a multi-valued property; an empty map writes an empty array.
    node.setProperty(SPEAKERS,
                     speakers.entrySet()
                             .stream()
                             .map(speaker -> speaker.getKey() + SPEAKER_SEPARATOR + speaker.getValue())
                             .toArray(String[]::new));
  }

  private List<TranscriptionSpeakerSuggestion> getSuggestions(Node node) throws RepositoryException {
    String suggestions = getString(node, SPEAKER_SUGGESTIONS);
    // An absent or blank property gives an empty list.
    if (StringUtils.isBlank(suggestions)) {
      return new ArrayList<>();
    }
    // Wrapped in an ArrayList so callers may use `removeIf` and `replaceAll` on it.
    return new ArrayList<>(objectMapper.readValue(suggestions,
                                                  objectMapper.getTypeFactory()
                                                              .constructCollectionType(List.class,
                                                                                       TranscriptionSpeakerSuggestion.class)));
  }

  private static String getString(Node node, String name) throws RepositoryException {
    // Null when absent, which callers read as "not set".
    return node.hasProperty(name) ? node.getProperty(name).getString() : null;
  }

  private static Long getLong(Node node, String name) throws RepositoryException {
    // Null when absent; a value not readable as a long makes `getLong` throw.
    return node.hasProperty(name) ? node.getProperty(name).getLong() : null;
  }

  /**
   * An action on the node of a file, in the session it was read with.
   */
  @FunctionalInterface
  private interface NodeAction<T> {
    /**
     * Declares both checked exceptions so that lambdas can make JCR calls and refuse access.
     */
    T apply(Session session, Node node) throws RepositoryException, IllegalAccessException;
  }
}
