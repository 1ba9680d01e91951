/*
 * Holds progress callbacks in memory under string keys, in a concurrent map so different threads
 * can store, read and remove entries without extra locking. The active-upload query returns the
 * callbacks whose progress is still below 100.
 */
package cn.galritra.ops_server.api.service;

import cn.galritra.ops_server.common.utils.HttpClientUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ProgressStorageService {
    private final ConcurrentMap<String, HttpClientUtil.ProgressCallback> progressMap = new ConcurrentHashMap<>();

    // 存储进度信息
    public void storeProgress(String key, HttpClientUtil.ProgressCallback callback) {
        progressMap.put(key, callback);
    }

    // 获取进度信息
    public HttpClientUtil.ProgressCallback getProgress (String key) {
        return progressMap.get(key);
    }

    // 移除进度信息
    public void removeProgress(String key) {
        progressMap.remove(key);
    }

    /**
     * 获取所有正在上传的任务
     *
     * @return 正在上传的任务列表
     */
    public List<HttpClientUtil.ProgressCallback> getAllActiveUploads() {
        // Progress is read at call time. An entry that reaches 100 is only left out of this list
        // and stays in the map until removeProgress is called with its key.
        return progressMap.values().stream()
                .filter(p -> p.getProgress() < 100)
                .collect(Collectors.toList());
    }

}
