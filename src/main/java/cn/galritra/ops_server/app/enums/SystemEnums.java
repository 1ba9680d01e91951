/*
 * Operating system types keyed by numeric code. There is no JsonFormat, so Jackson writes them by
 * constant name.
 */
package cn.galritra.ops_server.app.enums;

public enum SystemEnums {

    SYSTEM_WINDOWS(0,"windows"),
    SYSTEM_UBUNTU(1,"ubuntu"),
    SYSTEM_BUILDROOT(2,"buildroot");

    private Integer code;
    private String name;

    SystemEnums(Integer code, String name){
        this.code=code;
        this.name=name;
    }

    public String getName(){
        return name;
    }
    public Integer getCode(){
        return code;
    }

    /**
     * getEnumName(2) returns "buildroot". Any other code, including null, returns null.
     */
    public static String  getEnumName(Integer code){
        for (SystemEnums systemEnum : values()) {
            if (systemEnum.getCode().equals(code)){
                return systemEnum.getName();
            }
        }
        return null;
    }
}
