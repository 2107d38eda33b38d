/*
 * Shows a four-column grid of colour swatches for one device and sends the tapped colour to it.
 * The input data is the device id as a string, matched against FplayDeviceMng's device list.
 * Swatch drawables and entries in colors pair up by index. The final grid tile has no colour
 * entry, so tapping it sends nothing. A tap splits the colour into red, green and blue, sends them
 * with cmdAdjustColor, and then calls cmdLightMode.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.soundbox.adapter.ColorLightAdapter;
import com.ixbelia.soundbox.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ColorLightFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private ColorLightAdapter adapter;

    private FplayDevice device;

    private List<Integer> list;
    /**
     * Packed ARGB colour ints, 16 entries, at the same indices as the first 16 drawables in list.
     */
    private int colors[] = {
            -643538,
            -280535,
            -12779971,
            -12345089,
            -21522,
            -8916482,
            -5170433,
            -14475290,
            -13765014,
            -266453,
            -1342,
            -13765014,
            -15160222,
            -13996037,
            -3006945,
            -7602364,
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_color_light, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, MODE_TEXT, R.string.color);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));

        // The input data must be a String holding a decimal int. Otherwise the cast or the parse
        // throws.
        int showDevice = Integer.parseInt((String) getInputData());
        List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();

        // Takes the first device whose did matches. If none matches, device stays null and every
        // tap is ignored.
        for (FplayDevice device : mDeviceList) {
            if (device.getDid() == showDevice) {
                this.device = device;
                break;
            }
        }

        // The insertion order sets the grid order: 16 colour swatches followed by a 17th tile at
        // position 16.
        list = new ArrayList<>();
        list.add(R.drawable.light_color_shape1);
        list.add(R.drawable.light_color_shape2);
        list.add(R.drawable.light_color_shape3);
        list.add(R.drawable.light_color_shape4);
        list.add(R.drawable.light_color_shape5);
        list.add(R.drawable.light_color_shape6);
        list.add(R.drawable.light_color_shape7);
        list.add(R.drawable.light_color_shape8);
        list.add(R.drawable.light_color_shape9);
        list.add(R.drawable.light_color_shape10);
        list.add(R.drawable.light_color_shape11);
        list.add(R.drawable.light_color_shape12);
        list.add(R.drawable.light_color_shape13);
        list.add(R.drawable.light_color_shape14);
        list.add(R.drawable.light_color_shape15);
        list.add(R.drawable.light_color_shape16);
        list.add(R.drawable.icon_light_bg_more);

        adapter = new ColorLightAdapter(getContext(), list);
        recyclerView.setAdapter(adapter);

        adapter.setOnCallBack(new ColorLightAdapter.CallBack() {
            @Override
            public void onClick(int position) {
                // Both the missing-device case and the position-16 tile fall through this check.
                // For position 0, Color.red, green and blue extract bits 16–23, 8–15 and 0–7 of
                // colors[0].
                if (device != null && position < colors.length) {
                    int r = Color.red(colors[position]);
                    int g = Color.green(colors[position]);
                    int b = Color.blue(colors[position]);
                    device.cmdAdjustColor(r, g, b, 47, 47);
                    device.cmdLightMode(0, null);
                }
            }
        });
    }
}
