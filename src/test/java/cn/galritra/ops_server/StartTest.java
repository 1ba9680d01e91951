/*
 * Checks the started server's plain HTTP surface: the run status endpoint, the Swagger UI page,
 * and how a CORS preflight from another origin is answered.
 */
package cn.galritra.ops_server;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.io.IoUtil;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

class StartTest extends OpsTestBase {

    @Test
    void startServesRunStatusAndSwaggerUi() {
        Map<?, ?> body = rest.getForObject("/sysConfig/getRunStatus", Map.class);
        // The body must carry code 200 and data true.
        assertThat(body.get("code")).isEqualTo(200);
        assertThat(body.get("data")).isEqualTo(true);
        assertThat(rest.getForEntity("/swagger-ui/index.html", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    /** A page of another origin may call the server, but not with the user's credentials. */
    @Test
    void otherOriginsAreServedWithoutCredentials() throws IOException {
        // A raw socket sends the Origin and preflight headers exactly as written and lets the
        // reply headers be read as plain text.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(("OPTIONS /app/getAppList HTTP/1.1\r\nHost: localhost\r\n"
                    + "Origin: http://other.example\r\nAccess-Control-Request-Method: GET\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            // Connection: close makes the server end the stream after one reply, so reading to the
            // end finishes.
            String reply = IoUtil.read(socket.getInputStream(), StandardCharsets.US_ASCII);
            // The origin is echoed back, but the credentials header must be absent.
            assertThat(reply).contains("Access-Control-Allow-Origin: http://other.example")
                    .doesNotContain("Access-Control-Allow-Credentials");
        }
    }
}
