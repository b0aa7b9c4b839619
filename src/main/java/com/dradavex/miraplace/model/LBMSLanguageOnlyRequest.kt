/*
 * Request body with only lang, taken from MiraApplication.currentLanguage when each instance is
 * created.
 */
package com.dradavex.miraplace.model

import com.dradavex.miraplace.MiraApplication

class LBMSLanguageOnlyRequest {
    var lang: String? = MiraApplication.currentLanguage
}
