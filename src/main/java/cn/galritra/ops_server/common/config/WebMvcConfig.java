/*
 * Registers a servlet filter that logs each request and its response with the elapsed time, and
 * opens CORS on all paths. Every response is written into a BufferedResponseWrapper. JSON requests
 * are also wrapped so their body can be logged and still read by the controller. After the chain,
 * the buffered bytes go to the real response; for async requests that copy happens in
 * AsyncListener.onComplete instead. Excluded paths and file downloads skip the response log.
 */
package cn.galritra.ops_server.common.config;

import cn.galritra.ops_server.common.config.filter.BufferedRequestWrapper;
import cn.galritra.ops_server.common.config.filter.BufferedResponseWrapper;
import cn.galritra.ops_server.common.utils.SystemUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {
    private static final Logger log = LogManager.getLogger(WebMvcConfig.class);

    /**
     * 日志打印
     *
     * @return FilterRegistrationBean
     */
    @Bean
    public FilterRegistrationBean<Filter> logFilterRegistration() {
        return new FilterRegistrationBean<>(new Filter() {
            @Override
            public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                    throws IOException, ServletException {

                HttpServletRequest request = (HttpServletRequest) req;
                HttpServletResponse response = (HttpServletResponse) res;
                String requestURI = request.getRequestURI();

                // 不需要打印日志的接口
                List<String> filterPaths = Lists.newArrayList("/favicon.ico", "/v3/*", "/swagger-ui/*", "/swagger-resources/*");
                // The later contains checks only match exact entries such as "/favicon.ico", so
                // the wildcard entries take effect only through this flag.
                boolean isFilter = SystemUtil.shouldExcludePrint(requestURI,filterPaths);

                // 1. 记录开始时间（用于计算接口耗时）
                long startTime = System.currentTimeMillis();
                // Stored on the request and read back just before the response log.
                request.setAttribute("requestStartTime", startTime);

                // 2. 判断请求类型（区分JSON请求，仅JSON需要缓存输入流）
                String contentType = req.getContentType();
                // Uses a lower-cased substring test, so "application/json;charset=UTF-8" also
                // counts as JSON.
                boolean isJson = contentType != null && contentType.toLowerCase().contains(MediaType.APPLICATION_JSON_VALUE);
                HttpServletRequest requestToUse = request;
                // Created for every request, so nothing the handler writes reaches the client
                // until the buffer is copied out.
                BufferedResponseWrapper responseWrapper = new BufferedResponseWrapper(response); // 缓存响应内容

                // 3. 处理JSON请求：缓存输入流 + 打印参数
                if (isJson) {
                    // Wrapped before the chain runs so that logging the body here does not leave
                    // an empty stream for the controller.
                    BufferedRequestWrapper wrapper = new BufferedRequestWrapper(request);

                    if (!filterPaths.contains(requestURI) && !isFilter) {
                        log.info("[{}] Request - {} 参数: {}", requestURI, request.getMethod(), wrapper.getBody());
                    }
                    chain.doFilter(wrapper, responseWrapper);
                } else {
                    // 非JSON请求：直接打印参数，不缓存输入流
                    if (!filterPaths.contains(requestURI) && !isFilter) {
                        // Logs the parameter map as JSON; for example, "?a=1&a=2" is logged as
                        // {"a":["1","2"]}. A new ObjectMapper is created for each logged request.
                        log.info("[{}] Request - {} 参数: {}", requestURI, request.getMethod(),
                                new ObjectMapper().writeValueAsString(request.getParameterMap()));
                    }
                    // The request is passed unwrapped because its body is not read here.
                    chain.doFilter(req, responseWrapper); // 传递原始请求
                }

                // 4. 异步请求（如文件上传）结束后再写出缓存的响应内容
                if (request.isAsyncStarted()) {
                    // The copy is done only in onComplete; the timeout and error callbacks do
                    // nothing.
                    request.getAsyncContext().addListener(new AsyncListener() {
                        @Override
                        public void onComplete(AsyncEvent event) throws IOException {
                            responseWrapper.copyToResponse();
                        }

                        @Override
                        public void onTimeout(AsyncEvent event) {
                        }

                        @Override
                        public void onError(AsyncEvent event) {
                        }

                        @Override
                        public void onStartAsync(AsyncEvent event) {
                        }
                    });
                    // Returning here skips the timing, the response log and the final write for
                    // async requests.
                    return;
                }

                // 5. 计算接口耗时
                Long start = (Long) request.getAttribute("requestStartTime");
                // Falls back to 0 ms when the attribute is missing.
                long spendMs = (start != null) ? System.currentTimeMillis() - start : 0;

                // 6. 判断是否为文件下载请求：按Content-Type或URL匹配
                String respContentType = responseWrapper.getContentType();
                // 常见文件流类型：application/octet-stream（通用二进制流）
                boolean isFileDownload = requestURI.contains("/download-log-file") ||
                        (respContentType != null &&
                                respContentType.toLowerCase().contains(MediaType.APPLICATION_OCTET_STREAM_VALUE));

                // 8. 打印响应日志：文件流不打印内容，其他请求保持原有逻辑
                if (!filterPaths.contains(requestURI) && !isFilter && !isFileDownload) {
                    // 非文件下载请求：打印完整响应内容
                    String responseBody = responseWrapper.getContent();
                    // The whole buffered body is logged, with no size limit.
                    log.info("[{}] Response - 使用 {}ms 响应:  {}", requestURI, spendMs, responseBody);
                }

                // 9. 将包装后的响应内容写入客户端（必须执行，确保响应数据正常输出）
                response.getOutputStream().write(responseWrapper.getBuffer());
            }
        });
    }

    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // Origin pattern "*" is combined with allowCredentials(false), and browsers may cache
        // preflight results for 300 seconds.
        registry.addMapping("/**") // 允许所有路径
                .allowedOriginPatterns("*") // 允许所有来源
                .allowedMethods("GET", "POST", "PUT", "DELETE", "OPTIONS", "PATCH") // 允许的方法
                .allowedHeaders("*") // 允许所有请求头
                .allowCredentials(false) // 任意来源不携带凭证
                .maxAge(300); // 预检请求缓存时间（秒）
    }
}
