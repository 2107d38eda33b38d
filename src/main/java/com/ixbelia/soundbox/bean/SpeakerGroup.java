/*
 * Collects speakers into one row of the speaker list and keeps one inflated member view per
 * speaker, in the same order as members. add appends the speaker, inflates its view and calls
 * update. update copies the first member's state into the inherited fields and writes each
 * member's name and battery onto its view. Adding a group flattens it by adding each of its
 * members in turn.
 */
package com.ixbelia.soundbox.bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Speakers grouped in the speaker list. The first speaker leads: the group shows its did, song and
 * play state. Each member has a row view; a click on it hands the member's did to OnUnbindBack.
 */
public class SpeakerGroup extends SpeakerBean {

    public interface OnUnbindBack {
        void getBack(SpeakerGroup speakerGroup, long did);
    }

    /**
     * Entry i belongs to members' entry i; update relies on the two lists staying the same length.
     */
    public List<View> views = new ArrayList<View>();
    public String curImagUrl = "";
    public int total;
    public int idx;
    private List<SpeakerMsg> members = new ArrayList<SpeakerMsg>();
    private OnUnbindBack back;
    private View layout;
    private View cardView;

    public SpeakerGroup() {
        type = 1;
    }

    /**
     * Adds a speaker, or every speaker of another group.
     */
    public void add(Context context, SpeakerBean bean) {
        if (bean instanceof SpeakerGroup) {
            for (SpeakerMsg msg : ((SpeakerGroup) bean).members)
                add(context, msg);
            return;
        }
        // Any bean that is not a group must be a SpeakerMsg here, or the cast throws
        // ClassCastException.
        final SpeakerMsg msg = (SpeakerMsg) bean;
        members.add(msg);
        // Inflated without a parent, so it shows only once a caller adds it to a layout.
        View view = LayoutInflater.from(context).inflate(R.layout.song_box_list_group_item, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back is read at click time, so a listener set after add still receives the
                // click.
                if (back != null)
                    back.getBack(SpeakerGroup.this, msg.did);
            }
        });
        views.add(view);
        update();
    }

    public void setOnDidBack(OnUnbindBack back) {
        this.back = back;
    }

    /**
     * The layout that holds the member rows.
     */
    public void setTag(View layout) {
        this.layout = layout;
    }

    public void setCardView(View cardView) {
        this.cardView = cardView;
    }

    public View getCardView() {
        return cardView;
    }

    /**
     * Takes the leader's song and state, and puts each member's name and battery on its row.
     */
    public void update() {
        // An empty group keeps its previous did and song fields.
        if (members.isEmpty())
            return;
        SpeakerMsg lead = members.get(0);
        did = lead.did;
        curSong = lead.curSong;
        curSinger = lead.curSinger;
        curImagUrl = lead.img;
        isPlaying = lead.isPlaying;
        for (int i = 0; i < members.size(); i++) {
            ((TextView) views.get(i).findViewById(R.id.tv_name)).setText(members.get(i).deviceName);
            ((TextView) views.get(i).findViewById(R.id.tv_electric)).setText(members.get(i).battary + "%");
        }
    }
}
