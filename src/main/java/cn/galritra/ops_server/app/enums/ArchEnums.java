/*
 * Maps numeric architecture codes to names. Shape.OBJECT makes Jackson write each constant as an
 * object of its getter properties instead of as the constant name.
 */
package cn.galritra.ops_server.app.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ArchEnums {
    ARCH_AARCH64(0,"aarch64"),
    ARCH_AMD64(1,"amd64");

    private Integer code;
    private String name;

    ArchEnums(Integer code,String name){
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
     * Scans the constants in order. getEnumName(1) returns "amd64", and an unknown or null code
     * returns null.
     */
    public static String getEnumName(Integer code) {
        for (ArchEnums archEnum : values()) {
            if (archEnum.getCode().equals(code)) {
                return archEnum.getName();
            }
        }
        return null;
    }
}
