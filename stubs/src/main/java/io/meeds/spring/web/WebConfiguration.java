/*
 * Stand-in for the portal host: the web sign-in, HTTP Basic against the organization's users, with
 * @Secured("users") and @Secured("administrators") granted to the members of /platform/users and
 * /platform/administrators, and the signed-in user's ConversationState set for each request.
 */
package io.meeds.spring.web;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.web.filter.OncePerRequestFilter;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.ConversationState;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@Configuration
@EnableMethodSecurity(securedEnabled = true)
public class WebConfiguration {

  @Bean
  public SecurityFilterChain securityFilterChain(HttpSecurity http, UserACL userACL) throws Exception {
    return http.csrf(AbstractHttpConfigurer::disable)
               .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
               .authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
               .httpBasic(Customizer.withDefaults())
               .addFilterAfter(new ConversationStateFilter(userACL), AuthorizationFilter.class)
               .build();
  }

  private static class ConversationStateFilter extends OncePerRequestFilter {

    private final UserACL userACL;

    ConversationStateFilter(UserACL userACL) {
      this.userACL = userACL;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
      String username = request.getRemoteUser();
      ConversationState.setCurrent(username == null ? null : new ConversationState(userACL.getUserIdentity(username)));
      try {
        chain.doFilter(request, response);
      } finally {
        ConversationState.setCurrent(null);
      }
    }
  }
}
