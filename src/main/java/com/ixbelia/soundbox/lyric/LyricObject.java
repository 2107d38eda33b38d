/*
 * Plain data holder for one lyric line: its text and timing fields, all public.
 */
package com.ixbelia.soundbox.lyric;

public class LyricObject {
    public int timeline;

    // 歌词
    public String lrc;

    // 开始时间
    public int begintime;

    // 结束时间
    public int endtime;
}
