package org.welvelix.documents.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Registry of the transcribers able to transcribe media files, as they register and unregister
 * themselves.
 */
@Service
public class MediaTranscriptionCapabilityRegistry {

  /**
   * A concurrent set, so transcribers may register and unregister while availability is read.
   */
  private final Set<String> transcribers = ConcurrentHashMap.newKeySet();

  /**
   * Registering twice keeps a single entry, and one unregister removes it.
   */
  public void register(String transcriberId) {
    transcribers.add(transcriberId);
  }

  public void unregister(String transcriberId) {
    transcribers.remove(transcriberId);
  }

  /**
   * @return Whether at least one transcriber is registered
   */
  public boolean isAvailable() {
    return !transcribers.isEmpty();
  }

}
