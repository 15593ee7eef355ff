package com.pelvora.wnam.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

/**
 * Repository interfaces are picked up only under com.pelvora.wnam.repository and its subpackages.
 */
@Configuration
@EnableMongoRepositories(basePackages = "com.pelvora.wnam.repository")
public class MongoConfig {
}
