/*
 * Relays log operations to the remote service under SystemEnvConstants.WEB_SCOPE. download returns
 * the DOWNLOAD endpoint's data unchanged, getProgress reads compression progress for a file name,
 * and downloadLogFileToOutputStream streams a log file into a caller's stream. Both of the last
 * two send the FileNameBo file name as the name query parameter.
 */
package cn.galritra.ops_server.api.service;

import cn.galritra.ops_server.api.pojo.FileNameBo;
import cn.galritra.ops_server.api.pojo.LogProgressVo;
import cn.galritra.ops_server.api.pojo.ScopeResBo;
import cn.galritra.ops_server.common.constants.ScopeApiConstants;
import cn.galritra.ops_server.common.constants.SystemEnvConstants;
import cn.galritra.ops_server.common.utils.HttpClientUtil;
import cn.galritra.ops_server.common.utils.ResponseBean;
import cn.galritra.ops_server.common.utils.ResponseCode;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.OutputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 日志服务：日志文件下载、压缩进度查询
 */
@Service
public class LogService {

    private static final Logger log = LogManager.getLogger(LogService.class);
    @Autowired
    private HttpClientUtil httpClientUtil;
    /**
     * The injected Spring mapper is used only to convert progress data.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 下载日志文件
     * 功能说明：
     * 1. 调用 HTTP 接口触发日志文件下载流程
     * 2. 验证下载请求是否成功
     * 3. 返回下载操作的结果状态
     *
     * @return 下载触发结果，成功时携带接口返回数据，失败时携带错误信息
     */
    public ResponseBean download() {
        try {
            // 调用GET接口请求下载日志文件
            ScopeResBo res = httpClientUtil.get(SystemEnvConstants.WEB_SCOPE + ScopeApiConstants.DOWNLOAD, null, null, ScopeResBo.class);
            // 解析HTTP接口响应结果
            if (res.getSuccess()) {
                // The remote data is passed through without conversion.
                Object data = res.getData();
                // 返回携带数据的成功响应
                return new ResponseBean<>(data, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            }
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), res.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 获取日志文件压缩进度
     * 功能说明：
     * 1. 调用 HTTP 接口获取日志文件压缩任务的进度信息
     * 2. 解析接口返回结果，若成功则转换为 LogProgressVo 对象
     * 3. 封装为前端友好的响应格式
     *
     * @param fileNameBo 日志文件名称
     * @return 压缩进度信息（LogProgressVo 对象），失败时携带错误信息
     */
    public ResponseBean getProgress(FileNameBo fileNameBo) {
        try {
            Map<String, String> map = Maps.newHashMap();
            // A null fileNameBo throws here, and the catch reports it as FAILURE.
            map.put("name", fileNameBo.getFileName());
            ScopeResBo res = httpClientUtil.get(SystemEnvConstants.WEB_SCOPE + ScopeApiConstants.COMPRESS_PROCESS, null, map, ScopeResBo.class);
            if (res.getSuccess()) {
                Object data = res.getData();
                LogProgressVo progress = null;
                // A successful reply without data returns SUCCESS with null progress, so callers
                // must handle a missing body.
                if (data != null) {
                    // 将Map数据转换为进度VO对象
                    progress = convertMapToLogProgressVo(data);
                }
                return new ResponseBean<>(progress, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            }
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), res.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 将 Object 类型数据转换为 LogProgressVo 对象（辅助方法）
     * 功能说明：
     * 1. 利用 ObjectMapper 将 Object 类型数据转换为 Map（中间格式）
     * 2. 再将 Map 转换为具体的 LogProgressVo 对象
     *
     * 转换过程：Object → Map → LogProgressVo
     *
     * @param data 包含进度信息的 Object 类型数据（可能是 Map 或其他对象）
     * @return 转换后的 LogProgressVo 对象（包含压缩进度信息）
     */
    public LogProgressVo convertMapToLogProgressVo(Object data) {
        // The first conversion turns any bean or map into a Map, and the second binds that map
        // onto LogProgressVo fields; unknown properties follow the injected mapper's settings.
        Map<String, Object> map = objectMapper.convertValue(data, Map.class);
        return objectMapper.convertValue(map, LogProgressVo.class);
    }

    /**
     * 将指定日志文件下载并写入输出流
     *
     * @param fileNameBo   日志文件名称
     * @param outputStream 目标输出流
     */
    public void downloadLogFileToOutputStream(FileNameBo fileNameBo, OutputStream outputStream) {
        // There is no try block here, so any exception from this method reaches the caller, and
        // the stream is not closed here.
        Map<String, String> map = Maps.newHashMap();
        map.put("name", fileNameBo.getFileName());
        httpClientUtil.downloadToOutputStream(SystemEnvConstants.WEB_SCOPE + ScopeApiConstants.DOWNLOAD_LOG_FILE,
                null,
                map,
                outputStream);
    }
}
