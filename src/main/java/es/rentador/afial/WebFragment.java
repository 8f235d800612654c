/*
 * Shows either a web address or an HTML string in a WebView, chosen by isUrl when the fragment is
 * created. The factory methods store content, isUrl, baseUrl and an optional title in fields,
 * which the saved state carries over when the system recreates the fragment.
 * onCreateView binds the WebView, then onActivityCreated configures it and loads the content, so
 * the view must exist before that step. The back key steps through the WebView's history while
 * backNavigationEnabled is true.
 */
package es.rentador.afial;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

public class WebFragment extends Fragment {

    private String content;
    private boolean isUrl;
    private WebView webView;
    private String title = "";
    /**
     * Public so a host can turn off in-page back navigation. When it is false, back always goes to
     * the activity.
     */
    public boolean backNavigationEnabled=true;
    public boolean showOptionsMenu = true;
    private String baseUrl;

    static public WebFragment newInstance(String content, boolean isUrl, String baseUrl) {

        WebFragment f = new WebFragment();
        f.content = content;
        f.isUrl = isUrl;
        f.baseUrl = baseUrl;
        return f;
    }

    static public WebFragment newInstanceWithTitle(String content, boolean isUrl, String baseUrl, String title) {

        WebFragment f = new WebFragment();
        f.content = content;
        f.isUrl = isUrl;
        f.title = title;
        f.baseUrl = baseUrl;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            content = savedInstanceState.getString("content");
            isUrl = savedInstanceState.getBoolean("isUrl");
            baseUrl = savedInstanceState.getString("baseUrl");
            title = savedInstanceState.getString("title");
            showOptionsMenu = savedInstanceState.getBoolean("showOptionsMenu");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("content", content);
        outState.putBoolean("isUrl", isUrl);
        outState.putString("baseUrl", baseUrl);
        outState.putString("title", title);
        outState.putBoolean("showOptionsMenu", showOptionsMenu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The loading toast appears only for URL content, not for an HTML string.
        if (isUrl) {

            Toast.makeText(this.getActivity(), getString(R.string.cargando), Toast.LENGTH_LONG).show();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on, while the on-screen zoom buttons are hidden on API 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes only a back key press that the WebView can act on. Returning false in
                // every other case lets the activity handle the key, including the key-up event.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack() && backNavigationEnabled) {
                            webView.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        if (isUrl) {

            // A plain WebViewClient keeps followed links inside this WebView instead of handing
            // them to an external browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(content);

        } else {


            // For HTML content baseUrl must not be null. An empty value loads the data with no
            // base, and a non-empty one lets relative links and resources resolve against it.
            if (baseUrl.equals("")) {

                webView.loadData(content, "text/html;charset=utf-8", "utf-8");

            } else {

                webView.loadDataWithBaseURL(baseUrl, content, "text/html;charset=utf-8", "utf-8", null);


            }

        }

        webView.requestFocus();

        setHasOptionsMenu(showOptionsMenu);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        // An empty title leaves the action bar showing whatever title it already had.
        if (!title.equals("")) {

            ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_webview, null);
        webView = rootView.findViewById(R.id.webView);

        return rootView;

    }

}
