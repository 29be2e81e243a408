package org.welvelix.documents.storage.jcr.search;

import static org.welvelix.documents.model.DocumentTextContent.Status.BUSY;
import static org.welvelix.documents.model.DocumentTextContent.Status.EXTRACTED;
import static org.welvelix.documents.model.DocumentTextContent.Status.NOT_A_FILE;
import static org.welvelix.documents.model.DocumentTextContent.Status.NO_TEXT;
import static org.welvelix.documents.model.DocumentTextContent.Status.TIMED_OUT;
import static org.welvelix.documents.model.DocumentTextContent.Status.TOO_LARGE;
import static org.welvelix.documents.model.DocumentTextContent.Status.UNREADABLE;
import static org.welvelix.documents.model.DocumentTextContent.Status.UNSUPPORTED_FORMAT;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.welvelix.documents.model.DocumentOutlineEntry;
import org.welvelix.documents.model.DocumentTextContent;
import org.welvelix.documents.model.DocumentTextPage;
import org.welvelix.documents.storage.jcr.model.PagedTextExtraction;
import org.welvelix.documents.storage.jcr.util.JCRDocumentsUtil;
import org.welvelix.services.document.AdvancedDocumentReader;
import org.welvelix.services.document.DocumentReader;
import org.welvelix.services.document.DocumentReaderService;
import org.welvelix.services.document.HandlerNotFoundException;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Document text paged extractor: extracts the binary text once, keeps the text in a file and
 * serves it by pages. Guards against the risk of the extraction:
 * <ul>
 *   <li>limits the kept text to a configured number of characters,</li>
 *   <li>limits the reading of the file to a configured duration,</li>
 *   <li>refuses too large files and unsupported formats without reading them,</li>
 *   <li>extracts one version per file only once, in background, and keeps it in a file and in a
 *       bounded cache,</li>
 *   <li>keeps the number of concurrent extractions small so that one upload cannot freeze the
 *       others.</li>
 * </ul>
 */
public class DocumentPagedTextExtractor {

  // A request receives the text if the extraction finishes within this delay, otherwise it
  // returns BUSY. The request threads are not blocked for longer.
  private final long waitMillis;

  // Number of extractions that may wait for the single extraction thread; when the queue is full
  // the request returns BUSY instead of starting an extraction.
  static final int MAX_QUEUED_EXTRACTIONS = 4;

  // The cache keeps at most this number of file versions, on top of the byte budget: entries
  // without text take no bytes of the budget.
  static final int MAX_CACHED_VERSIONS = 10000;

  // Only the permanent outcomes of a version are remembered; the others are attempted again.
  static final Set<DocumentTextContent.Status> REMEMBERED_STATUSES =
      EnumSet.of(EXTRACTED, NO_TEXT);

  private static final Log LOG = ExoLogger.getLogger(DocumentPagedTextExtractor.class);

  private static final String COLLABORATION = "collaboration";

  private final RepositoryService    repositoryService;

  private final DocumentReaderService documentReaderService;

  private final DocumentTextExtractor formats;

  private final long                 maxFileSizeBytes;

  private final long                 maxChars;

  private final long                 timeoutMillis;

  private final long                 maxCacheBytes;

  private final Path                 cacheDirectory;

  private final ExecutorService      executor;

  /**
   * At most one future per version key, so concurrent requests for one version share one
   * extraction. The task removes its own entry.
   */
  private final Map<String, Future<PagedTextExtraction>> running = new ConcurrentHashMap<>();

  /**
   * Access order: get moves an entry to the end, so iteration starts from the least recently used
   * entry. LinkedHashMap is not thread safe, so every access goes through the cache lock.
   */
  private final LinkedHashMap<String, PagedTextExtraction> cache =
      new LinkedHashMap<>(16, 0.75f, true);

  /**
   * The sum of totalChars * 2 over the cached entries, which matches the UTF-16BE file sizes. It
   * is guarded by the cache lock.
   */
  private long           cacheBytes;

  private int maxCachedVersions = MAX_CACHED_VERSIONS;

