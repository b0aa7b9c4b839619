/*
 * Logs in and drives coupon redemption through the touch and scanner flow. The first test drags
 * coupon E1's handle down with synthetic touch events and scans code "SHOP101". The second opens
 * shop 201's detail, reaches the coupon's gift detail and redeems it twice with "SHOP201": the
 * first scan is accepted, the second is refused as used.
 */
package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.fragment.shopdirectory.ShopDetailFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** The coupon list, pull to redeem, redemption with the shop's code through the scanner; a used coupon. */
@RunWith(ServerTestRunner.class)
public class CouponTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void pullACouponThenScanTheShopsCode() throws Exception {
        MainActivity a = open();
        loggedIn(a, "mia@example.com", "mia12345", "Lee Mia");
        a.findViewById(R.id.tv_label_member_card_coupon_more).performClick();
        until(() -> top(a) instanceof CouponListFragment && shows("Sunny Books $20 off"));
        RecyclerView list = a.findViewById(R.id.recyclerview);
        View handle = null;
        // The handle for coupon E1 is found through two tags: the handle's tag is a View, and that
        // View's tag is the list item whose id is compared. Rows whose handle tag is not a View
        // are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View h = list.getChildAt(i).findViewById(R.id.iv_item_click);
            if (h.getTag() instanceof View && "E1".equals(((ApiResultClass.MiraGiftCouponListResultDataListItem) ((View) h.getTag()).getTag()).id)) handle = h;
        }
        long t = SystemClock.uptimeMillis();
        // 40 dp is converted to pixels, so the drag covers the same physical distance at any
        // screen density.
        float pull = 40 * a.getResources().getDisplayMetrics().density;
        // All three events share the down time t, with event times 100 and 200 ms later, so they
        // read as one gesture: press, drag straight down by the pull distance, release.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 5, 5 + pull, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 5, 5 + pull, 0));
        Activity s = scanner(a);
        scan(s, "SHOP101");
        until(() -> shows("Coupon redeemed. Thank you!"));
    }

    @Test
    public void aShopsCouponUsedOnceIsRefusedTheSecondTime() throws Exception {
        MainActivity a = open();
        loggedIn(a, "mia@example.com", "mia12345", "Lee Mia");
        Bundle shop = new Bundle();
        // Shop id "201" matches the code "SHOP201" scanned below.
        shop.putString("id", "201");
        container(a).pushFragment(ShopDetailFragment.newInstance(shop));
        until(() -> a.findViewById(R.id.rl_item_container) != null && shows("Harbour Cafe free coffee"));
        a.findViewById(R.id.rl_item_container).performClick();
        // The same coupon goes through the flow twice, and each pass expects the next answer in
        // this array.
        String[] answers = {"Coupon redeemed. Thank you!", "This coupon has been used."};
        for (String answer : answers) {
            until(() -> top(a) instanceof GiftDetailFragment && shows("Redeem"));
            ((GiftDetailFragment) top(a)).tvRedeem.performClick();
            Activity s = scanner(a);
            scan(s, "SHOP201");
            until(() -> shows(answer));
            // The scanner is finished at the end of each pass, before the next pass opens another
            // one.
            s.finish();
        }
    }
}
