/*
 * Key-value cache whose entries are all dropped together on a schedule, not one by one. Building
 * it starts a single background thread that clears the whole map every 30 minutes, the first time
 * 30 minutes after creation. Put and get use the concurrent map directly and may run while a clear
 * is in progress.
 */
package cn.galritra.ops_server.app.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PackageCache<K, V> {
    private final ConcurrentHashMap<K, V> cacheMap = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public PackageCache() {
        startCacheCleaner();
    }

    // 添加数据
    public void put(K key, V value) {
        cacheMap.put(key, value);
    }

    // 获取数据
    public V get(K key) {
        return cacheMap.get(key);
    }

    // 启动定时清理任务
    private void startCacheCleaner() {
        // An entry lives only until the next run, so one put at minute 29 lasts about one minute.
        scheduler.scheduleAtFixedRate(() -> {
            cacheMap.clear();
            System.out.println("Cache cleared at: " + System.currentTimeMillis());
        }, 30, 30, TimeUnit.MINUTES);
    }

    // 关闭定时任务
    public void shutdown() {
        scheduler.shutdown();
        try {
            // Waits up to 60 seconds for a clear that is running, then cancels it.
            if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
    }
}
