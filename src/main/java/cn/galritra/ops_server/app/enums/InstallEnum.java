/*
 * Installation states with numeric codes 0 to 3 and display names, which Jackson writes as objects
 * carrying code and name.
 */
package cn.galritra.ops_server.app.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum InstallEnum {
    INSTALL_NOT(0,"未安装"),
    INSTALL_ING(1,"安装中"),
    INSTALL_SUCCESS(2,"安装成功"),
    INSTALL_FAIL(3,"安装失败");

    private Integer code;
    private String name;

    InstallEnum(Integer code,String name){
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
     * Returns the display name for a code, so 2 gives the success label. Codes that match nothing,
     * and null, give null.
     */
    public static String  getEnumName(Integer code){
        for (InstallEnum installEnum : values()) {
            if (installEnum.getCode().equals(code)){
                return installEnum.getName();
            }
        }
        return null;
    }

}
