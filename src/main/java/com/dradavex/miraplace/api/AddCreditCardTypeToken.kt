/*
 * Gson TypeToken carrying CreditCardResponseContent for Gson deserialization into that model.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.CreditCardResponseContent

class AddCreditCardTypeToken : TypeToken<CreditCardResponseContent>() {
}
