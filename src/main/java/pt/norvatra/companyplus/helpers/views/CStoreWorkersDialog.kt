/*
 * Shows a non-cancelable dialog listing the supplied store workers and switches the session to the
 * one the user confirms. onViewCreated binds the views, builds the adapter rows (one info row,
 * then one row per user) and routes the adapter's OK callback into changeStoreWorkerProfile. That
 * method sends a store-worker login carrying the current session token. A non-empty returned token
 * is stored as the worker session token, the listener is told of success and the dialog closes. A
 * network failure closes the dialog and opens the login screen, while an HTTP error shows a toast
 * and leaves the dialog open.
 */
package pt.norvatra.companyplus.helpers.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView

import java.net.HttpURLConnection

import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response

import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.activities.BaseActivity
import pt.norvatra.companyplus.adapters.WorkerAdapter
import pt.norvatra.companyplus.adapters.WorkerAdapter.WorkerAdapterModel
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.toast
import pt.norvatra.companyplus.getUrlWith
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.LoginResponse
import pt.norvatra.companyplus.ws.model.StoreWorkerRequest
import pt.norvatra.companyplus.ws.model.UserDetails

/**
 * The users fill the list once in onViewCreated; listener may be null, in which case results are
 * not reported.
 */
class CStoreWorkersDialog(val users: List<UserDetails>, val listener: CStoreWorkersDialogListener?): DialogFragment() {

    var listView: RecyclerView? = null
    var spinnerView: SpinKitView? = null
    var btnInfo: ImageView? = null
    var btnExit: TextView? = null
    var tvTitle: TextView? = null


    /**
     * onFinish(true) follows a stored token and onFinish(false) follows an unusable worker id;
     * network failures and HTTP errors do not call it.
     */
    interface CStoreWorkersDialogListener {
        fun onFinish(isSuccess: Boolean)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With isCancelable false, back presses and outside taps do not close the dialog, so
        // leaving it means picking a profile or logging out.
        setStyle(STYLE_NO_FRAME, R.style.SWDialogH)
        this.isCancelable = false

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_store_worker_profiles_view, null, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        //findViewById
        tvTitle = v.findViewById(R.id.tvTitle)
        listView = v.findViewById(R.id.listView)
        spinnerView = v.findViewById(R.id.spinnerView)
        btnInfo = v.findViewById(R.id.btnInfo)
        btnExit = v.findViewById(R.id.btnExit)

        // Toggles the adapter's message row visibility.
        btnInfo?.setOnClickListener {
            (listView?.adapter as? WorkerAdapter)?.onMsgRowVisibility()
        }

        // Exit logs the whole user out instead of just closing, because the dialog cannot be
        // cancelled.
        btnExit?.setOnClickListener {
            (activity as? BaseActivity)?.logoutUser()
        }
        btnExit?.setTextColor(CompanyPlus.instance.primaryColor)

        //configure adapter
        val listViewData = arrayListOf<WorkerAdapterModel>()
        // The INFO row sits at position 0, so each user row's adapter position is its index in
        // users plus one.
        listViewData.add(WorkerAdapterModel(WorkerAdapter.INFO, getString(R.string.workers_dialog_info_text), null, false))

        // A null or non-numeric id or store id becomes 0, and only has_store_pin == 1 marks a PIN
        // as set (null gives false); the PIN field starts null.
        users.forEach { userDetails ->
            val data = WorkerAdapterModel.DataModel(userDetails.id?.toIntOrNull() ?: 0, userDetails.associated_store_id?.toIntOrNull() ?: 0, getUrlWith(
                    CompanyPlus.instance.mBaseUrl, userDetails.photo), userDetails.name, (userDetails.has_store_pin ?: 0) == 1, null)
            listViewData.add(WorkerAdapterModel(WorkerAdapter.USER, null, data, false))
        }

