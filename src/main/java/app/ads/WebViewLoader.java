package app.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.criteo.publisher.m2_2;
import com.safedk.android.internal.partials.CriteoNetworkBridge;

import model.Conversation;

import java.lang.ref.Reference;

/**
 * Loads an HTML template, with its placeholder replaced, into a webview.
 */
public class WebViewLoader extends m2_2 {
    /**
     * If the view has been collected before the load runs, nothing happens.
     */
    private final Reference<WebView> viewRef;
    private final WebViewClient client;
    private final Conversation template;
    private final String replacement;

    /**
     * Creates a loader of template.
     *
     * @param viewRef Webview that will display the replaced HTML string.
     * @param client Webview client set on the webview.
     * @param template HTML template that contains the placeholder.
     * @param replacement Replacement string that will be put into the HTML template.
     */
    public WebViewLoader(
            Reference<WebView> viewRef,
            WebViewClient client,
            Conversation template,
            String replacement) {
        this.viewRef = viewRef;
        this.client = client;
        this.template = template;
        this.replacement = replacement;
    }

    private String buildHtml() {
        // replace substitutes every occurrence of the placeholder. A null replacement makes it
        // throw.
        return template.getTemplate().replace(template.getPlaceholder(), replacement);
    }

    private void loadHtmlIntoView() {
        WebView view = viewRef.get();

        if (view != null) {
            String html = buildHtml();
            // JavaScript and the client are set before loading so that they apply to this page.
            view.getSettings().setJavaScriptEnabled(true);
            view.setWebViewClient(client);
            CriteoNetworkBridge.webviewLoadDataWithBaseURL(view, "", html, "text/html", "UTF-8", "");
        }
    }

    @Override
    public void a() {
        loadHtmlIntoView();
    }
}
