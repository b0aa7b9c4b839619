/*
 * Shows a searchable list of shops for receipt upload and opens the upload screen for the tapped
 * shop. setTextLang starts the shop-list request and wires the search box; when the device
 * registration result has showReceiptUpload "0" and a non-empty receiptText, it hides the list and
 * shows that HTML message instead. When the request returns, the full list goes into allShops, and
 * doSearch derives the filtered, sorted dataList that setupRecycleView hands to a single adapter.
 * onResume clears the query, and onDestroyView drops the adapter and both lists.
 */
package com.dradavex.miraplace.fragment.member.addpoint

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.adapter.SelectShopListRecyclerViewAdapter
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.api.ApiResultClass.MiraShopListResultDataListItem
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.setVisible
import com.dradavex.miraplace.widget.SearchBox

class SelectShopFragment : BaseAutoLogoutTabFragment() {
    override val layoutResId = R.layout.fragment_select_shop
    private lateinit var searchBox: SearchBox
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var tvRemarks: TextView
    private lateinit var pb: ProgressBar
    private lateinit var tvNewMessage: TextView
    private lateinit var tvDownload: TextView
    private var mAdapter: SelectShopListRecyclerViewAdapter? = null
    /**
     * The list the adapter shows; tap positions index into it. With an empty query it is the
     * allShops instance itself.
     */
    private var dataList: ArrayList<MiraShopListResultDataListItem>? = null
    /**
     * Stays null until the shop-list request returns a non-null result.
     */
    private var allShops: ArrayList<MiraShopListResultDataListItem>? = null

    override fun connectViews(rootView: View) {
        pb = rootView.findViewById(R.id.pb)
        searchBox = rootView.findViewById(R.id.search_box)
        tvRemarks = rootView.findViewById(R.id.tv_remarks)
        mRecyclerView = rootView.findViewById(R.id.recyclerview)
        tvNewMessage = rootView.findViewById(R.id.tv_smart_parking_new_message)
        tvDownload = rootView.findViewById(R.id.tv_smart_parking_download)
    }

    override fun setTextLang() {

        // The request is asynchronous; its result arrives later and calls doSearch, which needs
        // the listeners and views set up below.
        getShopList()

        val membershipText = MiraApplication.getMembershipText()

        // With no membership text, the remarks view shows an empty string.
        val remarks = membershipText?.selectShopRemarks ?: ""
        tvRemarks.text = remarks
        searchBox.setPlaceHolderText(getLanguageString("search_upload_receipt"))
        // Returning false leaves the action unconsumed after the search runs.
        searchBox.editText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) doSearch()
            false
        }
        searchBox.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every edit reruns the filter, so the list follows typing without pressing search.
            override fun afterTextChanged(s: Editable?) {
                doSearch()
            }

        })

        // A null or empty showReceiptUpload, or any value other than "0", leaves the shop list
        // visible.
        if (ApiDataManager.getRegisterDeviceResult()?.showReceiptUpload?.isEmpty() == false) {
            if (ApiDataManager.getRegisterDeviceResult().showReceiptUpload == "0") {
                //  Receipt upload disabled: show the server message instead of the shop list
                if (!ApiDataManager.getRegisterDeviceResult().receiptText.isNullOrEmpty()) {
                    tvRemarks.setGone(true)
                    searchBox.setGone(true)
                    mRecyclerView.setGone(true)

                    tvNewMessage.text = Html.fromHtml(ApiDataManager.getRegisterDeviceResult().receiptText, Html.FROM_HTML_MODE_LEGACY)
                    tvNewMessage.movementMethod = LinkMovementMethod.getInstance()
                    tvNewMessage.setVisible()

                    // The download link appears only when both its label and URL are non-empty.
                    if (!ApiDataManager.getRegisterDeviceResult().downloadButtonText.isNullOrEmpty() && !ApiDataManager.getRegisterDeviceResult().newAppStoreUrl.isNullOrEmpty()) {
                        tvDownload.text = ApiDataManager.getRegisterDeviceResult().downloadButtonText
                        tvDownload.setOnClickListener {
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(ApiDataManager.getRegisterDeviceResult().newAppStoreUrl))
                            startActivity(i)
                        }
                        tvDownload.setVisible()
                    }
                }
            }
        }

    }

    override fun toolbarTitle(): String? = getLanguageString("upload_receipt_title")

    internal fun doSearch(){
        // The trim predicate drops every leading and trailing character up to and including the
        // space.
        val text = searchBox.editText?.text.toString().trim { it <= ' ' }

        // An empty query reuses allShops itself, so the sort below reorders allShops in place.
        dataList = if (text.isEmpty()) {
            allShops
        } else {
            // Case-insensitive match on any of the three names; for example, query "mall" keeps a
            // shop whose nameEn is "Grand MALL". A null allShops yields an empty list.
            allShops?.filter { shop ->
                shop.nameEn?.contains(text, true) == true ||
                        shop.nameTc?.contains(text, true) == true ||
                        shop.nameSc?.contains(text, true) == true
            }?.toCollection(ArrayList()) ?: arrayListOf()
        }
        // Sorts by the name in the current language; lists of zero or one item are left as they
        // are.
        dataList?.let { if (it.size > 1) it.sortBy { it.name(MiraApplication.currentLanguage) } }
        setupRecycleView()
    }

    /**
     * If getShopList returns null, nothing subscribes and allShops stays null. The observer is
     * given the progress bar.
     */
    private fun getShopList() = APIManager.getShopList(requireContext())?.subscribe(
        APIResponseObserver(
            this@SelectShopFragment,
            pb,
            true
        ) { result ->
            if (result == null)
                return@APIResponseObserver

            allShops = result
            doSearch()
        }
    )

    /**
     * The first call creates the adapter and attaches it to the RecyclerView. Later calls only
     * pass it the new dataList.
     */
    internal fun setupRecycleView() {
        if (mAdapter == null) {
            mAdapter = SelectShopListRecyclerViewAdapter(
                requireContext(), dataList,
                      listener = { viewObject ->
                          val pos: Int? = viewObject.tag as Int?
                          pos?.let {
                              val bundle = Bundle()
                              dataList?.get(it)?.let {
                                  bundle.putString("name",it.name(MiraApplication.currentLanguage))
                                  bundle.putInt("shopId",it.shopId)
                                  bundle.putInt("imageRequired",it.imageRequired)
                                  // Passes the shop's localized name, shopId and imageRequired
                                  // under these keys to UploadReceiptFragment.
                                  pushFragment(UploadReceiptFragment.newInstance(bundle))
                              }
                          }
                      }
            )
            mRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            mRecyclerView.adapter = mAdapter
        } else {
            mAdapter?.setData(dataList)
        }
        (mAdapter ?: return).notifyDataSetChanged()
    }
    override fun onResume() {
        super.onResume()
        // Clearing the text fires afterTextChanged, which already runs doSearch, so the next line
        // runs it a second time.
        searchBox.editText.setText(null)
        doSearch()
    }

    override fun onDestroyView() {
        // Nulling the adapter makes the next setupRecycleView build a new one for the recreated
        // RecyclerView.
        mAdapter = null
        // dataList may be the same instance as allShops, so clearing either one can empty both.
        dataList?.clear()
        allShops?.clear()
        dataList = null
        allShops = null
        super.onDestroyView()
    }
}
