/*
 * Lets a host ask a fragment whether it consumes Back, and signal enter, leave and return,
 * optionally with state data.
 */
package com.ixbelia.soundbox.ui.fragment;

public interface ICubeFragment {

    /**
     * 是否拦截back按键
     */
    boolean processBackPressed();

    /**
     * 进入fragment
     * @param bundle 携带进入这个fragment的状态数据
     */
    void onEnter(Object bundle);

    void onLeave();

    void onBack();

    void onBackWithData(Object bundle);

}
