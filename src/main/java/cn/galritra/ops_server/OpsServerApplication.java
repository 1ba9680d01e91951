/*
 * Starts the Spring Boot application, registering MyBatis mappers from the app.mapper package,
 * Spring MVC configuration and @Async method support.
 */
package cn.galritra.ops_server;

import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@SpringBootApplication
@MapperScan("cn.galritra.ops_server.app.mapper")
@EnableWebMvc
@EnableAsync
public class OpsServerApplication {

    private static final Logger log = LoggerFactory.getLogger(OpsServerApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(OpsServerApplication.class, args);
        // Runs only after SpringApplication.run returns with the context started; the port and
        // path in this message are fixed text, not read from configuration.
        log.info("Robot Ops Server start on http://localhost:8010/swagger-ui/index.html");
    }

}
