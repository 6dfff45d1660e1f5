/*
 * Placing this annotation on a configuration class imports RedisClientConfiguration, which
 * registers a RedisClient built on the context's StringRedisTemplate.
 */
package kr.soltadex.starter.util.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 启用 RedisClient
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnableRedisClient.RedisClientConfiguration.class)
public @interface EnableRedisClient {

    @Configuration
    class RedisClientConfiguration {
        /**
         * Needs a StringRedisTemplate bean in the context, because the RedisClient is constructed
         * around it.
         */
        @Bean
        public RedisClient redisClient(StringRedisTemplate stringRedisTemplate) {
            return new RedisClient(stringRedisTemplate);
        }
    }
}
