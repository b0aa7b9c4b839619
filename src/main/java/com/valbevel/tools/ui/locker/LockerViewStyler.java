/*
 * Applies per-view presentation to the locker dialog. applyStyle picks a handler by the view's id.
 * That handler sets scaled sizes through ToolUtils, loads bitmaps into image views, colors the
 * button frame, or sets localized title and button text in the language read from PreferencesDao.
 * Views whose id has no branch, and views whose handler is empty, keep what the layout gives them.
 */
package com.valbevel.tools.ui.locker;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;

public class LockerViewStyler {
    private FileLogger logger = new FileLogger();

    private Context context;
    private PreferencesDao prefs;

    public LockerViewStyler(Context context) {
        this.context = context;
        logger.debugEnabled = AppConfig.isDebugModel();
        prefs = new PreferencesDao(context);
    }

    /**
     * The view must be non-null because getId is called on it. Each id matches at most one branch,
     * so a view is styled by a single handler.
     */
    public void applyStyle(View v) {
        int id = v.getId();
        if (id == R.id.LD_RL_Frame_LL) styleFrame(v);
        else if (id == R.id.LD_RL_LL_TitleFrame_RL) styleTitleFrame(v);
        else if (id == R.id.LD_RL_LL_RL_TitleIVFrame_LL) styleTitleIvFrame(v);
        else if (id == R.id.LD_RL_LL_RL_LL_TitleIV_IV) styleTitleIv(v);
        else if (id == R.id.LD_RL_LL_RL_CancelBtnFrame1_LL) styleCancelFrame1(v);
        else if (id == R.id.LD_RL_LL_RL_LL_CancelBtnFrame2_LL) styleCancelFrame2(v);
        else if (id == R.id.LD_RL_LL_RL_LL_CancelBtnIV_IV) styleCancelIv(v);
        else if (id == R.id.LD_RL_LL_RL_TitleFrame2_LL) styleTitleFrame2(v);
        else if (id == R.id.LD_RL_LL_RL_LL_Title_TV) styleTitle(v);
        else if (id == R.id.LD_RL_LL_RL_RL_ReserveContentMainFrame_LL) styleReserveMainFrame(v);
        else if (id == R.id.LD_RL_LL_RL_RL_LL_ReserveContentSubFrame_LL) styleReserveSubFrame(v);
        else if (id == R.id.LD_RL_LL_RL_RL_LL_LL_ReserveMainContent_TV) styleReserveMainContent(v);
        else if (id == R.id.LD_RL_LL_RL_RL_LL_LL_ReserveSubContent_TV) styleReserveSubContent(v);
        else if (id == R.id.LD_RL_LL_BtnFrame_LL) styleBtnFrame(v);
        else if (id == R.id.LD_RL_LL_LL_OpenGate_TV) styleOpenGate(v);
    }

    /**
     * Left empty, so the outer frame keeps its layout settings; the same holds for the other empty
     * handlers.
     */
    private void styleFrame(View v) {

    }

    private void styleTitleFrame(View v) {

    }

    private void styleTitleIvFrame(View v) {
        ToolUtils.setHeightScaled(650, v);
    }

    /**
     * Casts to ImageView, so this id must name an image view in the layout. The icon is sized as a
     * 550 by 550 square.
     */
    private void styleTitleIv(View v) {
        ((ImageView) v).setImageBitmap(ToolUtils.getBitmap(context, R.mipmap.valbevel_img_unlock_locker));
        ToolUtils.setHeightScaled(550, v);
        ToolUtils.setWidthScaled(550, v);
    }

    private void styleCancelFrame1(View v) {

    }

    /**
     * This 140 square frame is the cancel tap target that DialogButtonBinder listens on. It is
     * larger than the 70 square close icon inside it.
     */
    private void styleCancelFrame2(View v) {
        ToolUtils.setHeightScaled(140, v);
        ToolUtils.setWidthScaled(140, v);
    }

    private void styleCancelIv(View v) {
        ((ImageView) v).setImageBitmap(ToolUtils.getBitmap(context, R.mipmap.valbevel_ic_popover_close));
        ToolUtils.setHeightScaled(70, v);
        ToolUtils.setWidthScaled(70, v);
    }

    private void styleTitleFrame2(View v) {

    }

    /**
     * The title text is fetched in the language stored in preferences.
     */
    private void styleTitle(View v) {
        ToolUtils.setTextSizeScaled(85, v);
        ((TextView) v).setText(ToolUtils.getLocalizedString(context, prefs.getLanguage(), R.string.valbevel_navergation_arrival_space));
    }

    private void styleReserveMainFrame(View v) {
        ToolUtils.setHeightScaled(400, v);
    }

    private void styleReserveSubFrame(View v) {
        ToolUtils.setWidthScaled(900, v);
    }

    private void styleReserveMainContent(View v) {
        ToolUtils.setTextSizeScaled(110, v);
    }

    private void styleReserveSubContent(View v) {
        ToolUtils.setTextSizeScaled(50, v);
    }

    /**
     * Sets the same normal color that DialogButtonBinder restores on release, so the pressed color
     * is the only other state.
     */
    private void styleBtnFrame(View v) {
        v.setBackground(ToolUtils.getDrawable(context, R.color.valbevel_btn_blue));
    }

    /**
     * Casts to TextView and sets the open-gate label in the stored language.
     */
    private void styleOpenGate(View v) {
        ToolUtils.setTextSizeScaled(75, v);
        ((TextView) v).setText(ToolUtils.getLocalizedString(context, prefs.getLanguage(), R.string.valbevel_navergation_down_locker));
    }
}
