/*
 * Log levels keyed by numeric code. getEnumName is lenient and returns null, while fromCode is
 * strict and throws.
 */
package cn.galritra.ops_server.app.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Objects;

/**
 * @description: 日志level
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum LogLevelEnum {
    /**
     * Codes do not follow severity: WARN is 0 and ERROR is 2, so comparing codes does not rank the
     * levels.
     */
    LEVEL_WARN(0,"WARN"),
    LEVEL_INFO(1,"INFO"),
    LEVEL_ERROR(2,"ERROR");

    private Integer code;
    private String name;

    LogLevelEnum(Integer code,String name){
        this.code=code;
        this.name=name;
    }

    public String getName(){
        return name;
    }
    public Integer getCode(){
        return code;
    }

    public static String getEnumName(Integer code) {
        for (LogLevelEnum level : LogLevelEnum.values()) {
            if (level.getCode().equals(code)) {
                return level.getName();
            }
        }
        return null;
    }

    /**
     * Objects.equals lets a null code fall through to the IllegalArgumentException instead of a
     * NullPointerException. fromCode(1) returns LEVEL_INFO.
     */
    public static  LogLevelEnum fromCode(Integer code) {
        for (LogLevelEnum level : values()) {
            if (Objects.equals(level.getCode(), code)) {
                return level;
            }
        }
        throw new IllegalArgumentException("Invalid log level code: " + code);
    }
}
