/*
 * Operation kinds, each mapped to a fixed integer code.
 */
package cn.galritra.ops_server.api.pojo;

public enum ProgressEnum {
    /**
     * Codes 1 to 4 match declaration order.
     */
    UPLOAD(1), DOWNLOAD(2), INSTALL(3),UNINSTALL(4);

    private Integer code;

    ProgressEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }


}
