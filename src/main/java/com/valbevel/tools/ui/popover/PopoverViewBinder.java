/*
 * Applies fixed sizing and resources to the popover layout's views. bindView reads each view's id
 * and routes it to one style method. That method sets a scaled text size, width or height, an
 * image or background, or the localized text of the confirm label. The language for that label is
 * read from PreferencesDao each time the label is styled, and ids that are not recognised are
 * ignored.
 */
package com.valbevel.tools.ui.popover;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;

public class PopoverViewBinder {
    private Context context;

    /**
     * Queried for the current language each time the confirm label is styled.
     */
    private PreferencesDao languageManager;

    private FileLogger logger = new FileLogger();

    public PopoverViewBinder(Context context) {
        this.context = context;
        logger.debugEnabled = AppConfig.isDebugModel();

        languageManager = new PreferencesDao(context);
    }

    /**
     * Each id maps to exactly one style method. A view whose id matches none is left as inflated.
     */
    public void bindView(View view) {
        int id = view.getId();
        if (id == R.id.GPD_RL_Frame_LL) {
            styleFrame(view);
        } else if (id == R.id.GPD_RL_LL_TitleFrame_RL) {
            styleTitleFrame(view);
        } else if (id == R.id.GPD_RL_LL_RL_TitleFrame_LL) {
            styleInnerTitleFrame(view);
        } else if (id == R.id.GPD_RL_LL_RL_LL_Title_TV) {
            styleTitle(view);
        } else if (id == R.id.GPD_RL_LL_RL_CancelBtnFrame1_LL) {
            styleCancelFrame1(view);
        } else if (id == R.id.GPD_RL_LL_RL_LL_CancelBtnFrame2_LL) {
            styleCancelFrame2(view);
        } else if (id == R.id.GPD_RL_LL_RL_LL_CancelBtnIV_IV) {
            styleCancelIcon(view);
        } else if (id == R.id.GPD_RL_LL_GaryLine_TV) {
            styleDivider(view);
        } else if (id == R.id.GPD_RL_LL_TitleContentFrame_LL) {
            styleTitleContentFrame(view);
        } else if (id == R.id.GPD_RL_LL_LL_TitleContent_TV) {
            styleTitleContent(view);
        } else if (id == R.id.GPD_RL_LL_BtnFrame_LL) {
            styleButtonFrame(view);
        } else if (id == R.id.GPD_RL_LL_LL_OpenGate_TV) {
            styleOpenGate(view);
        }
    }

    private void styleTitle(View view) {
        ToolUtils.setTextSizeScaled(85, view);
    }

    /**
     * Sized 140 by 140 through the scaled setters, larger than the 72 by 72 passed for the close
     * icon.
     */
    private void styleCancelFrame2(View view) {
        ToolUtils.setHeightScaled(140, view);
        ToolUtils.setWidthScaled(140, view);
    }

    /**
     * Sets the same unpressed close icon that PopoverBinder restores on finger up, so the icon
     * starts in its released state.
     */
    private void styleCancelIcon(View view) {
        ((ImageView) view).setImageBitmap(ToolUtils.getBitmap(context, R.mipmap.valbevel_ic_popover_close));

        ToolUtils.setHeightScaled(72, view);
        ToolUtils.setWidthScaled(72, view);
    }

    private void styleDivider(View view) {
        ToolUtils.setWidthScaled(950, view);
    }

    private void styleTitleContent(View view) {
        ToolUtils.setTextSizeScaled(60, view);
    }

    private void styleButtonFrame(View view) {
        // Sets the unpressed blue background, which PopoverBinder swaps to the press colour on
        // touch.
        view.setBackground(ToolUtils.getDrawable(context, R.color.valbevel_btn_blue));
    }

    /**
     * The label text is the valbevel_determine string, resolved by ToolUtils for the language
     * returned from PreferencesDao.
     */
    private void styleOpenGate(View view) {
        ToolUtils.setTextSizeScaled(75, view);

        ((TextView) view).setText(
                ToolUtils.getLocalizedString(context, languageManager.getLanguage(), R.string.valbevel_determine)
        );
    }

    private void styleFrame(View view) {
    }

    private void styleTitleFrame(View view) {
    }

    private void styleInnerTitleFrame(View view) {
    }

    private void styleCancelFrame1(View view) {
    }

    private void styleTitleContentFrame(View view) {
    }
}
