/*
 * Shows talking-book categories in a four-column grid and opens TalkingBookListActivity for the
 * tapped category. initCNData runs only when the language check returns 0; it fetches the category
 * list as JSON, drops three categories by name and refreshes TalkingBookAdapter. Any other value
 * calls initENData, which loads nothing.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixbelia.soundbox.adapter.TalkingBookAdapter;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.TalkingBookBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TalkingBookActivity extends HTBaseActivity
{
	private List<TalkingBookBean> list;
	private TalkingBookAdapter adapter;
	private RecyclerView recyclerView;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_talking_book);
		setTitle(3, R.string.talking_book);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		initData();
		setVolumeFlag(true);
		this.forceVolume = true;
	}

	private void initData() {
	    if(LanguageUtils.isZh(getApplicationContext())==0)
	    {
	        initCNData();
        }else
        {
            initENData();
        }
    }

    private void initENData() {
    }

    private void initCNData() {
		list = new ArrayList<>();
		adapter = new TalkingBookAdapter(this, list);
		// Four categories per row.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
		recyclerView.setAdapter(adapter);
		RequestParams params = new RequestParams(ApiUtils.getXmlyCategoryListApi());
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				// A TypeToken keeps the generic element type, which erasure would otherwise lose,
				// so Gson builds TalkingBookBean objects rather than maps.
				Type listType = new TypeToken<LinkedList<TalkingBookBean>>(){}.getType();
				Gson gson=new Gson();
				LinkedList<TalkingBookBean> beans =gson.fromJson(result, listType);
				list.addAll(beans);
				// Walks from the end so removing index i does not shift the entries still to be
				// checked; with five entries, removing index 3 only moves index 4, which was
				// already checked.
				for(int i = list.size() -1;i>=0;i--){
					// Matching uses equals against the literal names, so a category whose name
					// differs in any character is kept.
					if("音乐".equals(list.get(i).getCategory_name()) || "电台".equals(list.get(i).getCategory_name()) || "其他".equals(list.get(i).getCategory_name())){
						list.remove(i);
					}
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {

			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
		// position indexes list after filtering, the same list the adapter was built with; the
		// intent carries that category's name and id.
		adapter.setOnCallback(new TalkingBookAdapter.Callback() {
			@Override
			public void getBack(int position) {
				Intent intent = new Intent(TalkingBookActivity.this, TalkingBookListActivity.class);
				intent.putExtra("category_name", list.get(position).getCategory_name());
				LogUtils.i(TalkingBookActivity.class, "id == " +list.get(position).getId());
				intent.putExtra("id", list.get(position).getId());
				startActivity(intent);
			}
		});
	}

	@Override
	protected String getCloseWarning() {
		return null;
	}
	@Override
	protected int getFragmentContainerId() {
		return 0;
	}
}
