/*
 * Shows a list of violation records for one car, each record a map, with count, fine and point
 * totals above it and pull-to-refresh around it. The host, which onAttach casts to MainActivity,
 * registers a DetailListener through addListener. The fragment asks that listener to load stored
 * records at each start and to fetch new ones, with the current car info, when the user swipes.
 * The host then pushes results back through the updateRuleData/addRuleData/removeRuleData,
 * updateTotalData, notifyToast and finishRefresh methods, which touch views and so need
 * onCreateView to have run first.
 */
package com.example.carrule.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carrule.R;
import com.example.carrule.utils.myRecyclerView;
import com.example.carrule.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

/**
 * 详细信息显示主要的Fragment
 */
public class DetailFragment extends CarRuleBaseFragment {
	/**
	 * Set only through addListener; while null, starting the fragment does nothing and a swipe
	 * just stops the spinner.
	 */
	private DetailListener listener = null;
	private DetailRecyclerAdapter detailListViewAdapter = null;
	private static final String ARG_SECTION_NUMBER = "section_number";
	private TextView totalCount;
	private TextView totalFine;
	private TextView totalPoints;
	private Context context;
	private SwipeRefreshLayout refreshableView = null;
	private myRecyclerView listView;
	private LinearLayoutManager layoutManager;

	/**
	 * Car info for the current account; "chepai_no" is read from it for the title, and the whole
	 * map is handed to onUpdateClicked on refresh.
	 */
	private Map<String, String> carInfoMap = null;

