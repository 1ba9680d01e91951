/*
 * Shell actions, each pairing the command word held in value with a display name. Without
 * @JsonFormat, Jackson writes a constant by its name, such as INSTALL.
 */
package cn.galritra.ops_server.app.enums;

public enum ShellEnum {
    INSTALL("install","安装"),
    UNINSTALL("uninstall","卸载"),
    RESTART("restart","重启"),
    /**
     * Constant names and values differ here: ENABLED and DISABLED carry "enable" and "disable".
     */
    ENABLED("enable","启用"),
    DISABLED("disable","禁用"),
    START("start","启动"),
    STOP("stop","停止"),
    STATUS("status","应用状态"),
    SWITCH("switch","切换版本"),
    JUMPTO("jumpto","打开跳转"),
    ;

    private String value;
    private String name;
    ShellEnum(String value,String name){
        this.value=value;
        this.name=name;
    }

    public String getName(){
        return name;
    }
    public String getValue(){
        return value;
    }

    public static String  getEnumName(Integer code){
        for (PackageTypeEnum packageTypeEnum : PackageTypeEnum.values()) {
            if (packageTypeEnum.getCode().equals(code)){
                return packageTypeEnum.getName();
            }
        }
        return null;
    }

}
