/*
 * Robolectric tests that drive MainActivity through its real layout. start seeds the account and
 * rules preferences before building the activity. assertShown reads the title, the three totals
 * and every list row. pull fires the swipe layout's refresh listener and idles the main looper
 * until refreshing stops. serve launches RuleServer as a separate JVM on the port taken from the
 * rule_server setting, fed with plate-tab-row data lines.
 */
package com.example.carrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.carrule.view.activity.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String PLATE = "京A12345";
	private static final String A = "{\"timedate\":\"11-02\",\"topic\":\"超速\",\"detail\":\"G4\",\"fine\":200,\"points\":3,\"result\":\"N\"}";
	private static final String B = "{\"timedate\":\"10-20\",\"topic\":\"违停\",\"detail\":\"X\",\"fine\":150,\"points\":0,\"result\":\"Y\"}";
	private static final String C = "{\"timedate\":\"12-01\",\"topic\":\"闯红灯\",\"detail\":\"Y\",\"fine\":100,\"points\":6,\"result\":\"N\"}";
	/**
	 * This is the expected rendering of A and B, each cell followed by a space. The fine gets 元
	 * and the points get 分, while result N shows as 未缴 and Y as 已缴.
	 */
	private static final String SHOWN_A = "11-02 超速 G4 200元 3分 未缴 \n";
	private static final String SHOWN_B = "10-20 违停 X 150元 0分 已缴 \n";

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static MainActivity start(String rows) {
		// null leaves both preference files empty, so the activity starts with no account and no
		// stored rows.
		if (rows != null) {
			app().getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("chepai_no", PLATE).commit();
			app().getSharedPreferences("rules", Context.MODE_PRIVATE).edit().putString(PLATE, rows).commit();
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// the list's rows as shown, a line a row
	private static String rows(MainActivity a) {
		RecyclerView list = (RecyclerView) a.findViewById(R.id.detail_listview);
		String rows = "";
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// A fresh holder is bound for each position instead of reading laid-out children, so
			// rows off screen are counted too.
			RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
			list.getAdapter().bindViewHolder(holder, i);
			for (int id : new int[] { R.id.timedate, R.id.topic, R.id.detail, R.id.fine, R.id.points, R.id.result })
				rows += text(holder.itemView, id) + " ";
			rows += "\n";
		}
		return rows;
	}

	private static void assertShown(MainActivity a, String title, String totals, String rows) {
		View v = a.findViewById(android.R.id.content);
		assertEquals(title, a.getSupportActionBar().getTitle());
		assertEquals(totals, text(v, R.id.totalCount) + " " + text(v, R.id.totalFine) + " " + text(v, R.id.TotalPoints));
		assertEquals(rows, rows(a));
	}

	// pulls to refresh through the layout's own listener, as a swipe does, and waits for the answer
	private static void pull(MainActivity a) throws Exception {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_widget);
		// The flag is raised first because the wait loop below ends only when the refresh handling
		// clears it again. The listener is read from the private mListener field and called
		// directly, since setRefreshing does not invoke it.
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		// The loop waits at most 400 × 25 ms, which is 10 s. Idling the main looper lets the
		// AsyncTask's onPostExecute run.
		for (int i = 0; i < 400 && swipe.isRefreshing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(swipe.isRefreshing());
	}

	// starts the stand-in service on the setting's port with these data lines
	private static Process serve(String... lines) throws Exception {
		File data = File.createTempFile("rules", ".txt");
		Files.write(data.toPath(), Arrays.asList(lines));
		// The port comes from the rule_server URL, so the activity's request reaches this process.
		int port = new URL(app().getString(R.string.rule_server)).getPort();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/RuleServer.java", "" + port, data.getPath()).start();
		// Reading the server's first output line blocks until it has bound the port, so the
		// refresh cannot race the start.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		return server;
	}

	@Test
	public void startShowsDetailScreen() {
		MainActivity a = start(null);
		assertEquals("违章详情", a.getTitle());
		assertTrue(a.findViewById(R.id.detail_listview).getParent() instanceof SwipeRefreshLayout);
		// With no account the title is "no data" and all three totals are zero.
		assertShown(a, "no data", "0 0 0", "");
	}

	@Test
	public void storedRowsShownWithTotals() {
		// The stored pair gives 2 rows, 200+150 = 350 yuan and 3+0 = 3 points.
		assertShown(start("[" + A + "," + B + "]"), PLATE, "2 350 3", SHOWN_A + SHOWN_B);
	}

	@Test
	public void refreshAddsNewRowsAndDropsGoneOnes() throws Exception {
		// The B line belongs to another plate, so the reply is [C,A] in file order. C is added on
		// top, B is dropped, and the totals become 2, 100+200 = 300 and 6+3 = 9.
		Process server = serve(PLATE + "\t" + C, "沪B67890\t" + B, PLATE + "\t" + A);
		try {
			MainActivity a = start("[" + A + "," + B + "]");
			pull(a);
			assertEquals("新增1条违章记录", ShadowToast.getTextOfLatestToast());
			assertShown(a, PLATE, "2 300 9", "12-01 闯红灯 Y 100元 6分 未缴 \n" + SHOWN_A);
			assertEquals("[" + C + "," + A + "]", app().getSharedPreferences("rules", Context.MODE_PRIVATE).getString(PLATE, null));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void failedRefreshKeepsRows() throws Exception {
		MainActivity a = start("[" + A + "," + B + "]");
		// No server runs yet, so the connection fails and takes the IOException path.
		pull(a);
		assertEquals("更新失败", ShadowToast.getTextOfLatestToast());
		// garbage from the service fails the same way
		Process server = serve(PLATE + "\tnot json");
		try {
			ShadowToast.reset();
			pull(a);
			assertEquals("更新失败", ShadowToast.getTextOfLatestToast());
		} finally {
			server.destroy();
		}
		// After both failures the rows, the totals and the stored text are all unchanged.
		assertShown(a, PLATE, "2 350 3", SHOWN_A + SHOWN_B);
		assertEquals("[" + A + "," + B + "]", app().getSharedPreferences("rules", Context.MODE_PRIVATE).getString(PLATE, null));
	}

	@Test
	public void refreshWithoutAccountOnlyToasts() throws Exception {
		pull(start(null));
		assertEquals("请先设置账户", ShadowToast.getTextOfLatestToast());
	}
}
