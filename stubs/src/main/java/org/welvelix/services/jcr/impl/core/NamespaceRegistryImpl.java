/* Stand-in for the portal host: the repository's namespaces (jcr, nt, mix, exo, dc, ...). */
package org.welvelix.services.jcr.impl.core;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;

import org.apache.jackrabbit.spi.commons.namespace.NamespaceResolver;

/**
 * Answers prefix and URI lookups from a fixed table of eight mappings; registerNamespace,
 * unregisterNamespace and getURIs throw UnsupportedOperationException, where
 * javax.jcr.NamespaceRegistry would add, remove or list mappings.
 */
public class NamespaceRegistryImpl implements NamespaceRegistry, NamespaceResolver {

  private final Map<String, String> uris = new LinkedHashMap<>();

  public NamespaceRegistryImpl() {
    uris.put("", "");
    uris.put("jcr", "http://www.jcp.org/jcr/1.0");
    uris.put("nt", "http://www.jcp.org/jcr/nt/1.0");
    uris.put("mix", "http://www.jcp.org/jcr/mix/1.0");
    uris.put("xml", "http://www.w3.org/XML/1998/namespace");
    uris.put("sv", "http://www.jcp.org/jcr/sv/1.0");
    uris.put("exo", "http://www.welvelix.org/jcr/exo/1.0");
    uris.put("dc", "http://purl.org/dc/elements/1.1/");
  }

  @Override
  public synchronized void registerNamespace(String prefix, String uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized void unregisterNamespace(String prefix) {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized String[] getPrefixes() {
    return uris.keySet().toArray(new String[0]);
  }

  @Override
  public synchronized String[] getURIs() {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized String getURI(String prefix) throws NamespaceException {
    String uri = uris.get(prefix);
    if (uri == null) {
      throw new NamespaceException("Unknown prefix " + prefix);
    }
    return uri;
  }

  @Override
  public synchronized String getPrefix(String uri) throws NamespaceException {
    return uris.entrySet()
               .stream()
               .filter(entry -> entry.getValue().equals(uri))
               .map(Map.Entry::getKey)
               .findFirst()
               .orElseThrow(() -> new NamespaceException("Unknown namespace " + uri));
  }
}
