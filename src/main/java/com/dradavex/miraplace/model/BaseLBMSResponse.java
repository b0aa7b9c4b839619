package com.dradavex.miraplace.model;

import com.dradavex.miraplace.api.ApiResultClass;
import com.google.gson.annotations.SerializedName;

/**
 * The LBMS reply envelope ({success, err, msg, p, dt}) with a typed result.
 */
public class BaseLBMSResponse<T> extends ApiResultClass.BaseMiraResult {
    @SerializedName("result") public T result;
}
