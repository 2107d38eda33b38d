/*
 * Switches between two speaker child fragments shown in R.id.rl_speaker, using the activity's
 * support fragment manager. A tap on ivDevice runs a two-part flip: anim turns the icon from 0 to
 * 80 degrees and, when it ends, starts animator, which runs from 280 to 360 and swaps the
 * fragments and the icon when it starts. isMyDevice tracks which fragment is showing, and each
 * registered CallBack is told which fragment became visible. Icon images are picked per language
 * through isChina.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LanguageUtils;

import java.util.ArrayList;
import java.util.List;

public class SpeakerFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener,View.OnClickListener {
    private final static int MESSAGE_SHOW_BOTTOM_VIEW = 0x100;
	private static final int MESSAGE_HIDE_BOTTOM_VIEW = 0x101;
    private String TAG = "SpeakerFragment";
    private Fragment mySpeaker ;
    private Fragment otherSpeaker ;
    private GestureDetectorCompat gestureDetector;
    private ImageView ivDevice;
	/**
	 * True while mySpeaker is showing; toggled only by the flip animation.
	 */
	private boolean isMyDevice = true;
	private ObjectAnimator anim;
	private ObjectAnimator animator;
	private boolean isChina;
	/**
	 * Listeners told about each flip; the list is created on the first setOnBack call.
	 */
	private List<CallBack> backs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speaker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    	// isChina is true when LanguageUtils.isZh returns 0; it selects the ch or en icon set.
    	isChina = LanguageUtils.isZh(getContext())==0;
        ivDevice = (ImageView) view.findViewById(R.id.iv_device);
        // mySpeaker is added at once; otherSpeaker is created only on the first switch to it.
        mySpeaker = new MySpeakerFragment();
        ((MySpeakerFragment) mySpeaker).setMainFramgemnt(this);
        FragmentTransaction bt = getActivity().getSupportFragmentManager().beginTransaction();
        bt.add(R.id.rl_speaker, mySpeaker);
        bt.show(mySpeaker);
        bt.commit();
        ivDevice.setOnClickListener(this);
        
        // Second half of the flip. Starting at 280 degrees, 80 short of a full turn, makes the
        // icon come round from the far side after the first half stops at 80. The swap happens
        // when this half starts, while the icon is nearly edge-on.
        animator = ObjectAnimator.ofFloat(ivDevice, "rotationY", 280, 360).setDuration(150);
        animator.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// bt is begun before a possible add transaction but committed after it, so the new
				// fragment's add is queued ahead of the hide and show.
				FragmentTransaction bt = getActivity().getSupportFragmentManager().beginTransaction();
				if(isMyDevice){// 切换到其他设备
					if(otherSpeaker == null){
						otherSpeaker = new OtherSpeakerFragment();
						((OtherSpeakerFragment)otherSpeaker).setMainFrame(SpeakerFragment.this);
						getActivity().getSupportFragmentManager().beginTransaction().add(R.id.rl_speaker, otherSpeaker).commit();
					}
					if(isChina){
						ivDevice.setImageResource(R.drawable.btn_ch_other_device);
					}else{
						ivDevice.setImageResource(R.drawable.btn_en_other_device);
					}
					bt.hide(mySpeaker);
	                bt.show(otherSpeaker);
	                // Callbacks receive the fragment being shown, not the one being hidden.
	                if(backs != null){
	            		for(int i = 0; i < backs.size(); i++){
	            			backs.get(i).back(otherSpeaker);
	            		}
	            	}
				}else{// 切换到我的设备
					if(isChina){
						ivDevice.setImageResource(R.drawable.btn_ch_my_device);
					}else{
						ivDevice.setImageResource(R.drawable.btn_en_my_device);
					}
					bt.hide(otherSpeaker);
	                bt.show(mySpeaker);
	                if(backs != null){
	            		for(int i = 0; i < backs.size(); i++){
	            			backs.get(i).back(mySpeaker);
	            		}
	            	}
				}
				// Toggled only after the swap, so inside the branches above it still names the
				// fragment that was visible before.
				isMyDevice = !isMyDevice;
				bt.commit();
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
        // First half of the flip; its end starts the second half, so one click runs both.
        anim = ObjectAnimator.ofFloat(ivDevice, "rotationY", 0, 80).setDuration(150);
        anim.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				animator.start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
        if(isChina){
        	ivDevice.setImageResource(R.drawable.btn_ch_my_device);
        }else{
        	ivDevice.setImageResource(R.drawable.btn_en_my_device);
        }
    }


	/**
	 * Adds without checking for duplicates, so a callback registered twice is called twice per
	 * flip; there is no removal.
	 */
	public void setOnBack(CallBack back) {
    	if(backs == null){
    		backs = new ArrayList<CallBack>();
    	}
    	backs.add(back);
	}


	/**
	 * Switches by radio button id, with the same lazy creation of otherSpeaker as the flip, but
	 * leaves isMyDevice, the icon and the callbacks untouched.
	 */
	@Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction bt = getActivity().getSupportFragmentManager().beginTransaction();
        switch (checkedId){
            case R.id.rb_my_speaker:
                bt.hide(otherSpeaker);
                bt.show(mySpeaker);
                break;
            case R.id.rb_other_speaker:
                if(otherSpeaker == null){
                    otherSpeaker = new OtherSpeakerFragment();
                    ((OtherSpeakerFragment)otherSpeaker).setMainFrame(this);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.rl_speaker, otherSpeaker).commit();
                }
                bt.hide(mySpeaker);
                bt.show(otherSpeaker);
                break;
        }
        bt.commit();
    }
	
	/**
	 * Receives the child fragment that has just been made visible.
	 */
	public interface CallBack{
		public void back(Fragment fragment);
	}


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_device:
                anim.start();
                break;
        }
    }
}
