/*
 * Builds the request URLs that the app's network code sends to several remote HTTP services;
 * nothing here opens a connection, and every method is a static string builder. All URLs are made
 * from the mutable public prefix fields, so reassigning a prefix changes every URL built after
 * that. The XMLY_API_PREFIX methods share one sequence: take the current millisecond time as the
 * timestamp, derive the nonce from it, put the unencoded parameters into a map, sign the map with
 * XmlySignatureCaculate, and then write the same values plus the signature into the query string.
 * Most HITINGA_API_PREFIX methods instead grow a URL one pair at a time through
 * XLanvitiaCom.checkUrlKeyValue, skipping null or out-of-range arguments.
 */
package com.ixbelia.soundbox.app;

import android.util.Log;

import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.XLanvitiaCom;
import com.ixbelia.ximalaya.api.parser.XmlySignatureCaculate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state, only the prefix fields below. Every method reads those fields at call
 * time, so a prefix changed at runtime affects only URLs built after the change.
 */
public class ApiUtils {
    /**
     * Base for the media, live-channel, upgrade-check and head-image upload endpoints. It is not
     * final, so it can be reassigned at runtime.
     */
    public static String MYWA_API_PREFIX = "http://vendor-media.example/uvs";
    public static String HITINGA_API_PREFIX = "http://api.vendor-music.example";
    /**
     * Has the same value as HITINGA_API_PREFIX but is a separate field, used only by the radio and
     * station queries near the end of the class; reassigning one of the two does not change the
     * other.
     */
    public static String HITINGA_API_TEXT = "http://api.vendor-music.example";
    public static String MYWA_API_PREFIX_FOR_USERINFO = "http://vendor-media.example:8080/uvs/uvvInterface/";
    public static String XMLY_API_PREFIX = "http://api.ximalaya.com/openapi-gateway-app";
    public static String IHEART_API_PREFIX = "http://api.iheart.com";
    /**
     * Put in front of the millisecond timestamp to form each signed request's nonce. For a
     * timestamp of "12345" the nonce is "UV12345".
     */
    public static String TIME_STAMP_PREFIX = "UV";

    /**
     * 探索接口url
     *
     * @return
     */
    public static final String getApiHotMedia() {
        // Plain concatenation with no parameters; the caller adds any query it needs.
        return MYWA_API_PREFIX + "/uvvInterface/getHotMedia";
    }

    public static final String getApiHotKeywords() {
        return MYWA_API_PREFIX + "/uvvInterface/getHotKeywords";
    }

    public static final String getApiMediaInfo() {
        return MYWA_API_PREFIX + "/uvvInterface/getMediaInfo";
    }

    public static final String getApiRelateMedias() {
        return MYWA_API_PREFIX + "/uvvInterface/getRelateM";
    }

    /**
     * Joins the radio ids into one comma-separated value and returns a signed gateway URL for
     * them. The result is also written to the debug log.
     */
    public static final String getXmlyMutilRadios(long[] radio_ids) {
        String encodecUrl = XMLY_API_PREFIX + "/live/get_radios_by_ids";

        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        // Nonce and timestamp come from the same clock reading, so both change on every call and
        // two calls never produce the same signed URL unless they fall in the same millisecond.
        String nonce = TIME_STAMP_PREFIX + timestamp;
        // Starts as null so the loop can tell the first id from the rest. With an empty array it
        // stays null, and string concatenation later writes it as the text null.
        String ids_str = null;
        // For {3, 7, 9} the first pass sets "3", and the next two append ",7" and ",9", giving
        // "3,7,9".
        for (int i = 0; i < radio_ids.length; i ++) {
            if (ids_str == null) {
                ids_str = Long.toString(radio_ids[i]);
            }
            else {
                ids_str += "," + Long.toString(radio_ids[i]);
            }
        }

        // The map must hold exactly the keys and values written into the query string below, apart
        // from sig. If a parameter is added to only one of the two places, the signature no longer
        // covers what is sent.
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        paramsMap.put("ids", ids_str);
        paramsMap.put("timestamp", timestamp);

        String sig_str = null;
        try {
            // This overload also passes the server static key; only getXmlyCategoryListApi uses
            // the two-argument form. If the call throws, sig_str keeps its null value and the URL
            // is still returned.
            sig_str = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY, XmlySignatureCaculate.XMLY_SERVER_AUTH_STATIC_KEY);
        } catch (Exception e) {}

        // Reuses the nonce and timestamp that were signed, so the sig value matches only this
        // exact query.
        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                "&ids=" + ids_str +
                "&timestamp=" + timestamp +
                "&sig=" + sig_str;

