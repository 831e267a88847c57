package com.lansalix.util;

/** 文件路径（相对外部存储根目录） */
public class PathManager {
    /** 导航点位置信息目录 */
    public static final String nav_coordinate = "/nav_coordinate";
}
