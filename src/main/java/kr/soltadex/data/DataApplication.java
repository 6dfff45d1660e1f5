/*
 * Boots a Spring Boot service that registers with Eureka, enables Feign clients and the project's
 * Redis, MongoDB and Swagger starters, and scans components under kr.soltadex. Once the context is
 * up, Spring calls run, which makes sure a MongoTemplate is at hand and issues one unfiltered find
 * over the Corp collection, discarding the result.
 */
package kr.soltadex.data;

import kr.soltadex.business.entity.Corp;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.util.mongodb.EnableMongodbClient;
import kr.soltadex.starter.util.redis.EnableRedisClient;
import kr.soltadex.starter.util.swagger.EnableSwaggerAutoConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

@RefreshScope
@EnableEurekaClient
@SpringBootApplication
@EnableRedisClient
@EnableMongodbClient
@EnableSwaggerAutoConfig
@EnableFeignClients(basePackages = {"kr.soltadex"})
@ComponentScan(basePackages = "kr.soltadex")

public class DataApplication implements CommandLineRunner {
    private static final Logger log = LogManager.getLogger(DataApplication.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Override
    public void run(String... args) {
        // Field injection normally fills this; if it is still null, the bean named mongoTemplate
        // is fetched by name and cast, which throws ClassCastException if that bean has another
        // type.
        if(mongoTemplate == null){
            mongoTemplate = (MongoTemplate) SpringUtils.getBean("mongoTemplate");
        }
        // 启动时查询一次企业集合
        mongoTemplate.find(new Query(), Corp.class);
    }

    public static void main(String[] args) {
        SpringApplication.run(DataApplication.class, args);
    }
}
