/*
 * Starts the application through Spring Boot with Spring MVC enabled. Auto-configuration of the
 * JDBC data source, its transaction manager and JPA/Hibernate is excluded, so no relational
 * database is set up at startup. MongoConfig configures repositories instead.
 */
package com.pelvora.wnam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@SpringBootApplication
@EnableWebMvc
@EnableAutoConfiguration(exclude = { DataSourceAutoConfiguration.class,
    	DataSourceTransactionManagerAutoConfiguration.class,
    	HibernateJpaAutoConfiguration.class})
public class WNAM {
    private static final Logger logger = LoggerFactory.getLogger(WNAM.class);

    public static void main(String[] args) {
        // run returns only after the context has started, so the startup message is logged only
        // once every bean has initialised. A startup exception propagates out of main and skips
        // the message.
        SpringApplication.run(WNAM.class, args);
        logger.info("--- WNAM is started ---");
    }
}
