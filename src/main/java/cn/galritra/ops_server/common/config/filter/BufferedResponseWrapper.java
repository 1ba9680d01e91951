/*
 * Captures everything downstream code writes to a response in an in-memory byte buffer instead of
 * sending it, so a filter can inspect it with getContent or getBuffer and then send it with
 * copyToResponse. Output may go through getOutputStream or getWriter, never both on one wrapper,
 * and both land in the same byteStream. Flushing or closing only sets the committed flag; the
 * wrapped response receives nothing until copyToResponse writes the buffered bytes to it.
 */
package cn.galritra.ops_server.common.config.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * <p>
 * 该类用于缓冲 HTTP 响应内容，并提供访问该内容的方法。它允许在响应实际发送给客户端之前检查或修改响应内容。
 * <p>
 */
public class BufferedResponseWrapper extends HttpServletResponseWrapper {

    // 用于缓存响应内容的字节数组输出流
    private ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

    // 用于写入响应内容的输出流
    private ServletOutputStream outputStream;

    /**
     * Created lazily by getWriter; it encodes characters into byteStream but may hold some until
     * flushed.
     */
    private PrintWriter printWriter;

    /**
     * Drives isCommitted only; set by flush, close or flushBuffer, never reset, and separate from
     * the wrapped response's own state.
     */
    private boolean committed = false;

    /**
     * The wrapped response, kept to read its character encoding and to receive the final output.
     */
    private HttpServletResponse original;

    /**
     * 构造函数，初始化 BufferedResponseWrapper 实例。
     *
     * @param response 原始的 HttpServletResponse 对象
     */
    public BufferedResponseWrapper(HttpServletResponse response) {
        super(response);
        this.original = response;
    }

    /**
     * 返回用于写入响应内容的 ServletOutputStream。
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // 如果 PrintWriter 已经获取，抛出异常
        if (this.printWriter != null) {
            throw new IllegalStateException("getWriter() has already been called on this response.");
        }

        // 如果 ServletOutputStream 尚未创建，则创建一个新的实例
        if (this.outputStream == null) {
            // Built once and reused; every write goes to byteStream rather than the wrapped
            // response.
            this.outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    byteStream.write(b);
                }

                @Override
                public void write(byte[] b) throws IOException {
                    // The three-argument write is not overridden, so the inherited version writes
                    // byte by byte through write(int) and still reaches byteStream.
                    byteStream.write(b);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    // 默认实现，不需要处理
                }

                @Override
                public void close() throws IOException {
                    // 标记响应已提交
                    committed = true;
                    // Closing does not discard byteStream, so the captured content stays readable
                    // afterwards.
                    super.close();
                }

                @Override
                public void flush() throws IOException {
                    committed = true;
                    super.flush();
                }
            };
        }
        return this.outputStream;
    }

    /**
     * 返回用于写入文本内容的 PrintWriter。
     *
     * @return PrintWriter 对象
     * @throws IOException 如果发生 I/O 错误
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        // 如果 ServletOutputStream 已经获取，抛出异常
        if (this.outputStream != null) {
            throw new IllegalStateException("getOutputStream() has already been called on this response.");
        }

        // 如果 PrintWriter 尚未创建，则创建一个新的实例
        if (this.printWriter == null) {
            // 从原始响应中获取字符编码
            String characterEncoding = this.original.getCharacterEncoding();
            // Falls back to UTF-8 when the wrapped response has no encoding; getContent applies
            // the same rule when decoding.
            if (characterEncoding == null) {
                characterEncoding = StandardCharsets.UTF_8.name();
            }
            // 创建 PrintWriter，使用指定的字符编码
            this.printWriter = new PrintWriter(new OutputStreamWriter(byteStream, characterEncoding));
        }
        return this.printWriter;
    }

    /**
     * 刷新缓冲区，将待写内容写入缓存的字节流。
     *
     * @throws IOException 如果发生 I/O 错误
     */
    @Override
    public void flushBuffer() throws IOException {
        // Pushes characters still held by the writer into byteStream; without this, text written
        // through getWriter could be missing from the buffer.
        if (printWriter != null) {
            printWriter.flush(); // 刷新 PrintWriter
        }
        if (outputStream != null) {
            outputStream.flush(); // 刷新 ServletOutputStream
        }
        this.committed = true; // 标记响应已提交
    }

    /**
     * 检查响应是否已提交。
     *
     * @return 如果响应已提交，返回 true；否则返回 false
     */
    @Override
    public boolean isCommitted() {
        // Reports only this wrapper's flag, so after a flush the response looks committed although
        // nothing has reached the client.
        return this.committed;
    }

    /**
     * 将缓存的内容作为字节数组返回。
     *
     * @return 缓存的响应内容的字节数组
     * @throws IOException 如果发生 I/O 错误
     */
    public byte[] getBuffer() throws IOException {
        // Flushing first makes sure writer output is in the returned bytes.
        flushBuffer(); // 刷新缓冲区
        return byteStream.toByteArray(); // 返回缓存的字节数组
    }

    /**
     * 获取缓冲的响应内容作为字符串。
     *
     * @return 缓存的响应内容的字符串表示
     * @throws IOException 如果发生 I/O 错误
     */
    public String getContent() throws IOException {
        flushBuffer(); // 刷新缓冲区
        String characterEncoding = original.getCharacterEncoding();
        if (characterEncoding == null) {
            characterEncoding = StandardCharsets.UTF_8.name();
        }
        // For example, text written through getWriter with no encoding set is stored as UTF-8, so
        // a three-byte character decodes back to one character here.
        return byteStream.toString(characterEncoding); // 将字节流转换为字符串
    }

    public String getContentAsString() throws IOException {
        return getContent(); // 调用 getContent() 方法获取响应内容并返回
    }

    /**
     * Same result as getBuffer.
     */
    public byte[] getContentAsBytes() throws IOException {
        flushBuffer(); // 刷新缓冲区，确保所有内容都被写入
        return byteStream.toByteArray(); // 将缓存的内容转换为字节数组并返回
    }

    /**
     * Copy buffered content to the original response
     */
    public void copyToResponse() throws IOException {
        flushBuffer(); // 先将 PrintWriter 中的字符写入字节流
        // An empty buffer sends nothing, and the wrapped response's output stream is never opened.
        if (byteStream.size() > 0) {
            byte[] data = getContentAsBytes();
            // Always writes through the wrapped response's byte stream, whichever of getWriter or
            // getOutputStream filled the buffer, since both were stored as bytes.
            original.getOutputStream().write(data);
            original.getOutputStream().flush();
        }

    }

}