        // Logs the complete signed URL under a fixed debug tag.
        Log.d("xmly_test", encodecUrl);
        return encodecUrl;
    }

    /**
     * Builds the signed URL for one page of an album's tracks. album_id is written into both the
     * map and the query without URL encoding.
     */
    public static final String getXmlyTrackListApi(String album_id, int page_num) {
        String encodecUrl = XMLY_API_PREFIX + "/albums/browse";

        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        String nonce = TIME_STAMP_PREFIX + timestamp;

        String sig_str = null;

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        paramsMap.put("album_id", album_id);
        // Callers count pages from zero and the gateway parameter is one-based, so page_num 0
        // becomes page=1 and page_num 4 becomes page=5. The same expression is repeated in the
        // query string so the two always agree.
        paramsMap.put("page", Integer.toString(page_num + 1));
        paramsMap.put("timestamp", timestamp);
        try {
            sig_str = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY, XmlySignatureCaculate.XMLY_SERVER_AUTH_STATIC_KEY);
        } catch (Exception e) {}

        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                "&album_id=" + album_id +
                "&page=" + Integer.toString(page_num + 1) +
                "&timestamp=" + timestamp +
                "&sig=" + sig_str;

        return encodecUrl;
    }

    /**
     * Builds the signed URL for a page of albums in a category, filtered by tag name.
     */
    public static final String getXmlyAlbumListApi(String category_id, String tag_name, int page_num) {
        String encodecUrl = XMLY_API_PREFIX + "/albums/hot";

        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        String nonce = TIME_STAMP_PREFIX + timestamp;

        String sig_str = null;
        // Falls back to the raw tag if UTF-8 encoding throws. URLEncoder.encode throws
        // NullPointerException for a null tag, and this catch does not handle that, so a null
        // tag_name propagates to the caller.
        String encode_tag_name = tag_name;
        try {
            encode_tag_name = URLEncoder.encode(tag_name, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        paramsMap.put("category_id", category_id);
        // The signature is computed over the unencoded tag, while the query carries the encoded
        // form. For a tag "a b" the map holds "a b" and the URL holds "a+b", because URLEncoder
        // turns spaces into plus signs.
        paramsMap.put("tag_name", tag_name);
        paramsMap.put("page", Integer.toString(page_num + 1));
        paramsMap.put("timestamp", timestamp);
        try {
            sig_str = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY, XmlySignatureCaculate.XMLY_SERVER_AUTH_STATIC_KEY);
        } catch (Exception e){}

        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                "&category_id=" + category_id +
                "&tag_name=" + encode_tag_name +
                "&page=" + Integer.toString(page_num + 1) +
                "&timestamp=" + timestamp +
                "&sig=" + sig_str;

        return encodecUrl;
    }

    /**
     * Builds the signed track-search URL for a keyword and a zero-based page.
     */
    public static final String getXmlySearchWalkintBookApi(String search_word, int page_num) {
        String encodecUrl = XMLY_API_PREFIX + "/search/tracks";

        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        String nonce = TIME_STAMP_PREFIX + timestamp;

        String sig_str = null;
        String encode_word = search_word;
        try {
            encode_word = URLEncoder.encode(search_word, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        // As in getXmlyAlbumListApi, the raw keyword is signed while encode_word goes into the
        // URL.
        paramsMap.put("q", search_word);
        paramsMap.put("page", Integer.toString(page_num + 1));
        paramsMap.put("timestamp", timestamp);
        try {
            sig_str = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY, XmlySignatureCaculate.XMLY_SERVER_AUTH_STATIC_KEY);
        } catch (Exception e) {}

        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                "&q=" + encode_word +
                "&page=" + Integer.toString(page_num + 1) +
                "&timestamp=" + timestamp +
                "&sig=" + sig_str;

        return encodecUrl;
    }

    /**
     * Builds a signed URL that carries only the shared parameters: app_key, nonce, client_os_type
     * and timestamp.
     */
    public static final String getXmlyRadioProvinceListApi() {
        String encodecUrl = XMLY_API_PREFIX + "/live/provinces";

        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        String nonce = TIME_STAMP_PREFIX + timestamp;

        String sig_str = null;

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        paramsMap.put("timestamp", timestamp);
        try {
            sig_str = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY, XmlySignatureCaculate.XMLY_SERVER_AUTH_STATIC_KEY);
        } catch (Exception e) {}

        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                "&timestamp=" + timestamp +
                "&sig=" + sig_str;

        return encodecUrl;
    }

    /**
     * Builds the signed URL for a page of radios of the given type. The province code applies only
     * to type 2.
     */
    public static final String getXmlyRadioListApi(int radio_type, String province_code, int page_num) {
        String encodecUrl = XMLY_API_PREFIX + "/live/radios";

        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        String nonce = TIME_STAMP_PREFIX + timestamp;

        String sig_str = null;

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        paramsMap.put("radio_type", Integer.toString(radio_type));
        // province_code is signed only when radio_type is 2; for any other type it is left out of
        // both the map and the URL, even if it is not null.
        if (radio_type == 2)
            paramsMap.put("province_code", province_code);
        paramsMap.put("page", Integer.toString(page_num + 1));
        paramsMap.put("timestamp", timestamp);
        try {
            sig_str = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY, XmlySignatureCaculate.XMLY_SERVER_AUTH_STATIC_KEY);
        } catch (Exception e) {}

        // Mirrors the condition above so that the query and the signed map hold the same keys. For
        // radio_type 2 and province "P" this gives "&radio_type=2&province_code=P", and for
        // radio_type 1 just "&radio_type=1".
        String extra_param = "&radio_type=" + Integer.toString(radio_type);
        if (radio_type == 2)
            extra_param = "&radio_type=" + Integer.toString(radio_type) + "&province_code=" + province_code;

        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                extra_param +
                "&page=" + Integer.toString(page_num + 1) +
                "&timestamp=" + timestamp +
                "&sig=" + sig_str;

        return encodecUrl;
    }

    /**
     * rank_num is sent as radio_count. This request has no page parameter.
     */
    public static final String getXmlyRadioRankRadioApi(int rank_num) {
        String encodecUrl = XMLY_API_PREFIX + "/ranks/radios";

        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        String nonce = TIME_STAMP_PREFIX + timestamp;

        String sig_str = null;

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        paramsMap.put("radio_count", Integer.toString(rank_num));
        paramsMap.put("timestamp", timestamp);
        try {
            sig_str = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY, XmlySignatureCaculate.XMLY_SERVER_AUTH_STATIC_KEY);
        } catch (Exception e) {}

        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                "&radio_count=" + Integer.toString(rank_num) +
                "&timestamp=" + timestamp +
                "&sig=" + sig_str;

        return encodecUrl;
    }

    /**
     * Same construction as the track search, but against the radio search path.
     */
    public static final String getXmlySearchRadioApi(String search_word, int page_num) {
        String encodecUrl = XMLY_API_PREFIX + "/search/radios";

        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        String nonce = TIME_STAMP_PREFIX + timestamp;

        String sig_str = null;
        String encode_word = search_word;
        try {
            encode_word = URLEncoder.encode(search_word, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        paramsMap.put("q", search_word);
        paramsMap.put("page", Integer.toString(page_num + 1));
        paramsMap.put("timestamp", timestamp);
        try {
            sig_str = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY, XmlySignatureCaculate.XMLY_SERVER_AUTH_STATIC_KEY);
        } catch (Exception e) {}

        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                "&q=" + encode_word +
                "&page=" + Integer.toString(page_num + 1) +
                "&timestamp=" + timestamp +
                "&sig=" + sig_str;

        return encodecUrl;
    }
    /**
     * iHeart 全局搜索接口
     * @param search
     * @return
     */
    public static final String getIheartSearchApi( String search ){
        try {
            // If encoding throws an UnsupportedEncodingException, the stack trace is printed and
            // the raw text is used. A null search is not caught here.
            search = URLEncoder.encode(search, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The keyword is appended directly to an otherwise fixed query and is not signed.
        return IHEART_API_PREFIX + "/api/v1/catalog/searchAll?&keywords="+search;

    }

    /**
     * Builds the signed tag-list URL for a category. The type value "0" is fixed in both the map
     * and the query.
     */
    public static final String getXmlyTagListApi(String category_id) {
        String encodecUrl = XMLY_API_PREFIX + "/tags/list";

        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        String nonce = TIME_STAMP_PREFIX + timestamp;

        String sig_str = null;

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        paramsMap.put("category_id", category_id);
        paramsMap.put("type", "0");
        paramsMap.put("timestamp", timestamp);
        try {
            sig_str = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY, XmlySignatureCaculate.XMLY_SERVER_AUTH_STATIC_KEY);
        } catch (Exception e) {}

        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                "&category_id=" + category_id +
                "&type=0" +
                "&timestamp=" + timestamp +
                "&sig=" + sig_str;

        return encodecUrl;
    }

    public static final String getXmlyTrackBatchApi(long[] book_ids) {
        // Unlike getXmlyMutilRadios, a null or empty array returns null instead of a URL, so
        // callers must check the result before requesting it.
        if (book_ids == null || book_ids.length == 0)
            return null;

        // From here on the steps match getXmlyMutilRadios: join the ids with commas, sign them and
        // append them.
        String encodecUrl = XMLY_API_PREFIX + "/tracks/get_batch";

        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        String nonce = TIME_STAMP_PREFIX + timestamp;

        String sig_str = null;

        String ids_str = null;
        for (int i = 0; i < book_ids.length; i ++) {
            if (ids_str == null) {
                ids_str = Long.toString(book_ids[i]);
            }
            else {
                ids_str += "," + Long.toString(book_ids[i]);
            }
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        paramsMap.put("ids", ids_str);
        paramsMap.put("timestamp", timestamp);
        try {
            sig_str = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY, XmlySignatureCaculate.XMLY_SERVER_AUTH_STATIC_KEY);
        } catch (Exception e) {}

        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                "&ids=" + ids_str +
                "&timestamp=" + timestamp +
                "&sig=" + sig_str;

        return encodecUrl;
    }

    /**
     * Builds the signed category-list URL with a fixed icon_set_id value.
     */
    public static final String getXmlyCategoryListApi() {
        String encodecUrl = XMLY_API_PREFIX + "/customized/categories";

        String icon_set_id = "4";
        Long current_time = System.currentTimeMillis();
        String timestamp = Long.toString(current_time);
        String nonce = TIME_STAMP_PREFIX + timestamp;

        String sig = null;
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("app_key", XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY);
        paramsMap.put("nonce", nonce);
        paramsMap.put("client_os_type", "4");
        paramsMap.put("icon_set_id", icon_set_id);
        paramsMap.put("timestamp", timestamp);
        try {
            // Uses the two-argument caculateSig overload, without XMLY_SERVER_AUTH_STATIC_KEY,
            // unlike every other gateway method here. A thrown exception leaves sig as null.
            sig = XmlySignatureCaculate.caculateSig(paramsMap, XmlySignatureCaculate.XMLY_APP_PRIVATE_KEY);
        } catch (Exception e) {}

        encodecUrl += "?" + "app_key=" + XmlySignatureCaculate.XMLY_APP_PUBLIC_KEY +
                "&nonce=" + nonce +
                "&client_os_type=4" +
                "&icon_set_id=" + icon_set_id +
                "&timestamp=" + timestamp +
                "&sig=" + sig;

        return encodecUrl;
    }

    public static final String getApiLiveChannelList() {
        // The live-channel and EPG endpoints both sit under the MYWA_API_PREFIX live path.
        return MYWA_API_PREFIX + "/live/live_json";
    }

    public static final String getApiLiveEpgNow() {
        return MYWA_API_PREFIX + "/live/epg_now";
    }

    public static final String getApiPopMediaKeyword() {
        // A fixed absolute URL that does not depend on any prefix field, so changing the prefixes
        // does not affect it.
        return "http://so.v.360.cn/suggest.php?fmt=json";
    }

    public static final String getApiMediaSearch() {
        return MYWA_API_PREFIX + "/uvvInterface/searchMedia";
    }

    /**
     * 用户反馈接口URL
     *
     * @return
     */
    public static final String getApiFeedback() {
        // Same path that feekback builds on, but with no parameters attached.
        return HITINGA_API_PREFIX + "/admin/addnote";
    }

    /**
     * 软件更新检测接口URL
     *
     * @return
     */
    public static final String getApiUpgradeCheck() {
        // The package name is fixed in the query; the caller does not supply it.
        return MYWA_API_PREFIX + "/software/upgrade_check?pkg=com.lanvitia.imusicphone";
    }

    public static final String getApiSingerSongList(long singerId) {
        // The singer id is written as a decimal number. getSongList builds the same path from a
        // string id.
        return HITINGA_API_PREFIX + "/get/songList?sid=" + singerId;
    }

    public static final String getApiGeDanSongList(String id) {
        return HITINGA_API_PREFIX + "/get/gedan" + "?id=" + id;
    }

    public static final String getApiSongInfo(long songId) {
        String api_url = HITINGA_API_PREFIX + "/get/song?id=" + songId;
        return api_url;
    }

    public static final String getApiSongInfo(long[] songIds) {
        // Starts empty and adds a comma before every id except the first. {5, 6} gives "ids=5,6",
        // and an empty array gives "ids=" with no value.
        String ids = "";
        for (int i = 0; i < songIds.length; ++i) {
            if (i > 0) {
                ids += ",";
            }

            ids += songIds[i];
        }

        String api_url = HITINGA_API_PREFIX + "/get/song?ids=" + ids;
        return api_url;
    }

    /**
     * Same join as the long[] overload, but the string ids are written without URL encoding.
     */
    public static final String getApiSongInfo(List<String> songIds) {
        String ids = "";
        for (int i = 0; i < songIds.size(); ++i) {
            if (i > 0) {
                ids += ",";
            }

            ids += songIds.get(i);
        }

        String api_url = HITINGA_API_PREFIX + "/get/song?ids=" + ids;
        return api_url;
    }

    public static final String convertUrl(String url) {
        // A null is returned as null. Any value containing "http:" counts as absolute and is
        // returned unchanged. A value starting with "https:" does not contain "http:", so it is
        // treated as a relative path.
        if (url == null || url.contains("http:")) {
            return url;
        }

        String tempUrl = url;
        // The "/mpp" segment is removed only when the path contains "mpp" and the prefix equals
        // one specific value; with any other prefix the path is kept. Under that prefix
        // "/mpp/a.jpg" becomes "/a.jpg" before the prefix is added.
        if (url.contains("mpp")) {
            if (HITINGA_API_PREFIX.equals("http://192.168.1.200:9001/mpp")) {
                tempUrl = url.replace("/mpp", "");
            }
        }

        return HITINGA_API_PREFIX + tempUrl;
    }

    /**
     * 登录接口
     *
     * @param user   用户名
     * @param email  邮件
     * @param phone  手机号码
     * @param passwd 密码
     * @return url
     */
    public static final String getLoginApi(String user, String email,
                                           String phone, String passwd) {
        // Passes the URL through XLanvitiaCom.checkUrlKeyValue once for each non-null argument, in
        // the order username, mail, phone, password. The values are not URL-encoded here.
        String newUrl = HITINGA_API_PREFIX + "/api/userlogin";
        if (user != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "username", user);
        }

        if (email != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "mail", email);
        }

        if (phone != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "phone", phone);
        }

        if (passwd != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "password", passwd);
        }

        return newUrl;
    }

    /**
     * 注册接口
     *
     * @param user   用户名
     * @param email  邮件
     * @param phone  手机号码
     * @param passwd 密码
     * @return url
     */
    public static final String getSignUpApi(String user, String email,
                                            String phone, String passwd) {
        // Same field order and null skipping as getLoginApi, but for the registration path.
        String newUrl = HITINGA_API_PREFIX + "/api/useregister";
        if (user != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "username", user);
        }

        if (email != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "mail", email);
        }

        if (phone != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "phone", phone);
        }

        if (passwd != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "password", passwd);
        }

        return newUrl;
    }

    public static final String getResetApi(String user, String email,
                                           String phone) {
        // The base already carries format=json, so checkUrlKeyValue receives a URL that has a
        // query. Only username, mail and phone can be added.
        String newUrl = HITINGA_API_PREFIX + "/user/reset?format=json";
        if (user != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "username", user);
        }

        if (email != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "mail", email);
        }

        if (phone != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "phone", phone);
        }

        return newUrl;
    }

    public static final String getLogoutApi() {
        // Fixed URL with no user parameters.
        String newUrl = HITINGA_API_PREFIX + "/api/userlogout?format=json";
        return newUrl;
    }

    public static final String getCheckApi() {
        String newUrl = HITINGA_API_PREFIX + "/api/check?format=json&check=1";
        return newUrl;
    }

    public static final String getUserModify(String nickName, String email, String phone, String birthday, String address, int sex, String breif) {
        // Adds each non-null text field in UTF-8 encoded form. The address argument is never
        // written.
        String newUrl = HITINGA_API_PREFIX + "/api/usermod";
        // One try covers every field, so an encoding exception stops any later pairs from being
        // added, and the URL built so far is returned.
        try {
            if (nickName != null) {
                newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "nickname", URLEncoder.encode(nickName, "UTF-8"));
            }
            if (email != null) {
                newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "mail", URLEncoder.encode(email, "UTF-8"));
            }
            if (phone != null) {
                newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "phone", URLEncoder.encode(phone, "UTF-8"));
            }
            if (breif != null) {
                newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "brief", URLEncoder.encode(breif, "UTF-8"));
            }
            if (birthday != null) {
                newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "birthday", URLEncoder.encode(birthday, "UTF-8"));
            }
            // sex is sent only for values 1 to 3. With 0 or 4 the pair is left out.
            if (sex <= 3 && sex >= 1) {
                newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "sex", Integer.toString(sex));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Logs the finished URL under a fixed info tag.
        Log.i("123",newUrl);
        return newUrl;
    }

    public static final String getUserChangePasswdApi(String opasswd,
                                                      String npasswd) {
        // Old and new passwords are each added only when non-null, after UTF-8 encoding.
        String newUrl = HITINGA_API_PREFIX + "/api/userchpw";
        try {
            if (opasswd != null) {
                newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "oldpassword",
                        URLEncoder.encode(opasswd, "UTF-8"));
            }
            if (npasswd != null) {
                newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "newpassword",
                        URLEncoder.encode(npasswd, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return newUrl;
    }

    public static final String getSingerList(String area, String sex) {
        // area and sex are concatenated raw, so a null becomes the text null in the query.
        return HITINGA_API_PREFIX + "/get/singerList?area=" + area + "&sex="
                + sex;

    }

    public static final String getSingerList(String area, String sex,
                                             String letter) {

        // Same as the two-argument overload, plus the first-letter filter and a fixed page size of
        // 100.
        return HITINGA_API_PREFIX + "/get/singerList?area=" + area + "&sex="
                + sex + "&char1st=" + letter + "&ps=100";

    }

    /**
     * 歌单接口
     *
     * @return
     */
    public static final String getSongListApi() {
        // Differs from the other portal queries only in the fixed gid value.
        String url = HITINGA_API_PREFIX + "/api/protal?plat=1&gid=2";
        return url;
    }

    /**
     * 热榜接口
     *
     * @return String
     */
    public static final String getHotListApi() {
        // Returns the same string as getHotListApi(0).
        String url = HITINGA_API_PREFIX + "/api/protal?plat=1&gid=3&max=1000";
        return url;
    }

    public static final String getUserHeadApi(String url) {
        // Logs the incoming value before it is classified.
        Log.d("TIII", "------------------>" + url);
        if (url != null && url.startsWith("http://")) {
            return url;
        }

        return HITINGA_API_PREFIX + url;
    }

    public static final String getUserFavorAddApi(int type, long id,
                                                  String title, String imgurl, int oid, String remark) {
        String newUrl = HITINGA_API_PREFIX + "/api/userfavoriteadd";
        // type and mid are always added. title and imgurl are encoded inside one try, so if
        // encoding title throws, which happens for a null title, neither pair is added and
        // building continues with oid.
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "type", Integer.toString(type));
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "mid", Long.toString(id));
        try {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "title", URLEncoder.encode(title, "UTF-8"));
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "imgurl", URLEncoder.encode(imgurl, "UTF-8"));
        } catch (Exception e) {
        }

        // A negative oid leaves the pair out, so callers can pass -1 to omit it. remark is added
        // raw when non-null.
        if (oid >= 0) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "oid", Integer.toString(oid));
        }

        if (remark != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "remark", remark);
        }

        return newUrl;
    }

    public static final String getUserFavorRemoveApi(int favorId) {
        String newUrl = HITINGA_API_PREFIX + "/api/userfavoriterm";
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "id",
                Integer.toString(favorId));
        return newUrl;
    }

    public static final String getUserFavorGetApi() {
        String newUrl = HITINGA_API_PREFIX + "/api/userfavoriteget";
        return newUrl;
    }

    public static final String getUserHistoryAddApi(int type, long id,
                                                    String title, String imgurl, int oid, String remark) {
        String newUrl = HITINGA_API_PREFIX + "/api/userhistoryadd";
        // Mirrors getUserFavorAddApi field for field, but against the history path. The same
        // shared try around title and imgurl applies.
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "type",
                Integer.toString(type));
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "mid", Long.toString(id));
        try {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "title",
                    URLEncoder.encode(title, "UTF-8"));
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "imgurl",
                    URLEncoder.encode(imgurl, "UTF-8"));
        } catch (Exception e) {
        }
        // oid below zero is left out, the same rule as in the favorite URL.
        if (oid >= 0) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "oid",
                    Integer.toString(oid));
        }

        if (remark != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "remark", remark);
        }

        return newUrl;
    }

    public static final String getUserHistoryRemoveApi(int historyId) {
        // The id is always added, even when it is zero or negative.
        String newUrl = HITINGA_API_PREFIX + "/api/userhistoryrm";
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "id",
                Integer.toString(historyId));
        return newUrl;
    }

    public static final String getUserHistoryGetApi() {
        String newUrl = HITINGA_API_PREFIX + "/api/userhistoryget";
        return newUrl;
    }

    public static final String getUserSongListAddApi(String name, String desc,
                                                     boolean isshare, String imgurl, String tag, String musics) {
        String newUrl = HITINGA_API_PREFIX + "/api/usersonglistadd";
        if (name != null) {
            // Uses the one-argument URLEncoder.encode, which uses the platform default charset
            // instead of an explicit UTF-8. desc, imgurl, tag and musics are added without
            // encoding.
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "name", URLEncoder
                    .encode(name));
        }

        if (desc != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "desc", desc);
        }

        // isshare is always sent, as "true" or "false", so the server receives an explicit value
        // even for the default.
        if (false == isshare) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "isshare", "false");
        } else {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "isshare", "true");
        }

        if (imgurl != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "imgurl", imgurl);
        }

        if (tag != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "tag", tag);
        }

        if (musics != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "musics", musics);
        }

        return newUrl;
    }

    public static final String getUserSongListRemoveApi(int id) {
        String newUrl = HITINGA_API_PREFIX + "/api/usersonglistrm";
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "id",
                Integer.toString(id));
        return newUrl;
    }

    public static final String getUserSongListGetApi() {
        String newUrl = HITINGA_API_PREFIX + "/api/usersonglistget";
        return newUrl;
    }

    public static final String getUserSonglistAdd(int id, List<String> sid) {
        // The song ids are appended after "musics=". ["a", "b"] gives "musics=a,b", and an empty
        // list leaves musics empty.
        String newUrl = HITINGA_API_PREFIX + "/api/usersongadd?id=" + id + "&musics=";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sid.size(); i++) {
            if (i != sid.size() - 1) {
                sb.append(sid.get(i) + ",");
            } else {
                sb.append(sid.get(i));
            }
        }
        return newUrl + sb.toString();
    }

    public static final String getUserSongListModifyApi(
            int id, String name, String desc, boolean isshare, String imgurl,
            String tag, String musics, int uptime) {
        String newUrl = HITINGA_API_PREFIX + "/api/usersonglistmod";
        // The id is added only when it is positive.
        if (id > 0) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "id",
                    Integer.toString(id));
        }

        if (name != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "name", URLEncoder.encode(name));
        }

        if (desc != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "desc", desc);
        }

        if (false == isshare) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "isshare", "false");
        } else {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "isshare", "true");
        }

        if (imgurl != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "imgurl", imgurl);
        }

        if (tag != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "tag", tag);
        }

        // musics is always sent. A null list becomes an empty value rather than a missing key.
        if (musics != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "musics", musics);
        } else {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "musics", "");
        }

        // uptime is sent only when it is exactly 1; any other value leaves it out.
        if (uptime == 1) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "uptime",
                    Integer.toString(uptime));
        }

        return newUrl;
    }

    public static final String getSearchApi(String name, int scope) {
        String newUrl = HITINGA_API_PREFIX + "/api/search";

        String encodecUrl = name;
        try {
            // URLEncoder.encode throws NullPointerException for a null name, and that is not
            // caught here, so a null name never reaches the check below.
            encodecUrl = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        if (encodecUrl != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "name", encodecUrl);
        }
        // res=true is always added. scope is added only when it is zero or higher.
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "res", "true");

        if (scope >= 0) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "scope",
                    Integer.toString(scope));
        }

        return newUrl;
    }

    public static final String getHotWordSearchApi() {
        String newUrl = HITINGA_API_PREFIX + "/api/hotwords?max=20";
        return newUrl;
    }

    public static final String getUserDeviceAddApi(String token) {
        String newUrl = HITINGA_API_PREFIX + "/api/userdeviceadd";
        // The token is added raw and without a null check.
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "token", token);

        return newUrl;
    }

    public static final String getUserDeviceModApi(long deviceID, String configs) {
        String newUrl = HITINGA_API_PREFIX + "/api/userdeviceconfig";
        // -1 means no device id is sent. An empty or null configs string is also left out.
        if (deviceID != -1) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "did", Long.toString(deviceID));
        }

        if (configs != null && configs.length() > 0) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "configs", configs);
        }

        // Logs the final URL through the app's logging helper.
        LogUtils.d(ApiUtils.class, "DeviceMod:" + newUrl);
        return newUrl;
    }

    public static final String getUserDeviceRemoveApi(long deviceID) {
        String newUrl = HITINGA_API_PREFIX + "/api/userdevicerm";
        // The device id is always added, with no sentinel check, unlike getUserDeviceModApi.
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "did", Long
                .toString(deviceID));

        return newUrl;
    }

    public static final String getUserDeviceGetApi() {
        String newUrl = HITINGA_API_PREFIX + "/api/userdeviceget";

        return newUrl;
    }

    public static final String getApiPicUpload() {
        // Uses MYWA_API_PREFIX, while the other user endpoints use HITINGA_API_PREFIX.
        return MYWA_API_PREFIX + "/api/userheadimgupload";
    }

    /**
     * 场景歌单
     *
     * @return
     */

    public static final String getContextSOngMenuApi(String tag) {
        // The tag is concatenated without encoding.
        return HITINGA_API_PREFIX + "/get/gedanbytag?tag=" + tag;
    }

    public static final String getSongBoxValueApi() {
        return HITINGA_API_PREFIX + "/api/userdeviceget";
    }

    public static final String getSongBoxValueEditNameApi(String id, String name) {
        // The configs parameter holds a key and value joined by a colon. For id "7" and name
        // "Kitchen" the query ends "did=7&configs=dname:Kitchen". The name is not encoded.
        return HITINGA_API_PREFIX + "/api/userdeviceconfig?did=" + id + "&configs=dname:" + name;
    }

    public static final String getSongBoxBootplayApi(int did, int bootValue) {
        // Same configs form, with the onbootplay key and the caller's integer value.
        return HITINGA_API_PREFIX + "/api/userdeviceconfig?did=" + did + "&configs=onbootplay:" + bootValue;
    }

    public static final String getSongBoxGroupApi(int did, int gid) {
        // Same configs form, with the relation key set to the group id.
        return HITINGA_API_PREFIX + "/api/userdeviceconfig?did=" + did + "&configs=relation:" + gid;
    }

    public static final String getSongList(String song_id) {
        return HITINGA_API_PREFIX + "/get/songList?sid=" + song_id;
    }

    /**
     * 设置设备的歌单配置
     *
     * @param id
     * @param value
     * @return
     */

    public static final String channelChangeApi(int id, String value) {
        // Same configs form, with songlist as the key and the raw value.
        return HITINGA_API_PREFIX + "/api/userdeviceconfig?did=" + id + "&configs=songlist:" + value;
    }

    public static final String setStartDefault(String id, boolean isStart) {
        // The boolean is written as 1 for true and 0 for false.
        return HITINGA_API_PREFIX + "/api/userdeviceconfig?did=" + id + "&configs=onbootplay:" + (isStart ? 1 : 0);
    }

    public static final String setStartDefaultVolume(String id, int volume) {

        // Same configs form, with the volume key.
        return HITINGA_API_PREFIX + "/api/userdeviceconfig?did=" + id + "&configs=volume:" + volume;
    }

    public static final String userSongListGet() {
        return HITINGA_API_PREFIX + "/api/usersonglistget";
    }

    public static final String userSongListMod(int id, List<Long> list) {
        // Same join pattern as getUserSonglistAdd, but for Long ids. [11, 12] gives
        // "musics=11,12", and an empty list gives "musics=".
        StringBuilder url = new StringBuilder();
        url.append(HITINGA_API_PREFIX + "/api/usersonglistmod?id=" + id + "&musics=");
        for (int i = 0; i < list.size(); i++) {
            if (i != list.size() - 1) {
                url.append(String.valueOf(list.get(i)) + ",");
            } else {
                url.append("" + String.valueOf(list.get(i)));
            }
        }
        return url.toString();
    }

    public static final String search(String search) {
        // Uses the default-charset URLEncoder.encode, and a null search throws.
        return HITINGA_API_PREFIX + "/api/search?name=" + URLEncoder.encode(search);
    }

    /**
     * 获取歌单标签
     *
     * @return
     */
    public static final String getTagApi() {
        return HITINGA_API_PREFIX + "/get/gedantag";
    }

    public static final String getHardwareUpdateApi(String id, String sw, String hw) {
        // The device id is always present. sw and hw are appended only when they are non-null and
        // not empty.
        String s = HITINGA_API_PREFIX + "/api/deviceupgrade?devid=" + id;
        if (sw != null && !sw.isEmpty()) {
            s += "&sw=" + sw;
        }
        if (hw != null && !hw.isEmpty()) {
            s += "&hw=" + hw;
        }
        return s;

    }

    /**
     * 此接口已过期
     *
     * @param IMEI
     * @param sVersion
     * @param hVersion
     * @return
     */
    @Deprecated
    public static final String getIsAppUpdate(String IMEI, String sVersion, String hVersion) {
        // Returns fixed text rather than a URL.
        return "暂无API";
    }


    public static final String isAppUpdata() {
        // The channel value is fixed in the query.
        String url = HITINGA_API_PREFIX + "/UpgradeApp/check?channel=10020001&format=json";
        return url;
    }

    /**
     * qq登录第一个接口
     *
     * @return
     */

    public static final String getQQLoginAPI1(String accessToken, String openId, String head, String nickname, int sex) {
        // Only the nickname is encoded, and through encodeParam, so a null nickname becomes the
        // text null instead of throwing. accessToken, openId and head are written raw, and force
        // is fixed at 0.
        String apiUrl = HITINGA_API_PREFIX + "/api/relatelogin?" +
                "accessToken=" + accessToken +
                "&openId=" + openId +
                "&head=" + head +
                "&nickname=" + encodeParam(nickname) +
                "&sex=" + sex +
                "&format=json&force=0";

        return apiUrl;
    }

    /**
     * qq登录的第二个接口
     *
     * @return
     */

    public static final String getQQLoginAPI2(String accessToken, String openId, String head, String nickname, int sex, String username, String mail, String password) {

        // Carries the same fields as getQQLoginAPI1 plus username, mail and password, all encoded
        // through encodeParam.
        String apiurl = HITINGA_API_PREFIX + "/api/regorlogintwo?" +
                "accessToken=" + accessToken +
                "&openId=" + openId +
                "&head=" + head +
                "&nickname=" + encodeParam(nickname) +
                "&sex=" + sex +
                "&username=" + encodeParam(username) +
                "&mail=" + encodeParam(mail) +
                "&password=" + encodeParam(password) +
                "&format=json";
        return apiurl;
    }

    private static String encodeParam(String value) {
        // Unlike a direct URLEncoder.encode call, a null passes through as null rather than
        // throwing, and concatenation then writes it as the text null.
        return value == null ? null : URLEncoder.encode(value);
    }

    public static final String feekback(String problem, String connect, String email, String phone) {
        String newUrl = HITINGA_API_PREFIX + "/admin/addnote";
        // The problem text is added raw, while the message is encoded and throws if connect is
        // null.
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "name", problem);
        newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "message", URLEncoder.encode(connect));
        // With no email argument, falls back to the email stored by IHTPreferencesUser.
        if (email == null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "mail", IHTPreferencesUser.getInstance().getUserEmail());
        } else {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "mail", email);

        }

        // phone is optional and added raw.
        if (phone != null) {
            newUrl = XLanvitiaCom.checkUrlKeyValue(newUrl, "phone", phone);
        }
        return newUrl;
    }

    public static final String getThirdPartyAppList() {
        String url = HITINGA_API_PREFIX + "/appget/list?format=json&max=30";
        return url;
    }

    public static final String getFunctionsList(String sw, String hw) {
        // sw and hw are concatenated raw, so null values become the text null.
        String url = HITINGA_API_PREFIX + "/SoftwareHardwareFunction/query?sw=" + sw + "&hw=" + hw + "&format=json";
        return url;
    }

    public static final String sendFriendRequest(String friend) {
        // Builds a user-search URL by username with mode=1. The username is encoded with the
        // default charset.
        String encode = URLEncoder.encode(friend);
        String url = HITINGA_API_PREFIX + "/api/usersearch?username=" + encode + "&mode=1";
        return url;
    }

    public static final String addFriendRequest(int uid) {
        String url = HITINGA_API_PREFIX + "/api/addfriend?uid=" + uid + "&format=json";
        return url;
    }

    public static final String addFriendRequest(int uid, String msg) {
        // Same as the one-argument overload, plus an encoded message.
        String encode = URLEncoder.encode(msg);
        String url = HITINGA_API_PREFIX + "/api/addfriend?uid=" + uid + "&msg=" + encode + "&format=json";
        return url;
    }

    public static final String myFriendRequest() {
        String url = HITINGA_API_PREFIX + "/api/queryallfriend?format=json";
        return url;
    }

    public static final String queryFriendRequest() {
        String url = HITINGA_API_PREFIX + "/api/queryfriendrequest?format=json";
        return url;
    }

    public static final String agreeFriendRequest(int uid, String timeString) {
        // The time text is encoded, so spaces and colons are escaped in the query.
        String encode = URLEncoder.encode(timeString);
        String url = HITINGA_API_PREFIX + "/api/agreefriendrequest?uid=" + uid + "&time=" + encode + "&format=json";
        return url;
    }

    public static final String rejectFriendRequest(int uid, String timeString) {
        // Same encoding as agreeFriendRequest, but against the reject path.
        String encode = URLEncoder.encode(timeString);
        String url = HITINGA_API_PREFIX + "/api/rejectfriendrequest?uid=" + uid + "&time=" + encode + "&format=json";
        return url;
    }

    public static final String deleteFriendRequest(int uid) {
        String url = HITINGA_API_PREFIX + "/api/deletefriend?uid=" + uid + "&format=json";
        return url;
    }

    public static final String getRecommendApi(int type) {
        // Only type 0 selects the first group. Any other value, including negatives, selects
        // gid=100.
        if (type == 0) {
            return HITINGA_API_PREFIX + "/api/protal?plat=1&gid=1&max=200";
        } else {
            return HITINGA_API_PREFIX + "/api/protal?plat=1&gid=100&max=200";
        }

    }

    public static final String getHotSingerApi(int type) {
        // Same two-way choice as getRecommendApi, with no max limit on either branch.
        if (type == 0) {
            return HITINGA_API_PREFIX + "/api/protal?plat=1&gid=4";
        } else {
            return HITINGA_API_PREFIX + "/api/protal?plat=1&gid=101";
        }
    }

    public static final String getHotListApi(int type) {
        // type 0 returns the same URL as the no-argument getHotListApi.
        if (type == 0) {
            return HITINGA_API_PREFIX + "/api/protal?plat=1&gid=3&max=1000";
        } else {
            return HITINGA_API_PREFIX + "/api/protal?plat=1&gid=103";
        }
    }

    public static final String getMusicMenu() {
        return HITINGA_API_PREFIX + "/api/protal?plat=1&gid=102";
    }

    public static final String getIheartRadioApi(String country, int generstype, int max, int offset) {
        String url = HITINGA_API_TEXT + "/IheartCountry/query?country=" + country +
                "&generstype=" + generstype + "&max=" + max + "&offset=" + offset + "&format=json";
        // Spaces are replaced after the whole URL is built, so "United States" becomes
        // "United%20States". No other characters are escaped.
        url = url.replaceAll(" ", "%20");
        LogUtils.d(ApiUtils.class, "Iheart Radio url is" + url);

        return url;
    }

    /**
     * This API is used to get all live station genres for a country.
     *
     * @param country country code; "United States" and "Mexico" are mapped to "US" and "MX".
     * @return
     */
    public static final String getIheartGenreByCountry(String country) {
        // Maps two full country names to their codes; any other value is used as given. A null
        // country throws on equals.
        if (country.equals("United States")) {
            country = "US";
        } else if (country.equals("Mexico")) {
            country = "MX";
        }
        // Uses a fixed host rather than a prefix field. The limit of 30 is fixed.
        String url = "https://us.api.iheart.com/api/v2/content/liveStationGenres?countryCode=" + country + "&limit=30";
        url = url.replaceAll(" ", "%20");
        return url;
    }

    public static final String getTuneinRadioByType(int typeid, int max, int offset) {
        // Paging is set by the caller through max and offset.
        String url = HITINGA_API_TEXT + "/StationDesc/query?format=json&typeid=" + typeid + "&max=" + max + "&offset=" + offset;
        return url;
    }

    public static final String getIheartGenersList() {
        String url = HITINGA_API_TEXT + "/IheartCountry/querycountry?format=json";
        return url;
    }


    public static final String getIheartRadioById(long[] radioIds) {
        String url = HITINGA_API_TEXT + "/IheartCountry/queryurl?format=json&std=";
        String ID = "";
        // Commas go between ids and not after the last one. {1, 2, 3} gives "std=1,2,3", and an
        // empty array leaves std empty.
        for (int i = 0; i < radioIds.length; i++) {
            if (i == radioIds.length - 1) {
                ID += radioIds[i];
            } else {
                ID += radioIds[i] + ",";
            }
        }
        return url + ID;

    }

    public static final String getTuneiRadioById(long[] radioIds) {
        String url = HITINGA_API_TEXT + "/StationDesc/queryurl?format=json&std=";
        String ID = "";
        // Same join as getIheartRadioById, but for the station path.
        for (int i = 0; i < radioIds.length; i++) {
            if (i == radioIds.length - 1) {
                ID += radioIds[i];
            } else {
                ID += radioIds[i] + ",";
            }
        }
        return url + ID;


    }

    public static final String wechatLogin(String accessToken, String openId, String head, String nickname, int sex) {
        // Calls URLEncoder.encode directly, so a null nickname throws here, while getQQLoginAPI1
        // passes a null through encodeParam.
        String wechatURL = HITINGA_API_PREFIX + "/api/weixinrelatelogin?" +
                "accessToken=" + accessToken +
                "&openId=" + openId +
                "&head=" + head +
                "&nickname=" + URLEncoder.encode(nickname) +
                "&sex=" + sex +
                "&format=json" +
                "&force=0";
        return wechatURL;
    }

    public static final String gotoWechat(String appId, String appSecretKey, String resultCodeStr) {
        // Builds the OAuth 2.0 authorization-code exchange URL from the app id, secret and
        // returned code. None of the values are encoded.
        String path = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
                "appid=" + appId +
                "&secret=" + appSecretKey +
                "&code=" + resultCodeStr +
                "&grant_type=authorization_code";
        return path;
    }

    public static final String getWechatInfo(String accsess_token, String openid) {
        // The token and openid from the exchange above are appended raw.
        String userInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accsess_token + "&openid=" + openid;
        return userInfoUrl;
    }

}