  public DocumentPagedTextExtractor(RepositoryService repositoryService,
                                    DocumentReaderService documentReaderService,
                                    DocumentTextExtractor formats,
                                    long maxFileSizeBytes,
                                    long maxChars,
                                    long timeoutMillis,
                                    long waitMillis,
                                    long maxCacheBytes,
                                    Path cacheDirectory) throws IOException {
    this.repositoryService = repositoryService;
    this.documentReaderService = documentReaderService;
    this.formats = formats;
    this.maxFileSizeBytes = maxFileSizeBytes;
    this.maxChars = maxChars;
    this.timeoutMillis = timeoutMillis;
    this.waitMillis = waitMillis;
    this.maxCacheBytes = maxCacheBytes;
    this.cacheDirectory = cacheDirectory;

    // The whole directory is emptied, because the in-memory cache starts empty and cannot refer to
    // older files. The directory must not hold anything else.
    FileUtils.deleteDirectory(cacheDirectory.toFile());
    Files.createDirectories(cacheDirectory);

    AtomicInteger threadIndex = new AtomicInteger();
    // One worker and MAX_QUEUED_EXTRACTIONS waiting tasks. With one extraction running and 4
    // queued, the next submission is rejected and answered BUSY. Daemon threads do not keep the
    // JVM alive, and the core timeout ends the idle worker after 60 seconds.
    this.executor = new ThreadPoolExecutor(
        1, 1,
        60, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(MAX_QUEUED_EXTRACTIONS),
        runnable -> {
          Thread thread = new Thread(runnable, "documents-paged-text-extractor-" + threadIndex.incrementAndGet());
          thread.setDaemon(true);
          return thread;
        });
    ((ThreadPoolExecutor) this.executor).allowCoreThreadTimeOut(true);
  }

  /**
   * Returns the requested page of characters of a file, extracting and caching it on demand.
   * Fails safely: any I/O problem returns an UNREADABLE page with empty text instead of throwing.
   *
   * @param documentId the JCR identifier of the file (the identifier of the nt:file node)
   * @param offset     the first character to return
   * @param length     the number of characters to return
   */
  public DocumentTextPage getPage(String documentId, long offset, int length) {
    // A cache entry can disappear between getExtraction and readChars: eviction deletes the file of
    // a version that is currently being read. That is reported as the text being gone, so extract
    // once more instead of turning a cache management detail into a UNREADABLE response.
    for (int attempt = 0; attempt < 2; attempt++) {
      // The version is obtained here too: a file that changed since its last extraction is
      // extracted again instead of being answered with the old text.
      PagedTextExtraction extraction = getExtraction(documentId);
      if (extraction.status() != EXTRACTED) {
        return DocumentTextPage.none(extraction.status());
      }
      // Clamped into the text. With totalChars 100, offset 90 and length 20, start is 90 and count
      // is 10. A negative offset reads from 0, and a negative length gives an empty page.
      long start = Math.max(0, Math.min(offset, extraction.totalChars()));
      int count = (int) Math.max(0, Math.min(length, extraction.totalChars() - start));
      try {
        String stored = readStoredChars(extraction.file(), start, count);
        // A page starting on the low half of a surrogate pair starts one character further than
        // the requested offset; a page holding only half pairs is read one character longer.
        boolean borderedAtStart = !stored.isEmpty() && Character.isLowSurrogate(stored.charAt(0));
        if (count > 0 && withoutHalfPairs(stored).isEmpty() && start + count < extraction.totalChars()) {
          stored = readStoredChars(extraction.file(), start, count + 1);
        }
        long textStart = borderedAtStart ? start + 1 : start;
        return new DocumentTextPage(withoutHalfPairs(stored), textStart, extraction.totalChars(),
            extraction.truncated(), extraction.outline(), EXTRACTED);
      } catch (IOException e) {
        LOG.debug("The cached text of document {} could not be read, extracting it again", documentId, e);
        // Only removes the entry if this same instance is still cached. The second pass then
        // extracts again. A second failure ends with UNREADABLE.
        forget(extraction);
      }
    }
    return DocumentTextPage.none(UNREADABLE);
  }

  /**
   * Takes effect at the next remember; it evicts nothing by itself.
   */
  void setMaxCachedVersions(int maxCachedVersions) {
    this.maxCachedVersions = maxCachedVersions;
  }

  public void shutdown() {
    // Interrupts the running extraction, which CountingWriter reports as TIMED_OUT. Queued tasks
    // are dropped and their futures never complete, so waiting requests end with BUSY.
    executor.shutdownNow();
  }

