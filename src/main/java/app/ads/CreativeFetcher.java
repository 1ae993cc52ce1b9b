package app.ads;

import com.criteo.publisher.m2_2;
import com.criteo.publisher.v_2;

import model.UserAgentProvider;
import model.WorkingMessage;

import network.HttpClient;

import util.StreamUtils;
import util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutionException;

/**
 * Downloads the remote creative and reports the result to the listener and the status setter.
 */
public class CreativeFetcher extends m2_2 {
    private final String urlString;
    private final WorkingMessage listener;
    private final UserAgentProvider executor;
    private final NumberListAdapter statusSetter;
    private final HttpClient httpClient;

    /**
     * Creates a creative fetcher.
     *
     * @param urlString Url of the remote creative.
     * @param listener Listener that will be notified of creative result.
     * @param executor Provides the user agent sent with the request.
     * @param statusSetter Used to set the status of the bid response.
     * @param httpClient Http client that opens the creative stream.
     */
    public CreativeFetcher(
            String urlString,
            WorkingMessage listener,
            UserAgentProvider executor,
            NumberListAdapter statusSetter,
            HttpClient httpClient) {
        this.urlString = urlString;
        this.listener = listener;
        this.executor = executor;
        this.statusSetter = statusSetter;
        this.httpClient = httpClient;
    }

    @Override
    public void a() throws IOException, InterruptedException, ExecutionException {
        String html = null;

        // The finally block reports the outcome even when download throws. The exception still
        // propagates after onFailure.
        try {
            html = download();
        } finally {
            // An empty body counts as a failure, the same as an exception.
            if (StringUtils.isNullOrEmpty(html)) {
                onFailure();
            } else {
                onSuccess(html);
            }
        }
    }

    void onSuccess(String html) {
        listener.setCreative(html);
        listener.onLoaded();
        // The status is set only after the listener has the creative and has been told it loaded.
        statusSetter.setStatus(v_2.VALID);
    }

    String download() throws IOException, InterruptedException, ExecutionException {
        // A malformed url throws here, and onFailure reports it as a failure.
        URL url = new URL(urlString);
        // Blocks until the user agent future completes. Its InterruptedException and
        // ExecutionException propagate.
        String userAgent = executor.getUserAgent().get();

        // Try-with-resources closes the stream even when reading fails.
        try (InputStream is = httpClient.openStream(url, userAgent)) {
            return StreamUtils.readToString(is);
        }
    }

    void onFailure() {
        listener.onFailed();
        statusSetter.setStatus(v_2.INVALID_CREATIVE);
    }
}
