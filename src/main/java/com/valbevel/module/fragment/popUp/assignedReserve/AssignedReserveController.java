/*
 * Shows a localized error popover as soon as it is built and speaks a resource string, then closes
 * the hosting PopUpActivity when the user confirms or cancels, or when building or showing the
 * dialog throws. The context passed in must be that PopUpActivity, since each exit path casts it.
 * dismissDialog lets the owning fragment close the popover when its view goes away.
 */
package com.valbevel.module.fragment.popUp.assignedReserve;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.valbevel.module.R;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.tools.AppContext;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.SpeechManager;
import com.valbevel.tools.ToolUtils;
import com.valbevel.tools.ui.popover.PopoverDialog;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;

public class AssignedReserveController {
    private FileLogger log = new FileLogger();
    private int orientation = 0;
    private PopoverDialog dialog = null;
    private FragmentManager fragmentManager;
    private boolean hasSpaceName = false;
    private String spaceName = "";
    private Context context;
    private PreferencesDao userPrefs = null;
    private boolean isLockerDown = false;

    public AssignedReserveController(Context context, int orientation, FragmentManager fragmentManager, String spaceName, boolean isLockerDown) {
        this.context = context;
        this.log.debugEnabled = AppConfig.isDebugModel();
        this.orientation = orientation;
        this.fragmentManager = fragmentManager;
        this.spaceName = spaceName;
        this.userPrefs = new PreferencesDao(AppContext.getAppContext());
        // An empty spaceName marks that no space name was given; spaceName must not be null here.
        this.hasSpaceName = !spaceName.equals("");
        this.isLockerDown = isLockerDown;
        showDialog();
        SpeechManager.getInstance().speakResource(R.string.valbevel_reserve_change);
    }

    private void showDialog() {
        try {
            // All three strings are resolved in the language stored in user preferences.
            final String title = ToolUtils.getLocalizedString(context, userPrefs.getLanguage(), R.string.valbevel_navergation_assigned_reserve_title_err);
            String message = ToolUtils.getLocalizedString(context, userPrefs.getLanguage(), R.string.valbevel_navergation_assigned_reserve_fail);
            final String confirmText = ToolUtils.getLocalizedString(context, userPrefs.getLanguage(), R.string.valbevel_ok);


            dialog = new PopoverDialog(context, R.style.valbevel_Dialog, title, message, confirmText);
            // Showing a dialog on an activity that is finishing would attach to a closing window,
            // so the show is skipped; the listeners are still set.
            if (!((PopUpActivity)context).isFinishing()) {
                dialog.show();
            }
            dialog.setCancelListener(new PopoverDialog.CancelListener() {
                @Override
                public void onCancel() {
                    ((PopUpActivity)context).finish();
                }
            });
            dialog.setConfirmListener(new PopoverDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    ((PopUpActivity)context).finish();
                }
            });
            log.writeLogFile(LogLevel.I.getVal(), "show AssignedReserve pop success");
        } catch (OutOfMemoryError ex) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; both
            // failures log and close the activity instead of leaving an empty popup.
            log.writeLogFile(LogLevel.E.getVal(), "show AssignedReserve pop fail:"+ex.getMessage());
            ((PopUpActivity)context).finish();
        } catch (Exception ex) {
            log.writeLogFile(LogLevel.E.getVal(), "show AssignedReserve pop fail:"+ex.getMessage());
            ((PopUpActivity)context).finish();
        }
    }

    public void dismissDialog() {
        if (null != dialog) {
            dialog.dismiss();
            // Clearing the reference makes repeated calls do nothing.
            dialog = null;
        }
    }

}
