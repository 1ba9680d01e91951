package cn.galritra.ops_server.app.enums;

public class AppVersionEnums {

    /**
     * 删除状态
     */
    public enum DeletionStatus {
        NOT_DELETED(0),
        DELETED(1);

        private final Integer value;

        DeletionStatus(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }

    /**
     * 启用状态
     */
    public enum EnableStatus {
        ENABLED(1),
        DISABLED(0);

        private final Integer value;

        EnableStatus(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }
}
