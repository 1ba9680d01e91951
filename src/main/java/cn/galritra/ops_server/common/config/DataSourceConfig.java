/*
 * Builds the application's SQLite DataSource, with a URL chosen by operating system. It wraps that
 * source in two DynamicDataSource routing beans, the @Primary one keyed "datasource" and the
 * "dynamicDataSource" one keyed "dataSource1". Inside this @Configuration class, each
 * defaultDataSource() call returns the same bean, so both routing beans reach one database.
 */
package cn.galritra.ops_server.common.config;

import cn.galritra.ops_server.app.enums.PlatformEnum;
import cn.galritra.ops_server.common.config.db.DynamicDataSource;
import cn.galritra.ops_server.common.constants.SystemEnvConstants;
import cn.galritra.ops_server.common.utils.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Component;

@Configuration
@Component
public class DataSourceConfig {
    @Value("${spring.datasource.url}")
    private String dataSourceUrl;

    @Bean
    @Primary
    public DataSource dataSource() {
        DynamicDataSource dataSource = new DynamicDataSource();
        // Both the default target and the single keyed target are the same defaultDataSource bean.
        dataSource.setDefaultTargetDataSource(defaultDataSource());

        Map<Object, Object> targetDataSources = new HashMap<>();
        //注意使用这个AbstractRoutingDataSource 里面的key要跟 DataSourceContextHolder获取的数据源的名称要枚举类里面定义的一致要
        targetDataSources.put("datasource", defaultDataSource());
        dataSource.setTargetDataSources(targetDataSources);
        return dataSource;
    }

    @Bean(name = "dynamicDataSource")
    public DataSource dynamicDataSource() {
        DynamicDataSource dynamicDataSource = new DynamicDataSource();
        Map<Object, Object> targetDataSources = new HashMap<>();
        // This bean uses the key "dataSource1", unlike "datasource" in the primary bean, so key
        // lookups must match the bean being routed.
        targetDataSources.put("dataSource1", defaultDataSource());
        dynamicDataSource.setTargetDataSources(targetDataSources);
        dynamicDataSource.setDefaultTargetDataSource(defaultDataSource());
        return dynamicDataSource;
    }

    @Bean
    public DataSource defaultDataSource() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName("org.sqlite.JDBC");
        // If the OS is neither Windows nor Linux, the URL stays empty.
        String url = "";
        if (SystemUtil.getOSName().equals(PlatformEnum.Windows)) {
            // On Windows the database path comes from the URL_DB constant, with the jdbc:sqlite:
            // prefix added here.
            url = "jdbc:sqlite:" + SystemEnvConstants.URL_DB;
        } else if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            // On Linux the full spring.datasource.url value is used as given, so it must already
            // start with the JDBC prefix.
            url = dataSourceUrl;
        }
        dataSource.setUrl(url);
        return dataSource;
    }
}
