/*
 * Shows speaker boxes in a draggable RecyclerView, either as single-speaker rows or as group cards
 * whose member speakers can be expanded inline, and turns taps and seek-bar moves into calls on
 * BoxMannger. Play, previous and next buttons carry the row's adapter position in their tag, while
 * volume bars, the timeline and member rows carry the box's did, and the handlers read these tags
 * to pick the target. Battery bar drawables are cached per position in drawables and per member in
 * each group holder's batDrawable, and are re-picked only when the level changes. While the user
 * touches a control, mFreshListener is told false so outside refreshes can hold off, and it is
 * told true again on release. setBoxMannger has to be called before any control is used, because
 * every handler calls boxMannger directly.
 */
package com.ixbelia.soundbox.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbelia.fplay.device.BoxMannger;
import com.ixbelia.soundbox.bean.DrawableBean;
import com.ixbelia.soundbox.bean.HTBox;
import com.ixbelia.soundbox.bean.HTBoxMsg;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.view.MySeekBar;
import com.ixbelia.soundbox.ui.view.SubBoxFramelayout;
import com.ixbelia.soundbox.ui.view.VerticalSeekBar;
import com.ixbelia.soundbox.utils.BlurUtils;
import com.ixbelia.soundbox.utils.LogUtils;
import com.woxthebox.draglistview.DragItemAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * One adapter instance is the click, seek-bar and vertical seek-bar listener for every row, so
 * each handler works out its target from the view's id and tag rather than from holder fields.
 */
