/*
 * Finds mounted USB drives by scanning /etc/mtab for entries whose device is a /dev/sd disk and
 * whose mount point sits under /media/, /run/media/ or /tmp/. It returns those mount points in
 * file order.
 */
package cn.galritra.ops_server.common.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class USBRecognitionUtil {

    public static List<String> getUSBPaths() {
        List<String> usbPaths = new ArrayList<>();
        // Each mtab line is one mount entry, with whitespace-separated fields: device, mount
        // point, filesystem type and options.
        try (BufferedReader reader = new BufferedReader(new FileReader("/etc/mtab"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The check matches "/dev/sd" anywhere in the line, not only in the device field.
                if (line.contains("/dev/sd")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length > 1) {
                        // For "/dev/sdb1 /media/usb0 vfat rw 0 0", field 1 is "/media/usb0", which
                        // is kept.
                        String mountPoint = parts[1];
                        // 添加检查，确保只捕获特定路径下的U盘
                        if (mountPoint.startsWith("/media/") || mountPoint.startsWith("/run/media/") || mountPoint.startsWith("/tmp/")) {
                            usbPaths.add(mountPoint);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On a read error, the paths collected so far are still returned, possibly an empty
            // list.
            e.printStackTrace();
        }
        return usbPaths;
    }
}
