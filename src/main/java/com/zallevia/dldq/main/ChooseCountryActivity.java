/*
 * Reads the country list once in onCreate into mAllCountries and keeps the upper-case pinyin of
 * each name in mPinyin for sorting, header letters and search. mShowCountries is what both the
 * adapter and the click handler index, so they see the same filtered, sorted subset; filterData
 * rebuilds it on each text change and notifies the adapter.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.util.HanziToPinyin;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.SortModel;
import com.zallevia.dldq.view.ClearEditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the countries and their dialling codes from R.raw.area_code ("name,code" per line), sorted
 * by pinyin under letter headers, and filters them as the user types a name, its pinyin or a code.
 * A tap returns RESULT_OK with the picked SortModel as "area".
 */
public class ChooseCountryActivity extends DldqActivity {
	private ClearEditText mFilterEdit;
	private ListView mListView;
	private CountryAdapter mAdapter;
	private List<SortModel> mAllCountries = new ArrayList<SortModel>();
	private List<SortModel> mShowCountries = new ArrayList<SortModel>();
	// The upper-case pinyin of each country name, used for sorting, headers and filtering.
	private Map<SortModel, String> mPinyin = new HashMap<SortModel, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_choose_country);
		mContext = this;
		// Countries must be loaded before initViews sets the adapter, since the list is filled
		// only here.
		loadCountries();
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.choose_country_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.country_lvcountry);
		mAdapter = new CountryAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The position indexes mShowCountries, the filtered list the adapter shows, not
				// mAllCountries.
				intent.putExtra("area", mShowCountries.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		mFilterEdit = (ClearEditText) findViewById(R.id.filter_edit);
		mFilterEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs on every change, including clearing the box, which restores the
				// full list.
				filterData(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void loadCountries() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					getResources().openRawResource(R.raw.area_code), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int comma = line.indexOf(',');
				// Blank lines and lines without a comma are skipped; the trimmed text after the
				// first comma is the code, so "name, 86" gives 86.
				if (line.length() == 0 || comma < 0) {
					continue;
				}
				SortModel model = new SortModel();
				model.setName(line.substring(0, comma).trim());
				model.setNumber(line.substring(comma + 1).trim());
				// The pinyin is computed once per country and looked up later by the same model
				// object.
				mPinyin.put(model, toPinyin(model.getName()));
				mAllCountries.add(model);
			}
		} catch (IOException e) {
			// On a read error the countries read so far are kept and still sorted below.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Sorting by the full pinyin also orders countries within each letter group.
		Collections.sort(mAllCountries, new Comparator<SortModel>() {
			@Override
			public int compare(SortModel lhs, SortModel rhs) {
				return mPinyin.get(lhs).compareTo(mPinyin.get(rhs));
			}
		});
		// The shown list starts as every country, so the screen opens unfiltered.
		mShowCountries.addAll(mAllCountries);
	}

	private String toPinyin(String name) {
		StringBuilder sb = new StringBuilder();
		for (HanziToPinyin.Token token : HanziToPinyin.getInstance().get(name)) {
			sb.append(token.target);
		}
		// Upper case lets filterData compare against an upper-cased search key.
		return sb.toString().toUpperCase();
	}

	/** The header letter of a country: the first letter of its pinyin, or "#". */
	private String getLetter(SortModel model) {
		String pinyin = mPinyin.get(model);
		// An empty pinyin, as for an empty name, falls back to "#".
		char c = pinyin.length() > 0 ? pinyin.charAt(0) : '#';
		return (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
	}

	/** Keeps the countries whose name or pinyin contains the text, or whose code starts with it. */
	private void filterData(String text) {
		// Example: " +8" trims to "+8" and loses the plus, leaving "8", which keeps codes such as
		// 86 and 852 by prefix and any name or pinyin containing 8.
		String key = text.trim().toUpperCase();
		if (key.startsWith("+")) {
			key = key.substring(1);
		}
		mShowCountries.clear();
		if (key.length() == 0) {
			// An empty key, such as a lone "+", shows every country.
			mShowCountries.addAll(mAllCountries);
		} else {
			for (SortModel model : mAllCountries) {
				if (model.getName().contains(key) || mPinyin.get(model).contains(key)
						|| model.getNumber().startsWith(key)) {
					// Kept countries stay in mAllCountries order, so the letter headers still
					// group correctly.
					mShowCountries.add(model);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	class CountryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		CountryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mShowCountries.size();
		}

		@Override
		public Object getItem(int position) {
			return mShowCountries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.dldq_county_item, null);
				holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.number = (TextView) convertView.findViewById(R.id.area_number);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SortModel model = mShowCountries.get(position);
			// The letter header shows on the first row of each letter.
			String letter = getLetter(model);
			// Headers compare with the shown row above, so after filtering each remaining group
			// still gets its letter on its first row.
			if (position == 0 || !letter.equals(getLetter(mShowCountries.get(position - 1)))) {
				holder.catalog.setVisibility(View.VISIBLE);
				holder.catalog.setText(letter);
			} else {
				holder.catalog.setVisibility(View.GONE);
			}
			holder.title.setText(model.getName());
			// "+" is added here for display; filterData drops a leading typed "+" before matching
			// the stored code.
			holder.number.setText("+" + model.getNumber());
			return convertView;
		}
	}

	class ViewHolder {
		TextView catalog;
		TextView title;
		TextView number;
	}
}
