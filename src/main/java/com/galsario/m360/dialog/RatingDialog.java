/*
 * Rating prompt with three buttons whose click listeners share this dialog and one AppPreferences
 * instance. onActivityCreated picks a store URI and a web URI from the market type. By default
 * these are a market details link and a web page for this package; for the Amazon market they are
 * an amzn link and a review page built from a fixed product id. A result Message can be attached
 * with setResultMessage before the dialog is shown.
 */
package com.galsario.m360.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsario.m360.AppContext;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.tx.promethean.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatingDialog extends DialogFragment {

    public static final String TAG_RATING = "DIALOG_RATING";

    final Logger logger = LoggerFactory.getLogger("ST-M360");
    Message resultMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        logger.trace("");

        setStyle(DialogFragment.STYLE_NORMAL, R.style.StAlertDialogTheme);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        logger.trace("");

        getDialog().setTitle(R.string.rating_title);
        getDialog().setCanceledOnTouchOutside(true);

        // Both default URIs end with the package name as the id query value, so they follow the
        // installed package without edits.
        String packageName = getActivity().getPackageName();
        String marketUri   = "market://details?id=" + packageName;
        String webUri      = "http://play.google.com/store/apps/details?id=" + packageName;
        String asin        = "AMAZON_ASIN_PLACEHOLDER";

        switch (AppContext.getMarketType(getActivity())) {

            case AMAZON:
                marketUri = "amzn://apps/android?p=" + packageName;
                // The %s in the review page takes the asin above; nothing else in it varies.
                webUri = String.format("http://www.amazon.com/review/create-review/ref=cm_cr_dp_wr_but_right?ie=UTF8&nodeID=2350149011&asin=%s&store=mobile-apps", asin);
                break;

            default:
                // do nothing
                break;

        }

        final Uri packageMarketUri = Uri.parse(marketUri);
        // An empty web string becomes null rather than an empty Uri.
        final Uri packageWebUri    = TextUtils.isEmpty(webUri) ? null : Uri.parse(webUri);
        // One preferences object is passed to all three listeners.
        final AppPreferences appPreferences = new AppPreferences(getActivity());

        View button = getView().findViewById(R.id.rating_btn1);
        button.setOnClickListener(new UriClickListener(this, packageMarketUri, packageWebUri, appPreferences));

        button = getView().findViewById(R.id.rating_btn2);
        button.setOnClickListener(new NeutralClickListener(this, appPreferences));

        button = getView().findViewById(R.id.rating_btn3);
        button.setOnClickListener(new RatingNegativeClickListener(this, appPreferences));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logger.trace("");

        return inflater.inflate(R.layout.fragment_dialog_rating, container, false);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The platform title divider is resolved by name, as in HelpDialog, and may be absent.
        View divider  = dialog.findViewById(getResources().getIdentifier("android:id/titleDivider", null, null));

        if (divider != null) {

            divider.setVisibility(View.GONE);

        }

        return dialog;

    }

    /**
     * Returns this so the call can be chained, as in new RatingDialog().setResultMessage(msg)
     * before show.
     */
    public RatingDialog setResultMessage(Message msg) {

        resultMessage = msg;

        return this;

    }

}
