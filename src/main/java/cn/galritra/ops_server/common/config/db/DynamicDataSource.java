/*
 * Routes each connection request to the target data source keyed by whatever
 * DataSourceContextHolder returns for the current call.
 */
package cn.galritra.ops_server.common.config.db;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * 决定使用哪个数据源
     */
    @Override
    protected Object determineCurrentLookupKey() {
        return DataSourceContextHolder.getDataSourceType();
    }

}
