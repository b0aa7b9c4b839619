/*
 * Checks the e-parking dashboard for a member whose server data holds two cars, one saved card,
 * touch-free enabled and an Octopus number. After login, the car and card counts are awaited
 * together. Then the reservation car, traffic news, touch-free label, VIP vacancy and book-now
 * text are read from the fragment's views.
 */
package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.widget.ColoredStatusView;
import com.dradavex.miraplace.widget.ColoredTouchFreeStatusView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;

/** The e-parking dashboard of a member with two cars, a card and touch-free on, from the server. */
@RunWith(ServerTestRunner.class)
public class DashboardTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    @Test
    public void showsTheMembersParkingSide() throws Exception {
        String email = member("dash", "{\"TouchfreeStatus\": \"enable\", \"octopus\": \"87654321\","
                + "\"cars\": [{\"carPlate\": \"XY123\", \"brand\": \"1\", \"model\": \"101\", \"isDefaultCar\": \"1\"},"
                + "{\"carPlate\": \"AB456\", \"brand\": \"3\", \"model\": \"301\", \"isDefaultCar\": \"0\"}],"
                + "\"cards\": [{\"tokenId\": \"TD1\", \"token\": \"4111110000002222\", \"number\": \"411111xxxxxx2222\", \"expiry\": \"1230\", \"cardStatus\": \"Default\"}]}");
        SmartParkingMainFragment f = openDashboard(login(email));

        await(() -> text(f, R.id.tv_smart_parking_my_car_vault_count).equals("2")
                && text(f, R.id.tv_smart_parking_my_payment_count).equals("1"));
        // AB456 is the car not marked as default, yet it is the one the reservation panel is
        // expected to show.
        assertEquals("AB456", text(f, R.id.tv_parking_reservation_car_id));
        // The news section is awaited until it becomes visible, because its content is filled only
        // after a server reply.
        await(() -> f.requireView().findViewById(R.id.ll_traffic_news).getVisibility() == View.VISIBLE);
        assertTrue(text(f, R.id.tv_traffic_news_content), text(f, R.id.tv_traffic_news_content).contains("Nathan Road"));
        // "enable" on the server's TouchfreeStatus is expected to read "On" in the status view.
        assertEquals("On", ((ColoredTouchFreeStatusView) f.requireView().findViewById(R.id.csv_touch_free_status)).getText());
        // The vacancy text is awaited rather than read at once, since it fills in only after
        // loading.
        await(() -> !((ColoredStatusView) f.requireView().findViewById(R.id.csv_parking_reservation_vip_vacancy)).getText().isEmpty());
        assertEquals(true, text(f, R.id.tv_parking_reservation_book_now).length() > 0);
    }
}
