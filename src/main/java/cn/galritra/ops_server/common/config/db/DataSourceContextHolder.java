package cn.galritra.ops_server.common.config.db;

/**
 * 当前线程使用的数据源，为空时使用默认数据源
 */
public class DataSourceContextHolder {

    private static final ThreadLocal<String> CONTEXT_HOLDER = new ThreadLocal<>();

    public static String getDataSourceType() {
        return CONTEXT_HOLDER.get();
    }
}
