/*
 * Reads the whole request body once, in the constructor, and keeps it as bytes plus a decoded
 * string, so the body can be read any number of times. getReader, getInputStream and getBody all
 * serve that cached copy instead of the wrapped request's stream, which is consumed by then. The
 * wrapper must be built before anything else reads the wrapped request's input stream.
 */
package cn.galritra.ops_server.common.config.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 解决requestBody只能获取一次问题
 * <p>
 */
public class BufferedRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] bodyBytes;
    private final String body;

    public BufferedRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // 设置请求的字符编码为 UTF-8
        request.setCharacterEncoding("UTF-8");

        // 使用字节输出流来读取请求体
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream inputStream = request.getInputStream()) {
            // Copies in 1024-byte chunks until read returns -1; an empty body yields a zero-length
            // array and an empty string.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
        }
        bodyBytes = baos.toByteArray();

        // 将字节数组转换为字符串
        body = new String(bodyBytes, getCharacterEncoding());

    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Each call builds a fresh reader over the cached string, so every caller starts from the
        // first character.
        return new BufferedReader(new StringReader(body));
    }

    @Override
    public ServletInputStream getInputStream() {
        // 返回一个基于字节数组的 ServletInputStream
        return new ServletInputStream() {
            // A new stream at byte zero is created per getInputStream call, so separate callers
            // never share a read position.
            private final ByteArrayInputStream bais = new ByteArrayInputStream(bodyBytes);

            @Override
            public boolean isFinished() {
                // Finished once every cached byte has been consumed.
                return bais.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The data is already in memory, so reads never block.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // 不需要实现
            }

            @Override
            public int read() {
                // Returns -1 at the end of the cached bytes, like any input stream.
                return bais.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return bais.read(b, off, len);
            }

        };
    }

    public String getBody() {
        return body;
    }

}
