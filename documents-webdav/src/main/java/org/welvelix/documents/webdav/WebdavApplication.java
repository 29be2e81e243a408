/*
 * Spring Boot entry class for the WebDAV documents module: it scans this module's package and the
 * kernel package, loads two classpath property files, and turns off Liquibase and JPA repository
 * auto-configuration.
 */
package org.welvelix.documents.webdav;

import io.meeds.spring.kernel.PortalApplicationContextInitializer;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.jpa.JpaRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

/**
 * Component scanning covers the package named by MODULE_NAME plus the kernel package.
 */
@SpringBootApplication(scanBasePackages = { WebdavApplication.MODULE_NAME,
                                            "io.meeds.spring.kernel" },
                       exclude = { LiquibaseAutoConfiguration.class,
                                   JpaRepositoriesAutoConfiguration.class })
@PropertySources({ @PropertySource("classpath:application.properties"),
                   @PropertySource("classpath:documents-webdav.properties") })
public class WebdavApplication extends PortalApplicationContextInitializer {

  // Serves as a scan base package, so it must match this package declaration for the module's
  // beans to be found.
  public static final String MODULE_NAME = "org.welvelix.documents.webdav";

}
