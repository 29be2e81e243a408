/* Stand-in for the portal host: marks a method that runs in a database transaction. */
package io.meeds.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContainerTransactional {

  /** Whether the whole method commits or rolls back as one. */
  boolean atomic() default false;
}