public class BoxAdapter extends DragItemAdapter<HTBox, DragItemAdapter.ViewHolder>
implements View.OnClickListener, VerticalSeekBar.OnSeekBarBack, SeekBar.OnSeekBarChangeListener {
    private int mLayoutId;
    /**
     * Grab-handle view id and long-press flag, handed to the DragItemAdapter.ViewHolder
     * constructor of every single and group holder.
     */
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private BoxMannger boxMannger;
    private Context mContext;
    /**
     * One DrawableBean per item position, holding the battery drawable last chosen for that row
     * and the level it was chosen for; getItemCount keeps its length equal to mItemList.
     */
    private ArrayList<DrawableBean> drawables;
    /**
     * Placeholder shown while a single row's poster loads or when it fails; groupOptions does the
     * same for a group card's cover.
     */
    private ImageOptions options;
    private ImageOptions groupOptions;

    /**
     * Told false while a volume bar, timeline or member row is being touched and true afterwards,
     * so whatever drives refreshes can avoid rebinding a control mid-drag.
     */
    private OnUIRefreshabelListener mFreshListener;
    private OnBoxItemClickListener mBoxClickListener;

    public interface OnUIRefreshabelListener{
        public void SetUIFreshable(boolean isFresh);
    }

    /**
     * The list goes to setItemList and is read back as mItemList by every other method; stable ids
     * are on, so getItemId has to give each box a distinct value.
     */
    public BoxAdapter(Context context, ArrayList<HTBox> list, int grabHandleId, boolean dragOnLongPress) {
        this.mContext = context;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        setHasStableIds(true);
        setItemList(list);
        drawables = new ArrayList<>();
        options = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .build();
        groupOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.bg_combine)
                .setFailureDrawableId(R.drawable.bg_combine)
                .build();
    }

    public void setBoxMannger(BoxMannger boxMannger){
        this.boxMannger = boxMannger;
    }

    public void setUIFreshListener(OnUIRefreshabelListener listener){
        mFreshListener = listener;
    }

    /**
     * The view type is the BoxType ordinal, and onCreateViewHolder treats 0 as a single row and
     * any other value as a group; onBindViewHolder casts by comparing with SIMGEL, so SIMGEL has
     * to be ordinal 0 for the holder and the cast to agree.
     */
    @Override
    public int getItemViewType(int position) {
        return mItemList.get(position).getBoxType().ordinal();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        View view =null;
        if(viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_box_list_item, parent, false);
            holder = new SingleViewHolder(view, viewType);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_combine_box, parent, false);
            holder = new GroupViewHolder(view, viewType);
        }
        return holder;
    }

    /**
     * The cache is checked here because RecyclerView asks for the count before it binds. A size
     * mismatch throws away every cached bean, not only the extra ones: with 4 beans and 3 items,
     * all 4 are cleared and 3 empty ones are added. Reordering by drag keeps the count the same,
     * so beans stay at their positions; that still gives the right bar, because setHolderMsg
     * re-picks whenever the cached level differs, and the drawable depends only on the level.
     */
    @Override
    public int getItemCount() {
        if(mItemList.size() != drawables.size()){
            drawables.clear();
            for (int i = 0; i < mItemList.size();i++) {
                drawables.add(new DrawableBean());
            }
        }
        return super.getItemCount();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // The row's adapter position as of this bind; after a drag it is only current once the
        // row is rebound.
        holder.itemView.setTag(position);
        // Type is read again from the item so the cast matches the holder class that
        // onCreateViewHolder made for this view type.
        HTBox.BoxType type = mItemList.get(position).getBoxType();
        if(type == HTBox.BoxType.SIMGEL) {
            SingleViewHolder singleViewHolder= (SingleViewHolder)holder;
            singleViewHolder.setHolderMsg(mItemList.get(position),position);
        }else{
            GroupViewHolder groupViewHolder = (GroupViewHolder)holder;
            groupViewHolder.setHolderMsg(mItemList.get(position),position);
        }

    }

    /**
     * RecyclerView uses these ids to follow rows across drags and changes, so two boxes with the
     * same ID would be treated as one row.
     */
    @Override
    public long getItemId(int position) {
        return mItemList.get(position).getID();
    }

    /**
     * Each entry is an adapter position to rebind; the values are passed to notifyItemChanged as
     * they are, with no range check.
     */
    public void refreshPartialBox(int[] position){
        for (int i = 0; i <position.length ; i++) {
            notifyItemChanged(position[i]);
        }
    }

    /**
     * Play button of a single row. The tag is the position stored at bind time, and the selected
     * state still shows the state before the tap: a playing row (selected true) calls
     * motifyPlay(position, true) and then becomes unselected.
     */
    @Override
    public void onClick(View v) {
        int position = (int)v.getTag();
        boxMannger.motifyPlay(position,v.isSelected());
        v.setSelected(!v.isSelected());
    }


    public void setOnBoxItemClick(OnBoxItemClickListener clickListener){
        mBoxClickListener = clickListener;
    }

    /**
     * Levels of 60 and up get the high icon, 25 to 59 the medium icon and anything lower the low
     * icon, so 40 shows medium and 24 shows low.
     */
    private void setWifiSignal(ImageView imageView,int val){
        if(imageView != null) {
            if (val >= 60) {
                imageView.setImageResource(R.drawable.icon_wifi_signal_h);
            } else if (val >= 25) {
                imageView.setImageResource(R.drawable.icon_wifi_signal_m);
            } else {
                imageView.setImageResource(R.drawable.icon_wifi_signal_l);
            }
        }
    }


    /**
     * The two-argument overload comes from VerticalSeekBar.OnSeekBarBack, which only group volume
     * bars register. It sends the group volume with the flag set to true, using the did from the
     * tag, and allows refreshing again.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress) {
        long did = (long)seekBar.getTag();
        boxMannger.setVolume(did,progress,true);
        if(mFreshListener != null){
            mFreshListener.SetUIFreshable(true);
        }
    }

    /**
     * These two fields are shared by every single-row volume bar and every group timeline that
     * uses this adapter as its listener, so only one drag at a time is tracked; member rows keep
     * their own copies.
     */
    boolean startTrack = false;
    long lastSendTime;
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(startTrack) {
            if(mFreshListener != null){
                mFreshListener.SetUIFreshable(false);
            }
            // throttle volume commands while dragging
            long curTime = System.currentTimeMillis();
            if ((curTime - lastSendTime) > 250) {
                lastSendTime = curTime;
                long did = (long) seekBar.getTag();
                if (seekBar.getId() == R.id.pb_volume) {
                    boxMannger.setVolume(did, seekBar.getProgress(), false);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        startTrack = true;
        if(mFreshListener != null){
            mFreshListener.SetUIFreshable(false);
        }
    }

    /**
     * The final value is always sent on release, so a value dropped by the 250 ms throttle still
     * arrives. Any bar other than pb_volume is a group timeline, so its progress goes to seekTo in
     * the same scale that setHolderMsg fills from getPercentPosiion.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        startTrack = false;
        long did = (long)seekBar.getTag();
        if(seekBar.getId() == R.id.pb_volume){
            boxMannger.setVolume(did,seekBar.getProgress(),false);
        }else{
            boxMannger.seekTo(did,seekBar.getProgress());
        }
        if(mFreshListener != null){
            mFreshListener.SetUIFreshable(true);
        }
    }

    /**
     * Row for a box of type SIMGEL, showing its default HTBoxMsg with name, battery, song, signal,
     * volume and play state.
     */
    public class SingleViewHolder extends DragItemAdapter.ViewHolder{
        public TextView tvName;
        public TextView tvBattery;
        public ProgressBar pbBattery;
        public TextView tvSongName;
        public TextView tvSongInfo;
        public ImageView ivSignal;
        public ImageView ivRemote;
        public SeekBar pbVolume;
        public ImageView ivPlay;
        public ImageView ivPoster;
        public CardView cardView;

        public SingleViewHolder(final View itemView,int viewType) {
            super(itemView, mGrabHandleId, mDragOnLongPress);

            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvBattery = (TextView) itemView.findViewById(R.id.tv_electric);
            pbBattery = (ProgressBar) itemView.findViewById(R.id.pb_electric);
            tvSongName = (TextView) itemView.findViewById(R.id.tv_song_name);
            tvSongInfo = (TextView) itemView.findViewById(R.id.tv_song_info);
            ivSignal = (ImageView) itemView.findViewById(R.id.iv_wifi);
            ivRemote = (ImageView) itemView.findViewById(R.id.iv_remote);
            pbVolume = (SeekBar) itemView.findViewById(R.id.pb_volume);
            ivPlay = (ImageView) itemView.findViewById(R.id.iv_play);
            ivPoster = (ImageView) itemView.findViewById(R.id.iv_icon);
            cardView = (CardView) itemView.findViewById(R.id.box);

        }

        /**
         * getAdapterPosition gives the row's current place even right after a drag; it is -1 while
         * the row is not attached, which the position >= 0 check filters out.
         */
        @Override
        public void onItemClicked(View view) {
            int position = getAdapterPosition();
            LogUtils.d(BoxAdapter.class,"position is :" + position);
            if(mBoxClickListener != null && position >= 0){
                long did = mItemList.get(position).getDefaultBox().did;
                mBoxClickListener.onBoxItemClick(did);
            }
        }

        /**
         * Called on every bind, so every view gets rewritten, including the listeners and tags,
         * because a recycled row may still hold another box's values.
         */
        private void setHolderMsg(HTBox box,final int position){
            HTBoxMsg item = box.getDefaultBox();
            if(item.isFriend()){
                tvName.setText(item.deviceName+"  --"+ mContext.getString(R.string.friend));
            }else {
                tvName.setText(item.deviceName);
            }
            tvBattery.setText(item.getBattary()+"%");
            // An empty curSong shows the none_song text in place of a blank title.
            tvSongName.setText(item.curSong.equals("")? mContext.getString(R.string.none_song) : item.curSong);
            pbVolume.setProgress(item.getVolume());

            // pick the battery bar drawable only when the level changes
            if (drawables.get(position).drawable == null) {
                drawables.get(position).battery = item.getBattary();
                if(item.getBattary()>50){
                    drawables.get(position).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_2);
                }else if(item.getBattary()>20) {
                    drawables.get(position).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_1);
                }else{
                    drawables.get(position).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_3);
                }
            } else if (item.getBattary() != drawables.get(position).battery) {
                drawables.get(position).battery = item.getBattary();
                if(item.getBattary()>50){
                    drawables.get(position).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_2);
                }else if(item.getBattary()>20) {
                    drawables.get(position).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_1);
                }else{
                    drawables.get(position).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_3);
                }
            }

            // The same cached Drawable instance is reused on every bind of this position until the
            // level changes.
            pbBattery.setProgressDrawable(drawables.get(position).drawable);
            pbBattery.setProgress(item.getBattary());
            tvSongInfo.setText(item.curSinger);

            // The did is tagged as a long because the seek-bar handlers read the tag back with a
            // (long) cast.
            pbVolume.setTag(item.did);
            // Refreshing is paused on finger down and resumed on finger up. Returning false leaves
            // the touch to the SeekBar, so dragging and the change listener still work.
            pbVolume.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    LogUtils.d(SpeakerAdapter.class,"SeekBarOnTtouch");
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(mFreshListener != null){
                            mFreshListener.SetUIFreshable(false);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if(mFreshListener != null){
                            mFreshListener.SetUIFreshable(true);
                        }
                    }
                    return false;
                }
            });
            pbVolume.setOnSeekBarChangeListener(BoxAdapter.this);

            // The bind-time position is what onClick passes to motifyPlay.
            ivPlay.setTag(position);
            ivPlay.setSelected(item.isPlaying.isbValue());
            ivPlay.setOnClickListener(BoxAdapter.this);
            // Offline rows turn gray, but the remote branch below sets white again, so a remote
            // box is always white whatever its online state.
            if(item.isOnline){
                cardView.setCardBackgroundColor(Color.WHITE);
            }else{
                cardView.setCardBackgroundColor(Color.GRAY);
            }
            if(item.isRemote){
                ivRemote.setVisibility(View.VISIBLE);
                ivSignal.setVisibility(View.INVISIBLE);
                cardView.setCardBackgroundColor(Color.WHITE);
            }else{
                ivRemote.setVisibility(View.INVISIBLE);
                ivSignal.setVisibility(View.VISIBLE);
                // Only an online local box shows a signal level; offline it shows an empty icon.
                if(item.isOnline) {
                    setWifiSignal(ivSignal, item.wifiSignal);
                }else{
                    ivSignal.setImageDrawable(null);
                }
            }
            // xUtils loads the poster URL into the view, with options giving the loading and
            // failure placeholder.
            x.image().bind(ivPoster,item.curImagUrl,options);
        }
    }

    /**
     * Card for a grouped box. Play, previous, next, timeline and group volume act on the group,
     * and ivSwitch expands or collapses one row per member inside layout.
     */
    public class GroupViewHolder extends DragItemAdapter.ViewHolder{
        TextView tvName;
        TextView tvSinger;
        TextView tvDuration;
        TextView tvPosition;

        ImageView ivPlay;
        ImageView ivNext;
        ImageView ivPre;
        RelativeLayout rlBg;
        LinearLayout layout;
        LinearLayout vOffline;
        CardView cardView;


        ImageView ivSwitch;
        MySeekBar timeline;

        VerticalSeekBar volumeSeek;

        /**
         * One bean per member, indexed like getMsgList, resized in setHolderMsg before showSubBoxs
         * reads it.
         */
        List<DrawableBean> batDrawable;

        public GroupViewHolder(View itemView,int viewType) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            vOffline  = (LinearLayout)itemView.findViewById(R.id.ll_offline);
            volumeSeek  = (VerticalSeekBar)itemView.findViewById(R.id.sb_volume);
            timeline = (MySeekBar)itemView.findViewById(R.id.timeline);
            ivSwitch = (ImageView)itemView.findViewById(R.id.iv_switch);
            layout = (LinearLayout)itemView.findViewById(R.id.layout);
            cardView = (CardView)itemView.findViewById(R.id.cardview);
            tvName = (TextView)itemView.findViewById(R.id.tv_song_name);
            tvSinger = (TextView)itemView.findViewById(R.id.tv_song_info);
            rlBg = (RelativeLayout)itemView.findViewById(R.id.rl_bg);
            tvPosition = (TextView)itemView.findViewById(R.id.tv_start_time);
            tvDuration = (TextView)itemView.findViewById(R.id.tv_total_time);
            ivPre = (ImageView)itemView.findViewById(R.id.iv_pre);
            ivNext = (ImageView)itemView.findViewById(R.id.iv_next);
            ivPlay = (ImageView)itemView.findViewById(R.id.iv_play);
            batDrawable = new ArrayList<DrawableBean>();
        }

        /**
         * Position comes from the itemView tag written in onBindViewHolder rather than from
         * getAdapterPosition; a negative value only logs.
         */
        @Override
        public void onItemClicked(View view) {
            int position = 0;
            position = (int)itemView.getTag();
            if(mBoxClickListener != null && position >= 0){
                long did = mItemList.get(position).getDefaultBox().did;
                mBoxClickListener.onBoxItemClick(did);
            }else{
                LogUtils.d(BoxAdapter.class,"position is :" + position);
            }
        }

        /**
         * The position is read from the itemView tag, and a negative or missing tag ends the call
         * quietly through the catch. Every call empties layout and inflates a new row and
         * SubBoxViewHolder for each member, so nothing from an earlier expansion is reused.
         * batDrawable needs one bean per member, which setHolderMsg makes sure of before it calls
         * here.
         */
        public void showSubBoxs() {
            int position = 0;
            try {
                position = (int) itemView.getTag();
                if (position < 0){
                    return;
                }
            }catch (Exception e){
                return;
            }
            List<HTBoxMsg> boxs = mItemList.get(position).getMsgList();
            layout.removeAllViews();
            for (int i = 0; i < boxs.size(); i++) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.song_box_list_group_item, null);
                SubBoxViewHolder subViewHolder = new SubBoxViewHolder(view,boxs.get(i).did);
                HTBoxMsg subItem = boxs.get(i);

                // Same thresholds and caching as a single row, but keyed by member index: above 50
                // uses horizontal_2, 21 to 50 horizontal_1, and 20 or less horizontal_3.
                if (batDrawable.get(i).drawable == null) {
                    batDrawable.get(i).battery = subItem.getBattary();
                    if(subItem.getBattary()>50){
                        batDrawable.get(i).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_2);
                    }else if(subItem.getBattary()>20) {
                        batDrawable.get(i).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_1);
                    }else{
                        batDrawable.get(i).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_3);
                    }
                } else if (subItem.getBattary() != batDrawable.get(i).battery) {
                    batDrawable.get(i).battery = subItem.getBattary();
                    if(subItem.getBattary()>50){
                        batDrawable.get(i).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_2);
                    }else if(subItem.getBattary()>20) {
                        batDrawable.get(i).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_1);
                    }else{
                        batDrawable.get(i).drawable = mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_3);
                    }
                }
                subViewHolder.updateMsg(subItem, batDrawable.get(i).drawable);
                layout.addView(view);
            }
        }

        /**
         * Always removing index 0, once per child counted at the start, empties the layout: with 3
         * children, three removals of index 0 leave none.
         */
        public void hideSubBoxs() {
            int total = layout.getChildCount();
            for (int i = 0; i < total; i++) {
                layout.removeViewAt(0);
            }
        }

        /**
         * Binds the group's default HTBoxMsg; when it is null, nothing on the card is rewritten.
         */
        public void setHolderMsg(HTBox box,final int position){
            HTBoxMsg item = box.getDefaultBox();
            if(item != null) {
                // The switch button reads this position to find the HTBox whose isShowing flag it
                // toggles.
                ivSwitch.setTag(position);

                tvName.setText(item.curSong);
                tvSinger.setText(item.curSinger);

                timeline.setTag(item.did);
                // Position and duration are multiplied by 1000 into milliseconds for FromatMMSS,
                // so 125 becomes 125000 and shows as 02:05.
                tvPosition.setText(FromatMMSS(item.getPosition()*1000));
                tvDuration.setText(FromatMMSS(item.getDuration()*1000));
                timeline.setProgress(item.getPercentPosiion());
                timeline.setOnSeekBarChangeListener(BoxAdapter.this);

                volumeSeek.setTag(item.did);
                volumeSeek.setProgress(item.getVolume());
                volumeSeek.setOnSeekBarBack(BoxAdapter.this);
                ivPlay.setSelected(item.isPlaying.isbValue());
                ivPlay.setTag(position);
                ivPre.setTag(position);
                ivNext.setTag(position);
                // One OnPlayControl class serves all three buttons, telling them apart by view id;
                // each reads the position tagged above.
                ivPlay.setOnClickListener(new OnPlayControl());
                ivNext.setOnClickListener(new OnPlayControl());
                ivPre.setOnClickListener(new OnPlayControl());

                tvName.setText(item.curSong);
                tvSinger.setText(item.curSinger);

                // The offline overlay follows the default box's isOnline flag.
                if(!mItemList.get(position).getDefaultBox().isOnline){
                    vOffline.setVisibility(View.VISIBLE);
                }else{
                    vOffline.setVisibility(View.GONE);
                }

                // When the member count changes, all member beans are rebuilt empty, so every
                // member bar is re-picked on the next showSubBoxs.
                if(mItemList.get(position).getMsgList().size() != batDrawable.size()){
                    batDrawable.clear();
                    for (int i = 0 ; i < mItemList.get(position).getMsgList().size(); i++) {
                        batDrawable.add(new DrawableBean());
                    }
                }

                // isShowing lives on the HTBox item, not the holder, so the expanded state
                // survives recycling and rebinding.
                if(mItemList.get(position).isShowing) {
                    showSubBoxs();
                }else{
                    hideSubBoxs();
                }

                // The tap flips isShowing and rebuilds or empties the member rows at once, with no
                // adapter notify.
                ivSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int)v.getTag();
                        if (mItemList.get(position).isShowing) {
                            hideSubBoxs();
                            mItemList.get(position).isShowing = false;
                        } else {
                            mItemList.get(position).isShowing = true;
                            showSubBoxs();
                        }
                    }
                });

                // These calls use mFreshListener without a null check, so setUIFreshListener has
                // to be called before a group volume bar is touched.
                volumeSeek.SetOnSeekTouchListener(new VerticalSeekBar.OnSeekBarTouch() {
                    @Override
                    public void onTouchBegin() {
                        LogUtils.d(BoxMannger.class,"group volume seek begin");
                        mFreshListener.SetUIFreshable(false);
                    }

                    @Override
                    public void onTouchEnd() {
                        LogUtils.d(BoxMannger.class,"group volume seek end");
                        mFreshListener.SetUIFreshable(true);
                    }
                });

                // The cover loads asynchronously. On success it is blurred on an IO thread, and
                // the result is then darkened and set on the main thread as the background of rlBg
                // and ivSwitch. On error only rlBg falls back to bg_combine.
                org.xutils.x.image().loadDrawable(item.curImagUrl, groupOptions, new Callback.CommonCallback<Drawable>() {
                    @Override
                    @TargetApi(16)
                    public void onSuccess(Drawable result) {
                            Observable.just(result)
                                    .map(new Func1<Drawable,Bitmap >() {
                                        @Override
                                        public Bitmap call(Drawable drawable) {
                                            BitmapDrawable bmpDraw = (BitmapDrawable)drawable;
                                            Bitmap bmp = bmpDraw.getBitmap();
                                            bmp = BlurUtils.fastblur(mContext, bmp, 5);
                                            return bmp;
                                        }
                                    })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Bitmap>() {
                                        @Override
                                        public void call(Bitmap bmp) {
                                            BitmapDrawable bmpDraw = new BitmapDrawable(mContext.getResources(), bmp);
                                            // darken the blurred cover used as background
                                            ColorMatrix cm = new ColorMatrix();
                                            // Each of red, green and blue keeps its value minus 50
                                            // and alpha stays the same, so a channel of 200
                                            // becomes 150 and anything below 50 clamps to 0.
                                            cm.set(new float[]{1, 0, 0, 0, -50, 0, 1, 0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0});
                                            bmpDraw.setColorFilter(new ColorMatrixColorFilter(cm));
                                            // The same BitmapDrawable instance is given to both
                                            // views.
                                            rlBg.setBackground(bmpDraw);
                                            ivSwitch.setBackground(bmpDraw);
                                        }
                                    });
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        rlBg.setBackgroundResource(R.drawable.bg_combine);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        }

        /**
         * The millisecond count is formatted as a time since the epoch in UTC, so no local offset
         * is added. Only minutes and seconds are shown, so 3,725,000 ms (62 min 5 s) prints as
         * 02:05.
         */
        private String FromatMMSS(int ms)
        {
            DateFormat formatter = new SimpleDateFormat("mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(ms);
        }
    }

    /**
     * Plain holder for one member row inside an expanded group card. It is not recycled by
     * RecyclerView and keeps its own startTrack and lastSendTime, so member volume throttling does
     * not share state with the adapter's fields.
     */
    public class SubBoxViewHolder{
        long lastSendTime;
        boolean startTrack;
        SubBoxFramelayout flMain;
        TextView tvName;
        TextView tvBattery;
        ProgressBar pbBattery;
        TextView tvSongName;
        TextView tvSongInfo;
        ImageView ivSignal;
        ImageView ivRemote;
        SeekBar pbVolume;
        ImageView ivPlay;
        ImageView ivPoster;
        /**
         * The member's did is tagged on the play icon, the frame and the volume bar, and each
         * listener reads it back with a (long) cast.
         */
        public SubBoxViewHolder(View itemView,long did) {

            flMain  =(SubBoxFramelayout) itemView.findViewById(R.id.cardview);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvBattery = (TextView) itemView.findViewById(R.id.tv_electric);
            pbBattery = (ProgressBar) itemView.findViewById(R.id.pb_electric);
            tvSongName = (TextView) itemView.findViewById(R.id.tv_song_name);
            tvSongInfo = (TextView) itemView.findViewById(R.id.tv_song_info);
            ivSignal = (ImageView) itemView.findViewById(R.id.iv_wifi);
            ivRemote = (ImageView) itemView.findViewById(R.id.iv_remote);
            pbVolume = (SeekBar) itemView.findViewById(R.id.sub_volume);
            ivPlay = (ImageView) itemView.findViewById(R.id.iv_play);
            ivPoster = (ImageView) itemView.findViewById(R.id.iv_icon);


            ivPlay.setTag(did);
            flMain.setTag(did);
            pbVolume.setTag(did);

            // Touching the member frame pauses refreshing, and ending the touch resumes it.
            flMain.setOnTouchStatus(new SubBoxFramelayout.onSubBoxTouch() {
                @Override
                public void onSubBoxTouch(boolean isTouch) {
                    LogUtils.d(BoxAdapter.class,"SubBoxClick setUIFresh:" + !isTouch);
                    if(mFreshListener != null){
                        mFreshListener.SetUIFreshable(isTouch?false:true);
                    }
                }
            });

            // On a member row the play icon sets the sound channel instead of toggling playback.
            ivPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long did = (long)v.getTag();
                    boxMannger.setSoundChannel(did);
                }
            });
            pbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Same 250 ms throttle as the adapter's handler, but it sends the progress
                    // argument and only for this member's did.
                    if(startTrack) {
                        if (mFreshListener != null) {
                            mFreshListener.SetUIFreshable(false);
                        }
                        long curTime = System.currentTimeMillis();
                        if ((curTime - lastSendTime) > 250) {
                            long did = (long) seekBar.getTag();
                            lastSendTime = curTime;
                            boxMannger.setVolume(did, progress, false);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    startTrack = true;
                    if(mFreshListener != null){
                        mFreshListener.SetUIFreshable(false);
                    }
                }

                // Sends the final volume on release so a value dropped by the throttle is not
                // lost.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    startTrack = false;
                    long did = (long)seekBar.getTag();
                    boxMannger.setVolume(did,seekBar.getProgress(),false);
                    if(mFreshListener != null){
                        mFreshListener.SetUIFreshable(true);
                    }
                }
            });
            // A tap reports the member's did through the same callback used for whole rows.
            flMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long did = (long)v.getTag();
                    if(mBoxClickListener != null){
                        mBoxClickListener.onBoxItemClick(did);
                    }
                }
            });
            // Returning false leaves the long press unconsumed, so Android can still deliver a
            // click to the listener above when the finger lifts.
            flMain.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    long did = (long)v.getTag();
                    if(mBoxClickListener != null){
                        mBoxClickListener.onBoxLongClick(did);
                    }
                    return false;
                }
            });
        }

        /**
         * The battery drawable comes from the group's batDrawable cache, so this only applies it
         * along with the member's fields.
         */
        public void updateMsg(HTBoxMsg item,Drawable batteryDrawable){
            pbBattery.setProgressDrawable(batteryDrawable);
            pbBattery.setProgress(item.getBattary());

            tvName.setText(item.deviceName);
            pbVolume.setProgress(item.getVolume());
            tvBattery.setText(item.getBattary()+"%");

            // Channel 0 shows icon_sound_r, 1 shows icon_sub_double, and any other value shows
            // icon_sound_l.
            if(item.soundChannel == 0){
                ivPlay.setImageResource(R.drawable.icon_sound_r);
            }else if(item.soundChannel == 1){
                ivPlay.setImageResource(R.drawable.icon_sub_double);
            }else{
                ivPlay.setImageResource(R.drawable.icon_sound_l);
            }

            if(item.isOnline){
                flMain.setBackgroundColor(Color.WHITE);
            }else{
                flMain.setBackgroundColor(Color.GRAY);
            }
            // Unlike a single row, a remote member keeps the gray background when it is offline.
            if(item.isRemote){
                ivRemote.setVisibility(View.VISIBLE);
                ivSignal.setVisibility(View.INVISIBLE);
            }else{
                ivRemote.setVisibility(View.INVISIBLE);
                ivSignal.setVisibility(View.VISIBLE);
                if(item.isOnline) {
                    setWifiSignal(ivSignal, item.wifiSignal);
                }else {
                    ivSignal.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Handles a group card's play, previous and next buttons, reading the tagged position. Play
     * passes the pre-tap selected state to motifyPlay and then flips it; any other view id does
     * nothing.
     */
    class OnPlayControl implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            int position = (int)v.getTag();
            switch (v.getId()){
                case R.id.iv_play:
                    boxMannger.motifyPlay(position,v.isSelected());
                    v.setSelected(!v.isSelected());
                    break;
                case R.id.iv_pre:
                    boxMannger.playPre(position);
                    break;
                case R.id.iv_next:
                    boxMannger.playNext(position);
                    break;
            }
        }
    }

    /**
     * Both callbacks get the did of the tapped box: the default box for a whole row, or one member
     * for a member row.
     */
    public interface OnBoxItemClickListener{
        public void onBoxItemClick(long did);
        public void onBoxLongClick(long did);
    }
}
