/*
 * Creates the SQLite database file and its tables from a schema script on the classpath.
 * createDatabaseIfNotExists first makes sure the containing folder exists, then opens a JDBC
 * connection and runs the script that convertStreamToString reads. Errors are logged, never
 * thrown.
 */
package cn.galritra.ops_server.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseUtil {
    private static final Logger log = LogManager.getLogger(DatabaseUtil.class);
    public static void createDatabaseIfNotExists(String dbFilePath) {
        File dbFile = new File(dbFilePath);
        if (!dbFile.exists()) {
            // 确定是文件路径还是目录路径
            try {
                // A path ending in .db is treated as the database file, so its parent is created;
                // any other path is created as a folder itself, for example "/data/ws" in full
                // rather than the parent of "/data/ws/app.db".
                String realPath = dbFilePath.endsWith(".db") ? dbFile.getAbsoluteFile().getParent() : dbFilePath;
                Path dirPath = Paths.get(realPath);
                Files.createDirectories(dirPath);
            } catch (IOException e) {
                log.error("工作空间目录创建失败: " + e.getMessage());
            }
        }
        // The schema script runs on every call, including when the file already existed.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath);
             Statement statement = connection.createStatement();
             InputStream inputStream = DatabaseUtil.class.getResourceAsStream("/schema.sql")) {
            // 从classpath读取SQL文件
            String createTablesSQL = convertStreamToString(inputStream);
            statement.executeUpdate(createTablesSQL);
            log.info("数据库和表创建成功");
        } catch (SQLException e) {
            log.error("数据库创建失败: " + e.getMessage());
        } catch (IOException e) {
            log.error("读取SQL文件失败: " + e.getMessage());
        }
    }
    // 辅助方法：将输入流转换为字符串
    private static String convertStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, bytesRead);
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }
}