	/**
	 * Stores the section number in the arguments so onAttach can report it to MainActivity;
	 * creating the fragment any other way leaves no arguments for onAttach to read.
	 */
	public static DetailFragment newInstance(int sectionNumber) {
		DetailFragment fragment = new DetailFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public DetailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detail_rule,
				container, false);
		setComponent(rootView);
		setListView(rootView);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not only the first, so the host is asked to reload stored records
		// each time the fragment becomes visible.
		LoadLocalRule();
	}

	public void LoadLocalRule() {
		if (listener != null)
			listener.onLoadLocalRule();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		((MainActivity) activity).onSectionAttached(getArguments().getInt(
				ARG_SECTION_NUMBER));
		context = activity.getApplicationContext();
	}

	public void setCarInfo(Map<String, String> carInfoMap) {
		// Empties the previous map's contents before replacing the reference, so any other holder
		// of that old map sees it cleared.
		if (this.carInfoMap != null)
			this.carInfoMap.clear();
		this.carInfoMap = carInfoMap;
	}

	public void updateRuleData(List<Map<String, Object>> mapList) {
		// Replaces every row: the list is cleared, then each map is appended in order with its own
		// insert notification, so the rows animate in one by one.
		detailListViewAdapter.removeAllAdapter();
		for (Map<String, Object> map : mapList) {
			detailListViewAdapter.addAdapter(map);
		}
	}

	public void addRuleData(List<Map<String, Object>> mapList) {
		// Inserts the batch at the top in its own order, e.g. rows [A,B] with batch [X,Y] become
		// [X,Y,A,B], because each insert goes one position after the last.
		int position = 0;
		for (Map<String, Object> map : mapList) {
			detailListViewAdapter.insertAdapter(map, position);
			position++;
		}
	}

	public void removeRuleData(List<Map<String, Object>> mapList) {
		// Matching uses map equality; maps not shown are skipped, and only the first equal row is
		// removed.
		for (Map<String, Object> map : mapList) {
			detailListViewAdapter.removeAdapter(map);
		}
	}

	public String GetChepaiString() {
		if (carInfoMap != null)
			return carInfoMap.get("chepai_no");
		else
			return getString(R.string.no_account_set);
	}

	public void updateTotalData(String count, String fine, String points) {
		((MainActivity) getActivity()).getSupportActionBar()
				.setTitle(
						carInfoMap != null ? carInfoMap.get("chepai_no")
								: "no data");
		totalCount.setText(count);
		totalFine.setText(fine);
		totalPoints.setText(points);
	}

	public void notifyToast(String toast) {
		// A toast is shown only while a pull-to-refresh is running, so messages that arrive
		// outside a user-started refresh are dropped.
		if (refreshableView != null && refreshableView.isRefreshing()) {
			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
		}
	}

    private void setListView(View rootview) {
        listView = (myRecyclerView) rootview.findViewById(R.id.detail_listview);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        listView.setLayoutManager(layoutManager);
        detailListViewAdapter = new DetailRecyclerAdapter();

        // Lets the list skip re-measuring itself when items change, since only its contents
        // change, not its size.
        listView.setHasFixedSize(true);
        listView.setItemAnimator(new FadeInDownAnimator());
        // Every add, remove, move and change animation lasts 500 ms.
        listView.getItemAnimator().setAddDuration(500);
        listView.getItemAnimator().setRemoveDuration(500);
        listView.getItemAnimator().setMoveDuration(500);
        listView.getItemAnimator().setChangeDuration(500);
        listView.setAdapter(detailListViewAdapter);
    }

	public void finishRefresh() {
		if (refreshableView != null && refreshableView.isRefreshing())
			refreshableView.setRefreshing(false);
	}

	@Override
	public void addListener(Listener l) {
		// Fails with a cast error if the listener passed is not a DetailListener.
		this.listener = (DetailListener) l;
	}

    /**
     * claim and initiative all components of the View. As long as setting
     * listener of the uncreated components.
     *
     * @param rootview
     *            - the specify view which contains all component which
     *            with the DetailFragment
     */
    private void setComponent(View rootview) {
        totalCount = (TextView) rootview.findViewById(R.id.totalCount);
        totalFine = (TextView) rootview.findViewById(R.id.totalFine);
        totalPoints = (TextView) rootview.findViewById(R.id.TotalPoints);
        refreshableView = (SwipeRefreshLayout) rootview.findViewById(R.id.swipe_refresh_widget);
        // Four colours are passed; the last two are the same.
        refreshableView.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_green_light);
        refreshableView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no listener or no car info set, no update is requested and the spinner
                // stops; with no car info, a toast is shown.
                if (listener != null) {
                    if (carInfoMap != null) {
                        // Keeps the spinner on while the host fetches; the host is expected to
                        // call finishRefresh when done.
                        refreshableView.setRefreshing(true);
                        listener.onUpdateClicked(carInfoMap);
                    } else {
                        finishRefresh();
                        Toast.makeText(context, getString(R.string.no_account_toast), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    finishRefresh();
                }
            }
        });
	}

	private class DetailRecyclerAdapter extends
			RecyclerView.Adapter<DetailRecyclerAdapter.ViewHolder> {

		/**
		 * Backing list for the rows; each mutator below pairs its change with the matching notify
		 * call so the animator can show it.
		 */
		private List<Map<String, Object>> detailList = new ArrayList<Map<String, Object>>();

		public DetailRecyclerAdapter(){
			super();
		}

		public void addAdapter(Map<String, Object> map) {
			this.detailList.add(map);
			// The new row is the last one, so its index is size minus one.
			notifyItemInserted(detailList.size() - 1);
		}

		public void insertAdapter(Map<String, Object> map, int position) {
			this.detailList.add(position, map);
			notifyItemInserted(position);
		}

		public void removeAdapter(Map<String, Object> map) {
			if (detailList.contains(map)) {
				int pos = detailList.indexOf(map);
				detailList.remove(pos);
				notifyItemRemoved(pos);
			}
		}

        public void removeAllAdapter(){
            // On an empty list no change is signalled.
            if (detailList.size() > 0) {
                detailList.clear();
                notifyDataSetChanged();
            }
        }

		/**
		 * Clears the old list, then adopts the caller's list itself rather than a copy, so later
		 * changes to that list show up in the rows.
		 */
		public void updateAdapter(List<Map<String, Object>> detailList) {
			this.detailList.clear();
			this.detailList = detailList;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return detailList.size();
		}

		@Override
		public void onBindViewHolder(DetailRecyclerAdapter.ViewHolder holder,
				int position) {
			// 每一条记录对应一个map
			Map<String, Object> info = detailList.get(position);
			holder.detailTimedate.setText((String) info.get("timedate"));
			// The fine and the points are shown as their string form with a currency or unit
			// suffix taken from resources.
			holder.detailFine.setText(info.get("fine") + getString(R.string.yuan));
			holder.detailTopic.setText((String) info.get("topic"));
			holder.detailDetail.setText((String) info.get("detail"));
			holder.detailPoints.setText(info.get("points") + getString(R.string.fen));
			// "N" marks a record as unpaid; any other value is shown as paid, and a missing
			// "result" key would throw.
			holder.detailResult
					.setText(info.get("result").equals("N") ? getString(R.string.unpayed)
							: getString(R.string.payed));
		}

		@Override
		public DetailRecyclerAdapter.ViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.rule_detail_item, parent, false);
			return new ViewHolder(view);
		}

		/**
		 * Holds the six text views of one row so binding does not search the layout each time.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			public TextView detailTimedate;
			public TextView detailTopic;
			public TextView detailDetail;
			public TextView detailFine;
			public TextView detailPoints;
			public TextView detailResult;

			public ViewHolder(View itemView) {
				super(itemView);
				detailTimedate = (TextView) itemView
						.findViewById(R.id.timedate);
				detailTopic = (TextView) itemView.findViewById(R.id.topic);
				detailDetail = (TextView) itemView.findViewById(R.id.detail);
				detailFine = (TextView) itemView.findViewById(R.id.fine);
				detailPoints = (TextView) itemView.findViewById(R.id.points);
				detailResult = (TextView) itemView.findViewById(R.id.result);
			}
		}
	}

    /**
     * Interface between MainActivity and DetailFragment
     *
     */
    public interface DetailListener extends Listener {
        // 更新时按下更新按钮时发出回调信号
        public void onUpdateClicked(Map<String, String> carInfo);
        /**
         * Called from onStart each time the fragment starts.
         */
        public void onLoadLocalRule();
    }
}
