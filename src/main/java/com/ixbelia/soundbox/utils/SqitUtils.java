package com.ixbelia.soundbox.utils;

/**
 * 工具类
 */

public class SqitUtils {

    /**
     * 字符串截取
     *
     * @param value 原字符
     * @return String
     */
    public static String SqitString(String value){
        // Returns characters 3 to 5: "abcdefgh" gives "def". Needs at least 6 characters.
        return value.substring(3, 6);
    }
}
