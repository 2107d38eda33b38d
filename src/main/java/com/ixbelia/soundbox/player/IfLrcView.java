/*
 * Lets an owner seek a lyric view by time and receive its seek and scroll events.
 */
package com.ixbelia.soundbox.player;

public interface IfLrcView {
    public void seekLrcToTime(int time);

    public void setListener(OnSeekToListener listener);

    public interface OnSeekToListener {
        public void onLrcSeeked(int time);

        public void onScrollToX(int actual_x);
    }
}
