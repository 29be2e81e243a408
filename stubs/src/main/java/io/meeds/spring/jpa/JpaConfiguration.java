/*
 * Stand-in for the portal host: the database side. The database is Spring Boot's (HSQLDB in memory
 * unless spring.datasource.* names another), JPA covers the application's entities, the host applies
 * the project's Liquibase master changelog at start when it is on the classpath, then the sample rows
 * of the SQL script named by the setting documents.sample.rows (a Spring resource location; the
 * sample in stubs by default, none when empty), and the methods marked @ContainerTransactional run
 * in a transaction.
 */
package io.meeds.spring.jpa;

import javax.sql.DataSource;

import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.jdbc.SchemaManagement;
import org.springframework.boot.jdbc.SchemaManagementProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.transaction.interceptor.MatchAlwaysTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;

import io.meeds.common.ContainerTransactional;

import liquibase.integration.spring.SpringLiquibase;

@Configuration
public class JpaConfiguration {

  static final String CHANGELOG = "classpath:db/changelog/documents-rdbms.db.changelog-master.xml";

  @Bean
  @ConditionalOnResource(resources = CHANGELOG)
  public SpringLiquibase liquibase(DataSource dataSource) {
    SpringLiquibase liquibase = new SpringLiquibase();
    liquibase.setDataSource(dataSource);
    liquibase.setChangeLog(CHANGELOG);
    return liquibase;
  }

  /** Runs after the changelog, which it needs the tables of. */
  @Bean
  @ConditionalOnResource(resources = CHANGELOG)
  public DataSourceInitializer sampleRows(DataSource dataSource,
                                          SpringLiquibase liquibase,
                                          @Value("${documents.sample.rows:classpath:db/sample-rows.sql}") String location) {
    DataSourceInitializer initializer = new DataSourceInitializer();
    initializer.setDataSource(dataSource);
    initializer.setEnabled(!location.isBlank());
    initializer.setDatabasePopulator(new ResourceDatabasePopulator(new DefaultResourceLoader().getResource(location)));
    return initializer;
  }

  /** The changelog, not Hibernate, makes the tables. */
  @Bean
  public SchemaManagementProvider changelogSchemaManagement() {
    return dataSource -> SchemaManagement.MANAGED;
  }

  @Bean
  @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
  public static Advisor containerTransactionalAdvisor(BeanFactory beanFactory) {
    TransactionInterceptor interceptor = new TransactionInterceptor();
    interceptor.setTransactionAttributeSource(new MatchAlwaysTransactionAttributeSource());
    interceptor.setBeanFactory(beanFactory);
    return new DefaultPointcutAdvisor(new AnnotationMatchingPointcut(null, ContainerTransactional.class, true),
                                      interceptor);
  }
}
