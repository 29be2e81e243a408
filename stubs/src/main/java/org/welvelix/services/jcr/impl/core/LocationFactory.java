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

  /** Parses "prefix:local" into a qualified name. As in the host, a name may hold an apostrophe. */
  public Name parseJCRName(String name) throws IllegalNameException, NamespaceException {
    Name parsed = NameParser.parse(name.replace('\'', '_'), namespaces, NameFactoryImpl.getInstance());
    // The local name is the end of the given name, where the apostrophes are put back.
    return name.indexOf('\'') < 0 ? parsed
        : NameFactoryImpl.getInstance().create(parsed.getNamespaceURI(),
                                               name.substring(name.length() - parsed.getLocalName().length()));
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
