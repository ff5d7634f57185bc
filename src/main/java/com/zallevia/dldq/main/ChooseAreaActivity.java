/*
 * Shows a two-pane picker where the logged-in user chooses a country and then a city, and saves
 * that choice to the server. initData fills a map from each country's list position to its city
 * names. The left list then drives the right one through the shared index mCurrentPos and the map.
 * Tapping a city shows a progress dialog and sends a user.update request carrying the user id and
 * both names. On success the in-memory login user is updated and the screen closes; on failure the
 * server's message is shown and the screen stays open.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqProgressDialog;
import com.loopj.android.http.RequestParams;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择国家和城市的activity
 */
@NBSInstrumented
public class ChooseAreaActivity extends Activity {

    /**
     * Holds the activity itself. Both adapters use it to get their LayoutInflater, and the
     * progress dialog and toasts also use it, so it must be set before initViews runs.
     */
    private Context mContext;

    protected TextView mTitle;

    protected TextView mNextView;

    protected ImageView mBackBtn;

    /**
     * Created once in initViews and reused for every update request. It is shown on a city tap and
     * dismissed in the request callback, whether or not a response arrived.
     */
    protected DldqProgressDialog mProgressDialog;

    private ListView mArea;

    private ListView mCity;

    private AreaAdapter mAreaAdapter;

    private CityAdapter mCityAdapter;

    /**
     * Country names read from area_countries. Position i in this array must be the country whose
     * cities initData stores under key i in mMap.
     */
    private String[] mArearData;

    /**
     * Maps a country's position in mArearData to its list of city names. Keys 0 to 48 are filled
     * in initData, and any other key returns null.
     */
    private Map<Integer, List<String>> mMap = new HashMap<Integer, List<String>>();

