/*
 * Lets the user pick a bank from R.array.bank_list and returns it as the "bank_name" extra with
 * RESULT_OK. initData builds two parallel lists, mCatalogs and mBanks, sorted by a one-letter key
 * from the pinyin of each name's first character; the adapter reads both by position and shows the
 * letter only on the first row of each group.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.util.HanziToPinyin;
import com.zallevia.dldq.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择银行：按拼音首字母分组列出 R.array.bank_list，选中后以 "bank_name" 返回
 */
public class ChooseBankActivity extends DldqActivity {

	private ListView mListView;
	private LayoutInflater mInflater;
	private List<String> mBanks = new ArrayList<String>();
	private List<String> mCatalogs = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bank list is laid out like the country list, without its search box.
		setContentView(R.layout.dldq_choose_country);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.choose_bank_title_str);

		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		// The shared layout has a filter box that this screen hides, so list positions always
		// match mBanks.
		findViewById(R.id.filter_edit).setVisibility(View.GONE);

		initData();
		mListView = (ListView) findViewById(R.id.country_lvcountry);
		mListView.setAdapter(new BankAdapter());
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("bank_name", mBanks.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * Sorts the banks by the first letter of their pinyin, keeping the array's order within a
	 * letter.
	 */
	private void initData() {
		List<String[]> banks = new ArrayList<String[]>();
		for (String name : getResources().getStringArray(R.array.bank_list)) {
			// Each entry pairs the key with the name, so sorting moves both together.
			banks.add(new String[] { getCatalog(name), name });
		}
		Collections.sort(banks, new Comparator<String[]>() {

			@Override
			public int compare(String[] lhs, String[] rhs) {
				// Only the key is compared; Collections.sort is stable, so names with equal keys
				// keep their array order, and "#" sorts before "A", so that group comes first.
				return lhs[0].compareTo(rhs[0]);
			}
		});
		// Unpacking into mCatalogs and mBanks keeps index i of both lists on the same bank.
		for (String[] bank : banks) {
			mCatalogs.add(bank[0]);
			mBanks.add(bank[1]);
		}
	}

	private String getCatalog(String name) {
		// Only the first character is converted: the first letter of its first token's target,
		// upper-cased, is the key.
		String letter = HanziToPinyin.getInstance().get(name.substring(0, 1)).get(0).target
				.substring(0, 1).toUpperCase();
		char c = letter.charAt(0);
		// Anything outside A to Z, such as a digit or other symbol, becomes "#".
		return c >= 'A' && c <= 'Z' ? letter : "#";
	}

	class BankAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBanks.size();
		}

		@Override
		public Object getItem(int position) {
			return mBanks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dldq_bank_item, parent, false);
				holder = new ViewHolder();
				holder.catalog = (TextView) convertView.findViewById(R.id.bank_catalog);
				holder.name = (TextView) convertView.findViewById(R.id.bank_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The letter heads the first bank of each letter.
			String catalog = mCatalogs.get(position);
			// Compared with the row above: keys A, A, B show the letter on rows 0 and 2 only.
			if (position == 0 || !catalog.equals(mCatalogs.get(position - 1))) {
				holder.catalog.setText(catalog);
				holder.catalog.setVisibility(View.VISIBLE);
			} else {
				holder.catalog.setVisibility(View.GONE);
			}
			holder.name.setText(mBanks.get(position));
			return convertView;
		}
	}

	class ViewHolder {
		TextView catalog;
		TextView name;
	}
}
