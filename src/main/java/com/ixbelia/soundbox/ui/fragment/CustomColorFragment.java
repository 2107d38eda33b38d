/*
 * Lets the user pick one of eight colour circles and set its colour from the RGB image callback.
 * On confirm it appends the set colours as a new comma-separated group to the "colors" entry of
 * the "user_color" preferences, and a matching "250" to the "times" entry, each group separated by
 * ';', then goes back.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.view.ColorView;
import com.ixbelia.soundbox.widget.RGBImageView;

/**
 * 设置灯光
 */
public class CustomColorFragment extends BaseFragment {

    private RGBImageView rgb;
    private ColorView[] cvs;
    private Button btnConfirm;
    /**
     * Index of the circle that receives picked colours; it starts at 0, so picks made before any
     * tap go to the first circle.
     */
    private int index;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_color,container,false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(view,MODE_TEXT, R.string.custom_color);
        rgb = (RGBImageView) view.findViewById(R.id.iv_rgb);

        ColorView cv1 = (ColorView) view.findViewById(R.id.color1);
        ColorView cv2 = (ColorView) view.findViewById(R.id.color2);
        ColorView cv3 = (ColorView) view.findViewById(R.id.color3);
        ColorView cv4 = (ColorView) view.findViewById(R.id.color4);
        ColorView cv5 = (ColorView) view.findViewById(R.id.color5);
        ColorView cv6 = (ColorView) view.findViewById(R.id.color6);
        ColorView cv7 = (ColorView) view.findViewById(R.id.color7);
        ColorView cv8 = (ColorView) view.findViewById(R.id.color8);
        cvs = new ColorView[]{cv1,cv2,cv3,cv4,cv5,cv6,cv7,cv8};
        btnConfirm = (Button) view.findViewById(R.id.btn_confirm);


        //点击选中要设置颜色的圆
        for (int i = 0; i < cvs.length; i++) {
            ColorView cv = cvs[i];
            // The tag holds the circle's index in cvs, read back on click to select it.
            cv.setTag(i);
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TextView) v).setText("");
                    CustomColorFragment.this.index = (int) v.getTag();
                }
            });
        }

        rgb.setOnImageRGB(new RGBImageView.OnImageCallBack() {
            @Override
            public void getRGB(int rgb) {
                // Each colour reported by the image is written into the currently selected circle,
                // replacing its previous colour.
                cvs[CustomColorFragment.this.index].setCircleColor(rgb);
            }
        });
        //设置创建好的灯光
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = getContext().getSharedPreferences("user_color", Context.MODE_PRIVATE);
                // The literal "null" serves as the default when nothing is stored, so the first
                // save writes its group without a leading ';'.
                String savedColors = preferences.getString("colors", "null");
                StringBuilder colorsSb = new StringBuilder();
                if (!"null".equals(savedColors)) {
                    colorsSb.append(savedColors);
                    colorsSb.append(";");
                }
                for (int i = 0; i < cvs.length; i++) {
                    // Circles whose colour is -1 are left out; if all eight are set, the group
                    // reads "c1,c2,...,c8" with no trailing comma after the last.
                    if (cvs[i].getCircleColor() != -1) {
                        if (i == cvs.length - 1) {
                            colorsSb.append(""+cvs[i].getCircleColor());
                        } else {
                            colorsSb.append(cvs[i].getCircleColor() + ",");
                        }
                    }
                }
                String savedTimes = preferences.getString("times", "null");
                StringBuilder timesSb = new StringBuilder();
                if (!"null".equals(savedTimes)){
                    timesSb.append(savedTimes);
                    timesSb.append(";");
                }
                // One "250" is added per confirm, so the n-th entry of "times" lines up with the
                // n-th colour group: after two confirms it is "250;250".
                timesSb.append("250");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("colors",colorsSb.toString());
                editor.putString("times",timesSb.toString());
                // commit writes synchronously, so the values are stored before the screen is left.
                editor.commit();
                getContext().onBackPressed();
            }
        });
    }
}