    /**
     * Index of the country tapped most recently, starting at 0 to match the first city list shown.
     * The city click handler reads it to pick both the country name and the city list.
     */
    private int mCurrentPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, because Android rejects
        // window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dldq_choose_area_layout);
        // Assigned before initViews, since the adapter constructors and DldqUtils.getDialog below
        // read mContext.
        mContext = this;
        initViews();
    }

    private void initViews() {

        // Runs first because the adapters created below read mArearData and mMap as soon as they
        // are attached to their ListViews.
        initData();

        mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
        mTitle.setText(getString(R.string.user_info_choose_area_str));

        mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
        // The right action is hidden because tapping a city commits the choice directly, so there
        // is no separate next step.
        mNextView.setVisibility(View.GONE);

        mProgressDialog = DldqUtils.getDialog(mContext,
                getString(R.string.user_info_updating_str));

        mArea = (ListView) findViewById(R.id.dldq_list_country);
        mAreaAdapter = new AreaAdapter();
        mArea.setAdapter(mAreaAdapter);
        mArea.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Remembers the tapped country so that a later city tap can find the matching
                // country name and city list.
                mCurrentPos = position;
                // Hands the city adapter the list stored in mMap for this position, without
                // copying it. A position with no key would hand it null.
                mCityAdapter.setmCity(mMap.get(position));
                mCityAdapter.notifyDataSetChanged();

                // Moves the highlight to the tapped row. notifyDataSetChanged redraws every
                // visible row, which also clears the marker from the row that was highlighted
                // before.
                mAreaAdapter.setmCurSelectPosition(position);
                mAreaAdapter.notifyDataSetChanged();

            }
        });

        mCity = (ListView) findViewById(R.id.dldq_list_city);
        mCityAdapter = new CityAdapter();
        // The city pane starts on key 0, which matches mCurrentPos starting at 0 and AreaAdapter
        // highlighting row 0.
        mCityAdapter.setmCity(mMap.get(0));
        mCity.setAdapter(mCityAdapter);
        mCityAdapter.notifyDataSetChanged();

        mCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The dialog is shown before the request is sent. The callback in updateArea is
                // the only place it gets dismissed.
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
                // For example, if country row 2 was tapped last and then city row 5 is tapped,
                // this sends mArearData[2] together with mMap.get(2).get(5).
                String country = mArearData[mCurrentPos];
                String city = mMap.get(mCurrentPos).get(position);
                updateArea(country, city);
            }
        });
    }

    /**
     * Copies each per-country string array into its own ArrayList under a fixed integer key, going
     * from 0 to 48 in the order written here. These keys are positions in area_countries, so that
     * array must list the countries in exactly this order. For example, key 0 gets
     * area_countries_china, so China must be entry 0. Adding a country means inserting its name in
     * area_countries at the chosen position and adding a block here with the same key.
     */
    private void initData() {

        Resources resource = getResources();
        mArearData = resource.getStringArray(R.array.area_countries);

        // A new list is made for each country. Reusing one list object would make every key share,
        // and keep appending to, the same city list.
        List<String> cities = new ArrayList<String>();
        String[] temp;
        int length;

        temp = resource.getStringArray(R.array.area_countries_china);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        // Key 0 must match the first entry of area_countries, which is also the list the city pane
        // shows when the screen opens.
        mMap.put(0, cities);

        // Reassigned here so that the previous country's list, already stored under key 0, is not
        // changed by the additions below.
        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_us);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(1, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_canada);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(2, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_argentina);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(3, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_australia);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(4, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_austria);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(5, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_belarus);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(6, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_belgium);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(7, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_brazil);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(8, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_cambodia);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(9, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_denmark);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(10, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_egypt);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(11, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_finland);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(12, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_france);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(13, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_georgia);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(14, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_germany);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(15, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_greece);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(16, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_india);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(17, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_indonesia);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(18, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_ireland);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(19, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_italy);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(20, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_japan);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        // Keys continue in steps of one with no gaps. A missing key would leave that country row
        // with a null city list.
        mMap.put(21, cities);
        
        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_luxembourg);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(22, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_malaysia);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(23, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_maldives);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(24, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_mongolia);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(25, cities);
		
		cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_morocco);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(26, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_nepal);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(27, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_new_zealand);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(28, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_norway);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(29, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_poland);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(30, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_portugal);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(31, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_qatar);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(32, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_russia);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(33, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_singapore);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(34, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_south_africa);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(35, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_south_korea);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(36, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_spain);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(37, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_sweden);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(38, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_switzerland);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(39, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_thailand);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(40, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_the_czech_republic);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(41, cities);
        
        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_north_korea);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(42, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_netherlands);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(43, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_philippines);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(44, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_england);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(45, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_turkey);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(46, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_ukraine);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        mMap.put(47, cities);

        cities = new ArrayList<String>();
        temp = resource.getStringArray(R.array.area_countries_vietnam);
        length = temp.length;
        for (int i = 0; i < length; i++) {
            String city = temp[i];
            cities.add(city);
        }
        // Key 48 is the last one, so country positions 0 to 48 have city lists. Any entry in
        // area_countries beyond position 48 has no list in mMap.
        mMap.put(48, cities);
    }

    /**
     * Caches the marker image and title of an inflated country row in the row's tag, so recycled
     * rows skip findViewById. Only AreaAdapter uses it.
     */
    private class ViewHolder {
        public TextView textView;

        public ImageView imgView;
    }

    /**
     * Builds the country rows from mArearData. The row whose position equals mCurSelectPosition
     * gets the city_item_bg background and a visible marker image, and every other row gets a
     * white background and a hidden marker.
     */
    class AreaAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * Starts at 0, so the first country is highlighted when the screen opens, matching the
         * city list initialized from key 0.
         */
        private int mCurSelectPosition = 0;

        public AreaAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        public int getmCurSelectPosition() {
            return mCurSelectPosition;
        }

        public void setmCurSelectPosition(int mCurSelectPosition) {
            this.mCurSelectPosition = mCurSelectPosition;
        }

        /**
         * The row count is the length of mArearData, so initData must have run before this adapter
         * is attached.
         */
        public int getCount() {
            return mArearData.length;
        }

        public Object getItem(int position) {
            return mArearData[position];
        }

        /**
         * Row ids are just positions. The click handlers use the position argument and never the
         * id.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and its holder stored in the tag only when there is no
            // recycled view. Recycled views already carry a holder from their first inflation.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.address_item_layout,
                        null);
                viewHolder = new ViewHolder();
                viewHolder.imgView = (ImageView) convertView
                        .findViewById(R.id.img_tag);
                viewHolder.textView = (TextView) convertView
                        .findViewById(R.id.dldq_area_item_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Both branches set the background and the marker. A recycled view keeps whatever
            // state it had for its old position, so setting only the selected case would leave
            // stale highlights on reused rows.
            if (position == mCurSelectPosition) {
                convertView.setBackgroundColor(getResources().getColor(
                        R.color.city_item_bg));
                upDateItemUi(viewHolder.imgView, true);
            } else {
                convertView.setBackgroundColor(getResources().getColor(
                        R.color.white));
                upDateItemUi(viewHolder.imgView, false);
            }
            viewHolder.textView.setText(mArearData[position]);

            return convertView;
        }

    }

    /**
     * Uses INVISIBLE instead of GONE, so the marker keeps its layout space and the row text does
     * not shift when the selection moves.
     */
    private void upDateItemUi(ImageView imgView, boolean selected) {
        if (selected) {
            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows whatever city list it was last given through setmCity, reading that list directly
     * rather than a copy of it.
     */
    class CityAdapter extends BaseAdapter {

        /**
         * Null until setmCity is called. getCount calls size() on it, so a list has to be set
         * before the adapter is attached or refreshed.
         */
        private List<String> mCity;

        private LayoutInflater mInflater;

        public CityAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        public List<String> getmCity() {
            return mCity;
        }

        /**
         * Only stores the reference. Callers call notifyDataSetChanged afterwards so that the
         * ListView redraws with the new list.
         */
        public void setmCity(List<String> mCity) {
            this.mCity = mCity;
        }

        public int getCount() {
            return mCity.size();
        }

        public Object getItem(int position) {
            return mCity.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // No view holder is used here, so findViewById runs on every bind, whether the view is
            // new or recycled.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.address_textview_layout, null);

            }
            TextView cityChildTextView = (TextView) convertView
                    .findViewById(R.id.dldq_city_item);
            cityChildTextView.setText(mCity.get(position));
            return convertView;
        }

    }

    /**
     * Builds the request from the shared parameters given by RequestUtil.getParams, adding method
     * user.update, the logged-in user's id and both names. It then sends the request through
     * requestResultGet. The listener dismisses the dialog and parses only a non-null response.
     * With a null response the dialog just closes and the screen stays open for another try.
     */
    private void updateArea(final String country, final String city) {
        // Reads the id from the application-wide login user, so this screen expects a user to be
        // logged in already.
        String userId = DldqApplication.getInstance().getLoginUser().getUserId();
        RequestParams params = RequestUtil.getParams();
        params.put("method", "user.update");
        params.put("userId", userId);
        params.put("countryName", country);
        params.put("cityName", city);

        RequestUtil.requestResultGet(params,
                new OnDataLoadedListener() {
                    @Override
                    public void onDataLoaded(String response) {
                        // Dismissed before parsing, so the dialog closes on success, on failure
                        // and on a null response alike.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (response != null) {
                            parseAreaResult(response, country, city);
                        }
                    }
                });
    }

    /**
     * Parses the response with DldqUtils.parseResult. On success it copies the country, the city
     * and the combined area text into the shared login user, shows a success toast and closes the
     * screen. Otherwise it shows the result's message and leaves the lists as they are, so the
     * user can pick again.
     */
    private void parseAreaResult(String response, String country,
            String city) {
        Result result = DldqUtils.parseResult(mContext, response);
        if (result.isSuccess()) {
            DldqApplication.getInstance().getLoginUser().setCountryName(country);
            DldqApplication.getInstance().getLoginUser().setCityName(city);
            // The area text is the country and the city joined by one space. For example, "France"
            // and "Paris" give "France Paris".
            DldqApplication.getInstance().getLoginUser().setArea(country + " " + city);
            DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_success_str)).show();
            finish();
        } else {
            DldqUtils.makeToastMsg(this, result.getMessage()).show();
        }
    }

    /**
     * Fills ContentValues under the keys area, country_name and city_name, with the same values
     * parseAreaResult writes to the login user. The area value here is also the country and the
     * city joined by one space.
     */
    private void updateDb(String country, String city) {
        ContentValues values = new ContentValues();
        values.put("area", country + " " + city);
        values.put("country_name", country);
        values.put("city_name", city);
    }

    
    /**
     * Forwards the pause and resume lifecycle events to StatService, each one after the superclass
     * call.
     */
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
    
    /**
     * Reports this activity's start and stop to the NBSApplicationStateMonitor singleton, each one
     * after the superclass call.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NBSApplicationStateMonitor.getInstance().activityStarted();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        NBSApplicationStateMonitor.getInstance().activityStopped();
    }
}
