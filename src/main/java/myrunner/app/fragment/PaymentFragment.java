/*
 * Shows a payment page in a WebView and watches its navigation for a URL containing "success".
 * onCreateView reads the page URL and a status string from the arguments, and onViewCreated then
 * sets up and loads the WebView with the inner WebClient, which drives the progress bar and
 * intercepts every link. On success, an "operatorBooking" status replaces the screen at once with
 * BusDetailsFragment. Any other status schedules BookingsFragment through the handler, and onPause
 * and onResume cancel and re-post that pending runnable.
 */
package myrunner.app.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import myrunner.app.R;
import myrunner.app.bus.search.BusDetailsFragment;
import myrunner.app.utils.AppConstants;

public class PaymentFragment extends BaseFragment {
    /**
     * Both values come from the arguments under "url" and "status"; url must be present, since
     * initWebView trims it before loading.
     */
    String url;
    private WebView webView;
    private ProgressBar progressBar;
    String status;
    // Opens the bookings once a payment has succeeded; it waits while the screen is paused.
    private Handler handler = new Handler();
    /**
     * Set by showDelayedFragment and never cleared afterwards, so onResume can post it again; it
     * stays null until a success URL has been seen.
     */
    private Runnable openBookings;

    private void initWebView(View view) {
        webView = (WebView) view.findViewById(R.id.webWB);
        progressBar = (ProgressBar) view.findViewById(R.id.progress1);
        progressBar.setVisibility(View.VISIBLE);
        webView.setInitialScale(99);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url.trim());
        webView.setWebViewClient(new WebClient());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        url = getArguments().getString("url");
        status = getArguments().getString("status");
        setHasOptionsMenu(true);
        activity.setupActionBar("Payment", false);
        return inflater.inflate(R.layout.fragment_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWebView(view);
    }

    public class WebClient extends WebViewClient {
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // Hides the bar as soon as the new page's content is drawn, which can come before
            // onPageFinished; onPageFinished hides it too, because this callback exists only from
            // API level 23.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
            try {
                if (url != null && url.contains("success")) {
                    showToast("payment successful");
                    if (status != null && status.equals("operatorBooking")) {
                        showBusFragment();
                    } else {
                        showDelayedFragment();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry, and
     * this replace is committed without addToBackStack, so no entry leading back to the payment
     * page remains.
     */
    private void showBusFragment() {
        BusDetailsFragment busDetailsFragment = new BusDetailsFragment();
        Bundle args = new Bundle();
        args.putString("bus_id", activity.session.getString(AppConstants.operatorBusIdKey));
        busDetailsFragment.setArguments(args);
        FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.container, busDetailsFragment).commit();
    }

    private void showDelayedFragment() {
        // Opens the bookings after three seconds, clearing the back stack
        handler.postDelayed(openBookings = new Runnable() {
            @Override
            public void run() {
                BookingsFragment myBookingFragment = new BookingsFragment();
                Bundle args = new Bundle();
                myBookingFragment.setArguments(args);
                FragmentManager manager = getActivity().getSupportFragmentManager();
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                manager.beginTransaction().replace(R.id.container, myBookingFragment).addToBackStack(null).commit();
            }

        }, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(openBookings);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A runnable removed in onPause starts over here with the full 3000 ms delay, not the time
        // that was left; one paused 2 s after posting still waits another 3 s.
        if (openBookings != null)
            handler.postDelayed(openBookings, 3000);
    }
}
