package cn.galritra.ops_server.app.enums;

public enum PlatformEnum {
    Windows,
    Linux
}
