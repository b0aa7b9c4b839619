/*
 * Covers the car vault against the shared stub server in three tests. The first walks the screen:
 * the member's one car appears, an edited Octopus number is saved on the keyboard's Done, a car is
 * added through the brand and model picker, the same plate is refused, and deleting the first car
 * leaves only the new one on the server. The second clears the stored CRS token and checks that
 * getCars still yields the car's plate. The third checks that disposing a request to a closed port
 * before it fails sends no error to RxJava's global handler.
 */
package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.api.CRSAPI;
import com.dradavex.miraplace.fragment.member.smartparking.carvault.CarVaultFragment;
import com.dradavex.miraplace.fragment.member.smartparking.carvault.EditCarActivity;
import com.dradavex.miraplace.fragment.member.smartparking.carvault.SelectCarActivity;
import com.dradavex.miraplace.widget.RecyclerViewSuite;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubserver.ServerTestRunner;

/** The car vault: the Octopus number, the car list, adding a car with brand and model, a duplicate plate, deleting. */
@RunWith(ServerTestRunner.class)
public class CarVaultTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    @Test
    public void octopusNumberAndCars() throws Exception {
        // The Octopus number starts empty, so the later poll can only pass once the edited number
        // reaches the server.
        String email = member("vault", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"\","
                + "\"cars\": [{\"carPlate\": \"VLT1\", \"brand\": \"3\", \"model\": \"301\", \"isDefaultCar\": \"1\"}]}");
        MainActivity main = login(email);
        SmartParkingMainFragment dashboard = openDashboard(main);
        dashboard.requireView().findViewById(R.id.cv_smart_parking_my_car_vault).performClick();
        idle();
        CarVaultFragment vault = (CarVaultFragment) top(main);
        LinearLayout cars = vault.requireView().findViewById(R.id.ll_my_car_vault);
        await(() -> cars.getChildCount() == 1);
        assertEquals("VLT1", text(vault, R.id.tv_saved_car_number));

        EditText octopus = vault.requireView().findViewById(R.id.et_octopus_number);
        octopus.setText("66778899");
        // Simulates the keyboard's Done action, the step this test relies on to send the number;
        // the await then polls the server's copy through parking().
        octopus.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> {
            try {
                return parking("vault").get("octopus").getAsString().equals("66778899");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // add a car: brand and model from the picker
        EditCarActivity add = tapAndStart(main, vault.requireView().findViewById(R.id.tv_my_car_vault_add_new_car), EditCarActivity.class);
        // tapAndStart leaves the intent it started in EParking.started; it is copied here because
        // the next tapAndStart overwrites it, and main needs it later to receive the add screen's
        // result.
        Intent addIntent = started;
        SelectCarActivity picker = tapAndStart(add, add.findViewById(R.id.et_car_info_input_brand), SelectCarActivity.class);
        // Kept so the picker's result can be delivered to the add screen as the reply to this
        // exact request.
        Intent pickerIntent = started;
        tapRow(((RecyclerViewSuite) picker.findViewById(R.id.rv_the_only_recyclerview)).getRecyclerView(), "Toyota");
        // Picking a brand replaces the list with the model list inside the picker, so the model
        // row can only be tapped once that fragment is in the container.
        await(() -> picker.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof com.dradavex.miraplace.fragment.member.smartparking.carvault.SelectCarModelFragment);
        idle();
        tapRow(((RecyclerViewSuite) picker.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView()
                .findViewById(R.id.rv_the_only_recyclerview)).getRecyclerView(), "Alphard");
        // Robolectric does not pass results between activities, so the picker's result intent is
        // handed to the add screen by hand.
        Intent chosen = shadowOf(picker).getResultIntent();
        shadowOf(add).receiveResult(pickerIntent, Activity.RESULT_OK, chosen);
        // Entered in lower case. The server's list is later expected to hold VLT2, so the plate
        // must be stored upper-cased, which is why the "VLT2" below counts as a duplicate.
        add.<EditText>findViewById(R.id.et_car_info_input_plate_number).setText("vlt2");
        add.findViewById(R.id.tv_header_right).performClick();
        await(add::isFinishing);
        // The vault is awaited at two cards only after main has received the add screen's result.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        await(() -> cars.getChildCount() == 2);

        // the same plate again: refused
        EditCarActivity again = Robolectric.buildActivity(EditCarActivity.class, new Intent(main, EditCarActivity.class)
                .putExtras(chosen.getExtras())).setup().get();
        again.<EditText>findViewById(R.id.et_car_info_input_plate_number).setText("VLT2");
        again.findViewById(R.id.tv_header_right).performClick();
        awaitDialog("already registered");

        // delete the first car from its card
        EditCarActivity edit = tapAndStart(main, cars.getChildAt(0).findViewById(R.id.cv_saved_car), EditCarActivity.class);
        edit.findViewById(R.id.tv_edit_car_delete_car).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(edit::isFinishing);
        assertEquals(1, parking("vault").getAsJsonArray("cars").size());
        assertEquals("VLT2", parking("vault").getAsJsonArray("cars").get(0).getAsJsonObject().get("carPlate").getAsString());
    }

    @Test
    public void aMemberWithoutACrsTokenGetsOneAndThenTheCars() throws Exception {
        String email = member("tokenless", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"\","
                + "\"cars\": [{\"carPlate\": \"TKN1\", \"brand\": \"3\", \"model\": \"301\", \"isDefaultCar\": \"1\"}]}");
        MainActivity main = login(email);
        // Clearing the saved CRS token sets up the case under test: getCars must still end with
        // the car's plate.
        Preferences.setCRSToken(main, "");
        // A one-slot array lets the lambdas store either the plate or the error. An error stops
        // the await but cannot equal "TKN1", so the assertion then fails and shows it.
        Object[] result = {null};
        APIManager.INSTANCE.getCars(main).subscribe(cars -> result[0] = cars.get(0).getCarPlate(), e -> result[0] = e);
        await(() -> result[0] != null);
        assertEquals("TKN1", result[0]);
    }

    @Test
    public void aRequestLeftBeforeItFailsIsCancelledAndItsErrorDropped() throws Exception {
        List<Throwable> undeliverable = new ArrayList<>();
        // Errors that RxJava cannot deliver, such as a failure after disposal, go to this global
        // handler; collecting them makes any leak visible to the assertion.
        RxJavaPlugins.setErrorHandler(undeliverable::add);
        try {
            // With no listener on port 1, the call can only end in a connection error, and it does
            // so after the subscription below is already disposed.
            CRSAPI closed = new Retrofit.Builder().baseUrl("http://127.0.0.1:1/") // nothing listens there
                    .addConverterFactory(GsonConverterFactory.create()).build().create(CRSAPI.class);
            APIManager.INSTANCE.CRSObservableRequest(null, "getCarBrands", () -> closed.getCarBrands("key", "EN"))
                    .subscribe(r -> { }, e -> { }).dispose(); // the screen is closed at once
            // The one-second wait lets the failed call finish in the background, so any error that
            // escaped disposal would already have reached the handler.
            Thread.sleep(1000);
            assertEquals(new ArrayList<>(), undeliverable);
        } finally {
            // Restores RxJava's default error handling so later tests in the same process are
            // unaffected.
            RxJavaPlugins.reset();
        }
    }
}
