/* Stand-in for the portal host: creates property values. */
package org.welvelix.services.jcr.impl.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFactory;
import javax.jcr.ValueFormatException;

import org.welvelix.services.jcr.core.ExtendedNode;

public class ValueFactoryImpl implements ValueFactory {

  @Override
  public ValueImpl createValue(String value) {
    return new ValueImpl(PropertyType.STRING, value);
  }

  @Override
  public ValueImpl createValue(String value, int type) throws ValueFormatException {
    return createValue(value).convert(type);
  }

  @Override
  public ValueImpl createValue(long value) {
    return new ValueImpl(PropertyType.LONG, value);
  }

  @Override
  public ValueImpl createValue(double value) {
    return new ValueImpl(PropertyType.DOUBLE, value);
  }

  @Override
  public ValueImpl createValue(boolean value) {
    return new ValueImpl(PropertyType.BOOLEAN, value);
  }

  @Override
  public ValueImpl createValue(Calendar value) {
    return new ValueImpl(PropertyType.DATE, value);
  }

  @Override
  public ValueImpl createValue(InputStream value) {
    try (value) {
      return new ValueImpl(PropertyType.BINARY, value.readAllBytes());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public ValueImpl createValue(Node value) throws RepositoryException {
    // JCR fails here for a node that is not referenceable, while this stub takes the identifier of
    // any node it is given.
    return new ValueImpl(PropertyType.REFERENCE, ((ExtendedNode) value).getIdentifier());
  }
}
