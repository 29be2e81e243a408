/*
 * Configures the documents addon as a Spring Boot application built on the portal initializer base
 * class. It scans its own package plus the kernel, JPA and web packages, and enables JPA and
 * Elasticsearch repositories only under its own package. Liquibase auto-configuration is excluded,
 * and properties load from two classpath files.
 */
package org.welvelix.documents;

import io.meeds.spring.kernel.PortalApplicationContextInitializer;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.data.elasticsearch.repository.config.EnableElasticsearchRepositories;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Document addons' configuration
 *
 */
@SpringBootApplication(scanBasePackages = {
                                            "org.welvelix.documents",
                                            "io.meeds.spring.kernel",
                                            "io.meeds.spring.jpa",
                                            "io.meeds.spring.web"
},
                       exclude = {
                                   LiquibaseAutoConfiguration.class
                       })
@EnableJpaRepositories(basePackages = { "org.welvelix.documents" })
@EnableElasticsearchRepositories(basePackages = { "org.welvelix.documents" })
@PropertySources({
                   // Both files must exist, since a missing @PropertySource fails startup by
                   // default; for keys in both files, the later application-common.properties
                   // wins.
                   @PropertySource("classpath:application.properties"),
                   @PropertySource("classpath:application-common.properties")
})
public class DocumentApplication extends PortalApplicationContextInitializer {

  // Holds the same string as the base package used for scanning and repository lookup.
  public static final String MODULE_NAME = "org.welvelix.documents"; // NOSONAR

}
