/*
 * Wraps a StringRedisTemplate. ValueOps is a non-static inner class created once per client, so
 * its string get and set calls share this client's template.
 */
package kr.soltadex.starter.util.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis 客户端，基于 StringRedisTemplate
 */
public class RedisClient {
    private final StringRedisTemplate template;
    private final ValueOps valueOps;

    public RedisClient(StringRedisTemplate template) {
        this.template = template;
        this.valueOps = new ValueOps();
    }

    public ValueOps getValueOps() {
        return valueOps;
    }

    public boolean exists(String key) {
        // hasKey can return null, for example inside a pipeline or transaction;
        // Boolean.TRUE.equals maps that to false.
        return Boolean.TRUE.equals(template.hasKey(key));
    }

    public void remove(String key) {
        template.delete(key);
    }

    public class ValueOps {
        public String getValueString(String key) {
            // Returns null for a missing key.
            return template.opsForValue().get(key);
        }

        public void setValueString(String key, String value) {
            // A plain SET overwrites the value and removes any expiry the key had.
            template.opsForValue().set(key, value);
        }

        public void setValueStringWithExpire(String key, String value, long seconds) {
            template.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        }
    }
}
