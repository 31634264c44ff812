/*
 * Password prompt that reports through two caller-supplied Message templates. confirmMessage is
 * sent with the typed password as obj, and cancelMessage is sent on the cancel button or on a back
 * press or outside tap. The OK button is enabled only while the field is non-empty, which the text
 * watcher keeps current, and leaving the field empty shows an inline error. The listener classes
 * read the fields here directly at tap time.
 */
package com.galsario.m360.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galsario.m360.tx.promethean.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordDialog extends DialogFragment {
    public static final String PASSWORD_TAG = "DIALOG_PASSWORD";

    final Logger logger = LoggerFactory.getLogger("ST-M360");

    private TextView errorView;
    private TextView contentView;
    EditText passwordInput;
    Button okButton;
    private Button cancelButton;

    /**
     * Created with the dialog and attached to the password field in onActivityCreated.
     */
    private final View.OnFocusChangeListener focusListener = new PasswordFocusListener(this);

    /**
     * Templates only; each send copies them with Message.obtain, so they are never sent
     * themselves.
     */
    Message confirmMessage;
    Message cancelMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        this.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.TransparentHoloLightDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.trace("");

        errorView = (TextView) getView().findViewById(R.id.text_error);
        contentView = (TextView) getView().findViewById(R.id.text_content);
        passwordInput = (EditText) getView().findViewById(R.id.edit_password);
        okButton = (Button) getView().findViewById(R.id.btn_ok);
        cancelButton = (Button) getView().findViewById(R.id.btn_cancel);

        // Runs before any listener is attached, so the OK button starts disabled for the empty
        // field.
        updateOkButton();
        getDialog().setTitle(R.string.dialog_password_title);

        okButton.setOnClickListener(new PasswordOkListener(this));
        cancelButton.setOnClickListener(new PasswordCancelListener(this));

        // Keeps the field in the default typeface rather than whatever the input type would
        // select.
        passwordInput.setTypeface(Typeface.DEFAULT);

        passwordInput.setOnFocusChangeListener(focusListener);

        passwordInput.addTextChangedListener(new PasswordTextWatcher(this));
        passwordInput.setOnEditorActionListener(new PasswordEditorActionListener(this));

        // The dialog opens with the content text shown and the error text hidden.
        contentView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        logger.trace("");

        return inflater.inflate(R.layout.fragment_dialog_password, container, false);
    }

    /**
     * Covers a back press and outside taps; the cancel button dismisses instead, so this does not
     * send a second message.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        logger.trace("");

        if (cancelMessage != null) {
            Message.obtain(cancelMessage).sendToTarget();
        }
    }

    public void setConfirmMessage(Message msg) {
        confirmMessage = msg;
    }

    public void setCancelMessage(Message msg) {
        cancelMessage = msg;
    }

    /**
     * Returns whether the field holds at least one character, after enabling or disabling OK to
     * match.
     */
    final boolean updateOkButton() {
        boolean valid = !TextUtils.isEmpty(passwordInput.getText().toString());

        okButton.setEnabled(valid);

        return valid;
    }
}
