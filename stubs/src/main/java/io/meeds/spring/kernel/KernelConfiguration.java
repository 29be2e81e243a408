/*
 * Stand-in for the portal host: its kernel services as Spring beans, the organization read at start
 * from the properties file named by host.organization (by default organization.properties of stubs/),
 * and the organization's users as the users who may sign in.
 */
package io.meeds.spring.kernel;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.container.PortalContainer;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.Organization;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;

import io.meeds.social.space.security.service.SpaceSecurityService;

@Configuration
public class KernelConfiguration {

  private static final String PLATFORM_GROUP = "/platform/";

  @Bean
  public Organization organization(@Value("${host.organization:classpath:organization.properties}") Resource data) throws IOException {
    try (InputStream input = data.getInputStream()) {
      return Organization.load(input);
    }
  }

  @Bean
  public SpaceService spaceService(Organization organization) {
    return new SpaceService(organization);
  }

  @Bean
  public IdentityManager identityManager(Organization organization, SpaceService spaceService) {
    return new IdentityManager(organization, spaceService);
  }

  @Bean
  public UserACL userACL(Organization organization) {
    return new UserACL(organization);
  }

  @Bean
  public SettingService settingService() {
    return new SettingService();
  }

  @Bean
  public ListenerService listenerService() {
    return new ListenerService();
  }

  @Bean
  public SpaceSecurityService spaceSecurityService(SpaceService spaceService) {
    return new SpaceSecurityService(spaceService);
  }

  @Bean
  public PortalContainer portalContainer(ApplicationContext context) {
    PortalContainer container = new PortalContainer(context);
    PortalContainer.setInstance(container);
    return container;
  }

  /** A user's authorities are the names of its /platform/ groups: "users", "administrators". */
  @Bean
  public UserDetailsService userDetailsService(Organization organization) {
    return username -> {
      if (!organization.hasUser(username)) {
        throw new UsernameNotFoundException(username);
      }
      return User.withUsername(username)
                 .password("{noop}" + organization.getPassword(username))
                 .authorities(organization.getMemberships(username)
                                          .stream()
                                          .map(MembershipEntry::getGroup)
                                          .filter(group -> group.startsWith(PLATFORM_GROUP))
                                          .map(group -> new SimpleGrantedAuthority(group.substring(PLATFORM_GROUP.length())))
                                          .toList())
                 .build();
    };
  }
}