  /**
   * Returns the cached extraction of the current version of the file, extracting it in background
   * when it is not cached yet. When the extraction does not finish within the configured wait,
   * returns BUSY without waiting for it.
   */
  PagedTextExtraction getExtraction(String documentId) {
    String key;
    DocumentTextContent.Status refusal;
    try {
      Session session = openSystemSession();
      try {
        Node content = getContent(session, documentId);
        if (content == null) {
          return PagedTextExtraction.none(NOT_A_FILE);
        }
        // Both are read in a session that is logged out before waiting on the extraction, so no
        // session is held during the wait.
        key = versionKey(documentId, content);
        refusal = refusalOf(content);
      } finally {
        session.logout();
      }
    } catch (RepositoryException e) {
      LOG.warn("Could not read the version of document {}", documentId, e);
      return PagedTextExtraction.none(UNREADABLE);
    }
    if (refusal != null) {
      // Refused versions are answered before the cache is consulted.
      return PagedTextExtraction.none(refusal);
    }
    Future<PagedTextExtraction> future;
    // The cache lookup and the registration in running share the lock the task uses to publish. A
    // request therefore sees either the cached entry or the running future, never neither.
    synchronized (cache) {
      PagedTextExtraction cached = cache.get(key);
      if (cached != null) {
        return cached;
      }
      try {
        // The task's finally needs the cache lock, which this thread holds until computeIfAbsent
        // returns. So running.remove cannot run before the future is put. A rejected submit adds
        // no mapping.
        future = running.computeIfAbsent(key, k ->
            executor.submit(() -> {
              // The task itself publishes its result into the cache and releases the per-version
              // slot, both under the cache lock.
              PagedTextExtraction extraction = null;
              try {
                extraction = extract(documentId, k);
                return extraction;
              } finally {
                synchronized (cache) {
                  if (extraction != null && REMEMBERED_STATUSES.contains(extraction.status())) {
                    // Transient outcomes are not cached: the next request gets a fresh attempt.
                    remember(k, extraction);
                  }
                  running.remove(k);
                }
              }
            }));
      } catch (RejectedExecutionException e) {
        LOG.warn("Too many large documents are being read, the text of document {} is not extracted",
            documentId);
        return PagedTextExtraction.none(BUSY);
      }
    }
    try {
      // A wait of zero answers BUSY unless the extraction is already done.
      return future.get(waitMillis, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      // The extraction keeps running but the request does not stay blocked on a large file.
      return PagedTextExtraction.none(BUSY);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return PagedTextExtraction.none(UNREADABLE);
    } catch (ExecutionException e) {
      LOG.warn("Error extracting the text of document {}", documentId, e.getCause());
      return PagedTextExtraction.none(UNREADABLE);
    }
  }

  // The version a cache entry belongs to is the last modification and the size of the binary: a
  // new upload changes either one, so the file is extracted again instead of being answered with
  // the text of the previous version.
  private String versionKey(String documentId, Node content) throws RepositoryException {
    // A missing date counts as 0, so only the size then tells versions apart, as in "id:0:1234".
    long modified = content.hasProperty("jcr:lastModified") ?
        content.getProperty("jcr:lastModified").getDate().getTimeInMillis() : 0;
    return documentId + ":" + modified + ":" + content.getProperty("jcr:data").getLength();
  }

  /**
   * Returns the outcome the file deserves before any of its bytes is read — or null when a text
   * extraction may proceed: too large and unsupported formats are refused from the size and the
   * mime type, without downloading, writing or parsing the document.
   */
  private DocumentTextContent.Status refusalOf(Node content) throws RepositoryException {
    if (content.getProperty("jcr:data").getLength() > maxFileSizeBytes) {
      return TOO_LARGE;
    }
    // Structured formats are handled without the document reader service.
    String mimeType = DocumentTextExtractor.resolveMimeType(content.getParent(), content);
    if (DocumentTextStructureParser.isStructured(mimeType)) {
      return null;
    }
    // Other formats are unsupported when the extractor does not accept them or no document reader
    // is registered for them.
    if (!formats.isSupported(mimeType)) {
      return UNSUPPORTED_FORMAT;
    }
    try {
      // Probes that a reader exists for the format.
      documentReaderService.getDocumentReader(mimeType);
    } catch (HandlerNotFoundException expected) {
      return UNSUPPORTED_FORMAT;
    }
    return null;
  }

  private Node getContent(Session session, String documentId) throws RepositoryException {
    Node node = JCRDocumentsUtil.getNodeByIdentifier(session, documentId);
    if (node == null || !node.isNodeType("nt:file") || !node.hasNode("jcr:content")) {
      return null;
    }
    Node content = node.getNode("jcr:content");
    return content.hasProperty("jcr:data") ? content : null;
  }

  /**
   * Extracts the document binary text and persists it to a local file. Runs in background,
   * never on a request thread.
   */
  protected PagedTextExtraction extract(String documentId, String key) throws Exception {
    Session session = openSystemSession();
    File binary = null;
    // One file name per version key, safe for the file system. Opening the stream truncates any
    // file left by an earlier attempt.
    Path textFile = cacheDirectory.resolve(DigestUtils.sha256Hex(key) + ".txt");
    boolean kept = false;
    try {
      Node content = getContent(session, documentId);
      if (content == null) {
        return PagedTextExtraction.none(NOT_A_FILE);
      }
      // The node is read again in this session, so the checks are repeated on what is actually
      // extracted.
      DocumentTextContent.Status refusal = refusalOf(content);
      if (refusal != null) {
        return PagedTextExtraction.none(refusal);
      }

      Property data = content.getProperty("jcr:data");
      String mimeType = DocumentTextExtractor.resolveMimeType(content.getParent(), content);
      // Structured formats are parsed without the document reader service.
      boolean structured = DocumentTextStructureParser.isStructured(mimeType);
      DocumentReader reader = structured ? null : documentReaderService.getDocumentReader(mimeType);

      // The parser reads a local copy, deleted in the finally block whatever the outcome.
      binary = File.createTempFile("documents-paged-text-", ".bin");
      try (InputStream stream = data.getStream()) {
        Files.copy(stream, binary.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }

      // Recreated in case the directory was removed while the extractor is running.
      Files.createDirectories(cacheDirectory);
      // The deadline starts after the copy, so only parsing and writing are timed.
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
      List<DocumentOutlineEntry> outline = new ArrayList<>();
      CountingWriter writer = new CountingWriter(
          new BufferedWriter(new OutputStreamWriter(
              Files.newOutputStream(textFile), StandardCharsets.UTF_16BE)),
          maxChars, deadline);
      // Closing flushes the buffered text before isBlank reads the file. This also happens when
      // the limit is reached, so the kept part is on disk.
      try (writer) {
        if (structured) {
          DocumentTextStructureParser.parse(binary, mimeType, writer, outline);
        } else {
          writeText(reader, binary, writer);
        }
      } catch (TextLimitReachedException e) {
        LOG.debug("The text of document {} is cut at {} characters", documentId, maxChars);
      } catch (InterruptedIOException e) {
        LOG.warn("Reading the text of document {} took more than {} ms, abandoned", documentId, timeoutMillis);
        return PagedTextExtraction.none(TIMED_OUT);
      } catch (IOException | RuntimeException e) {
        LOG.warn("Could not read the text of document {}", documentId, e);
        return PagedTextExtraction.none(UNREADABLE);
      }

      // A document can carry a text layer of only whitespace (page separations, line breaks…):
      // the stored text is then blank and there is nothing to read.
      if (writer.count() == 0 || isBlank(textFile, writer.count())) {
        return PagedTextExtraction.none(NO_TEXT);
      }

      // Only this path keeps the text file; every other return deletes it in the finally block.
      kept = true;
      // The outline is copied so the cached entry cannot change afterwards.
      return new PagedTextExtraction(textFile, writer.count(), writer.isTruncated(), List.copyOf(outline), EXTRACTED);
    } finally {
      session.logout();
      if (!kept) {
        Files.deleteIfExists(textFile);
      }
      if (binary != null) {
        Files.deleteIfExists(binary.toPath());
      }
    }
  }

  // Reading the text by chunks when the reader allows it, instead of materialising one String,
  // lets the character limit stop the reading early.
  private void writeText(DocumentReader reader, File binary, CountingWriter writer) throws Exception {
    try (InputStream stream = Files.newInputStream(binary.toPath())) {
      if (reader instanceof AdvancedDocumentReader advancedReader) {
        try (Reader text = advancedReader.getContentAsReader(stream)) {
          char[] buffer = new char[8192];
          int read;
          while ((read = text.read(buffer)) != -1) {
            writer.write(buffer, 0, read);
          }
        }
      } else {
        String text = reader.getContentAsText(stream);
        if (text != null) {
          // Writer.write(String) goes through write(char[], int, int), so the limit and deadline
          // apply here too, after the whole String has been built.
          writer.write(text);
        }
      }
    }
  }

  // Only a text of at most one chunk can be found blank, so a long text is never read to the end
  // for this check.
  private boolean isBlank(Path textFile, long totalChars) throws IOException {
    // A text longer than 65536 characters is never NO_TEXT, even if it is only whitespace.
    return StringUtils.isBlank(readChars(textFile, 0, (int) Math.min(totalChars, 65536)))
        && totalChars <= 65536;
  }

  /**
   * Reads a chunk of the kept text, as characters. Only a chunk is read instead of the whole
   * file, so a document of hundreds of thousands of characters does not materialise a single
   * large String for each request.
   *
   * <p>The result never starts nor ends with the lone half of a surrogate pair.
   */
  static String readChars(Path file, long offset, int count) throws IOException {
    return withoutHalfPairs(readStoredChars(file, offset, count));
  }

  // Reads the stored text as is, including any half of a surrogate pair on the edges of the
  // chunk.
  private static String readStoredChars(Path file, long offset, int count) throws IOException {
    if (count <= 0) {
      return "";
    }
    // Two bytes per character. Offset 10 and count 5 read 10 bytes from byte 20. A file shorter
    // than that throws EOFException, which getPage handles by extracting again.
    byte[] bytes = new byte[count * 2];
    try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
      in.seek(offset * 2);
      in.readFully(bytes);
    }
    // ByteBuffer is big-endian by default, matching the UTF-16BE writer.
    return ByteBuffer.wrap(bytes).asCharBuffer().toString();
  }

  private static String withoutHalfPairs(String text) {
    if (text.isEmpty()) {
      return text;
    }
    int start = Character.isLowSurrogate(text.charAt(0)) ? 1 : 0;
    int end = Character.isHighSurrogate(text.charAt(text.length() - 1)) ? text.length() - 1 : text.length();
    return start >= end ? "" : text.substring(start, end);
  }

  private void remember(String key, PagedTextExtraction extraction) {
    synchronized (cache) {
      cache.put(key, extraction);
      cacheBytes += extraction.totalChars() * 2;
      // Evicts the least recently used entries, but never the one kept just now: a single huge
      // kept text on a small budget must survive in order to be served from the cache.
      Iterator<Map.Entry<String, PagedTextExtraction>> eldest = cache.entrySet().iterator();
      while ((cacheBytes > maxCacheBytes || cache.size() > maxCachedVersions) && eldest.hasNext()) {
        Map.Entry<String, PagedTextExtraction> entry = eldest.next();
        // Identity, so an equal entry of the same version is still evictable.
        if (entry.getValue() == extraction) {
          continue;
        }
        eldest.remove();
        cacheBytes -= entry.getValue().totalChars() * 2;
        deleteQuietly(entry.getValue());
      }
    }
  }

  private void forget(PagedTextExtraction extraction) {
    synchronized (cache) {
      // Identity, so a newer extraction stored under the same key meanwhile is not removed.
      if (cache.values().removeIf(cached -> cached == extraction)) {
        cacheBytes -= extraction.totalChars() * 2;
        deleteQuietly(extraction);
      }
    }
  }

  private void deleteQuietly(PagedTextExtraction extraction) {
    if (extraction.file() != null) {
      try {
        Files.deleteIfExists(extraction.file());
      } catch (IOException e) {
        LOG.debug("Could not delete the cached text {}", extraction.file(), e);
      }
    }
  }

  /**
   * Each call opens a new session that the caller must log out; both callers do so in a finally
   * block.
   */
  protected Session openSystemSession() throws RepositoryException {
    return SessionProvider.createSystemProvider()
        .getSession(COLLABORATION, repositoryService.getCurrentRepository());
  }
}
