/*
 * Matches by prefix against a fixed table of short province names, so suffixes such as 省, 市 or 自治区
 * need no stripping. The first hit in table order wins.
 */
package com.ixbelia.soundbox.utils;

/**
 * The province code the Ximalaya live-radio API takes (province_code, the 6-digit administrative
 * division code) for a province name as the location SDK reports it ("广东省", "北京市",
 * "内蒙古自治区", ...).
 */
public class CityCodeUtils {
    private static final String[][] PROVINCES = {
            {"北京", "110000"}, {"天津", "120000"}, {"河北", "130000"}, {"山西", "140000"},
            {"内蒙古", "150000"}, {"辽宁", "210000"}, {"吉林", "220000"}, {"黑龙江", "230000"},
            {"上海", "310000"}, {"江苏", "320000"}, {"浙江", "330000"}, {"安徽", "340000"},
            {"福建", "350000"}, {"江西", "360000"}, {"山东", "370000"}, {"河南", "410000"},
            {"湖北", "420000"}, {"湖南", "430000"}, {"广东", "440000"}, {"广西", "450000"},
            {"海南", "460000"}, {"重庆", "500000"}, {"四川", "510000"}, {"贵州", "520000"},
            {"云南", "530000"}, {"西藏", "540000"}, {"陕西", "610000"}, {"甘肃", "620000"},
            {"青海", "630000"}, {"宁夏", "640000"}, {"新疆", "650000"}, {"台湾", "710000"},
            {"香港", "810000"}, {"澳门", "820000"}};

    /** The code of the province whose name province starts with; null for none (or no name). */
    public static String getCityCode(String province) {
        if (province == null) {
            return null;
        }
        // Trimming lets a name with leading spaces pass the prefix test; a blank name matches
        // nothing.
        province = province.trim();
        for (String[] p : PROVINCES) {
            // For example, "广东省" starts with "广东" and gives "440000"; "Guangdong" matches no entry
            // and gives null.
            if (province.startsWith(p[0])) {
                return p[1];
            }
        }
        return null;
    }
}
