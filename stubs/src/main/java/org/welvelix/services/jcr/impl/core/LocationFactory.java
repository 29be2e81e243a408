/* Stand-in for the portal host: turns names between their prefixed form and their namespace-qualified form. */
package org.welvelix.services.jcr.impl.core;

import javax.jcr.NamespaceException;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.commons.conversion.IllegalNameException;
import org.apache.jackrabbit.spi.commons.conversion.NameParser;
import org.apache.jackrabbit.spi.commons.conversion.NameResolver;
import org.apache.jackrabbit.spi.commons.name.NameFactoryImpl;

public class LocationFactory implements NameResolver {

  private final NamespaceRegistryImpl namespaces;

  public LocationFactory(NamespaceRegistryImpl namespaces) {
    this.namespaces = namespaces;
  }

  public PrefixedName createJCRName(Name name) throws NamespaceException {
    return new PrefixedName(namespaces.getPrefix(name.getNamespaceURI()), name.getLocalName());
  }

  /** Parses "prefix:local" into a qualified name. */
  public Name parseJCRName(String name) throws IllegalNameException, NamespaceException {
    // The host's names may hold an apostrophe, which the parser refuses
    if (name.indexOf('\'') >= 0 && name.indexOf('/') < 0) {
      int colon = name.indexOf(':');
      return NameFactoryImpl.getInstance()
                            .create(namespaces.getURI(colon < 0 ? "" : name.substring(0, colon)), name.substring(colon + 1));
    }
    return NameParser.parse(name, namespaces, NameFactoryImpl.getInstance());
  }

  @Override
  public Name getQName(String name) throws IllegalNameException, NamespaceException {
    return parseJCRName(name);
  }

  @Override
  public String getJCRName(Name name) throws NamespaceException {
    return createJCRName(name).getAsString();
  }
}
