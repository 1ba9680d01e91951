package cn.galritra.ops_server;

import static org.assertj.core.api.Assertions.assertThat;

import cn.galritra.ops_server.common.utils.SystemUtil;
import cn.galritra.ops_server.common.utils.Version;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void versionsOrderByNumberNotByText() {
        // As text, 1.9.2 would sort after 1.10.0; by number, 10 beats 9.
        assertThat(Version.compare("1.10.0", "1.9.2")).isPositive();
        assertThat(Version.compare("0.31.0", "0.31.0")).isZero();
        // 2.0 counts as lower than 2.0.1.
        assertThat(Version.compare("2.0", "2.0.1")).isNegative();
        // Keeps the elements of the first list that are absent from the second, in order.
        assertThat(Version.findExtraElements(Arrays.asList("1.0", "2.0", "3.0"), Arrays.asList("2.0"))).containsExactly("1.0", "3.0");
    }

    @Test
    void requestLogSkipsOnlyTheListedPaths() {
        List<String> patterns = Arrays.asList("/favicon.ico", "/v3/*", "/swagger-ui/*");
        assertThat(SystemUtil.shouldExcludePrint("/v3/api-docs/swagger-config", patterns)).isTrue();
        assertThat(SystemUtil.shouldExcludePrint("/favicon.ico", patterns)).isTrue();
        assertThat(SystemUtil.shouldExcludePrint("/v3", patterns)).isFalse();
        assertThat(SystemUtil.shouldExcludePrint("/app/getAppList", patterns)).isFalse();
    }
}
