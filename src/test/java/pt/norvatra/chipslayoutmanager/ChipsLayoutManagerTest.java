/*
 * Lays out five fixed-size chips in a RecyclerView 100 pixels wide using ChipsLayoutManager. The
 * test checks, by decorated left and top, how the chips wrap into rows, the wrap_content height,
 * that vertical scrolling stops at both ends, and that removing a chip reflows the rest. With the
 * 5-pixel decoration on each side, the chips take 40×20, 40×30, 40×20, 60×20 and 30×20.
 */
package pt.norvatra.chipslayoutmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChipsLayoutManagerTest {

    // chip width and height; the decoration adds 5 on each side
    private final List<int[]> chips = new ArrayList<>(Arrays.asList(
            new int[]{30, 10}, new int[]{30, 20}, new int[]{30, 10}, new int[]{50, 10}, new int[]{20, 10}));
    /**
     * The test sets these before layout and assertChips read them.
     */
    private RecyclerView recyclerView;
    private ChipsLayoutManager layoutManager;

    @Test
    public void chipsWrapIntoRowsScrollClampedAndReflowOnRemoval() {
        recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        // With no animator, the removed chip is dropped on the next layout, and the child count
        // then matches the new list.
        recyclerView.setItemAnimator(null);
        layoutManager = ChipsLayoutManager.newBuilder(recyclerView.getContext())
                .setChildGravity(Gravity.START)
                .setScrollingEnabled(true)
                .setGravityResolver(position -> 0)
                .setOrientation(1)
                .setRowStrategy(1)
                .withLastRow(true)
                .build();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(5, 5, 5, 5);
            }
        });
        // Every call reads chips afresh, so removing from the list before notifying keeps the item
        // count and bindings in step.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(chips.get(position)[0], chips.get(position)[1]));
            }

            @Override
            public int getItemCount() {
                return chips.size();
            }
        };
        recyclerView.setAdapter(adapter);

        // wrap_content: as tall as the three rows
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // Chip 2 would push row one to 40+40+40 = 120, past 100, so it starts row two. Each row is
        // as tall as its tallest chip: 30 + 20 + 20 = 70.
        assertEquals(70, recyclerView.getMeasuredHeight());

        layout();
        // decorated 40+40 | 40+60 (fills the 100 exactly) | 30; rows 30, 20, 20 tall, chips at the top
        assertChips(0, 0, 40, 0, 0, 30, 40, 30, 0, 50);
        assertTrue(layoutManager.canScrollVertically());
        // the scroll offset, extent and range tell the same: more below, nothing above
        assertTrue(recyclerView.canScrollVertically(1));
        assertFalse(recyclerView.canScrollVertically(-1));
        // Already at the top, so the -15 moves nothing.
        recyclerView.scrollBy(0, -15);
        assertChips(0, 0, 40, 0, 0, 30, 40, 30, 0, 50);
        // 70 of content in a 50-pixel view leaves 20 to scroll, so the 100 is cut to 20 and every
        // top drops by 20.
        recyclerView.scrollBy(0, 100);
        assertChips(0, -20, 40, -20, 0, 10, 40, 10, 0, 30);
        assertFalse(recyclerView.canScrollVertically(1));
        assertTrue(recyclerView.canScrollVertically(-1));

        // removing the tall chip reflows the rest into two rows that fit: back at the top, no scrolling
        chips.remove(1);
        adapter.notifyItemRemoved(1);
        // Every chip is now 20 tall: 40+40 in row one and 60+30 = 90 in row two. The 40 in all
        // fits the 50-pixel view.
        layout();
        assertChips(0, 0, 40, 0, 0, 20, 60, 20);
        assertFalse(layoutManager.canScrollVertically());
        recyclerView.scrollBy(0, 30);
        assertChips(0, 0, 40, 0, 0, 20, 60, 20);
    }

    /**
     * Exactly 50 tall, less than the 70 the first arrangement needs, which is what leaves that
     * layout something to scroll.
     */
    private void layout() {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 100, 50);
    }

    // decorated left and top of each chip, in adapter order
    private void assertChips(int... leftTops) {
        // The count is checked first, so an extra or missing child fails before the per-chip loop.
        assertEquals(leftTops.length / 2, layoutManager.getChildCount());
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            // Pair i is checked against adapter position i, so the expected values follow adapter
            // order, not screen order.
            View chip = layoutManager.findViewByPosition(i);
            assertEquals("left of " + i, leftTops[2 * i], layoutManager.getDecoratedLeft(chip));
            assertEquals("top of " + i, leftTops[2 * i + 1], layoutManager.getDecoratedTop(chip));
        }
    }
}
