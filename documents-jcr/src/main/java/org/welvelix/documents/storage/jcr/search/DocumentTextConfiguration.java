/*
 * Builds the two text extractor beans from properties with defaults. The paged extractor receives
 * the plain one and shares its size, character and time limits. Spring calls shutdown on each of
 * them when the context closes.
 */
package org.welvelix.documents.storage.jcr.search;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.welvelix.services.document.DocumentReaderService;
import org.welvelix.services.jcr.RepositoryService;

/**
 * Creates the document text extractors with their limits.
 */
@Configuration
public class DocumentTextConfiguration {

  /**
   * The default of 20971520 bytes is 20 MiB (20 × 1024 × 1024).
   */
  @Value("${documents.text.maxFileSize:20971520}")
  private long maxFileSizeBytes;

  /**
   * The default caps extracted text at one million characters.
   */
  @Value("${documents.text.maxChars:1000000}")
  private long maxChars;

  /**
   * The default of 30000 ms is 30 seconds.
   */
  @Value("${documents.text.timeout:30000}")
  private long timeoutMillis;

  @Bean(destroyMethod = "shutdown")
  public DocumentTextExtractor documentTextExtractor(RepositoryService repositoryService,
                                                     DocumentReaderService documentReaderService) {
    // The limits follow this constructor's order: size, then timeout, then characters.
    return new DocumentTextExtractor(repositoryService, documentReaderService, maxFileSizeBytes, timeoutMillis, maxChars);
  }

  /**
   * The cache directory is emptied at start, so it must hold nothing else.
   */
  @Bean(destroyMethod = "shutdown")
  public DocumentPagedTextExtractor documentPagedTextExtractor(RepositoryService repositoryService,
                                                               DocumentReaderService documentReaderService,
                                                               DocumentTextExtractor documentTextExtractor,
                                                               @Value("${documents.text.wait:2000}") long waitMillis,
                                                               @Value("${documents.text.maxCacheSize:104857600}") long maxCacheBytes,
                                                               @Value("${documents.text.cacheDirectory:${java.io.tmpdir}/documents-paged-text}") String cacheDirectory) throws IOException {
    // Here the limits are passed as size, characters, then timeout. The added defaults are a 2000
    // ms wait, 104857600 bytes (100 MiB) of cache, and a documents-paged-text folder under the JVM
    // temporary directory.
    return new DocumentPagedTextExtractor(repositoryService, documentReaderService, documentTextExtractor,
                                          maxFileSizeBytes, maxChars, timeoutMillis, waitMillis, maxCacheBytes,
                                          Path.of(cacheDirectory));
  }
}
