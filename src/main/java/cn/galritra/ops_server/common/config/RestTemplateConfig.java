/*
 * Registers one RestTemplate built from Spring Boot's RestTemplateBuilder, so converters and
 * customizers set on the builder carry over.
 */
package cn.galritra.ops_server.common.config;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        // 可自定义请求头等配置
        return builder.build();
    }
}
