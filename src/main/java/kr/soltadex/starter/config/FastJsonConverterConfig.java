package kr.soltadex.starter.config;

import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import java.util.Arrays;

import org.bson.types.ObjectId;
import org.springframework.boot.autoconfigure.web.HttpMessageConverters;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;

/**
 * 请求体、返回体用 fastjson 转换，保持 JSONObject 的结构；ObjectId 输出为十六进制字符串
 */
@Configuration
public class FastJsonConverterConfig {
    static {
        SerializeConfig.getGlobalInstance().put(ObjectId.class, ToStringSerializer.instance);
    }

    @Bean
    public HttpMessageConverters fastJsonHttpMessageConverters() {
        FastJsonHttpMessageConverter converter = new FastJsonHttpMessageConverter();
        converter.setSupportedMediaTypes(Arrays.asList(MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON_UTF8));
        return new HttpMessageConverters(converter);
    }
}
