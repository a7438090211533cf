/*
 * Shows the about screen: the app bar gets a title and only a left back button, and the list shows
 * a fixed set of three entries. The click listener looks up the tapped entry through the adapter
 * at click time. Only an entry carrying a CLEAR_CACHE action does anything: it clears the API
 * cache and shows a confirmation toast.
 */
package pt.norvatra.companyplus.activities

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.adapters.AboutRCAdapter
import pt.norvatra.companyplus.helpers.listeners.COnClickListener
import pt.norvatra.companyplus.helpers.views.CAppBarView
import pt.norvatra.companyplus.toast
import pt.norvatra.companyplus.ws.ApiUtils

class AboutActivity: BaseActivity() {

    private lateinit var appBarView: CAppBarView
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        appBarView = findViewById(R.id.appBarView)
        recyclerView = findViewById(R.id.recyclerView)

        setupToolbar(appBarView.toolbar)

        // AppBarView Setup
        appBarView.tvTitle.text = getString(R.string.about)
        // The right action is hidden and the left one acts as back.
        appBarView.btnRAction.visibility = View.GONE
        appBarView.btnLAction.visibility = View.VISIBLE
        appBarView.btnLAction.setOnClickListener { onBackPressed() }

        recyclerView.layoutManager = LinearLayoutManager(this)

        // The list order fixes the positions the listener receives: 0 is the clear-cache header,
        // the only entry with an action, 1 is the information header and 2 is the version row.
        val models: List<AboutRCAdapter.Model> = arrayOf(
            AboutRCAdapter.Model(AboutRCAdapter.HEADER_VIEW, getString(R.string.clear_cache),
            AboutRCAdapter.Model.Action(
                R.drawable.ic_clear_cache,
                CompanyPlus.instance.primaryColor,
                AboutRCAdapter.Model.Action.ActionType.CLEAR_CACHE)),

            AboutRCAdapter.Model(AboutRCAdapter.HEADER_VIEW, getString(R.string.information), null),

            AboutRCAdapter.Model(AboutRCAdapter.ROW_VIEW, String.format("%s: %s", getString(R.string.version), CompanyPlus.instance.appVersion), null)

        ).toList()

        val onClickListener = object : COnClickListener {
            // getOrNull makes an out-of-range position do nothing, and entries whose action is
            // null are ignored.
            override fun onClick(v: View, pos: Int) {
                (recyclerView.adapter as? AboutRCAdapter)?.items?.getOrNull(pos)?.let { item ->
                    item.action?.let { action ->
                        when(action.actionType) {
                            AboutRCAdapter.Model.Action.ActionType.CLEAR_CACHE -> {
                                ApiUtils.clearCache()
                                toast(getString(R.string.cache_removed))
                            }
                            else -> return
                        }
                    }
                }
            }
        }

        // The adapter is assigned after the listener is built; this works because the listener
        // reads recyclerView.adapter only when a click happens.
        recyclerView.adapter = AboutRCAdapter(models, onClickListener)
    }
}
