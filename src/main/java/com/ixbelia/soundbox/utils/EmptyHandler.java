/*
 * Serves as both the frame's header view and its PtrHandler. The pull check defers to the
 * library's default scroll test. A refresh that starts is completed at once on the frame given at
 * construction, so the header springs back.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;
import android.view.View;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * Header and handler for a PtrClassicFrameLayout whose screen has nothing to refresh: the header is
 * empty and a pull only springs back.
 */
public class EmptyHandler extends View implements PtrHandler {

    private PtrClassicFrameLayout mFrame;

    public EmptyHandler(Context context, PtrClassicFrameLayout frame) {
        super(context);
        mFrame = frame;
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        mFrame.refreshComplete();
    }
}
