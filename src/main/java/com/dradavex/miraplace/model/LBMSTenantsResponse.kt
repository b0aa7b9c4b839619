/*
 * Reads the JSON tenant array into list as MiraShopListResultDataListItem entries, and list may be
 * null.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.api.ApiResultClass

data class LBMSTenantsResponse(@SerializedName("tenant") var list: ArrayList<ApiResultClass.MiraShopListResultDataListItem>? = null)
