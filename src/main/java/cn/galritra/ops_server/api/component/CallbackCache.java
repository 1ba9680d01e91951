/*
 * Holds progress callbacks in a concurrent map keyed by string for other components to put, look
 * up and remove, while a background thread prunes finished ones. The cleaner is scheduled after
 * bean construction, first runs after ten minutes and then every ten minutes, and is shut down
 * when the bean is destroyed.
 */
package cn.galritra.ops_server.api.component;

import cn.galritra.ops_server.app.enums.InstallEnum;
import cn.galritra.ops_server.common.utils.HttpClientUtil;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * 回调函数缓存组件类
 *
 */
@Component
public class CallbackCache {
    private static final Logger log = LogManager.getLogger(CallbackCache.class);
    /**
     * Being a concurrent map, it lets the cleaner remove entries inside forEach while other
     * threads call put and get.
     */
    private final Map<String, HttpClientUtil.ProgressCallback> cacheMap = Maps.newConcurrentMap();
    /**
     * 创建定时任务执行器，用于执行缓存清除操作
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @PostConstruct
    public void startCacheCleaner() {
        log.info("开始执行定时清空缓存的任务: {}", cacheMap.size());
        // 创建一个任务每隔10分钟执行一次
        scheduler.scheduleAtFixedRate(() ->
            cacheMap.forEach((k,v)->{
                // A progress of 100 is removed here; the status check below may then remove the
                // same key again, which does nothing.
                if(v.getProgress()>99){
                    cacheMap.remove(k);
                    log.debug("清除已经完成的任务: {}", k);
                }
                if(v.getStatus()==InstallEnum.INSTALL_SUCCESS.getCode()
                        || v.getStatus()==InstallEnum.INSTALL_FAIL.getCode()){
                    cacheMap.remove(k);
                    log.debug("清除已经完成/失败的任务: {}", k);
                }
            })
        , 10, 10, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void stopCacheCleaner() {
        scheduler.shutdownNow();
    }

    public void put(String key,HttpClientUtil.ProgressCallback callback){
        // Passing 1024 entries only logs a warning; the new entry is still stored.
        if (cacheMap.size()>1024){
            log.warn("缓存已超过1024，需要及时清理缓存");
        }
        cacheMap.put(key,callback);
        log.info("当前已缓存：{}个，最新key：{}", cacheMap.size(), key);
    }
    public HttpClientUtil.ProgressCallback get(String key) {
        return cacheMap.get(key);
    }
    public HttpClientUtil.ProgressCallback remove(String key){
        return cacheMap.remove(key);
    }
}
