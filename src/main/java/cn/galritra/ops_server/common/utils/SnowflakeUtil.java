/*
 * Hands out unique long IDs from one shared hutool Snowflake generator.
 */
package cn.galritra.ops_server.common.utils;

import cn.hutool.core.lang.Snowflake;

public class SnowflakeUtil {
    //工作机器ID和数据中心ID
    private static final long workerId = 1;
    /**
     * Both IDs are fixed at 1, so generated IDs differ only in their timestamp and sequence bits.
     */
    private static final long dataCenterId = 1;
    // 共用一个实例，保证同一毫秒内生成的ID不重复
    private static final Snowflake snowflake = new Snowflake(workerId,dataCenterId);

    /**
     * 获取下一个生成的ID
     */
    public static Long nextId(){
        return snowflake.nextId();
    }
}
