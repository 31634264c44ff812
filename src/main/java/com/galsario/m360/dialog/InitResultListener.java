/*
 * Handles the reply to the device-init request started by AssistantDialog, and only logs the
 * outcome. A body whose result field is 20200 logs success, any other code is ignored, and read or
 * parse failures are logged as errors without reaching the user.
 */
package com.galsario.m360.dialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.galsario.request.ApiTask;
import com.galsario.request.RequestTask;
import com.galsario.http.HttpTransport;

class InitResultListener implements RequestTask.TaskListener {

    final AssistantDialog owner;

    InitResultListener(AssistantDialog dialog) {

        owner = dialog;

    }

    @Override
    public void onTaskFinished(RequestTask task, int resultCode, boolean finished) {

        owner.logger.trace("resultCode:{} isFinished:{}", resultCode, finished);

        // Unfinished or failed tasks are passed over with only the trace above.
        if (finished && RequestTask.RESULT_SUCCESS == resultCode) {

	        // The cast holds because AssistantDialog registers this listener only on an ApiTask.
	        HttpTransport.ApiResponse response = ((ApiTask) task).getResponse();

	        try {

                JSONObject responseBody = new JSONObject(response.getBody());
                int responseCode = responseBody.getInt("result");

                if (20200 == responseCode) {

                    owner.logger.info("Device initialize success");

                }

            } catch (IOException e) {

                owner.logger.error("Failed to get API result", e);

            } catch (JSONException e) {

                owner.logger.error("Failed to parse API result", e);

            }

        }

    }

}
