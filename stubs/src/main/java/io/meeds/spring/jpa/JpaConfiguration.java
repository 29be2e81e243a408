/*
 * Stand-in for the portal host: the database side. The database is Spring Boot's (HSQLDB in memory
 * unless spring.datasource.* names another), JPA covers the application's entities, the host applies
 * the project's Liquibase master changelog at start when it is on the classpath, and the methods
 * marked @ContainerTransactional run in a transaction.
 */
package io.meeds.spring.jpa;

import javax.sql.DataSource;

import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.jdbc.SchemaManagement;
import org.springframework.boot.jdbc.SchemaManagementProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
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
