/*
 * Unit tests for DocumentPagedTextExtractor, run against a mocked JCR session and a mocked reader
 * service. Each test stores a fake nt:file through storeFile or storeText, calls getPage, and
 * checks the returned page's text, offset, status and outline. The shared extractions counter
 * shows whether a call reused earlier work or started a new extraction. Some tests also list the
 * temporary cache directory to see which files an extraction left behind.
 */
package org.welvelix.documents.storage.jcr.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.welvelix.documents.model.DocumentTextContent;
import org.welvelix.documents.model.DocumentTextPage;
import org.welvelix.documents.storage.jcr.model.PagedTextExtraction;
import org.welvelix.services.document.AdvancedDocumentReader;
import org.welvelix.services.document.DocumentReadException;
import org.welvelix.services.document.DocumentReaderService;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * A long text reads only part at a time, refuses what it must never read,
 * and leaves no cache file behind a version it cannot read.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class DocumentPagedTextExtractorTest {
    /**
     * Most tests store their file under this identifier; tests that need a second document use
     * OTHER_ID.
     */
    private static final String DOCUMENT_ID = "b9098fb4c0a800f82218fdba71def5ed";

    private static final String OTHER_ID = "c9098fb4c0a800f82218fdba71def5ee";

    /**
     * The size limit passed to both extractors. Tests that expect TOO_LARGE stub a data length one
     * byte above it.
     */
    private static final long MAX_SIZE = 1048576;

    @TempDir
    Path directory;

    /**
     * Hands out a reader for each MIME type. Only types stubbed in a test get a reader; any other
     * type gets Mockito's default null.
     */
    @Mock
    private DocumentReaderService documentReaderService;

    /**
     * Returned in place of a real system session by the extractor built in newExtractor, so every
     * node lookup reaches the stubs made in storeFile.
     */
    @Mock
    private ExtendedSession session;

    /**
     * Counts the calls to extract made through the subclass in newExtractor, across every
     * extractor built during one test.
     */
    private final AtomicInteger extractions = new AtomicInteger();

    /**
     * The plain extractor that each paged extractor is built around. It is made before the first
     * paged extractor and shut down after it in tearDown.
     */
    private DocumentTextExtractor formats;

    private DocumentPagedTextExtractor extractor;

    @BeforeEach
    void setUp() throws Exception {
        formats = new DocumentTextExtractor(null, documentReaderService, MAX_SIZE, 1000, 1000);
        extractor = newExtractor(100, 2000, MAX_SIZE);
    }

    @AfterEach
    void tearDown() {
        // Shuts down only the instance currently in the field. Tests that build their own
        // extractor therefore shut down the one from setUp before replacing it.
        extractor.shutdown();
        formats.shutdown();
    }

    /**
     * Builds the extractor under test with a per-text character limit, a wait time and a cache
     * byte limit. The extractor is an anonymous subclass that uses the mocked session and counts
     * extractions.
     */
    private DocumentPagedTextExtractor newExtractor(long maxChars, long waitMillis,
                                                    long maxCacheBytes) throws IOException {
        return new DocumentPagedTextExtractor(null, documentReaderService, formats,
                                              MAX_SIZE, maxChars, 5000, waitMillis, maxCacheBytes,
                                              directory.resolve("cache")) {
            protected Session openSystemSession() {
                return session;
            }

            // Counts first and then delegates, so a call that throws is still counted.
            @Override
            protected PagedTextExtraction extract(String documentId, String key) throws Exception {
                extractions.incrementAndGet();
                return super.extract(documentId, key);
            }
        };
    }

    /**
     * Stubs a node found by id as an nt:file whose jcr:content holds data, a MIME type and a
     * last-modified date. The data Property is returned so a test can override its length or
     * verify reads from it.
     */
    private Property storeFile(String id, String name, String mimeType, byte[] bytes,
                               long modified) throws Exception {
        Node node = mock(Node.class);
        Node content = mock(Node.class);
        Property data = mock(Property.class);
        when(session.getNodeByIdentifier(id)).thenReturn(node);
        when(node.isNodeType("nt:file")).thenReturn(true);
        when(node.getName()).thenReturn(name);
        when(node.hasNode("jcr:content")).thenReturn(true);
        when(node.getNode("jcr:content")).thenReturn(content);
        // Lets code that starts from the content node find the file node again.
        when(content.getParent()).thenReturn(node);
        when(content.hasProperty("jcr:data")).thenReturn(true);
        when(content.getProperty("jcr:data")).thenReturn(data);
        when(content.hasProperty("jcr:mimeType")).thenReturn(true);
        Property mime = mock(Property.class);
        when(mime.getString()).thenReturn(mimeType);
        when(content.getProperty("jcr:mimeType")).thenReturn(mime);
        when(content.hasProperty("jcr:lastModified")).thenReturn(true);
        Property lastModified = mock(Property.class);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(modified);
        when(lastModified.getDate()).thenReturn(date);
        when(content.getProperty("jcr:lastModified")).thenReturn(lastModified);
        // The length comes from the array unless the caller re-stubs it, as the size tests do with
        // MAX_SIZE + 1.
        when(data.getLength()).thenReturn((long) bytes.length);
        // Answers each call with a new stream, so every read starts at byte 0 instead of sharing
        // one spent stream.
        when(data.getStream()).thenAnswer(invocation -> new ByteArrayInputStream(bytes));
        return data;
    }

    /**
     * Stores a text/plain file and a reader for that type that returns the given text. Calling it
     * again re-stubs the reader, which is how tests swap the text of a document.
     */
    private Property storeText(String id, String text, long modified) throws Exception {
        AdvancedDocumentReader reader = mock(AdvancedDocumentReader.class);
        // Answers each call with a new StringReader, so a second extraction sees the whole text
        // again.
        when(reader.getContentAsReader(ArgumentMatchers.any()))
                .thenAnswer(invocation -> new StringReader(text));
        when(documentReaderService.getDocumentReader("text/plain")).thenReturn(reader);
        // These bytes only set the stored length and stream; the reader mock ignores them and
        // returns the text itself.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return storeFile(id, "notes.txt", "text/plain", bytes, modified);
    }

    @Test
    void readsThePartsOfADocumentFromOneExtraction() throws Exception {
        storeText(DOCUMENT_ID, "0123456789abcdefghij", 1L);

        // Pages are asked by start offset and length. For the 20-character text, [0,8) gives
        // "01234567", [8,16) gives "89abcdef", and [16,24) is clipped to "ghij". Starting at 50,
        // past the end, gives an empty string and still reports EXTRACTED.
        DocumentTextPage first = extractor.getPage(DOCUMENT_ID, 0, 8);
        DocumentTextPage second = extractor.getPage(DOCUMENT_ID, 8, 8);
        DocumentTextPage last = extractor.getPage(DOCUMENT_ID, 16, 8);
        DocumentTextPage past = extractor.getPage(DOCUMENT_ID, 50, 8);

        assertEquals("01234567", first.text());
        assertEquals("89abcdef", second.text());
        assertEquals("ghij", last.text());
        assertEquals("", past.text());
        assertEquals(20L, first.totalChars());
        assertEquals(DocumentTextContent.Status.EXTRACTED, past.status());
        assertFalse(first.truncated());
        // The four pages are served from a single extraction.
        assertEquals(1, extractions.get());
    }

    @Test
    void extractsANewVersionAgain() throws Exception {
        storeText(DOCUMENT_ID, "first version.", 1L);
        assertEquals("first", extractor.getPage(DOCUMENT_ID, 0, 5).text());

        // Only the modified time and the text differ from the first store. The test expects a
        // second extraction rather than the first version's text.
        storeText(DOCUMENT_ID, "second version", 2L);

        assertEquals("second", extractor.getPage(DOCUMENT_ID, 0, 6).text());
        assertEquals(2, extractions.get());
    }

    @Test
    void cutsATextAtTheMostCharactersKept() throws Exception {
        // The 250 characters exceed the 100-character limit given to newExtractor, so the page
        // reports 100 characters in total and is marked truncated.
        storeText(DOCUMENT_ID, "x".repeat(250), 1L);

        DocumentTextPage page = extractor.getPage(DOCUMENT_ID, 0, 1000);

        assertEquals(100, page.totalChars());
        assertTrue(page.truncated());
    }

    @Test
    void refusesWhatItDoesNotRead() throws Exception {
        Property large = storeFile(DOCUMENT_ID, "huge.bin", "text/plain", new byte[10], 1L);
        when(large.getLength()).thenReturn(MAX_SIZE + 1);
        assertEquals(DocumentTextContent.Status.TOO_LARGE, extractor.getPage(DOCUMENT_ID, 0, 10).status());
        // The size is checked from the data length alone, since the data stream is never opened.
        verify(large, never()).getStream();

        storeFile(OTHER_ID, "photo.png", "image/png", new byte[10], 1L);
        assertEquals(DocumentTextContent.Status.UNSUPPORTED_FORMAT, extractor.getPage(OTHER_ID, 0, 10).status());

        // A bare mock Node answers false to isNodeType, so it does not count as an nt:file.
        when(session.getNodeByIdentifier("folder")).thenReturn(mock(Node.class));
        assertEquals(DocumentTextContent.Status.NOT_A_FILE, extractor.getPage("folder", 0, 10).status());
    }

    @Test
    void readsAgainAFileThatFailedButRemembersOneWithoutText() throws Exception {
        AdvancedDocumentReader flaky = mock(AdvancedDocumentReader.class);
        // The first read throws and the second succeeds. The test expects the failure not to be
        // remembered, so the next getPage extracts again and gets the text.
        when(flaky.getContentAsReader(ArgumentMatchers.any()))
                .thenThrow(new IOException("broken"))
                .thenAnswer(invocation -> new StringReader("read at last"));
        storeFile(DOCUMENT_ID, "flaky.txt", "text/plain", new byte[3], 1L);
        when(documentReaderService.getDocumentReader("text/plain")).thenReturn(flaky);

        assertEquals(DocumentTextContent.Status.UNREADABLE, extractor.getPage(DOCUMENT_ID, 0, 20).status());
        assertEquals("read at last", extractor.getPage(DOCUMENT_ID, 0, 20).text());
        assertEquals(2, extractions.get());

        // Whitespace only gives NO_TEXT. Unlike the failure above, this result is remembered: two
        // calls bring the count from 2 to 3 only.
        storeText(OTHER_ID, "   ", 1L);
        assertEquals(DocumentTextContent.Status.NO_TEXT, extractor.getPage(OTHER_ID, 0, 10).status());
        assertEquals(DocumentTextContent.Status.NO_TEXT, extractor.getPage(OTHER_ID, 0, 10).status());
        assertEquals(3, extractions.get());
    }

    @Test
    void leavesNoTextFileWhenAReaderFails() throws Exception {
        AdvancedDocumentReader corrupt = mock(AdvancedDocumentReader.class);
        // One checked read exception and then an OutOfMemoryError. Both must end as UNREADABLE
        // with nothing left in the cache directory.
        when(corrupt.getContentAsReader(ArgumentMatchers.any()))
                .thenThrow(new DocumentReadException("corrupt", null))
                .thenThrow(new OutOfMemoryError("too large for the heap"));
        storeFile(DOCUMENT_ID, "corrupt.txt", "text/plain", new byte[3], 1L);
        when(documentReaderService.getDocumentReader("text/plain")).thenReturn(corrupt);
        Path cache = directory.resolve("cache");

        assertEquals(DocumentTextContent.Status.UNREADABLE, extractor.getPage(DOCUMENT_ID, 0, 10).status());
        // File.list returns null for a directory that does not exist, so this check also needs the
        // cache directory to still be there.
        assertEquals(0, cache.toFile().list().length);

        assertEquals(DocumentTextContent.Status.UNREADABLE, extractor.getPage(DOCUMENT_ID, 0, 10).status());
        assertEquals(0, cache.toFile().list().length);
    }

    @Test
    void extractsAgainOnceItsCacheDirectoryIsGone() throws Exception {
        storeText(DOCUMENT_ID, "before", 1L);
        assertEquals("before", extractor.getPage(DOCUMENT_ID, 0, 10).text());

        // Deleting the whole cache directory must not stop later extractions from writing their
        // text.
        FileUtils.deleteDirectory(directory.resolve("cache").toFile());

        storeText(OTHER_ID, "after", 1L);
        assertEquals("after", extractor.getPage(OTHER_ID, 0, 10).text());
    }

    @Test
    void forgetsTheLeastRecentlyReadVersionPastTheMostVersions() throws Exception {
        // With room for one remembered version, reading OTHER_ID pushes out DOCUMENT_ID's NO_TEXT
        // result. Reading DOCUMENT_ID again is then the third extraction instead of a cache hit.
        extractor.setMaxCachedVersions(1);
        storeText(DOCUMENT_ID, "   ", 1L);
        storeText(OTHER_ID, "   ", 1L);

        extractor.getPage(DOCUMENT_ID, 0, 10);
        extractor.getPage(OTHER_ID, 0, 10);
        extractor.getPage(DOCUMENT_ID, 0, 10);

        assertEquals(3, extractions.get());
    }

    @Test
    void readsAWordDocumentWithItsOutline() throws Exception {
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument document = new XWPFDocument()) {
            XWPFParagraph heading = document.createParagraph();
            heading.createRun().setText("Chapter");
            // Outline level 0 marks "Chapter" as a top-level heading, so it shows up in the page
            // outline at offset 0.
            heading.getCTP().addNewPPr().addNewOutlineLvl().setVal(BigInteger.ZERO);
            document.createParagraph().createRun().setText("Body of the chapter.");
            document.write(docx);
        }
        storeFile(DOCUMENT_ID, "book.docx",
                  "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                  docx.toByteArray(), 1L);

        // Offset 8 lands on "Body", so the body starts after the seven letters of "Chapter" plus
        // one separating character.
        DocumentTextPage page = extractor.getPage(DOCUMENT_ID, 8, 4);

        assertEquals("Body", page.text());
        assertEquals(1, page.outline().size());
        assertEquals("Chapter", page.outline().get(0).title());
        assertEquals(0L, page.outline().get(0).offset());
    }

    /**
     * While a version is being read, the caller is told the document is {@code
     * BUSY} instead of holding its request until the text is done. Reading
     * again once the text is ready finds it, without extracting it a second
     * time.
     */
    @Test
    void tellsTheDocumentIsBeingReadAndFindsItLater() throws Exception {
        extractor.shutdown();
        // A 100 ms wait instead of 2000 ms, so getPage gives up waiting and returns BUSY while the
        // reader is still blocked on the latch.
        extractor = newExtractor(100, 100, MAX_SIZE);
        CountDownLatch release = new CountDownLatch(1);
        AdvancedDocumentReader slow = mock(AdvancedDocumentReader.class);
        when(slow.getContentAsReader(ArgumentMatchers.any())).thenAnswer(invocation -> {
            // Holds the extraction until the test counts down, or at most five seconds.
            release.await(5, TimeUnit.SECONDS);
            return new StringReader("finally");
        });
        storeFile(DOCUMENT_ID, "slow.txt", "text/plain", new byte[3], 1L);
        when(documentReaderService.getDocumentReader("text/plain")).thenReturn(slow);

        assertEquals(DocumentTextContent.Status.BUSY, extractor.getPage(DOCUMENT_ID, 0, 10).status());
        // The second call also gets BUSY without starting another extraction, as the final count
        // of 1 confirms.
        assertEquals(DocumentTextContent.Status.BUSY, extractor.getPage(DOCUMENT_ID, 0, 10).status());

        release.countDown();
        // Gives the background extraction time to finish once the latch is open.
        Thread.sleep(300);

        assertEquals("finally", extractor.getPage(DOCUMENT_ID, 0, 10).text());
        assertEquals(1, extractions.get());
    }

    /**
     * While another file is being read, anything refused without ever being
     * read is told right away for what it is instead of behind the read in
     * progress.
     */
    @Test
    void refusesAtOnceWhatItNeverReadsWhileAnotherFileIsRead() throws Exception {
        extractor.shutdown();
        // Same short wait as above, so the slow read of DOCUMENT_ID stays in progress while the
        // other two files are asked for.
        extractor = newExtractor(100, 100, MAX_SIZE);
        CountDownLatch release = new CountDownLatch(1);
        AdvancedDocumentReader slow = mock(AdvancedDocumentReader.class);
        when(slow.getContentAsReader(ArgumentMatchers.any())).thenAnswer(invocation -> {
            release.await(5, TimeUnit.SECONDS);
            return new StringReader("finally");
        });
        storeFile(DOCUMENT_ID, "slow.txt", "text/plain", new byte[3], 1L);
        when(documentReaderService.getDocumentReader("text/plain")).thenReturn(slow);
        storeFile(OTHER_ID, "movie.png", "image/png", new byte[10], 1L);
        Property large = storeFile("large", "huge.txt", "text/plain", new byte[10], 1L);
        when(large.getLength()).thenReturn(MAX_SIZE + 1);
        try {
            assertEquals(DocumentTextContent.Status.BUSY, extractor.getPage(DOCUMENT_ID, 0, 10).status());

            assertEquals(DocumentTextContent.Status.UNSUPPORTED_FORMAT,
                         extractor.getPage(OTHER_ID, 0, 10).status());
            assertEquals(DocumentTextContent.Status.TOO_LARGE, extractor.getPage("large", 0, 10).status());
            // The image and the oversized file are refused without being counted as extractions.
            assertEquals(1, extractions.get());
        } finally {
            // Opens the latch even if an assertion fails, so the background read does not stay
            // blocked for its full five seconds.
            release.countDown();
        }
    }

    /**
     * Past the size the cache keeps, the least recently read text is evicted:
     * the number of cache files stays the same, and reading the evicted text
     * again extracts it again.
     */
    @Test
    void evictsTheLeastRecentlyReadTextPastTheCachesSize() throws Exception {
        extractor.shutdown();
        // A 150-byte cache. The test expects the second 60-character text to push the first one
        // out rather than add a file.
        extractor = newExtractor(100, 2000, 150);
        storeText(DOCUMENT_ID, "a".repeat(60), 1L);
        extractor.getPage(DOCUMENT_ID, 0, 1);
        long filesBefore;
        try (Stream<Path> files = Files.list(directory.resolve("cache"))) {
            filesBefore = files.count();
        }

        storeText(OTHER_ID, "b".repeat(60), 1L);
        assertEquals("b", extractor.getPage(OTHER_ID, 0, 1).text());
        try (Stream<Path> files = Files.list(directory.resolve("cache"))) {
            assertEquals(filesBefore, files.count());
        }
        assertEquals(2, extractions.get());

        // Reading the evicted text again needs a third extraction.
        extractor.getPage(DOCUMENT_ID, 0, 1);
        assertEquals(3, extractions.get());
    }

    /**
     * A part of a text is read from its cache file, but that file can be
     * missing. The text is then extracted again, and kept for the next read.
     */
    @Test
    void extractsAgainATextWhoseCacheFileIsGone() throws Exception {
        storeText(DOCUMENT_ID, "0123456789", 1L);
        extractor.getPage(DOCUMENT_ID, 0, 2);
        try (Stream<Path> files = Files.list(directory.resolve("cache"))) {
            // Deletes the text files while the extractor still holds their entries.
            files.forEach(file -> file.toFile().delete());
        }

        // The missing file causes a second extraction. The page after it reads the rewritten file,
        // so the count stays at 2.
        assertEquals("345", extractor.getPage(DOCUMENT_ID, 3, 3).text());
        assertEquals(2, extractions.get());
        assertEquals("67", extractor.getPage(DOCUMENT_ID, 6, 2).text());
        assertEquals(2, extractions.get());
    }

    /**
     * A text larger than what the cache keeps is still read for whoever
     * asked for it.
     */
    @Test
    void keepsATextLargerThanTheCacheForItsRead() throws Exception {
        extractor.shutdown();
        // A 50-byte cache, smaller than this text needs. The page is still served from the single
        // extraction.
        extractor = newExtractor(100, 2000, 50);
        storeText(DOCUMENT_ID, "c".repeat(60), 1L);

        assertEquals("ccc", extractor.getPage(DOCUMENT_ID, 0, 3).text());
        assertEquals(1, extractions.get());
    }

    /**
     * Reading from a cache file never cuts a surrogate pair in half, neither
     * where a part starts nor where it ends.
     */
    @Test
    void neverCutsACharacterInHalf() throws Exception {
        Path file = directory.resolve("emoji.txt");
        // Written as UTF-16BE, two bytes per char value, so the file has five chars with a
        // surrogate pair at positions 2 and 3.
        Files.write(file, "ab\ud83d\ude00c".getBytes(StandardCharsets.UTF_16BE));

        // Three chars from 0 would end between the two halves of the pair, so only "ab" is
        // returned. Four chars take the whole pair.
        assertEquals("ab", DocumentPagedTextExtractor.readChars(file, 0, 3));
        assertEquals("ab\ud83d\ude00", DocumentPagedTextExtractor.readChars(file, 0, 4));
        // Starting at 3, on the low half, skips ahead to 4 and returns "c".
        assertEquals("c", DocumentPagedTextExtractor.readChars(file, 3, 2));
        // A page built with none carries a null text, unlike the empty text of a page past the
        // end.
        assertNull(DocumentTextPage.none(DocumentTextContent.Status.BUSY).text());
    }

    /**
     * A part asked from inside a surrogate pair starts after it and says where
     * it starts, so asking from where that part ended reads the rest.
     */
    @Test
    void aPartAskedInsideAPairStartsWhereItsTextDoes() throws Exception {
        storeText(DOCUMENT_ID, "ab\ud83d\ude00cdef", 1L);

        // In "ab😀cdef" the pair sits at 2 and 3. Asking [3,6) moves the start to 4 and returns
        // "cd" with offset 4, so the next request starts at 6 and gets "ef". Asking from 2, where
        // the pair begins, keeps offset 2.
        DocumentTextPage page = extractor.getPage(DOCUMENT_ID, 3, 3);

        assertEquals("cd", page.text());
        assertEquals(4L, page.offset());
        assertEquals("ef", extractor.getPage(DOCUMENT_ID, page.offset() + page.text().length(), 10).text());
        assertEquals(2L, extractor.getPage(DOCUMENT_ID, 2, 3).offset());
    }

    /**
     * A part of one character on a surrogate pair gives the pair whole, and
     * says from where it starts.
     */
    @Test
    void aOneCharacterPartOnAPairGivesThePairWhole() throws Exception {
        storeText(DOCUMENT_ID, "ab\ud83d\ude00c", 1L);

        // A one-character request starting at 2 still returns both halves of the pair, so the next
        // request from offset 4 reads "c". A zero-length request returns an empty string, not
        // null.
        DocumentTextPage page = extractor.getPage(DOCUMENT_ID, 2, 1);

        assertEquals("\ud83d\ude00", page.text());
        assertEquals(2L, page.offset());
        assertEquals("c", extractor.getPage(DOCUMENT_ID, page.offset() + page.text().length(), 1).text());
        assertEquals("", extractor.getPage(DOCUMENT_ID, 0, 0).text());
    }
}