        listView?.adapter = WorkerAdapter(listViewData, object : WorkerAdapter.WorkerAdapterListener{
            override fun onItemSelected(position: Int) { }

            // The PIN is parsed to Int, so a non-numeric entry such as "12a4" is sent as null; a
            // row without data yields a null id and takes the error branch.
            override fun onOKClicked(position: Int) {
                (listView?.adapter as? WorkerAdapter)?.getItem(position)?.let { workerAdapterModel ->
                    changeStoreWorkerProfile(workerAdapterModel.data?.id, workerAdapterModel.data?.pinCode?.toIntOrNull(), listener)
                }
            }
        })

        listView?.setHasFixedSize(false)
        listView?.layoutManager = LinearLayoutManager(context)

        tvTitle?.text = getString(R.string.select_profile)

        // findViewById returns null if these buttons are absent from the layout, and the safe
        // calls then skip the colouring.
        context?.let {
            requireView().findViewById<Button>(R.id.btnNegative)?.setTextColor(CompanyPlus.instance.primaryColor)
            requireView().findViewById<Button>(R.id.btnPositive)?.setTextColor(CompanyPlus.instance.primaryColor)
        }

        this.isCancelable = false
        (listView?.adapter as? WorkerAdapter)?.setAPIHandling(false)
        onLoadingView(false)
    }

    /**
     * Shows or hides the loading spinner
     */
    private fun onLoadingView(isLoading: Boolean) {
        spinnerView?.visibility = if(isLoading) View.VISIBLE else View.GONE
        // Raises the spinner above the list so it is not hidden behind rows.
        spinnerView?.bringToFront()
    }

    private fun changeStoreWorkerProfile(workerID: Int?, pinCode: Int?, listener: CStoreWorkersDialogListener?) {
        (listView?.adapter as? WorkerAdapter)?.setAPIHandling(true)

        // An id of 0, which the row builder uses for a missing or unparsable id, still passes this
        // check and is sent.
        if (workerID != null && workerID >= 0) {
            onLoadingView(true)

            val headers = ApiUtils.getHeaders(false, true, false)
            // The request is authorised with the stored session token, not the worker token it
            // will obtain.
            headers["Token"] = CPreferences.Companion.sessionToken

            ApiUtils.get()
                ?.loginStoreWorker(StoreWorkerRequest(workerID, pinCode), headers)
                ?.enqueue(object : Callback<LoginResponse> {
                    override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                        t.printStackTrace()
                        (listView?.adapter as? WorkerAdapter)?.setAPIHandling(false)
                        onLoadingView(false)
                        dismiss()
                        (activity as? BaseActivity)?.goToLoginScreen()
                    }

                    override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                        (listView?.adapter as? WorkerAdapter)?.setAPIHandling(false)
                        onLoadingView(false)
                        if (!response.isSuccessful) {
                            // A 403 opens the login screen but still falls through to the toast
                            // below.
                            if(response.code() == HttpURLConnection.HTTP_FORBIDDEN)
                                (activity as? BaseActivity)?.goToLoginScreen()

                            // Prefers the server-side error message and falls back to the generic
                            // profile error text.
                            val msg = utils.statusWSError(response)?.message ?: getString(R.string.error_on_selecting_profile)
                            context?.toast(msg)
                            return
                        }


                        // A missing or empty token shows a message and leaves the dialog open; it is
                        // neither stored nor reported as a success.
                        if ((response.body()?.data?.token ?: "").isEmpty()) {
                            activity?.let { activity ->
                                utils.snack(activity, getString(R.string.error_on_selecting_profile))?.show()
                            }
                            return
                        }
                        // The token is saved only while a context is attached, yet the listener is
                        // notified either way.
                        context?.let { ctx ->
                            CPreferences.Companion.setWorkerSessionToken(ctx, response.body()?.data?.token)
                        }

                        listener?.onFinish(true)
                        dismiss()
                    }
                })
            }
        else {
            activity?.let { activity ->
                utils.snack(activity, getString(R.string.error_on_selecting_profile))?.show()
            }
            listener?.onFinish(false)
        }

    }
}
