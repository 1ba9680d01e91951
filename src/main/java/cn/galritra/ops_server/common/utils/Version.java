package cn.galritra.ops_server.common.utils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 版本号工具
 */
public class Version {

    /**
     * 按数字段比较版本号，如 1.10.0 大于 1.9.2
     */
    public static int compare(String a, String b) {
        String[] left = a.split("[.\\-+]");
        String[] right = b.split("[.\\-+]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String l = i < left.length ? left[i] : "0";
            String r = i < right.length ? right[i] : "0";
            int result = l.matches("\\d+") && r.matches("\\d+")
                    ? Long.compare(Long.parseLong(l), Long.parseLong(r))
                    : l.compareTo(r);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * a中存在而b中不存在的元素
     */
    public static List<String> findExtraElements(List<String> a, List<String> b) {
        return a.stream().filter(item -> !b.contains(item)).collect(Collectors.toList());
    }
}
