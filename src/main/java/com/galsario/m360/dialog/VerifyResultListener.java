/*
 * Handles the token-lookup reply for AssistantDialog.verifyCode. When the task has finished it
 * removes the progress dialog, and a 20200 result passes data.info.desc into handleScanResult,
 * which closes the assistant on success. A reply with another code or an unusable payload shows
 * the invalid-code alert. A failed request or an unreadable body shows the backend-failure alert
 * on the UI thread.
 */
package com.galsario.m360.dialog;

import com.galsario.m360.tx.promethean.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.galsario.request.ApiTask;
import com.galsario.request.RequestTask;
import com.galsario.http.HttpTransport;

class VerifyResultListener implements RequestTask.TaskListener {

    final AssistantDialog owner;

    VerifyResultListener(AssistantDialog dialog) {

        owner = dialog;

    }

    @Override
    public void onTaskFinished(RequestTask task, int resultCode, boolean finished) {

        owner.logger.trace("resultCode:{} isFinished:{}", resultCode, finished);

        // Calls with finished false leave the progress dialog up until a finished call arrives.
        if (finished) {

            owner.dismissProgressDialog();

            if (RequestTask.RESULT_SUCCESS == resultCode) {

	            HttpTransport.ApiResponse response = ((ApiTask) task).getResponse();

	            try {

                    JSONObject responseBody = new JSONObject(response.getBody());
                    // Read before the result check, so a body lacking data.info counts as a parse
                    // failure whatever its result.
                    JSONObject responseInfo = responseBody.getJSONObject("data").getJSONObject("info");
                    int responseCode = responseBody.getInt("result");

                    if (20200 == responseCode) {

                        String detail = responseInfo.getString("desc");

                        if (owner.handleScanResult(detail)) {

                            owner.dismiss();
                            // Returns so that the backend-failure alert below is not shown as
                            // well.
                            return;

                        }

                    }

                    owner.showErrorDialog(owner.getString(R.string.dialog_assistant_error_code_invalid));
                    return;

                } catch (IOException e) {

                    owner.logger.error("Failed to get API result", e);

                } catch (JSONException e) {

                    owner.logger.error("Failed to parse API result", e);

                }

            }

            // Reached on a non-success task result or on a read or parse exception.
            owner.getActivity().runOnUiThread(new VerifyErrorRunnable(this));

        }

    }

}
