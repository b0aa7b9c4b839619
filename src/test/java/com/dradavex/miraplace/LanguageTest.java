/*
 * Checks that one changeLanguage call updates both the stored language read by
 * Language.getLanguage and the static MiraApplication.currentLanguage, and switches every later
 * text lookup. The test starts from the default English and goes through Traditional and
 * Simplified Chinese in order.
 */
package com.dradavex.miraplace;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's texts in English, Traditional and Simplified Chinese, and the language that requests carry. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void textsFollowTheChosenLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("en", Language.getLanguage(context));
        assertEquals("Cancel", Language.getString("cancel", context));

        Language.changeLanguage("tc", context);
        assertEquals("tc", MiraApplication.currentLanguage);
        assertEquals("取消", Language.getString("cancel", context));
        // The three-argument getString takes the context first, then the key, and fills the value
        // into the translated template after the label.
        assertEquals("預留日期 2024-05-01", Language.getString(context, "reservation_date", "2024-05-01"));

        Language.changeLanguage("sc", context);
        assertEquals("sc", Language.getLanguage(context));
        assertEquals("sc", MiraApplication.currentLanguage);
        assertEquals("我的积分", Language.getString("my_points", context));
    }
}
