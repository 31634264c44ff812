/*
 * Dialog that turns a typed code or a scanned QR code into a list of airplay URIs for the caller.
 * onCreate builds the shared API config and checks for a camera, onCreateView hides the QR row
 * when there is none, and onActivityCreated wires the buttons and starts the device-init request.
 * A typed code goes through verifyCode to a token lookup whose reply carries the same encrypted
 * payload a QR code holds, while a scan arrives through onActivityResult. Both paths end in
 * handleScanResult, which sends the URI list as a copy of resultMessage, after which the dialog
 * dismisses itself.
 */
package com.galsario.m360.dialog;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.galsario.m360.security.AesCipher;
import com.galsario.m360.tx.promethean.R;
import com.galsario.request.ApiTask;
import com.galsario.request.ClientConfig;
import com.galsario.api.request.InitDeviceRequest;
import com.galsario.api.request.TokenInfoRequest;
import com.galsario.utils.AppInfoUtils;
import com.galsario.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssistantDialog extends DialogFragment {
    private static final boolean DEBUG_FLAG = false;

    public static final String ASSISTANT_TAG = "DIALOG_ASSITANT";
    private static final String PROGRESS_TAG = "DIALOG_PROGRESS";
    private static final String ALERT_TAG    = "DIALOG_ALERT";

    /**
     * Category passed with every token lookup in verifyCode.
     */
    private static final int TOKEN_CATEGORY = 601;

    final Logger logger = LoggerFactory.getLogger("ST-M360");
    private ClientConfig apiConfig;
    /**
     * Request code for the scanner launch; onActivityResult acts only on this value.
     */
    final int SCAN_REQUEST_CODE = 100;

    /**
     * Set in onCreate, which runs before onCreateView reads it to hide the QR row.
     */
    private boolean hasCamera;

    EditText codeInput;
    private ImageButton qrcodeButton;
    ImageButton goButton;

    /**
     * Template for the result; handleScanResult sends a copy of it, and with none set the result
     * is dropped yet still counts as success.
     */
    private Message resultMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        this.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.TransparentHoloLightDialog);

        // One config, built here, is shared by the init request and every token lookup, so it must
        // exist before onActivityCreated starts initDevice.
        apiConfig = new ClientConfig(getActivity());
		apiConfig.setClientId(DeviceInfo.getClientId(getActivity()));
		apiConfig.setToken(DeviceInfo.getToken());
		apiConfig.setConnectionType(ClientConfig.ConnectionType.SMX);
		apiConfig.setEdition(ClientConfig.Edition.galsario2);
    	apiConfig.setLabel("PARTNER");

    	apiConfig.setUser(String.format(new StringBuffer("%s@").append("mail.example").toString(), "service"));
    	String password = "SERVICE_PASSWORD_PLACEHOLDER";
    	apiConfig.setPassword(password);

        apiConfig.setHost(AppInfoUtils.getHost());

        PackageManager manager = getActivity().getPackageManager();
        // Either a front or a back camera is enough to offer scanning.
        hasCamera = manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) || manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.trace("");

        getDialog().setTitle(R.string.dialog_assistant_title);
        getDialog().setCanceledOnTouchOutside(true);

        View helpButton = getView().findViewById(R.id.img_help);
        helpButton.setOnClickListener(clickListener);

        qrcodeButton = (ImageButton) getView().findViewById(R.id.img_qrcode);
        qrcodeButton.setOnClickListener(clickListener);
        goButton = (ImageButton) getView().findViewById(R.id.img_go);
        goButton.setOnClickListener(clickListener);

        codeInput = (EditText) getView().findViewById(R.id.edit_code);
        codeInput.setOnEditorActionListener(new AssistantEditorActionListener(this));

        // Runs last, after the views are wired; its reply is only logged and does not gate the
        // buttons.
        initDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        logger.trace("");

        View view = inflater.inflate(R.layout.fragment_dialog_assistant, container, false);
        if (!hasCamera) {
            view.findViewById(R.id.assist_qrcode_layout).setVisibility(View.GONE);
        }
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SCAN_REQUEST_CODE:
                logger.trace("REQUEST_SCAN_QRCODE");
                // A missing result intent counts as a failed parse; only the SCAN_RESULT text is
                // passed on, and a true result closes this dialog.
                if (data != null) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                    byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                    if (handleScanResult(contents)) {
                        dismiss();
                    }
                } else {
                    showErrorDialog(getString(R.string.dialog_assistant_error_parse_failed));
                }
                break;
            default:
                break;
        }
    }

    public void setResultMessage(Message msg) {
        resultMessage = msg;
    }

    private void initDevice() {
        logger.trace("");
        ApiTask task = new ApiTask(apiConfig,new InitDeviceRequest(apiConfig));
        task.startWithListener(new InitResultListener(this));
    }

    void verifyCode(String code) {
        logger.trace("token:{}",code);
        // The progress dialog stays until VerifyResultListener gets a finished reply and dismisses
        // it.
        showProgressDialog();
        ApiTask task = new ApiTask(apiConfig,new TokenInfoRequest(apiConfig,code,TOKEN_CATEGORY));
        task.startWithListener(new VerifyResultListener(this));
    }

    final boolean handleScanResult(String message) {
        boolean result = true;
        String keySeed = "AES_KEY_PLACEHOLDER";

        try {
            // The key is the seed's bytes in the platform default charset, used for 128-bit AES.
            AesCipher aes = new AesCipher(keySeed.getBytes(),128);
            String jsonString = aes.decrypt(message);
            // An empty decryption gets the parse-failed message, while exceptions below get the
            // invalid-code message.
            if (TextUtils.isEmpty(jsonString)) {
                showErrorDialog(getString(R.string.dialog_assistant_error_parse_failed));
                return false;
            }

            List<Uri> uriList = new ArrayList<Uri>();
            JSONObject jObj = new JSONObject(jsonString);
            String code = jObj.optString("code");
            String wbsSession = jObj.optString("wbssession");
            String name = jObj.optString("name");
            int port = jObj.optInt("port");

            JSONArray interfaceArray = jObj.optJSONArray("interfaces");

            for (int i = 0; i < interfaceArray.length(); i ++) {
                JSONObject interfaceObject = interfaceArray.getJSONObject(i);
                String ip = interfaceObject.optString("ip");
                String mac = interfaceObject.optString("mac");

                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme("airplay");
                uriBuilder.encodedAuthority(ip + ":" + port);
                uriBuilder.appendQueryParameter("deviceId", mac);
                uriBuilder.appendQueryParameter("name", name);
                uriList.add(uriBuilder.build());
            }

            // Message.obtain copies the template, so the stored message stays reusable for later
            // results.
            if (resultMessage != null) {
                Message msg = Message.obtain(resultMessage);
                msg.obj = uriList;
                msg.sendToTarget();
            }
        } catch (Exception e) {
            logger.warn("Failed to parse information\n",e);
            showErrorDialog(getString(R.string.dialog_assistant_error_qrcode_invalid));
            result = false;
        }

        return result;
    }

    private void showProgressDialog() {
        new ProgressDialogFragment(this).show(getFragmentManager(), PROGRESS_TAG);
        // Added now, so that a fast answer on the task's thread finds it to dismiss.
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Finds the progress dialog by the tag showProgressDialog used. A null lookup means it is
     * already gone, and any exception is printed rather than thrown, so the caller's error
     * handling still runs.
     */
    final void dismissProgressDialog() {
        try {
            DialogFragment prog = (DialogFragment) getFragmentManager().findFragmentByTag(PROGRESS_TAG);
            if (prog != null) {
                prog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void showErrorDialog(final String message) {
        new ErrorDialogFragment(this, message).show(getFragmentManager(), ALERT_TAG);
    }

    /**
     * Built at construction, so it exists before onActivityCreated attaches it to the three
     * buttons.
     */
    private View.OnClickListener clickListener = new AssistantClickListener(this);
}
