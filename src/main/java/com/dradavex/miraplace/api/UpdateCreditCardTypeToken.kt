/*
 * Gson TypeToken capturing CreditCardResponseContent for Gson to deserialize into.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.CreditCardResponseContent

class UpdateCreditCardTypeToken : TypeToken<CreditCardResponseContent>() {
}
