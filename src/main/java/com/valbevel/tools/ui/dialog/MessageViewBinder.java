/*
 * Styles the views of the message dialog's content layout. bindView dispatches on the view's id to
 * a method that sets scaled margins and text size and fills in the title or message captured at
 * construction. Views with any other id are left untouched.
 */
package com.valbevel.tools.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;

public class MessageViewBinder {

    private Context context;
    private String title;
    private String message;

    private FileLogger logger = new FileLogger();

    public MessageViewBinder(Context context, String title, String message) {
        this.context = context;

        logger.debugEnabled = AppConfig.isDebugModel();

        this.title = title;
        this.message = message;
    }

    /**
     * Each call styles one view, and a null argument throws when getId is called.
     */
    public void bindView(View view) {
        int id = view.getId();

        if (id == R.id.ND_RL_Frame_LL) {
            styleFrame(view);
        } else if (id == R.id.ND_LL_LL_Title_TV) {
            styleTitle(view);
        } else if (id == R.id.ND_LL_LL_Content_TV) {
            styleContent(view);
        }
    }

    private void styleFrame(View view) {
        ToolUtils.setMarginsScaled(72, 0, 72, 0, view);
    }

    private void styleTitle(View view) {
        ToolUtils.setMarginsScaled(0, 72, 0, 0, view);

        ToolUtils.setTextSizeScaled(60, view);

        if (!title.equals("")) {
            ((TextView) view).setText(title);
            ((TextView) view).setVisibility(View.GONE);
        } else {
            ((TextView) view).setVisibility(View.GONE);
        }
    }

    private void styleContent(View view) {
        ToolUtils.setMarginsScaled(0, 36, 0, 0, view);

        ToolUtils.setTextSizeScaled(48, view);

        // MessageDialog calls bindViews only for a non-empty message, so on that path this else
        // branch is not reached.
        if (!message.equals("")) {
            ((TextView) view).setText(message);
        } else {
            ((TextView) view).setVisibility(View.GONE);
        }
    }
}
