package com.ixbelia.ximalaya.api.parser;

/**
 * A province of the Ximalaya live-radio API. TalkingBookListActivity only keeps an (empty) list of
 * these; nothing reads one.
 */
public class XmlyProvinceInfo {
}
