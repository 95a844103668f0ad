/*
 * Checks how AdAdapterWrapper picks an unused view type from the adapter it wraps, and how
 * RecyclerScrollListener reports the visible rows of a laid-out list.
 */
package com.nornera.android.ads.private_;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nornera.android.ads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdAdapterWrapperTest {

  /** 20 rows of 100 px; rows 0 and 1 use the types the wrapper would try first. */
  static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View row = new View(parent.getContext());
      row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
      return new RecyclerView.ViewHolder(row) {
      };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
      return 20;
    }

    @Override
    public int getItemViewType(int position) {
      // Rows 0 and 1 get R.id.ilm_native_ad and R.id.ilm_native_ad + 1, and every other row gets
      // 7, so there are three distinct types.
      return position < 2 ? R.id.ilm_native_ad + position : 7;
    }
  }

  @Test
  public void findsFreeViewTypeAndVisibleRange() {
    Rows rows = new Rows();
    AdAdapterWrapper wrapper = new AdAdapterWrapper(rows);
    // The first two candidate ids are already taken, so the free type is the third,
    // R.id.ilm_native_ad + 2.
    assertEquals(3, wrapper.getViewTypeCount());
    assertEquals(R.id.ilm_native_ad + 2, wrapper.getFreeViewType());

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    recyclerView.setAdapter(rows);
    activity.setContentView(recyclerView);
    // Measuring and laying out at 300 × 450 px makes the layout manager place its rows before the
    // visible range is read.
    recyclerView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
    recyclerView.layout(0, 0, 300, 450);

    final int[] range = new int[3];
    RecyclerScrollListener listener = new RecyclerScrollListener() {
      @Override
      public void onScrollChanged(RecyclerView view, int dx, int dy, int first, int last, int count) {
        range[0] = first;
        range[1] = last;
        range[2] = count;
      }
    };
    // The listener is never registered on the list, so each scroll must be followed by a direct
    // onScrolled call.
    listener.onScrolled(recyclerView, 0, 0);
    // The fifth row is half visible and counts.
    assertEquals(0, range[0]);
    assertEquals(4, range[1]);
    assertEquals(20, range[2]);

    // After 250 px the top edge is at 250, inside row 2 (200–300), and the bottom edge is at 700,
    // the end of row 6; row 7 starts at 700 and is not counted.
    recyclerView.scrollBy(0, 250);
    listener.onScrolled(recyclerView, 0, 250);
    assertEquals(2, range[0]);
    assertEquals(6, range[1]);
  }
}
