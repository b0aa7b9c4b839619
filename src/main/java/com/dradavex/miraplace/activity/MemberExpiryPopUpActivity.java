/*
 * Shows a pop-up with the member's current points and up to three point expiries, read from the
 * member info already cached in ApiDataManager. onCreate fills the localized titles, then adds one
 * table row for each expiry slot whose points are not "0"; the close icon finishes the activity
 * with no transition animation.
 */
package com.dradavex.miraplace.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.utils.Utility;

public class MemberExpiryPopUpActivity extends AppCompatActivity {

    TextView tvMyPointsTitle, tvMyPointsValue, tvExpiryDateTitle, tvPointsTitle;
    ImageView ivCloseButton;
    TableLayout tlMainTable;
    /**
     * Parallel arrays: index i pairs expiryDT(i+1) with expiryPT(i+1).
     */
    String[] mDateData, mPointData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_expiry_pop_up);

        tvMyPointsTitle = findViewById(R.id.tv_member_expiry_pop_up_my_points_title);
        tvMyPointsValue = findViewById(R.id.tv_member_expiry_pop_up_my_points_value);
        tvExpiryDateTitle = findViewById(R.id.tv_member_expiry_pop_up_expiry_date_title);
        tvPointsTitle = findViewById(R.id.tv_member_expiry_pop_up_points_title);
        ivCloseButton = findViewById(R.id.iv_member_expiry_pop_up_close);
        tlMainTable = findViewById(R.id.tl_member_exppiry_pop_up_table_main);

        tvMyPointsTitle.setText(Language.getString("my_points", this));
        tvExpiryDateTitle.setText(Language.getString("member_expiry_date_button", this));
        tvPointsTitle.setText(Language.getString("member_expiry_point", this));

        // Reads the cached profile without fetching it, so member info must already be loaded when
        // this activity starts.
        ApiResultClass.MiraMemberData data = ApiDataManager.getMemberInfo().result.data;
        tvMyPointsValue.setText(data.points);
        mDateData = new String[]{data.expiryDT1, data.expiryDT2, data.expiryDT3};
        mPointData = new String[]{data.expiryPT1, data.expiryPT2, data.expiryPT3};

        for (int i = 0; i < 3; i++){
            String date = mDateData[i];
            String point = mPointData[i];
            // Slots holding exactly "0" points get no row; e.g. point values 120, 0, 30 give two
            // rows.
            if (!point.equals("0")) {
                TableRow tr = (TableRow) LayoutInflater.from(this).inflate(R.layout.item_member_expiry_pop_up_table_row, null);
                TextView tvDate = tr.findViewById(R.id.tv_member_expiry_list_date);
                TextView tvPoint = tr.findViewById(R.id.tv_member_expiry_list_point);
                // The date field is a millisecond timestamp held as a string, shown in dd/MM/yyyy
                // form.
                tvDate.setText(Utility.convertMillisToDate(Long.parseLong(date), "dd/MM/yyyy"));
                tvPoint.setText(point);
                tlMainTable.addView(tr);
            }
        }

        ivCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemberExpiryPopUpActivity.this.finish();
                // Passing 0, 0 right after finish removes the exit animation.
                overridePendingTransition(0, 0);
            }
        });

    }
}
