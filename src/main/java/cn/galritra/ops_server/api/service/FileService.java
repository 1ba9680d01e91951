/*
 * Receives uploaded files, copies each into a fresh temporary directory on a background thread,
 * and exposes per-file progress for polling. uploadFile registers a ProgressCallbackImpl under the
 * original file name in CallbackCache and ProgressStorageService before copying, updates it as
 * each chunk is written, and marks it failed on a bad name or an I/O error. getProgress reads the
 * same cache entry by file name, so progress is keyed by name alone.
 */
package cn.galritra.ops_server.api.service;

import cn.galritra.ops_server.api.component.CallbackCache;
import cn.galritra.ops_server.api.pojo.ProgressEnum;
import cn.galritra.ops_server.api.service.impl.ProgressCallbackImpl;
import cn.galritra.ops_server.common.utils.HttpClientUtil;
import cn.galritra.ops_server.common.utils.ResponseBean;
import cn.galritra.ops_server.common.utils.ResponseCode;
import cn.galritra.ops_server.common.utils.SystemUtil;
import cn.hutool.core.util.ObjectUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件服务
 */
@Service
public class FileService {

    private static final Logger log = LogManager.getLogger(FileService.class);
    /**
     * Shared lookup from file name to progress callback; uploadFile writes it and getProgress
     * reads it.
     */
    @Autowired
    private CallbackCache callbackCache;
    @Autowired
    private ProgressStorageService progressStorage;

    /**
     * 上传文件接口 - 异步执行，不阻塞请求线程
     *
     * @param file 文件数据
     * @return 上传结果（包含文件路径）
     */
    @Async("fileUploadExecutor")
    public CompletableFuture<ResponseBean> uploadFile(MultipartFile file) throws IOException {
        // The method itself runs on the fileUploadExecutor bean, while the byte copy is handed to
        // a separate pool below.
        String originalFilename = file.getOriginalFilename();
        ProgressCallbackImpl progressCallback = new ProgressCallbackImpl(ProgressEnum.UPLOAD.getCode());
        // Registered before any check, so even a rejected name leaves a callback, flagged failed,
        // for polling.
        callbackCache.put(originalFilename, progressCallback);
        progressStorage.storeProgress(originalFilename, progressCallback);
        // 生成临时目录
        String tempRoot = SystemUtil.generatorTmpDir();
        // 保存原始文件到临时位置
        String tempFilePath = tempRoot + "/" + originalFilename;
        assert originalFilename != null;
        // Built from directory and name so the canonical check can compare real paths; a name such
        // as "../x" resolves outside tempRoot and is refused.
        final File tempFile = new File(tempRoot, originalFilename);
        // 拒绝会写到临时目录之外的文件名
        if (!tempFile.getCanonicalPath().startsWith(new File(tempRoot).getCanonicalPath() + File.separator)) {
            // The separator appended to the prefix keeps a sibling path such as /tmp/ab from
            // passing as inside /tmp/a.
            log.warn("非法文件名：{}", originalFilename);
            progressCallback.setFailed(true);
            return CompletableFuture.completedFuture(
                    new ResponseBean(ResponseCode.FAILURE.getCode(), "非法文件名：" + originalFilename));
        }
        // 返回异步任务
        return CompletableFuture.supplyAsync(() -> {
            // Try-with-resources closes both streams before the success result returns, or before
            // the catch deletes the partial file.
            try (InputStream inputStream = file.getInputStream();
                 BufferedOutputStream outputStream = new BufferedOutputStream(
                         Files.newOutputStream(tempFile.toPath()))) {
                // 获取文件总大小
                long totalBytes = file.getSize();
                // Running total of bytes written, feeding the percentage below.
                AtomicLong bytesCopied = new AtomicLong(0);
                // 1MB 缓冲区
                byte[] buffer = new byte[1024 * 1024];
                int bytesRead;
                // 初始化进度（未开始）
                progressCallback.onProgress(0, 0L, totalBytes);
                // An empty file ends the loop at once, leaving progress at 0 and never dividing by
                // a zero size.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // 写入文件
                    outputStream.write(buffer, 0, bytesRead);
                    // Flushing after every chunk keeps the file contents in step with the progress
                    // reported just after.
                    outputStream.flush();
                    // 更新进度
                    long current = bytesCopied.addAndGet(bytesRead);
                    // Integer percent truncates; for example 3 MB of 8 MB gives 314572800 /
                    // 8388608 = 37.
                    int progress = (int) (current * 100 / totalBytes);
                    progressCallback.onProgress(progress, current, totalBytes);
                }
                log.info("文件上传成功，文件名：{}，路径：{}", originalFilename, tempFilePath);
                return new ResponseBean(tempFilePath, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            } catch (Exception e) {
                log.error("文件上传失败: {}", e.getMessage(), e);
                progressCallback.setFailed(true);
                progressCallback.setErrorMessage("文件上传失败: " + e.getMessage());
                // 如果文件已创建但不完整，删除
                if (tempFile.exists()) {
                    // Removes a partial copy; a path is returned only on success.
                    tempFile.delete();
                }
                return new ResponseBean(ResponseCode.FAILURE.getCode(), "文件上传失败: " + e.getMessage());
            }
        }, uploadExecutor()).exceptionally(ex -> {
            // 处理异步执行异常
            log.error("文件上传异常: {}", ex.getMessage(), ex);
            // Catches failures outside the copy's own try, returning a failure bean; the progress
            // callback is not marked failed on this path.
            return new ResponseBean(ResponseCode.FAILURE.getCode(), "文件上传异常: " + ex.getMessage());
        });
    }

    /**
     * Returns the callback's progress view only when the cached entry is of upload type; an entry
     * of another type under the same name counts as not found.
     */
    public ResponseBean getProgress(String fileName) {
        int type = ProgressEnum.UPLOAD.getCode();
        HttpClientUtil.ProgressCallback fileProgress = callbackCache.get(fileName);
        if (ObjectUtil.isNotEmpty(fileProgress) && Objects.equals(fileProgress.getType(), type)) {
            Object data = fileProgress.convertToProgressVo();
            return new ResponseBean(data, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
        }
        log.warn("没有找到上传应用版本进度：{}", fileName);
        return new ResponseBean(ResponseCode.FAILURE.getCode(), "没有找到上传应用版本进度：" + fileName);
    }


    /**
     * A new pool is built for every upload, with one thread at most and a one-slot queue; with no
     * core threads an idle thread exits at once.
     */
    private Executor uploadExecutor() {
        return new ThreadPoolExecutor(
                0, // 核心线程数（任务执行完线程即退出，不随每次上传累积）
                1, // 最大线程数
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1), // 任务队列
                new ThreadPoolExecutor.DiscardPolicy() // 拒绝策略
        );
    }

}
