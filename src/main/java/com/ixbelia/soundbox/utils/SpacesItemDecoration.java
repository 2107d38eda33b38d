/*
 * Supplies RecyclerView item spacing in one of three layouts chosen by type: a three-column grid,
 * a top gap only, or a left gap only. Any other type leaves the offsets unset.
 */
package com.ixbelia.soundbox.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration
{

    private int space;
    private int type;

    public SpacesItemDecoration(int space, int type)
    {
        this.space = space;
        this.type = type;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state)
    {
        if(type==1)
        {
            outRect.top = space;
            outRect.bottom =0;
            int position=parent.getChildPosition(view);
            // three-column grid: outer edges get a full space, inner edges half
            position+=1;
            // position was shifted to 1-based just above, so remainder 1 is the first column. With
            // space 20, the three columns get left/right offsets of 20/10, 10/10 and 10/20.
            if(position%3==1){
                outRect.right=space/2;
                outRect.left=space;

            }else if(position%3==2){
                outRect.right=space/2;
                outRect.left=space/2;

            }else{
                outRect.right=space;
                outRect.left=space/2;
            }
        }else if(type==2)
        {
            outRect.top = space;
        } else if (type==3){
            outRect.left = space;
            outRect.bottom =0;
            outRect.top =0;
            outRect.right=0;
        }
    }
}
