/*
 * Hosts a single DetailFragment and answers its callbacks, keeping the violation rows currently
 * shown in the rules field. On load it fills the fragment from two preference files: the stored
 * account and, under the plate number, the raw JSON of the last reply. On refresh it fetches the
 * plate's rows over HTTP off the main thread. It then compares them with rules and pushes only the
 * additions and removals to the fragment. It saves the raw reply and recomputes the count, fine
 * and points totals.
 */
package com.example.carrule.view.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.carrule.R;
import com.example.carrule.view.fragments.DetailFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's start: shows the detail screen and is its DetailListener.
 */
public class MainActivity extends AppCompatActivity implements DetailFragment.DetailListener {
	private DetailFragment detailFragment;
	// the rows the list shows now
	private List<Map<String, Object>> rules;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detailFragment = DetailFragment.newInstance(1);
		detailFragment.addListener(this);
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, detailFragment).commit();
	}

	public void onSectionAttached(int number) {
		// number is 1-based, so section 1 takes the first title in the sections array.
		setTitle(getResources().getStringArray(R.array.sections)[number - 1]);
	}

	@Override
	public void onLoadLocalRule() {
		// the stored account, a fresh map each time
		Map<String, String> account = new HashMap<String, String>();
		for (Map.Entry<String, ?> e : getSharedPreferences("account", MODE_PRIVATE).getAll().entrySet())
			account.put(e.getKey(), String.valueOf(e.getValue()));
		if (account.containsKey("chepai_no"))
			detailFragment.setCarInfo(account);
		// The key is whatever plate the fragment now holds, and "[]" yields an empty list when
		// nothing is stored for it.
		rules = parseRules(getSharedPreferences("rules", MODE_PRIVATE)
				.getString(detailFragment.GetChepaiString(), "[]"));
		detailFragment.updateRuleData(rules);
		updateTotal();
	}

	@Override
	public void onUpdateClicked(Map<String, String> carInfo) {
		final String chepai = carInfo.get("chepai_no");
		new AsyncTask<Void, Void, List<Map<String, Object>>>() {
			private String reply;

			@Override
			protected List<Map<String, Object>> doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.rule_server)
							+ URLEncoder.encode(chepai, "UTF-8")).openConnection();
					try {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0;)
							out.write(buffer, 0, n);
						reply = out.toString("UTF-8");
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					// A network failure returns null just like an unparseable reply, so
					// onPostExecute shows the same failure toast for both.
					return null;
				}
				return parseRules(reply);
			}

			@Override
			protected void onPostExecute(List<Map<String, Object>> result) {
				if (result == null) {
					detailFragment.notifyToast(getString(R.string.update_failed));
				} else {
					// new rows go to the top, rows the service no longer lists go
					List<Map<String, Object>> added = new ArrayList<Map<String, Object>>(result);
					added.removeAll(rules);
					List<Map<String, Object>> removed = new ArrayList<Map<String, Object>>(rules);
					removed.removeAll(result);
					detailFragment.addRuleData(added);
					detailFragment.removeRuleData(removed);
					// The stored text is only replaced after the reply has parsed.
					getSharedPreferences("rules", MODE_PRIVATE).edit().putString(chepai, reply).commit();
					rules = result;
					updateTotal();
					detailFragment.notifyToast(getString(R.string.update_done, added.size()));
				}
				// This runs on both branches, so the refresh indicator stops whether or not the
				// update worked.
				detailFragment.finishRefresh();
			}
		}.execute();
	}

	private void updateTotal() {
		// The count is the list size and the other two are column sums. For fines 200 and 150 with
		// points 3 and 0, this sends "2", "350" and "3".
		detailFragment.updateTotalData(String.valueOf(rules.size()), sum("fine"), sum("points"));
	}

	private String sum(String key) {
		BigDecimal total = BigDecimal.ZERO;
		// Every row must carry the key with a numeric value. String.valueOf then BigDecimal keeps
		// ints and decimals exact and lets them be added together.
		for (Map<String, Object> row : rules)
			total = total.add(new BigDecimal(String.valueOf(row.get(key))));
		return total.toPlainString();
	}

	/**
	 * The rows of a JSON array of objects, each a map; null when the text is no such array.
	 */
	private static List<Map<String, Object>> parseRules(String json) {
		try {
			JSONArray array = new JSONArray(json);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws JSONException for an element that is not an object, so one
				// such element makes the whole parse return null.
				JSONObject row = array.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				for (Iterator<String> keys = row.keys(); keys.hasNext();) {
					String key = keys.next();
					map.put(key, row.get(key));
				}
				list.add(map);
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}
}
