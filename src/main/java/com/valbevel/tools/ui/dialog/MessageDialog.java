/*
 * Builds a message dialog through an AlertDialog.Builder. The constructor sets a bold title,
 * inflates a content layout only for a non-empty message, and styles that layout through
 * MessageViewBinder. It then hands off to DialogButtonBinder, which creates the real AlertDialog,
 * stores it in the dialog field and shows it. The positive and negative listeners are held here
 * and read by the button handlers at click time, so they may be set after construction.
 */
package com.valbevel.tools.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;

public class MessageDialog extends AlertDialog {
    private Context context;

    private String title;
    private String message;
    private String positiveText, negativeText;

    private OnPositiveListener positiveListener;
    private OnNegativeListener negativeListener;

    private View contentView;
    private MessageViewBinder viewBinder;
    private DialogButtonBinder buttonBinder;

    public AlertDialog dialog;
    /**
     * Package-private so DialogButtonBinder can add buttons to it and call create().
     */
    AlertDialog.Builder builder;

    private FileLogger logger = new FileLogger();

    public MessageDialog(Context context,
                         String title, String message, String positiveText, String negativeText) {
        super(context);

        logger.debugEnabled = AppConfig.isDebugModel();

        this.context = context;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;

        builder = new AlertDialog.Builder(context);
        // The title is embedded in HTML, so any markup characters it contains are interpreted
        // rather than shown literally.
        builder.setTitle(Html.fromHtml("<b>" + title + "</b>"));
        if (!message.equals("")) {
            // With an empty message contentView stays null, so setView receives null and the
            // dialog gets no custom content.
            contentView = LayoutInflater.from(context).inflate(R.layout.valbevel_normal_dialog, null);
        }
        builder.setView(contentView);

        viewBinder = new MessageViewBinder(context, title, message);
        buttonBinder = new DialogButtonBinder(context, MessageDialog.this);

        // bindViews is skipped for an empty message because contentView is null then. bindButtons
        // must run last, since it creates and shows the dialog from the builder configured above.
        if (!message.equals("")) bindViews();
        bindButtons();
    }

    public OnNegativeListener getNegativeListener() {
        return negativeListener;
    }

    public OnPositiveListener getPositiveListener() {
        return positiveListener;
    }

    private void bindViews() {
        viewBinder.bindView(contentView.findViewById(R.id.ND_RL_Frame_LL));
        viewBinder.bindView(contentView.findViewById(R.id.ND_LL_LL_Title_TV));
        viewBinder.bindView(contentView.findViewById(R.id.ND_LL_LL_Content_TV));
    }

    private void bindButtons() {
        buttonBinder.show(positiveText, negativeText);
    }

    public void setPositiveListener(OnPositiveListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNegativeListener(OnNegativeListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public interface OnNegativeListener {
        void onNegativeClick();
    }

    public interface OnPositiveListener {
        void onPositiveClick();
    }
}
