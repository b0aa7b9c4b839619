/*
 * Wires the locker dialog's cancel and open-gate buttons and fills the reserved-space label.
 * LockerDialog builds one binder per dialog and calls bindButtons and showSpaceLocation once while
 * it is being constructed. It later forwards its listener setters here. The click handlers read
 * the listener fields at click time, so listeners set after binding still fire. Each button
 * reports to its listener, if one is set, and then dismisses the dialog.
 */
package com.valbevel.tools.ui.locker;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ReserveInfo;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.FloorLevel;

public class DialogButtonBinder {
    private FileLogger logger = new FileLogger();

    private Context context;
    private LockerDialog dialog;
    private LockerDialog.CancelListener cancelListener;
    private LockerDialog.ConfirmListener confirmListener;
    private PreferencesDao prefs;

    public DialogButtonBinder(Context context, LockerDialog dialog) {
        this.context = context;
        this.dialog = dialog;
        logger.debugEnabled = AppConfig.isDebugModel();
        // Used to read the stored reserve JSON and the display language.
        prefs = new PreferencesDao(context);
    }

    public void setCancelListener(LockerDialog.CancelListener listener) {
        this.cancelListener = listener;
    }

    public void setConfirmListener(LockerDialog.ConfirmListener listener) {
        this.confirmListener = listener;
    }

    /**
     * Both buttons run their listener before dismiss, so the listener sees the dialog still open.
     * A null listener only skips the callback.
     */
    public void bindButtons(LinearLayout cancelBtn, final LinearLayout openGate) {
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                dialog.dismiss();
            }
        });

        // Swaps only between the pressed and normal colors. Returning false leaves the event
        // unconsumed, so the click listener below still receives the tap.
        openGate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    openGate.setBackground(ToolUtils.getDrawable(context, R.color.valbevel_btn_press_blue));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    openGate.setBackground(ToolUtils.getDrawable(context, R.color.valbevel_btn_blue));
                }
                return false;
            }
        });

        openGate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                dialog.dismiss();
            }
        });
    }

    public void showSpaceLocation(TextView spaceV) {
        // An empty stored string means there is no reservation, and the label is left untouched.
        // Otherwise the JSON is parsed into a ReserveInfo.
        if (!"".equals(prefs.getEnterReserveData())) {
            ReserveInfo rsi = new Gson().fromJson(prefs.getEnterReserveData(),
                    new TypeToken<ReserveInfo>() {
                    }.getType());
            // A null parse result, such as from the JSON text null, also leaves the label as it
            // is.
            if (rsi != null) {
                // on floor 0 only the space name is shown
                if (rsi.getFloor().contains(FloorLevel.FLOOR.getVal()) && rsi.getFloor().replace(FloorLevel.FLOOR.getVal(), "").equals("0")) {
                    spaceV.setText(rsi.getSpace_name());
                } else {
                    // The floor test removes every FLOOR text from the floor string and accepts
                    // only an exact "0" as the remainder. For example, the FLOOR text followed by
                    // "10" leaves "10" and lands here, with floor and space name as the template's
                    // two arguments.
                    spaceV.setText(
                            ToolUtils.getLocalizedStringFormat(context, prefs.getLanguage(), R.string.valbevel_navergation_space_location, rsi.getFloor(), rsi.getSpace_name()));
                }
            }
        }
    }
}
