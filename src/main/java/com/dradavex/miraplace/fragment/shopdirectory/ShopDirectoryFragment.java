/*
 * Shows a shop directory with a Shopping tab and a Dining tab, each holding an auto-scrolling hot
 * shops strip and a list of categories, plus a search box. A tab click sets the static
 * isShowingDiningTab and calls setupTabView, which restyles the tabs and either redraws that tab's
 * cached directory or fetches it with getShopDirectory; results flow through setupContent into
 * setupHotShops and setupShopCategory. Category taps, hot shop taps and the keyboard search action
 * push ShopListFragment or ShopDetailFragment. A Timer scrolls the hot shops strip by one pixel
 * every 15 ms while the fragment is resumed, and onPause and onDestroyView stop it.
 */
package com.dradavex.miraplace.fragment.shopdirectory;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.adapter.HotShopsRecyclerViewAdapter;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragment;
import com.dradavex.miraplace.utils.Utility;
import com.dradavex.miraplace.widget.SearchBox;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ShopDirectoryFragment extends BaseTabFragment {
    public static final String TAG = "ShopDirectoryFragment";




    ProgressBar pb;
    ScrollView svDirectory;
    SearchBox mSearchBox;
    ImageView ivSearchOverlay;
    LinearLayout llTabs;
    TextView tvTabShopping;
    TextView tvTabDining;


    ImageView ivTabShoppingShader;
    ImageView ivTabDiningShader;
    TextView tvLabelHotShops;
    TextView tvLabelShopCats;
    LinearLayout llShopCategory;

    /**
     * Static, so the chosen tab is shared by all instances and a recreated fragment opens on the
     * last tab used; the tab click listeners set it before calling setupTabView.
     */
    static boolean isShowingDiningTab;

    RecyclerView mRecyclerViewHotShops;

    ConnectionManager.GetShopDirectoryTask mGetShopDirectoryTask;

    /**
     * One cached result per tab; null means not loaded yet, which makes the show methods fetch
     * instead of redraw.
     */
    ApiResultClass.ShopDirectoryResult mShoppingDirectory;
    ApiResultClass.ShopDirectoryResult mDiningDirectory;
    HotShopsRecyclerViewAdapter mHotShopsRecyclerViewAdapter;

    /**
     * Non-null exactly while auto-scroll is scheduled; startTimer and stopTimer both use this as
     * their guard.
     */
    Timer hotShopTimer;

    public static BaseControlToolbarFragment newInstance(Bundle bundle) {
        BaseControlToolbarFragment fragment;
        fragment = new ShopDirectoryFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    @Override
    protected void connectViews(View v) {
        pb = v.findViewById(R.id.pb);
        svDirectory = v.findViewById(R.id.sv_directory);
        mSearchBox = v.findViewById(R.id.search_box);
        ivSearchOverlay = v.findViewById(R.id.iv_search_overlay);
        llTabs = v.findViewById(R.id.ll_tab_shop_directory);
        tvTabShopping = v.findViewById(R.id.tv_tab_shopping);
        tvTabDining = v.findViewById(R.id.tv_tab_dining);
        ivTabShoppingShader = v.findViewById(R.id.iv_tab_shopping_shader);
        ivTabDiningShader = v.findViewById(R.id.iv_tab_dining_shader);

        tvLabelHotShops = v.findViewById(R.id.tv_label_directory_hot_shops);
        tvLabelShopCats = v.findViewById(R.id.tv_label_directory_shop_category);
        mRecyclerViewHotShops = v.findViewById(R.id.recyclerview);

        llShopCategory = v.findViewById(R.id.ll_directory_shop_category);

        tvTabShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingDiningTab = false;
                setupTabView();
            }
        });

        tvTabDining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingDiningTab = true;
                setupTabView();
            }
        });

        // The tap clears the search text and its focus, moves focus to the tabs, and hides the
        // overlay and the keyboard; returning true consumes the touch so it does not reach the
        // views beneath.
        ivSearchOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    mSearchBox.getEditText().setText("");
                    mSearchBox.getEditText().clearFocus();
                    llTabs.requestFocus();
                    view.setVisibility(View.GONE);
                    Utility.hideSoftKeyboard(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    @Override
    protected int leftButtonRes() {
        return 0;
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_directory", getContext());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_shop_directory;
    }

    @Override
    protected void setTextLang() {
        tvTabShopping.setText(Language.getString("shopping", getContext()));
        tvTabDining.setText(Language.getString("dining", getContext()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both caches are cleared so each new view loads fresh data; initSearchBox runs before
        // setupTabView, which may start a load.
        mShoppingDirectory = null;
        mDiningDirectory = null;
        initSearchBox();
        setupTabView();
    }

    void setupContent(ApiResultClass.ShopDirectoryResult result) {
        // Scrolls back to the top so a tab switch shows the new content from its start.
        svDirectory.smoothScrollTo(0, 0);
        setupHotShops(result.hotShops);
        setupShopCategory(result.categories);
    }

    void initSearchBox() {
        mSearchBox.setPlaceHolderText(Language.getString("search", getContext()));
        mSearchBox.setOverlay(ivSearchOverlay, llTabs);
        ivSearchOverlay.setVisibility(View.GONE);
        mSearchBox.getEditText().setText("");
        mSearchBox.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action starts a search and is reported as handled;
                // any other action returns false and falls through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });
    }

    void doSearch() {
        // The trimmed text becomes the search term, and the two filters before it are passed as
        // null.
        String searchTextInput = mSearchBox.getEditText().getText().toString().trim();
        final ApiResultClass.GetShopListParams param = new ApiResultClass.GetShopListParams(
                Preferences.getUDID(getContext()),
                null,
                null,
                searchTextInput,
                Language.getLanguage(getContext()));

        Bundle b = new Bundle();
        b.putSerializable("GetShopListParams", param);
        pushFragment(ShopListFragment.newInstance(b));
    }

    void setupTabView() {
        // The shader is made visible on whichever tab is not active and hidden on the active one.
        if (isShowingDiningTab) {
            tvTabShopping.setSelected(false);
            ivTabShoppingShader.setVisibility(View.VISIBLE);
            tvTabDining.setSelected(true);
            ivTabDiningShader.setVisibility(View.INVISIBLE);
            tvLabelShopCats.setText(Language.getString("dining", getContext()));
            tvLabelHotShops.setText(Language.getString("hot_restaurants", getContext()));
            showDiningTab();
        } else {
            tvTabShopping.setSelected(true);
            ivTabShoppingShader.setVisibility(View.INVISIBLE);
            tvTabDining.setSelected(false);
            ivTabDiningShader.setVisibility(View.VISIBLE);
            showShoppingTab();
            tvLabelShopCats.setText(Language.getString("shopping", getContext()));
            tvLabelHotShops.setText(Language.getString("hot_shops", getContext()));
        }
    }


    void showShoppingTab() {
        // Fetches when nothing is cached for shopping; otherwise redraws from the cache without a
        // request.
        if (mShoppingDirectory == null) {
            getShopDirectory();
        } else {
            setupContent(mShoppingDirectory);
        }
    }

    void showDiningTab() {
        if (mDiningDirectory == null) {
            getShopDirectory();
        } else {
            setupContent(mDiningDirectory);
        }
    }

    void setupHotShops(ArrayList<ApiResultClass.IdNameAndImageUrlItem> hotShopItems) {
        // A null or empty list hides the strip and leaves the adapter and timer unchanged.
        if (hotShopItems == null || hotShopItems.size() == 0) {
            mRecyclerViewHotShops.setVisibility(View.GONE);
        } else {
            mRecyclerViewHotShops.setVisibility(View.VISIBLE);
            if (mHotShopsRecyclerViewAdapter == null) {
                mHotShopsRecyclerViewAdapter = new HotShopsRecyclerViewAdapter(getContext(), hotShopItems, mHotShopClickListener);
            } else {
                mHotShopsRecyclerViewAdapter.setData(hotShopItems);
            }

            mRecyclerViewHotShops.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            // Records the strip's scroll state so the timer skips its nudge while the user drags
            // or a fling settles.
            mRecyclerViewHotShops.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    hotShopScrollState = newState;
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                }
            });

            if (hotShopItems.size() > 0) {
                // Starts near the middle of the int range at a multiple of the list size, leaving
                // room to scroll far in both directions; for example, size 4 gives 1073741823 -
                // 1073741823 % 4 = 1073741820.
                mRecyclerViewHotShops.getLayoutManager().scrollToPosition(Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % hotShopItems.size());
            } else {
                mRecyclerViewHotShops.getLayoutManager().scrollToPosition(0);
            }

            mRecyclerViewHotShops.setAdapter(mHotShopsRecyclerViewAdapter);
            mHotShopsRecyclerViewAdapter.notifyDataSetChanged();

            // startTimer does nothing while a timer exists, so stopping first forces a fresh
            // schedule. A paused screen starts it in onResume.
            stopTimer();
            if (isResumed()) {
                startTimer();
            }
        }
    }

    public void startTimer() {
        // Only one timer runs at a time; a call while one exists does nothing.
        if (hotShopTimer == null) {
            hotShopTimer = new Timer();

            // Fires at once and then every 15 ms; each tick posts to the UI thread, since views
            // may only be touched there, and moves the strip 1 px only while it is idle and the
            // view and adapter still exist.
            hotShopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (hotShopScrollState == RecyclerView.SCROLL_STATE_IDLE && mRecyclerViewHotShops != null && mHotShopsRecyclerViewAdapter != null) {
                                mRecyclerViewHotShops.scrollBy(1, 0);
                            }
                        }
                    });
                }
            }, 0L, 15L);
        }
    }

    /**
     * Updated by the scroll listener added in setupHotShops; it starts idle so auto-scroll can run
     * before any touch.
     */
    int hotShopScrollState = RecyclerView.SCROLL_STATE_IDLE;

    public void stopTimer() {
        // Cancelling stops further ticks, and clearing the field lets the next startTimer create a
        // new timer.
        if (hotShopTimer != null) {
            hotShopTimer.cancel();
            hotShopTimer = null;
        }
    }

    void setupShopCategory(ArrayList<ApiResultClass.IdNameAndImageUrlItem> categories) {
        // Old rows are removed first, so a tab switch replaces the categories instead of appending
        // to them.
        llShopCategory.removeAllViews();
        for (int i = 0; i < categories.size(); i++) {
            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_directory_shop_category, null);
            ImageView iv = item.findViewById(R.id.iv_directory_category);
            Glide.with(getContext()).load(categories.get(i).imageURL).into(iv);
            TextView tv = item.findViewById(R.id.tv_directory_category);
            tv.setText(categories.get(i).name);
            llShopCategory.addView(item);
            // tag from btn Category click to rl_item inside the item view for clickListener
            item.findViewById(R.id.rl_item_container_shop_directory).setTag(i);
            // The same listener serves both categories and hot shops and tells them apart by view
            // id.
            item.findViewById(R.id.rl_item_container_shop_directory).setOnClickListener(mHotShopClickListener);
        }
    }

    View.OnClickListener mHotShopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The category container carries an Integer position tag and the hot shop container
            // carries a String shop id tag.
            switch (v.getId()) {
                case R.id.rl_item_container_shop_directory:
                    int categoryPosition = (int) v.getTag();
                    ArrayList<ApiResultClass.IdNameAndImageUrlItem> categoryArrayList;
                    // Stops if the active tab's directory has not loaded, so a tap on rows still
                    // left from the other tab does nothing until the new data arrives.
                    if ((isShowingDiningTab ? mDiningDirectory : mShoppingDirectory) == null) break;
                    if (isShowingDiningTab) {
                        categoryArrayList = mDiningDirectory.categories;
                    } else {
                        categoryArrayList = mShoppingDirectory.categories;
                    }
                    String categoryId = categoryArrayList.get(categoryPosition).id;
                    final ApiResultClass.GetShopListParams param = new ApiResultClass.GetShopListParams(
                            Preferences.getUDID(getContext()),
                            null,
                            categoryId,
                            null,
                            Language.getLanguage(getContext()));
                    Bundle b = new Bundle();
                    b.putSerializable("GetShopListParams", param);
                    // The category name is passed along as the title of the shop list.
                    String title = categoryArrayList.get(categoryPosition).name;
                    b.putString("title", title);
                    pushFragment(ShopListFragment.newInstance(b));
                    break;
                case R.id.rl_item_container:
                    String shopID = (String) v.getTag();
                    Bundle b_ = new Bundle();
                    b_.putString("id", shopID);
                    pushFragment(ShopDetailFragment.newInstance(b_));
                    break;
            }
        }
    };

    void getShopDirectory() {
        if (mGetShopDirectoryTask != null) {
            mGetShopDirectoryTask.cancel(true);
        }
        // Captures the tab at request time, so the result is cached under the tab it was asked for
        // even if the user switches tabs meanwhile.
        final boolean forDining = isShowingDiningTab;
        (mGetShopDirectoryTask = new ConnectionManager.GetShopDirectoryTask(
                new ApiResultClass.GetShopDirectoryParams(
                        Language.getLanguage(getContext()),
                        Preferences.getUDID(getContext()),
                        !isShowingDiningTab)
        ) {
            @Override
            public void onPostExecute(ApiResultClass.ShopDirectoryResult shopDirectoryResult) {
                super.onPostExecute(shopDirectoryResult);
                // Does nothing once the fragment has no context; a null result leaves the cache
                // empty, so the next visit to that tab fetches again.
                if (getContext() != null) {
                    if (shopDirectoryResult != null) {
                        if (forDining) {
                            mDiningDirectory = shopDirectoryResult;
                        } else {
                            mShoppingDirectory = shopDirectoryResult;
                        }
                        // Draws only if the user is still on the tab this result belongs to;
                        // otherwise the result is just cached for later.
                        if (forDining == isShowingDiningTab) setupContent(shopDirectoryResult);
                    }
                }
            }
        }).setProgressBar(pb);
        mGetShopDirectoryTask.execute();
    }

    public void removeSearchOverlay() {
        // The null check covers calls made before connectViews has run.
        if (mSearchBox != null) {
            mSearchBox.removeOverlay();
        }
    }

    @Override
    public void onPause() {
        // Stops auto-scroll so the timer does not keep posting while the screen is not in front.
        stopTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stopping first forces a fresh schedule; the search text is cleared so that returning
        // from a search shows an empty box.
        stopTimer();
        startTimer();
        mSearchBox.getEditText().setText("");
    }

    @Override
    public void onDestroyView() {
        // The pending load and the timer are stopped before the category rows are removed and the
        // view references are dropped.
        if (mGetShopDirectoryTask != null) {
            mGetShopDirectoryTask.cancel(true);
        }
        stopTimer();
        llShopCategory.removeAllViews();
        ivTabShoppingShader = null;
        ivTabDiningShader = null;
        llShopCategory = null;
        Utility.hideSoftKeyboard(getActivity());
        super.onDestroyView();
    }
}
