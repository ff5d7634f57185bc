/*
 * Shows the fans of another user in a paged list, where the viewer can follow or unfollow each fan
 * or open that fan's profile. The target user's id comes from the "userId" intent extra. A
 * pull-down or scroll triggers requestData, which asks for "otherUser.fans.list". parseData fills
 * mData, and the inner FollowFansAdapter draws rows from that same list. Tapping a row's follow
 * button runs startFollow: it flips that fan's status at once, then changes the logged-in user's
 * follow count once the server reports success.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.FollowFans;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TaFansActivity extends DldqActivity {

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private FollowFansAdapter mAdapter;

    /**
     * Shared by the activity and its adapter: parseData writes to it and getView, getCount and the
     * item click read it, so it must only change on the UI thread before notifyDataSetChanged.
     */
    private List<FollowFans> mData = new ArrayList<FollowFans>();

    /**
     * Next page to fetch; pull-down resets it to 1, and each page that returns rows moves it up by
     * one.
     */
    private int currentPage = 1;

    /**
     * Id of the user whose fans are listed, read from the intent; the logged-in user is sent
     * separately as "userId" in requests.
     */
    private String userId;

    private Drawable mNormalDrawable;
    private Drawable mPressedDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dldq_follow_fans_layout);
        mContext = this;

        // Both backgrounds are loaded once, before initViews, because every row shares them when
        // getView shows the follow state.
        mNormalDrawable = getResources().getDrawable(R.drawable.bt_add_label);
        mPressedDrawable = getResources().getDrawable(R.drawable.btn_followed_bg);

        initViews();
    }

    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
        mBackBtn.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
        mTitle.setText(R.string.ta_fans_str);
        mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
        mNextView.setVisibility(View.GONE);

        userId = getIntent().getStringExtra("userId");

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.my_follow_fans_list);
        mPullToRefreshListView.setPullLoadEnabled(false);
        mPullToRefreshListView.setScrollLoadEnabled(true);
        mListView = mPullToRefreshListView.getRefreshableView();
        mAdapter = new FollowFansAdapter(mContext);
        mListView.setAdapter(mAdapter);

        mListView.setDivider(null);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes mData directly, and the fan's id is passed as a
                // string extra to the profile screen.
                FollowFans followFans = mData.get(position);
                Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
                intent.putExtra("userId", followFans.getUserId() + "");
                mContext.startActivity(intent);
            }
        });

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always starts again from page 1. Scroll-up keeps the current page,
                // which parseData has already advanced past the last page it loaded.
                currentPage = 1;
                requestData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData();
            }
        });

        setLastUpdateTime();
        // Triggers the first load in code through the pull-down listener above, so the list starts
        // from page 1.
        mPullToRefreshListView.doPullRefreshing(true, 500);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.dldq_actionbar_back:
                finish();
                break;
        }
    }

    private void requestData() {
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("otherUserId", userId);
        params.put("currentPage", currentPage + "");
        params.put("method", "otherUser.fans.list");
        RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
            @Override
            public void onDataLoaded(String data) {
                // A null reply leaves the list and page number as they were and only closes the
                // spinners.
                if (data != null) {
                    parseData(data);
                } else {
                    resetPullView();
                }
            }
        });
    }

    private void parseData(String data) {
        Result result = DldqUtils.parseResult(this, data);
        boolean success = result.isSuccess();
        // When the request fails, the server message is shown as a toast and the spinners are
        // closed.
        if (success) {
            Gson gson = new Gson();
            try {
                JSONArray dataArray = new JSONArray(result.getData());
                int len = dataArray.length();
                // Page 1 replaces the list, also when it comes back empty; an empty page keeps the
                // page number, so a later scroll retries the same page.
                if (currentPage == 1) {
                    mData.clear();
                }
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        // Each element is turned back into JSON text and mapped onto FollowFans by
                        // Gson. For example, page 1 with 3 fans clears the list, adds 3 rows and
                        // sets currentPage to 2.
                        FollowFans fans = gson.fromJson(dataArray.get(i).toString(), FollowFans.class);
                        mData.add(fans);
                    }
                    currentPage++;
                }
                mAdapter.notifyDataSetChanged();
                resetPullView();
                // An empty list after page 1 shows a toast saying this user has no fans yet.
                if (mData.size() == 0) {
                    DldqUtils.makeToastMsg(mContext, "TA暂无粉丝").show();
                }
                // The refresh time is stored only when a reply parses without error, so the label
                // shows the last good load.
                PreferenceUtils.getInstance(mContext).setTaFansLastRefreshTime();
                setLastUpdateTime();
            } catch (JSONException e) {
                e.printStackTrace();
                resetPullView();
            }

        } else {
            DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
            resetPullView();
        }
    }

    private void resetPullView() {
        mPullToRefreshListView.onPullDownRefreshComplete();
        mPullToRefreshListView.onPullUpRefreshComplete();
        // More data is always reported as available, so scrolling to the end still sends a request
        // after an empty page.
        mPullToRefreshListView.setHasMoreData(true);
    }

    private void setLastUpdateTime() {
        long time = PreferenceUtils.getInstance(mContext).getTaFansLastRefreshTime();
        String text = DldqUtils.getTimeFormat(mContext, time);
        mPullToRefreshListView.setLastUpdatedLabel(text);
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView avatar;
        ImageView authenticate;
        TextView nickName;
        View isBuyer;
        TextView follow;
    }

    class FollowFansAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        FollowFansAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when the list has none to recycle; otherwise the holder
            // from the recycled row's tag is reused.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.follow_fans_item, null);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.follow_fans_avatar);
                viewHolder.authenticate = (ImageView) convertView.findViewById(R.id.follow_fans_authenticate);
                viewHolder.nickName = (TextView) convertView.findViewById(R.id.follow_fans_nickname);
                viewHolder.isBuyer = convertView.findViewById(R.id.follow_fans_is_buyer);
                viewHolder.follow = (TextView) convertView.findViewById(R.id.follow_fans_follow);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            FollowFans fans = mData.get(position);

            ImageLoader.getInstance().displayImage(fans.getAvatar(), viewHolder.avatar);

            viewHolder.nickName.setText(fans.getNickName());

            int type = fans.getRoleType();

            // Role 1 hides both badges, 2 shows only the buyer badge, and 3 shows both the buyer
            // and the verified badge.
            if (type == 1) {
                viewHolder.isBuyer.setVisibility(View.GONE);
                viewHolder.authenticate.setVisibility(View.GONE);
            } else if (type == 2) {
                viewHolder.isBuyer.setVisibility(View.VISIBLE);
                viewHolder.authenticate.setVisibility(View.GONE);
            } else if (type == 3) {
                viewHolder.isBuyer.setVisibility(View.VISIBLE);
                viewHolder.authenticate.setVisibility(View.VISIBLE);
            }

            // The fan's id is turned into a string so it can be compared with the logged-in user's
            // id; the viewer's own row hides the follow button.
            if (String.valueOf(fans.getUserId()).equals(DldqApplication.getInstance().getLoginUser().getUserId())) {
                // 自己，关注隐藏
                viewHolder.follow.setVisibility(View.GONE);
            } else {
                viewHolder.follow.setVisibility(View.VISIBLE);

                int state = fans.getFollowStatus();
                // The click listener is set again each time a row is bound, so a recycled row acts
                // on the fan it now shows, not on the fan it showed before.
                setFollowClick(viewHolder.follow, fans);

                // Status 0 shows the follow label on the normal background, and status 1 shows the
                // followed label on the followed background.
                if (state == 0) {
                    viewHolder.follow.setText(R.string.follow_str);
                    viewHolder.follow.setBackground(mNormalDrawable);
                } else if (state == 1) {
                    viewHolder.follow.setText(R.string.has_followed_str);
                    viewHolder.follow.setBackground(mPressedDrawable);
                }
            }
            return convertView;
        }

        /**
         * The click captures this fan object, and startFollow changes that object in mData
         * directly.
         */
        private void setFollowClick(final TextView follow, final FollowFans fans) {
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFollow(fans);
                }
            });
        }

        private void startFollow(FollowFans fans) {
            // The status is read before the request and kept in a final local, so the callback
            // adjusts the count for the action taken even though the status has been flipped by
            // then.
            final boolean isFollowed = fans.getFollowStatus() == 1;

            RequestParams params = RequestUtil.getParams();
            params.put("userId", getLoginUser().getUserId());
            params.put("followUserId", fans.getUserId() + "");
            // The request method depends on the current status: a followed fan is unfollowed,
            // otherwise followed.
            params.put("method", isFollowed ? "user.follow.cancel" : "user.follow.add");
            RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
                @Override
                public void onDataLoaded(String data) {
                    if (data != null) {
                        Result result = DldqUtils.parseResult(TaFansActivity.this, data);
                        boolean success = result.isSuccess();
                        if (success) {
                            User user = getLoginUser();
                            // The follow count is stored as a string and adjusted by one. For
                            // example, "5" becomes "4" after an unfollow, or "6" after a follow.
                            int cnt = Integer.valueOf(user.getFollowCount());
                            user.setFollowCount((isFollowed ? cnt - 1 : cnt + 1) + "");
                        }
                    }
                }
            });
            // The status is flipped and the list redrawn right after the request is sent, without
            // waiting for the reply.
            fans.setFollowStatus(isFollowed ? 0 : 1);
            notifyDataSetChanged();
        }
    }
}
