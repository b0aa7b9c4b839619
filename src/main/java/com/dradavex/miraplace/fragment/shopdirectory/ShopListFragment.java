/*
 * Shows a scrollable list of shops fetched from the server, or a localized "more shops coming"
 * message when the list is empty. Fragment arguments supply an optional toolbar title and the
 * serialized request parameters. Once the activity is created, a request task is started; its
 * result is stored and drawn by setupContent. A tap on a tagged item opens the shop's detail
 * screen, and the pending request is cancelled when the view is destroyed.
 */
package com.dradavex.miraplace.fragment.shopdirectory;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.adapter.ShopListRecyclerViewAdapter;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragment;

public class ShopListFragment extends BaseTabFragment {
	public static final String TAG = "ShopListFragment";
	
	ProgressBar pb;
	RecyclerView mRecyclerView;
	TextView tvNoShops;
	
	ShopListRecyclerViewAdapter mAdapter;
//===================================================================
//Business Logic, Data Structure
//===================================================================
	
	String title;
	/**
	 * Read from the arguments in onActivityCreated; while it is null no request is ever started.
	 */
	ApiResultClass.GetShopListParams mParams;
	ApiResultClass.ShopListResult mShopListResult;
	
	/**
	 * The most recently started request, kept so that a new getShopList call or onDestroyView can
	 * cancel it.
	 */
	ConnectionManager.GetShopListTask mGetShopListTask;
//===================================================================

	public static BaseControlToolbarFragment newInstance(Bundle bundle) {
		// Arguments are always set, using an empty Bundle when none is given, so the later
		// argument lookups find a Bundle even without caller data.
		BaseControlToolbarFragment f = new ShopListFragment();		
		if(bundle!=null)
			f.setArguments(bundle);
		else
			f.setArguments(new Bundle());
		return f;
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_shop_list;
	}
	
	@Override
	protected void connectViews(View v) {
		pb = v.findViewById(R.id.pb);
		mRecyclerView = v.findViewById(R.id.recyclerview);
		tvNoShops = v.findViewById(R.id.tv_shop_list_no_shops);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments()!=null){
			// A missing "title" key leaves this null, and toolbarTitle then falls back to the
			// localized directory title.
			title = getArguments().getString("title", null);
		}
	}
	
	@Override
	protected void setTextLang() {
		tvNoShops.setText(Language.getString("more_shops_coming", getContext()));
	}
	
	@Override
	protected String toolbarTitle() {
		return (title==null
				?Language.getString("title_directory", getContext())
				:title
				);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getArguments()!=null){
			// The value stored under "GetShopListParams" is cast back to the request type; if the
			// key is absent this gives null and no request is made.
			mParams = (ApiResultClass.GetShopListParams) getArguments().getSerializable("GetShopListParams");
		}
		
		if(mParams!=null){
		getShopList();
		}
	}
//=============================================
// Data Process
//=============================================
	void getShopList(){
		// Requests cancel(true) on the earlier task before a new one replaces it in
		// mGetShopListTask.
		ConnectionManager.GetShopListTask task = mGetShopListTask;
		if(task!=null){
			task.cancel(true);
		}

		task = new ConnectionManager.GetShopListTask(mParams){
			@Override
			public void onPostExecute(ApiResultClass.ShopListResult result) {
				super.onPostExecute(result);
				// A null result or a null shop list leaves the fields and the shown content as
				// they were.
				if(result!=null && result.shops!=null){
					mShopListResult = result;
					setupContent();
				}
			}
		};
		mGetShopListTask = task;
		// The progress bar is handed to the task, which controls it during the request.
		mGetShopListTask.setProgressBar(pb);
		mGetShopListTask.execute();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Views without a tag are ignored; the tag is cast to String and passed to
			// ShopDetailFragment under "id".
			if (v.getTag()!=null){
				String ShopID = (String)v.getTag();

				Bundle b = new Bundle();
				b.putString("id", ShopID);
				pushFragment(ShopDetailFragment.newInstance(b));
			}
		}
	};

//=============================================
// UI
//=============================================
	void setupContent(){
		if(mShopListResult!=null && mShopListResult.shops!=null){

			// An empty list shows the message and makes the list INVISIBLE, so it keeps its layout
			// space, then returns before the adapter is touched.
			if(mShopListResult.shops.size()==0){
				tvNoShops.setVisibility(View.VISIBLE);
				mRecyclerView.setVisibility(View.INVISIBLE);
				return;
			}
			else{
				tvNoShops.setVisibility(View.GONE);
				mRecyclerView.setVisibility(View.VISIBLE);
			}

			// The adapter is built once, with clickListener; later results only replace its data.
			if(mAdapter==null)
				mAdapter = new ShopListRecyclerViewAdapter(getContext(), mShopListResult.shops, clickListener);
			else
				mAdapter.setData(mShopListResult.shops);

			// The layout manager and adapter are set again on every call, and notifyDataSetChanged
			// redraws the rows.
			mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false));
			mRecyclerView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}


//=============================================
// LifeCycle
//=============================================
	@Override
	public void onDestroyView() {
		// The pending request is cancelled when the view goes away, before the superclass tears
		// the view down.
		ConnectionManager.GetShopListTask getShopListTask = mGetShopListTask;
		if(getShopListTask!=null){
			getShopListTask.cancel(true);
		}
		super.onDestroyView();
	}
}
