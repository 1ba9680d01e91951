package cn.galritra.ops_server;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

class StartTest extends OpsTestBase {

    @Test
    void startServesRunStatusAndSwaggerUi() {
        Map<?, ?> body = rest.getForObject("/sysConfig/getRunStatus", Map.class);
        assertThat(body.get("code")).isEqualTo(200);
        assertThat(body.get("data")).isEqualTo(true);
        assertThat(rest.getForEntity("/swagger-ui/index.html", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
