/*
 * Makes fastjson the JSON message converter for request and response bodies. The static block
 * registers ObjectId with ToStringSerializer in fastjson's global SerializeConfig. That
 * registration applies to all fastjson serialization in the JVM, not just this converter. The bean
 * then lists a UTF-8 string converter first and fastjson after it.
 */
package kr.soltadex.starter.config;

import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.boot.autoconfigure.web.HttpMessageConverters;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;

/**
 * 请求体、返回体用 fastjson 转换，保持 JSONObject 的结构；ObjectId 输出为十六进制字符串；同一对象出现多次时照原样输出，不写成 $ref
 */
@Configuration
public class FastJsonConverterConfig {
    static {
        SerializeConfig.getGlobalInstance().put(ObjectId.class, ToStringSerializer.instance);
    }

    @Bean
    public HttpMessageConverters fastJsonHttpMessageConverters() {
        FastJsonConfig config = new FastJsonConfig();
        // With detection off, a true cycle in an object graph is no longer cut off by a $ref and
        // recurses without end.
        config.setSerializerFeatures(SerializerFeature.DisableCircularReferenceDetect);
        FastJsonHttpMessageConverter converter = new FastJsonHttpMessageConverter();
        converter.setFastJsonConfig(config);
        // fastjson handles only JSON media types here; other types fall through to the other
        // converters.
        converter.setSupportedMediaTypes(Arrays.asList(MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON_UTF8));
        return new HttpMessageConverters(converter) {
            /** 字符串按 UTF-8 原样读写，排在 fastjson 之前，否则 fastjson 会给字符串请求体再加一层引号 */
            @Override
            protected List<HttpMessageConverter<?>> postProcessConverters(List<HttpMessageConverter<?>> converters) {
                StringHttpMessageConverter string = new StringHttpMessageConverter(StandardCharsets.UTF_8);
                // Stops the string converter from adding an Accept-Charset header that lists every
                // available charset.
                string.setWriteAcceptCharset(false);
                List<HttpMessageConverter<?>> ordered = new ArrayList<>();
                ordered.add(string);
                // Other StringHttpMessageConverters are dropped so only the UTF-8 one applies; the
                // rest keep the order they arrived in.
                for (HttpMessageConverter<?> c : converters) {
                    if (!(c instanceof StringHttpMessageConverter)) {
                        ordered.add(c);
                    }
                }
                return ordered;
            }
        };
    }
}
