/* Stand-in for the portal host: builds the nodes of a parsed query, with the JCR-SQL parser's own nodes. */
package org.welvelix.services.jcr.impl.core.query;

import java.util.List;

public class DefaultQueryNodeFactory extends org.apache.jackrabbit.spi.commons.query.DefaultQueryNodeFactory {

  public DefaultQueryNodeFactory() {
    super(List.of());
  }
}
