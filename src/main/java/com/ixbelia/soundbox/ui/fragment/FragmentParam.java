/*
 * Plain holder passed when starting a fragment, carrying the target class, its data payload and
 * the launching BaseFragment.
 */
package com.ixbelia.soundbox.ui.fragment;

/**
 * 启动Fragment数据传递结构体
 * data 传递的数据
 */
public class FragmentParam {
    /** Fragment执行的Class **/
    public Class<?> cls;
    /** 数据 **/
    public Object data;
    /** 启动的Fragment **/
    public BaseFragment from;
    @Override
    public String toString() {
        return super.toString();
    }
}
