/*
 * Binds a list of speakers to a RecyclerView. A single speaker (type 0) becomes a card with
 * battery, Wi-Fi, song and volume controls. Any other type becomes a group card holding its
 * members' views, a timeline, a volume bar and play/previous/next buttons. Most user actions go to
 * the host through OnCallback, while group transport buttons send commands straight to the device
 * found by did. A long-press drag of one card onto another shrinks the card underneath; on release
 * clearView stores the two beans and reports onGroup, and the yes button in showDialog replaces
 * them with a new SpeakerGroup. Flags shared by the touch helper and the seek-bar listeners keep a
 * drag from starting while a bar is being moved.
 */
package com.ixbelia.soundbox.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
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

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.soundbox.bean.DrawableBean;
import com.ixbelia.soundbox.bean.SpeakerBean;
import com.ixbelia.soundbox.bean.SpeakerGroup;
import com.ixbelia.soundbox.bean.SpeakerMsg;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.MySpeakerFragment;
import com.ixbelia.soundbox.ui.view.MySeekBar;
import com.ixbelia.soundbox.ui.view.VerticalSeekBar;
import com.ixbelia.soundbox.utils.LogUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.ViewHolder>
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        SpeakerGroup.OnUnbindBack, VerticalSeekBar.OnSeekBarBack {
    private static final String TAG = "SpeakerAdapter";
    /**
     * Minimum gap in milliseconds between two volume reports while a single speaker's bar is
     * dragged.
     */
    private static final int SEEK_TIME_DELAY = 250;
    private ItemTouchHelper helper;
    /**
     * Position of the card currently under the dragged card, or -1 when there is none; clearView
     * treats a value other than -1 as a merge request.
     */
    private int target = -1;
    /**
     * Position of the dragged card, taken from onMove.
     */
    private int index = -1;
    /**
     * Card currently shrunk to 0.9 scale as the merge target; it is null when no card is shrunk,
     * and every shrink must be undone exactly once.
     */
    private ViewHolder holder;
    /**
     * Vertical offset recorded on the first onMoved call of a drag; clearView resets it to -1.
     */
    private int y = -1;
    /**
     * False while a finger is down on a single speaker's volume bar or a bar is being tracked, so
     * getMovementFlags returns 0 and no drag starts.
     */
    private boolean isLongPressEnable = true;
    private boolean isViewDragEnable = true;
    private Dialog mDialog;
    RecyclerView mRecyclerView;
    /**
     * The pair chosen by the last drop: bean1 is the card dropped on and bean2 is the dragged
     * card. The dialog's yes button merges them.
     */
    private SpeakerBean bean1, bean2;

    /**
     * Handles both dialog buttons. Yes builds a group from bean1 and bean2 and then falls into the
     * no case, so the dialog closes either way.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_yes:
                    SpeakerGroup showBean = new SpeakerGroup();
                    showBean.add(mContext, bean1);
                    showBean.add(mContext, bean2);
                    // Both beans are removed by identity, and the new group is appended at the end
                    // of the list instead of taking either old position.
                    mSpeakerList.remove(bean1);
                    mSpeakerList.remove(bean2);
                    mSpeakerList.add(showBean);
                    notifyDataSetChanged();
                    // falls through to dismiss the dialog
                case R.id.btn_no:
                    mDialog.dismiss();
                    break;
            }
        }
    };

    private boolean isTrackingStarted = false;
    private Context mContext;
    private List<SpeakerBean> mSpeakerList;
    private ImageOptions options;
    private ImageOptions groupOptions;
    private OnCallback back;
    private List<DrawableBean> drawables;

    /**
     * Time of the last volume report sent from onProgressChanged; the field starts at 0, so the
     * first change after tracking begins is reported at once.
     */
    private long lastSeekTime;

    /**
     * Static, so it is shared by every adapter instance; clearView sets it back to true when a
     * drag ends.
     */
    public static boolean isRefresh = true;

    /**
     * Receives user actions from the cards. Positions are adapter positions, and did identifies
     * the device.
     */
    public interface OnCallback {
        void onItemClick(View v, int pos, long did);

        void onPlayStatusChange(int pos, boolean isPlay);

        void onTimelineChange(int pos, long did);

        void onVolumeChange(int pos, int value);

        void stopRefreshUI();

        void onGroup(int target, int index);
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes the caller makes
     * to that list show up after a notify call. Single posters and group backgrounds use different
     * placeholder images.
     */
    public SpeakerAdapter(Context context, List<SpeakerBean> list,
                          PtrClassicFrameLayout frame) {
        mContext = context;
        mSpeakerList = list;
        options = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .build();
        groupOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.bg_combine)
                .setFailureDrawableId(R.drawable.bg_combine)
                .build();
        drawables = new ArrayList<>();
        isEnableRefresh = true;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // View type 0 gets the single-speaker layout, and any other value gets the group layout.
        // This matches the type checks in onBindViewHolder and onClick.
        return viewType == 0 ? new SongBoxListViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.song_box_list_item, parent, false))
                : new SongBoxGroupViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_combine_box, parent, false));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        // Drag-to-merge: onMove picks and shrinks the target card, onMoved may cancel it, and
        // clearView restores the scale and reports the pair.
        helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int flag = 0;
                // Returning 0 flags here cancels a long-press drag, which happens while a volume
                // bar is pressed or being tracked.
                if (isLongPressEnable) {
                    LogUtils.i(SpeakerAdapter.class, "getMovementFlags " +
                            Thread.currentThread().getName());
                    // Marks refresh as off for the length of the drag; clearView turns it back on.
                    setRefreshEnable(false);
                    Log.d(TAG, "set ptr disable 91");
                    // A grid allows drags in all four directions, while a linear list allows only
                    // up and down. Swipe flags are 0 in both cases.
                    if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                        flag = makeMovementFlags(ItemTouchHelper.UP |
                                ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                    } else {
                        flag = makeMovementFlags(ItemTouchHelper.UP |
                                ItemTouchHelper.DOWN, 0);
                    }

                }
                return flag;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                LogUtils.i(SpeakerAdapter.class, "fromPos :" + fromPos + " y :" + y + " toPos :" + toPos);

                // The first onMoved call of a drag records the current y. Later calls compare
                // against that value.
                if (SpeakerAdapter.this.y == -1) {
                    SpeakerAdapter.this.y = y;
                }

                // This checks whether the current y is within 20 px of the recorded y on either
                // side. For example, with a recorded 300 and a current 315 the difference is 15,
                // so the shrunk card is restored and target is cleared. On the first call the
                // difference is 0, so this always happens there.
                if (SpeakerAdapter.this.y - y <= 20 && y - SpeakerAdapter.this.y <= 20) {
                    if (SpeakerAdapter.this.holder != null) {
                        SpeakerAdapter.this.holder.itemView.setScaleX(
                                SpeakerAdapter.this.holder.itemView.getScaleX() / 0.9f);
                        SpeakerAdapter.this.holder.itemView.setScaleY(
                                SpeakerAdapter.this.holder.itemView.getScaleY() / 0.9f);
                        SpeakerAdapter.this.holder = null;
                        SpeakerAdapter.this.target = -1;
                    }
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                // The items in mSpeakerList are not reordered here and no move is notified, so
                // index and target keep referring to the positions the cards had when the drag
                // began.
                index = viewHolder.getAdapterPosition();
                SpeakerAdapter.this.target = target.getAdapterPosition();
                LogUtils.d(SpeakerAdapter.class, "index is :" + index + " target:" + target);
                // When the card under the drag changes, the previous card is restored (scale /
                // 0.9) and the new one is shrunk (scale * 0.9). For example, 1.0 becomes 0.9 and
                // then 1.0 again.
                if (SpeakerAdapter.this.holder != target) {
                    if (SpeakerAdapter.this.holder != null) {
                        SpeakerAdapter.this.holder.itemView.setScaleX(SpeakerAdapter.this.holder.itemView.getScaleX() / 0.9f);
                        SpeakerAdapter.this.holder.itemView.setScaleY(SpeakerAdapter.this.holder.itemView.getScaleY() / 0.9f);
                    }
                    SpeakerAdapter.this.holder = (ViewHolder) target;
                    target.itemView.setScaleX(target.itemView.getScaleX() * 0.9f);
                    target.itemView.setScaleY(target.itemView.getScaleY() * 0.9f);

                }
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // A long press starts the drag; getMovementFlags blocks it while a volume bar is touched.
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return isViewDragEnable;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Inside this callback, y, index and target are the adapter's fields, because no
                // parameter here shadows them.
                isRefresh = true;
                y = -1;

                // Restores whichever card is still shrunk so the scale does not drift on the next
                // drag. Two shrinks without a restore would give 0.81.
                if (SpeakerAdapter.this.holder != null) {
                    SpeakerAdapter.this.holder.itemView.setScaleX(SpeakerAdapter.this.holder.itemView.getScaleX() / 0.9f);
                    SpeakerAdapter.this.holder.itemView.setScaleY(SpeakerAdapter.this.holder.itemView.getScaleY() / 0.9f);
                    SpeakerAdapter.this.holder = null;
                }
                setRefreshEnable(true);
                LogUtils.d(SpeakerAdapter.class, "target is:" + SpeakerAdapter.this.target + "index :" + index);
                // A drop counts as a merge only when a target survived onMoved and differs from
                // the dragged card. The beans are stored for the dialog before the host is told
                // through onGroup.
                if (target != -1 && index != target) {
                    LogUtils.d(SpeakerAdapter.class, "Clear View :  tartget: "
                            + target + " index:" + index);
                    bean1 = mSpeakerList.get(target);
                    bean2 = mSpeakerList.get(index);
                    if (SpeakerAdapter.this.back != null) {
                        SpeakerAdapter.this.back.onGroup(target, index);
                    }
                }
                // Clearing the target makes a later clearView without a new onMove report nothing.
                target = -1;
            }

        });
        helper.attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // Each bean's own type field picks the layout, so a bean's type must match its class:
        // SpeakerMsg for 0, SpeakerGroup otherwise.
        return mSpeakerList.get(position).type;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (holder instanceof SongBoxListViewHolder) {
            SongBoxListViewHolder viewHolder = (SongBoxListViewHolder) holder;
            SpeakerMsg bean = (SpeakerMsg) mSpeakerList.get(position);
            viewHolder.tvName.setText(bean.deviceName);
            // Any battery value above 100 is shown as 0%. For example, 120 displays "0%".
            viewHolder.tvBattery.setText((bean.battary <= 100 ? bean.battary : 0) + "%");
            viewHolder.tvSongName.setText(bean.curSong.equals("") ?
                    mContext.getString(R.string.none_song) : bean.curSong);

            // The volume bar is set only when the volume changed since the last bind. Otherwise
            // the bar keeps the position it already shows.
            if (bean.preVolume != bean.volume) {
                bean.preVolume = bean.volume;
                viewHolder.pbVolume.setProgress(bean.volume);
            }

            // Drawables are cached per position and fetched again only when the battery changes.
            // The thresholds are: above 50 uses _2, 21 to 50 uses _1, and 20 or below uses _3, so
            // 35 picks _1. This relies on getItemCount having sized drawables to the list.
            if (drawables.get(position).drawable == null) {
                drawables.get(position).battery = bean.battary;
                if (bean.battary > 50) {
                    drawables.get(position).drawable =
                            mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_2);
                } else if (bean.battary > 20) {
                    drawables.get(position).drawable =
                            mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_1);
                } else
                    drawables.get(position).drawable =
                            mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_3);
            } else {
                if (bean.battary != drawables.get(position).battery) {
                    drawables.get(position).battery = bean.battary;
                    if (bean.battary > 50) {
                        drawables.get(position).drawable =
                                mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_2);
                    } else if (bean.battary > 20) {
                        drawables.get(position).drawable =
                                mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_1);
                    } else
                        drawables.get(position).drawable =
                                mContext.getResources().getDrawable(R.drawable.progressbar_horizontal_3);
                }
            }
            viewHolder.pbBattery.setProgressDrawable(drawables.get(position).drawable);
            viewHolder.pbBattery.setProgress(bean.battary);
            viewHolder.tvSongInfo.setText(bean.curSinger);
            //set SeekBar
            viewHolder.pbVolume.setTag(position);
            // Pressing the volume bar turns long-press drag off until the finger lifts. Returning
            // false lets the SeekBar still handle the touch itself.
            viewHolder.pbVolume.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    LogUtils.d(SpeakerAdapter.class, "SeekBarOnTtouch ");
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        isLongPressEnable = false;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        isLongPressEnable = true;
                    }
                    return false;
                }
            });
            viewHolder.pbVolume.setOnSeekBarChangeListener(this);

            // Positions are stored as view tags, and onClick and the seek-bar callbacks read them
            // back as int.
            viewHolder.ivPlay.setTag(position);
            viewHolder.ivPlay.setSelected(bean.isPlaying);
            viewHolder.ivPlay.setOnClickListener(this);
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.itemView.setTag(position);
            // Online cards are white and offline cards are grey. A remote speaker is forced to
            // white and shows the remote icon instead of the Wi-Fi signal.
            if (bean.isOnline) {
                viewHolder.cardView.setCardBackgroundColor(0xffffffff);
            } else
                viewHolder.cardView.setCardBackgroundColor(0xff888888);
            if (bean.isRemote) {
                viewHolder.ivRemote.setVisibility(View.VISIBLE);
                viewHolder.ivSignal.setVisibility(View.INVISIBLE);
                viewHolder.cardView.setCardBackgroundColor(0xffffffff);
            } else {
                viewHolder.ivRemote.setVisibility(View.INVISIBLE);
                viewHolder.ivSignal.setVisibility(View.VISIBLE);
                if (bean.isOnline)
                    setWifiSignal(viewHolder.ivSignal, bean.wifiSignal);
                else
                    viewHolder.ivSignal.setImageDrawable(null);

            }
            x.image().bind(viewHolder.ivPoster, bean.img, options);
        } else {
            final SpeakerGroup bean = (SpeakerGroup) mSpeakerList.get(position);
            final SongBoxGroupViewHolder viewHolder = (SongBoxGroupViewHolder) holder;
            // Member views are moved, not inflated. Each one is detached from its old parent
            // first, because a View can have only one parent and addView throws if it already has
            // one.
            viewHolder.layout.removeAllViews();
            viewHolder.ivSwitch.setTag(position);
            viewHolder.tvName.setText(mSpeakerList.get(position).curSong);
            viewHolder.tvSinger.setText(mSpeakerList.get(position).curSinger);
            viewHolder.timeline.setTag(position);
            viewHolder.timeline.setOnSeekBarChangeListener(this);
            viewHolder.volumeSeek.setTag(position);
            viewHolder.volumeSeek.setOnSeekBarBack(this);
            viewHolder.ivPlay.setSelected(mSpeakerList.get(position).isPlaying);
            // The group's transport buttons carry the bean itself as their tag, not a position, so
            // OnPlayClick, OnPrevClick and OnNextClick can read did, idx and total from it.
            viewHolder.ivPlay.setTag(bean);
            viewHolder.ivPre.setTag(bean);
            viewHolder.ivNext.setTag(bean);
            viewHolder.ivPlay.setOnClickListener(new OnPlayClick());
            viewHolder.ivNext.setOnClickListener(new OnNextClick());
            viewHolder.ivPre.setOnClickListener(new OnPrevClick());
            SpeakerGroup group = (SpeakerGroup) mSpeakerList.get(position);
            group.setOnDidBack(this);

            for (int i = 0; i < group.views.size(); i++) {
                View mView = group.views.get(i);
                if (mView.getParent() != null) {
                    ((ViewGroup) mView.getParent()).removeView(mView);
                }
                viewHolder.layout.addView(mView);
            }
            // Hands the group its member container and card view. onClick later uses getCardView
            // to slide the card in or out.
            group.setTag(viewHolder.layout);
            group.setCardView(viewHolder.cardView);
            viewHolder.tvName.setText(group.curSong);
            viewHolder.tvSinger.setText(group.curSinger);
            // Loads the group background asynchronously into the holder captured here. If loading
            // fails, the combine background is used.
            x.image().loadDrawable(group.curImagUrl, groupOptions, new Callback.CommonCallback<Drawable>() {
                @TargetApi(16)
                @Override
                public void onSuccess(Drawable result) {
                    viewHolder.rlBg.setBackground(result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    viewHolder.rlBg.setBackgroundResource(R.drawable.bg_combine);
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
            group.update();
        }
    }

    @Override
    public int getItemCount() {
        // Rebuilds the per-position drawable cache whenever the list size changes, so every cached
        // drawable is dropped, not just the new ones.
        if (mSpeakerList.size() != drawables.size()) {
            drawables.clear();
            for (int i = 0; i < mSpeakerList.size(); i++) {
                drawables.add(new DrawableBean());
            }
        }
        return mSpeakerList.size();
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until a callback is set. The tag read below must be an int position,
        // which holds for every view wired to this listener.
        if (back == null)
            return;
        int position = (int) view.getTag();
        if (mSpeakerList.get(position).type == 0) {
            SpeakerMsg bean = (SpeakerMsg) mSpeakerList.get(position);
            // The play icon toggles the bean's play state locally before reporting it; any other
            // view of a single card reports an item click with the device id.
            if (view.getId() == R.id.iv_play) {
                back.stopRefreshUI();
                bean.isPlaying = !bean.isPlaying;
                view.setSelected(bean.isPlaying);
                back.onPlayStatusChange(position, bean.isPlaying);
            } else {
                back.onItemClick(view, position, bean.did);
            }
        } else {
            // For a group, the click comes from the switch icon, which toggles the card view.
            final SpeakerGroup group = (SpeakerGroup) mSpeakerList.get(position);
            final View layout = group.getCardView();
            ObjectAnimator animator;
            // Hiding slides the view up by its own height over 300 ms and only then sets it to
            // GONE, so the slide stays visible.
            if (layout.getVisibility() == View.VISIBLE) {
                animator = ObjectAnimator.ofFloat(layout, "translationY", 0, -layout.getHeight())
                        .setDuration(300);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        layout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            } else {
                // Showing makes the view visible first so it can be seen while it slides down from
                // minus its height to 0.
                layout.setVisibility(View.VISIBLE);
                animator = ObjectAnimator.ofFloat(layout, "translationY", -layout.getHeight(), 0)
                        .setDuration(300);
            }
            animator.start();
        }
    }

    public void setOnCallback(OnCallback back) {
        this.back = back;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    public class SongBoxListViewHolder extends ViewHolder {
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

        public SongBoxListViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvBattery = (TextView) view.findViewById(R.id.tv_electric);
            pbBattery = (ProgressBar) view.findViewById(R.id.pb_electric);
            tvSongName = (TextView) view.findViewById(R.id.tv_song_name);
            tvSongInfo = (TextView) view.findViewById(R.id.tv_song_info);
            ivSignal = (ImageView) view.findViewById(R.id.iv_wifi);
            ivRemote = (ImageView) view.findViewById(R.id.iv_remote);
            pbVolume = (SeekBar) view.findViewById(R.id.timeline);
            ivPlay = (ImageView) view.findViewById(R.id.iv_play);
            ivPoster = (ImageView) view.findViewById(R.id.iv_icon);
            cardView = (CardView) view.findViewById(R.id.cardview);
        }
    }

    public class SongBoxGroupViewHolder extends ViewHolder {
        MySeekBar timeline;
        VerticalSeekBar volumeSeek;
        ImageView ivSwitch;
        LinearLayout layout;
        TextView tvName;
        TextView tvSinger;
        RelativeLayout rlBg;
        TextView tvPosition;
        TextView tvDuration;
        ImageView ivPre;
        ImageView ivNext;
        ImageView ivPlay;
        CardView cardView;

        public SongBoxGroupViewHolder(View view) {
            super(view);
            volumeSeek = (VerticalSeekBar) view.findViewById(R.id.sb_volume);
            timeline = (MySeekBar) view.findViewById(R.id.timeline);
            ivSwitch = (ImageView) view.findViewById(R.id.iv_switch);
            layout = (LinearLayout) view.findViewById(R.id.layout);
            cardView = (CardView) view.findViewById(R.id.cardview);
            // The switch icon shares the adapter's onClick, which reads the int position tag set
            // in onBindViewHolder.
            ivSwitch.setOnClickListener(SpeakerAdapter.this);
            tvName = (TextView) view.findViewById(R.id.tv_song_name);
            tvSinger = (TextView) view.findViewById(R.id.tv_song_info);
            rlBg = (RelativeLayout) view.findViewById(R.id.rl_bg);
            tvPosition = (TextView) view.findViewById(R.id.tv_start_time);
            tvDuration = (TextView) view.findViewById(R.id.tv_total_time);
            ivPre = (ImageView) view.findViewById(R.id.iv_pre);
            ivNext = (ImageView) view.findViewById(R.id.iv_next);
            ivPlay = (ImageView) view.findViewById(R.id.iv_play);
        }
    }

    public void showDialog() {
        // The dialog is created once and reused. Its buttons use listener, which merges the beans
        // stored by the last drop.
        if (null == mDialog) {
            mDialog = new Dialog(mContext, R.style.draw_dialog);
            mDialog.setContentView(R.layout.dialog_group);
            TextView tvYes = (TextView) mDialog.findViewById(R.id.btn_yes);
            TextView tvNO = (TextView) mDialog.findViewById(R.id.btn_no);
            tvYes.setOnClickListener(listener);
            tvNO.setOnClickListener(listener);
        }
        mDialog.show();
    }

    class OnPlayClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SpeakerGroup bean = (SpeakerGroup) v.getTag();
            // The icon's selected state stands for playing. A selected icon sends pause, otherwise
            // play, and the state flips only if the device was found.
            boolean isPlay = v.isSelected();
            FplayDevice dev = FplayDeviceMng.getInstance().getDeviceByDid(bean.did);
            LogUtils.d(SpeakerAdapter.class, "did is :" + bean.did);
            if (null != dev) {
                if (isPlay)
                    dev.cmdPauseMedia();
                else
                    dev.cmdPlayMedia();
                v.setSelected(!isPlay);
            }
        }
    }

    class OnPrevClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SpeakerGroup bean = (SpeakerGroup) v.getTag();
            FplayDevice dev = FplayDeviceMng.getInstance().getDeviceByDid(bean.did);
            // Only acts when the group has more than one track. The new index is idx - 1, clamped
            // at 0, so idx 0 stays 0.
            if ((null != dev) && (1 < bean.total)) {
                int idx = bean.idx - 1;
                idx = Math.max(0, idx);
                dev.cmdPlayByIndex(idx);
            }
        }
    }

    class OnNextClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SpeakerGroup bean = (SpeakerGroup) v.getTag();
            FplayDevice dev = FplayDeviceMng.getInstance().getDeviceByDid(bean.did);
            if ((null != dev) && (1 < bean.total)) {
                int idx = bean.idx;
                // The index is incremented and clamped to total. For example, idx 2 with total 5
                // sends 3, and idx 4 with total 5 sends 5.
                idx = Math.min(bean.total, ++idx);
                dev.cmdPlayByIndex(idx);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean isTouch) {
        // Reports only while the user is dragging, not when a bind sets the progress. The check
        // compares the time since the last report: changes at 1000 ms and 1100 ms, with 1000
        // reported, skip the second one since 100 is not over 250, but a change at 1300 ms is
        // reported.
        if (isTrackingStarted) {
            LogUtils.i(SpeakerAdapter.class, "onProgressChanged");
            int position = (int) sb.getTag();
            if (lastSeekTime == -1) {
                lastSeekTime = System.currentTimeMillis();
            } else {
                if (System.currentTimeMillis() - lastSeekTime > SEEK_TIME_DELAY) {
                    back.stopRefreshUI();
                    // Only single speakers report volume while dragging. A group's timeline is
                    // reported once, on release, in onStopTrackingTouch.
                    if (mSpeakerList.get(position).type == 0)
                        back.onVolumeChange(position, progress);
                    lastSeekTime = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        LogUtils.i(SpeakerAdapter.class, "start tracking ");
        Log.d(TAG, "set ptr disable 91");
        back.stopRefreshUI();
        isTrackingStarted = true;
        isLongPressEnable = false;
        isViewDragEnable = false;
        // Stops the parent from taking over the touch, so dragging the bar is not turned into a
        // list scroll or pull gesture.
        seekBar.getParent().requestDisallowInterceptTouchEvent(true);

    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {
        int position = (int) sb.getTag();
        Log.d(TAG, "set ptr enable");
        setRefreshEnable(true);
        isTrackingStarted = false;
        // Drag and swipe stay off for 500 ms after release, set back by a background thread, so
        // lifting the finger off a bar does not start a long-press drag at once.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                isLongPressEnable = true;
                isViewDragEnable = true;
            }
        });
        thread.start();
        // A group sends its final timeline progress in onTimelineChange's pos argument along with
        // the group's did. A single speaker sends its final volume with its position.
        if (mSpeakerList.get(position) instanceof SpeakerGroup) {
            back.onTimelineChange(sb.getProgress(), mSpeakerList.get(position).did);
        } else {
            back.onVolumeChange(position, sb.getProgress());
        }

    }

    @Override
    public void getBack(SpeakerGroup speakerGroup, long did) {
        if (back != null) {
            // Called by a SpeakerGroup with a member's did. It is forwarded as an item click with
            // no view and position -1.
            back.onItemClick(null, -1, did);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress) {
        int position = (int) seekBar.getTag();
        LogUtils.d(MySpeakerFragment.class, "gruop volume is setting ...");
        if (back != null) {
            // The group's vertical volume bar reports every change with its position tag. Unlike
            // the single-speaker bars, there is no throttle.
            back.onVolumeChange(position, seekBar.getProgress());
        }
    }

    private void setWifiSignal(ImageView ivSignal, int wifiSignal) {
        if (null != ivSignal) {
            // Thresholds: 60 and up shows high, 25 to 59 shows medium, and below 25 shows low. For
            // example, 40 shows medium.
            if (wifiSignal >= 60)
                ivSignal.setImageResource(R.drawable.icon_wifi_signal_h);
            else if (wifiSignal >= 25)
                ivSignal.setImageResource(R.drawable.icon_wifi_signal_m);
            else
                ivSignal.setImageResource(R.drawable.icon_wifi_signal_l);
        }
    }

    /**
     * The list argument is not read. The adapter redraws the list passed to its constructor, so
     * callers must change that list in place first.
     */
    public void UpdataSpeakerMsg(List<SpeakerBean> lst) {
        notifyDataSetChanged();
    }

    /**
     * Set by the drag helper and the seek-bar release through setRefreshEnable.
     */
    private boolean isEnableRefresh;

    public void setRefreshEnable(boolean enable) {
        isEnableRefresh = enable;
    }

}
