/*
 * Annotation for a type that imports a Spring configuration which enables Swagger2 and registers
 * one Docket, documenting only handlers in @RestController classes.
 */
package kr.soltadex.starter.util.swagger;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * 启用 Swagger2 接口文档（/v2/api-docs）
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnableSwaggerAutoConfig.SwaggerConfiguration.class)
public @interface EnableSwaggerAutoConfig {

    @Configuration
    @EnableSwagger2
    class SwaggerConfiguration {
        @Bean
        public Docket docket() {
            // A handler is listed only if its class carries @RestController, so plain @Controller
            // classes are left out; PathSelectors.any() adds no path filter.
            return new Docket(DocumentationType.SWAGGER_2).select()
                    .apis(RequestHandlerSelectors.withClassAnnotation(RestController.class))
                    .paths(PathSelectors.any()).build();
        }
    }
}
