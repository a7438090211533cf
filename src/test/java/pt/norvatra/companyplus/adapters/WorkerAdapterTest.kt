/*
 * Exercises WorkerAdapter as a worker picker. An info row (type 0) sits above worker rows (type
 * 1), and tapping a worker opens an entry with an OK button, plus a PIN field when that worker has
 * a PIN. The test follows one sequence: toggle the info row, select a worker, type a PIN and
 * confirm, block taps with setAPIHandling(true), then unblock and switch to the other worker.
 * Every state change is followed by relayout, so the holders rebind before their views are read.
 */
package pt.norvatra.companyplus.adapters

import android.view.View
import android.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.adapters.WorkerAdapter.WorkerAdapterModel

@RunWith(RobolectricTestRunner::class)
class WorkerAdapterTest {

    /**
     * Lays out at a fixed phone size because no window drives layout under Robolectric; holders
     * are only rebound when this runs.
     */
    private fun RecyclerView.relayout() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Throws if the position has no bound holder.
     */
    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    /** Built as CStoreWorkersDialog builds it: the info row first, then a worker with a PIN and one without. */
    @Test
    fun selectingAWorkerOpensItsEntryAndOkReportsItWithTheTypedPin() {
        val selected = mutableListOf<Int>()
        val confirmed = mutableListOf<Pair<Int?, Int?>>()
        // The fifth DataModel argument decides whether a PIN field appears: true for id 11 and
        // false for id 12.
        val items = arrayListOf(
            WorkerAdapterModel(0, "info", null, false),
            WorkerAdapterModel(1, null, WorkerAdapterModel.DataModel(11, 3, "", "Ana Silva", true, null), false),
            WorkerAdapterModel(1, null, WorkerAdapterModel.DataModel(12, 3, "", "Rui Costa", false, null), false)
        )
        // lateinit lets the listener, built inside the constructor call, refer back to the adapter
        // to read the confirmed item.
        lateinit var adapter: WorkerAdapter
        adapter = WorkerAdapter(items, object : WorkerAdapter.WorkerAdapterListener {
            override fun onItemSelected(position: Int) { selected += position }
            override fun onOKClicked(position: Int) {
                // The PIN is read back from the item's data, so pressing OK is expected to have
                // copied the typed text there. A missing or non-numeric PIN becomes null.
                adapter.getItem(position)?.let { confirmed += it.data?.id to it.data?.pinCode?.toIntOrNull() }
            }
        })
        val list = RecyclerView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        list.relayout()

        // The info row starts hidden and the info button toggles it.
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.tvInfo).visibility)
        // Toggles the info row's visibility; the next relayout shows the change.
        adapter.onMsgRowVisibility()
        list.relayout()
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.tvInfo).visibility)

        // Entries stay closed until a worker is tapped; the PIN field shows only for a worker with a PIN.
        assertEquals(View.GONE, list.row(1).findViewById<View>(R.id.pinLayout).visibility)
        list.row(1).performClick()
        list.relayout()
        assertEquals(listOf(1), selected)
        assertEquals(View.VISIBLE, list.row(1).findViewById<View>(R.id.pinLayout).visibility)
        assertEquals(View.VISIBLE, list.row(1).findViewById<View>(R.id.etPin).visibility)
        assertEquals(View.GONE, list.row(2).findViewById<View>(R.id.pinLayout).visibility)

        // Typing 4321 and pressing OK should yield the pair (11, 4321).
        list.row(1).findViewById<android.widget.EditText>(R.id.etPin).setText("4321")
        list.row(1).findViewById<View>(R.id.btnOK).performClick()
        assertEquals(listOf<Pair<Int?, Int?>>(11 to 4321), confirmed)

        // While the request runs, taps are ignored.
        adapter.setAPIHandling(true)
        list.relayout()
        // Both taps happen while handling is on. The unchanged lists below show that neither
        // reached the listener.
        list.row(2).performClick()
        list.row(1).findViewById<View>(R.id.btnOK).performClick()
        assertEquals(listOf(1), selected)
        assertEquals(1, confirmed.size)

        // Choosing the other worker closes the first one; without a PIN it is confirmed with none.
        adapter.setAPIHandling(false)
        list.relayout()
        // Selecting row 2 closes row 1's entry. Row 2 has no PIN, so etPin stays gone and OK
        // reports a null PIN.
        list.row(2).performClick()
        list.relayout()
        assertEquals(View.GONE, list.row(1).findViewById<View>(R.id.pinLayout).visibility)
        assertEquals(View.GONE, list.row(2).findViewById<View>(R.id.etPin).visibility)
        list.row(2).findViewById<View>(R.id.btnOK).performClick()
        assertEquals(12 to null, confirmed.last())
        // Position 3 is past the three items, and getItem returns null there rather than throwing.
        assertNull(adapter.getItem(3))
    }
}
