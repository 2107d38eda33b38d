/*
 * Hosts a search screen with two fragments that take turns in the fl_main container. A search
 * fragment is shown first, and a result fragment is shown when the search text is tapped with
 * non-empty input. Both fragments are created once and kept in fields, so switching back and forth
 * reuses the same instances. The result fragment gets the typed word through its arguments on
 * first use and through putsearchword afterwards.
 */
package com.ixbelia.soundbox.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.ImpowerFragment;
import com.ixbelia.soundbox.ui.fragment.SearchImpowerFragment;
import com.ixbelia.soundbox.utils.ToastSNS;

public class ImpowerActivity extends BaseActivity implements View.OnClickListener {
    private EditText etSearch;
    private SearchImpowerFragment searchFragment;
    private ImpowerFragment impowerFragment;

    /**
     * These tags only select a branch in goToFragmentByTag; they are never passed to the
     * FragmentManager.
     */
    private String SEARCH_TAG = "SearchFragment";
    private String IMPOWER_TAG = "ImpowerFragment";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_impower);
        initView();
        initFragment();
    }

    private void initFragment() {
        goToFragmentByTag(SEARCH_TAG);
    }

    private void initView() {
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        etSearch = (EditText) findViewById(R.id.et_search);
        TextView tvSeacher = (TextView) findViewById(R.id.tv_search_txt);
        ivBack.setOnClickListener(this);
        tvSeacher.setOnClickListener(this);
    }

    /**
     * Trimmed form of the input, whereas goToFragmentByTag passes the untrimmed text.
     */
    public String getSearchWord() {
        return etSearch.getText().toString().trim();
    }

    public void goToFragmentByTag(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        // 开启一个事务
        FragmentTransaction transaction = manager.beginTransaction();
        // An unknown tag adds nothing and commits an empty transaction.
        if (tag.equals(SEARCH_TAG)) {
            if (searchFragment == null) {
                searchFragment = new SearchImpowerFragment();
            }
            // replace removes whatever fragment is in fl_main and adds this one.
            transaction.replace(R.id.fl_main, searchFragment);
            transaction.show(searchFragment);
        } else if (tag.equals(IMPOWER_TAG)) {
            // Arguments are set only on a new instance; an instance that already exists receives
            // the word through putsearchword instead.
            if (impowerFragment == null) {
                impowerFragment = new ImpowerFragment();
                Bundle bundle = new Bundle();
                bundle.putString("search_word", etSearch.getText().toString());
                impowerFragment.setArguments(bundle);
            } else {
                impowerFragment.putsearchword(etSearch.getText().toString());
            }
            transaction.replace(R.id.fl_main, impowerFragment);
            transaction.show(impowerFragment);
        }

        // 提交事务
        transaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_search_txt:
                // The check uses the untrimmed text, so input made only of spaces goes on to the
                // result fragment.
                if (etSearch.getText().toString() == null ||
                        TextUtils.isEmpty(etSearch.getText().toString())) {
                    ToastSNS.show(this,R.string.input_is_empty);
                } else {
                    goToFragmentByTag(IMPOWER_TAG);
                }
                break;
            default:
                break;
        }
    }
}
