/*
 * Configures Spring MVC, Spring Security, scheduling and a STOMP message broker for the web
 * application. JSP views resolve under /WEB-INF/jsp/, static folders are served from the
 * application and from a bootstrap webjar, and requests no handler matches fall through to the
 * container's default servlet. Two servlet filters are registered on fixed URL patterns, and a
 * separate JDBC data source is built from properties. Form login goes through the one injected
 * provider, and access is granted by URL rules checked in order.
 */
package com.pelvora.wnam.config;

import com.pelvora.wnam.services.security.HttpAuthenticationFailureHandler;
import com.pelvora.wnam.services.security.UserAuthenticationProvider;
import com.pelvora.wnam.services.security.UserLogoutSuccessHandler;
import com.pelvora.wnam.web.ReportFilter;
import com.pelvora.wnam.web.api.payme.merchant.PaymeAuthFilter;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.filter.OrderedRequestContextFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * MVC (JSP views, static files, filters), security, scheduling and the log WebSocket. WNAM carries
 * {@code @EnableWebMvc}, so Boot's MVC auto-configuration is off and these are set here.
 */
@Configuration
@EnableWebSecurity
@EnableScheduling
public class WebConfig extends WebSecurityConfigurerAdapter implements WebMvcConfigurer {

    @Autowired
    private UserAuthenticationProvider authenticationProvider;
    @Autowired
    private HttpAuthenticationFailureHandler failureHandler;
    @Autowired
    private UserLogoutSuccessHandler logoutSuccessHandler;

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        // A view name such as "home" resolves to /WEB-INF/jsp/home.jsp.
        registry.jsp("/WEB-INF/jsp/", ".jsp");
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Each folder maps to the application's own directory first and the webjar's directory
        // second; locations are tried in the order given, so /css/x.css comes from /css/ when
        // present there and from the webjar otherwise.
        for (String dir : new String[]{"css", "js", "images", "fonts"}) {
            registry.addResourceHandler("/" + dir + "/**").addResourceLocations("/" + dir + "/",
                    "classpath:/META-INF/resources/webjars/bootstrap/3.3.7/" + dir + "/");
        }
        // Serves every webjar on the classpath; the jQuery forward below depends on this handler.
        registry.addResourceHandler("/webjars/**").addResourceLocations("classpath:/META-INF/resources/webjars/");
    }

    /** The generated portal pages load jQuery under its versioned name; the webjar names it jquery.min.js. */
    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        registry.addViewController("/js/jquery-1.11.2.min.js").setViewName("forward:/webjars/jquery/1.11.2/jquery.min.js");
    }

    @Override
    public void configureDefaultServletHandling(DefaultServletHandlerConfigurer configurer) {
        // Requests that no controller or resource handler matches are passed on to the container's
        // default servlet.
        configurer.enable();
    }

    /** Exposes the request to the login (UserAuthenticationProvider), ahead of the security filters. */
    @Bean
    public OrderedRequestContextFilter requestContextFilter() {
        return new OrderedRequestContextFilter();
    }

    @Bean
    public FilterRegistrationBean<ReportFilter> reportFilter() {
        FilterRegistrationBean<ReportFilter> bean = new FilterRegistrationBean<>(new ReportFilter());
        // The filter is created with new rather than as a Spring bean, so nothing is injected into
        // it, and it sees only requests under /wnam/.
        bean.addUrlPatterns("/wnam/*");
        return bean;
    }

    /** Payme merchant API (/api/paycom): Basic auth "Paycom" with the cashbox key(s), comma-separated. */
    @Bean
    public FilterRegistrationBean<PaymeAuthFilter> paymeAuthFilter(@Value("${wnam.payme.login:Paycom}") String login,
                                                                  @Value("${wnam.payme.password:}") String password) {
        // The login and password are fixed when this bean is created and handed to the filter's
        // constructor; the login falls back to "Paycom" when its property is absent.
        FilterRegistrationBean<PaymeAuthFilter> bean = new FilterRegistrationBean<>(new PaymeAuthFilter(login, password));
        // An exact pattern, so only that path is filtered, not paths below it.
        bean.addUrlPatterns("/api/paycom");
        return bean;
    }

    /** The access points' `stat` table (ApStatManager); connects only when a report asks. */
    @Bean
    public DataSource statDataSource(@Value("${wnam.stat.jdbc-url}") String url,
                                     @Value("${wnam.stat.jdbc-user:}") String user,
                                     @Value("${wnam.stat.jdbc-password:}") String password) {
        // DriverManagerDataSource opens a new connection on each request and keeps no pool;
        // wnam.stat.jdbc-url has no default, so startup fails if it is missing.
        return new DriverManagerDataSource(url, user, password);
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) {
        // Every form login is checked by this single provider.
        auth.authenticationProvider(authenticationProvider);
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.csrf().disable()
                .headers().frameOptions().sameOrigin().and()
                .authorizeRequests()
                .antMatchers("/wnam/resetpassword", "/lk/resetpassword", "/wnam/preview/**").permitAll()
                .antMatchers("/wnam/cache_ci/**", "/wnam/cache_pool/**", "/wnam/settings/**", "/wnam/add_settings/**",
                        "/wnam/database/**", "/wnam/licenses/**", "/wnam/audit/**", "/wnam/logs/**").hasRole("ADMIN")
                .antMatchers("/adv/advblockpages/go/**", "/adv/advblockpages/display").permitAll()
                .antMatchers("/wnam/**", "/lk/**", "/adv/**").authenticated()
                .anyRequest().permitAll().and()
                .formLogin().loginPage("/login").loginProcessingUrl("/login")
                .defaultSuccessUrl("/wnam/home").failureHandler(failureHandler).and()
                .logout().logoutUrl("/logout").logoutSuccessHandler(logoutSuccessHandler);
    }

    /** STOMP over WebSocket for the logs screen (CmdServiceLogsController, LogManager). */
    @Configuration
    @EnableWebSocketMessageBroker
    public static class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

        @Override
        public void registerStompEndpoints(StompEndpointRegistry registry) {
            registry.addEndpoint("/wnam/ws").withSockJS();
        }

        @Override
        public void configureMessageBroker(MessageBrokerRegistry registry) {
            // An in-memory broker relays messages to subscribers of /topic destinations, while
            // messages clients send to /app destinations go to message-mapping methods.
            registry.enableSimpleBroker("/topic");
            registry.setApplicationDestinationPrefixes("/app");
        }
    }
}
