/*
 * Serves logs under /api/log through LogService. The download endpoint returns a ResponseBean with
 * a String payload, progress is polled with a FileNameBo, and download-log-file streams the named
 * file into the HTTP response. Both POST endpoints read the file name from a JSON request body
 * rather than from a query parameter.
 */
package cn.galritra.ops_server.api.controller;

import cn.galritra.ops_server.api.pojo.FileNameBo;
import cn.galritra.ops_server.api.pojo.LogProgressVo;
import cn.galritra.ops_server.api.service.LogService;
import cn.galritra.ops_server.common.utils.ResponseBean;

import io.swagger.annotations.ApiOperation;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/log")
@ApiOperation("日志服务")
public class LogApi {

    private static final Logger log = LogManager.getLogger(LogApi.class);

    @Autowired
    private LogService logService;

    @GetMapping("/download")
    @ApiOperation("下载日志")
    public ResponseBean<String> download() {
        return logService.download();
    }

    @PostMapping("/progress")
    @ApiOperation("获取压缩进度")
    public ResponseBean<LogProgressVo> getProgress(@RequestBody FileNameBo fileNameBo) {
        return logService.getProgress(fileNameBo);
    }

    @PostMapping("/download-log-file")
    @ApiOperation("下载指定日志文件")
    public void downloadLogFile(@RequestBody FileNameBo fileNameBo, HttpServletResponse response){
        // 设置HTTP响应头
        response.setContentType("application/octet-stream");
        // The file name from the request body is placed in the header as given, so the browser
        // saves the attachment under that name.
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + fileNameBo.getFileName() + "\"");
        // These three headers stop browsers and proxies from caching the log, so a repeated
        // request fetches the current content.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");

        // 获取输出流
        try (OutputStream outputStream = response.getOutputStream()) {
            // The service writes directly into the servlet stream, and try-with-resources closes
            // it afterwards. If the service fails after data has been flushed, the response is
            // already committed, and the 500 status set below may not reach the client.
            logService.downloadLogFileToOutputStream(fileNameBo,outputStream);
        } catch (Exception e) {
            log.error("文件下载失败", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
