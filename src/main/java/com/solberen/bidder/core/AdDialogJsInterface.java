/*
 * Exposes AdView dialogs to page JavaScript. All methods except size take the dialog id as a
 * decimal string and look the dialog up through adView.b. Most methods wrap their work in an
 * InternalRunnable and pass it through runOnDialog, which does nothing when the dialog, its
 * MonetWebView or that view's e flag rules it out. Every a(Exception) override here is empty.
 * getPosition and size answer directly, and show and hide return whether they handed work on.
 */
package com.solberen.bidder.core;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class AdDialogJsInterface {
    private final AdView adView;

    AdDialogJsInterface(AdView adView) {
        this.adView = adView;
    }

    /**
     * Checks availability first, then fetches the dialog again and passes the action to a() on the
     * view returned by b().
     */
    private void runOnDialog(int id, Runnable action) {
        if (isDialogUnavailable(id)) {
            return;
        }

        AdDialog dialog = getDialog(id);
        dialog.b().a(action);
    }

    /**
     * A dialog counts as unavailable when adView.b returns null, when its b() returns null, or
     * when that view's e field is true.
     */
    private boolean isDialogUnavailable(int id) {
        AdDialog dialog = adView.b(id);
        return dialog == null || dialog.b() == null || dialog.b().e;
    }

    private AdDialog getDialog(int id) {
        return adView.b(id);
    }

    @JavascriptInterface
    public void destroy(String idStr) {
        // A non-numeric id makes Integer.parseInt throw NumberFormatException here before any
        // check; the same holds for each method that parses idStr.
        final int id = Integer.parseInt(idStr);
        runOnDialog(id, new InternalRunnable() {
            @Override
            void a() {
                // The dialog is looked up again inside the action rather than captured. It is
                // dismissed and hidden, its view is destroyed unless e is already set, and
                // adView.c(id) is called last.
                AdDialog dialog = getDialog(id);
                dialog.dismiss();
                dialog.hide();
                MonetWebView webView = dialog.b();
                if (webView != null && !webView.e) {
                    webView.destroy();
                }
                adView.c(id);
            }

            @Override
            void a(Exception e) {
                // Do nothing.
            }
        });
    }

    @JavascriptInterface
    public void dismiss(String idStr) {
        final int id = Integer.parseInt(idStr);
        runOnDialog(id, new InternalRunnable() {
            @Override
            void a() {
                AdDialog dialog = getDialog(id);
                dialog.dismiss();
            }

            @Override
            void a(Exception e) {
                // Do nothing.
            }
        });
    }

    @JavascriptInterface
    public String getPosition(String idStr) {
        // Unlike the action methods, this reads the dialog without runOnDialog and returns null
        // for an unknown id.
        AdDialog dialog = getDialog(Integer.parseInt(idStr));
        if (dialog == null) {
            return null;
        }
        return dialog.c();
    }

    @JavascriptInterface
    public void getUrl(final String idStr, final String callback) {
        final int id = Integer.parseInt(idStr);
        runOnDialog(id, new InternalRunnable() {
            @Override
            void a() {
                WebView view = getDialog(id).b();
                String url = view.getUrl();
                String originalUrl = view.getOriginalUrl();
                // Builds a call to the page function named by callback. For example, callback "cb"
                // gives window['cb'](A, B), where A and B are adView.g applied to the current and
                // original URL. The command is then passed to adView.h.
                String cmd = String.format("window['%s'](%s, %s);", callback, adView.g(url), adView.g(originalUrl));
                adView.h(cmd);
            }

            @Override
            void a(Exception e) {
                // Do nothing.
            }
        });
    }

    @JavascriptInterface
    public boolean hide(String idStr) {
        final int id = Integer.parseInt(idStr);
        // Returns false without handing on any work when the dialog is unavailable or not showing;
        // true only means the action was passed to runOnDialog, and the action checks isShowing
        // again before hiding.
        if (isDialogUnavailable(id) || !getDialog(id).isShowing()) {
            return false;
        }

        runOnDialog(id, new InternalRunnable() {
            @Override
            void a() {
                AdDialog dialog = getDialog(id);
                if (dialog != null && dialog.isShowing()) {
                    dialog.hide();
                }
            }

            @Override
            void a(Exception e) {
                // Do nothing.
            }
        });
        return true;
    }

    @JavascriptInterface
    public void loadUrl(String idStr, final String url) {
        final int id = Integer.parseInt(idStr);
        runOnDialog(id, new InternalRunnable() {
            @Override
            void a() {
                getDialog(id).b().loadUrl(url);
            }

            @Override
            void a(Exception e) {
                // Do nothing.
            }
        });
    }

    @JavascriptInterface
    public void setFlags(String idStr, final String flags) {
        final int id = Integer.parseInt(idStr);
        runOnDialog(id, new InternalRunnable() {
            @Override
            void a() {
                // flags is a comma-separated list, e.g. "a,b" reaches dialog.a as a two-element
                // array; setOrientation splits its input the same way.
                getDialog(id).a(TextUtils.split(flags, ","));
            }

            @Override
            void a(Exception e) {
                // Do nothing.
            }
        });
    }

    @JavascriptInterface
    public void setOrientation(String idStr, final String orientation) {
        final int id = Integer.parseInt(idStr);
        runOnDialog(id, new InternalRunnable() {
            @Override
            void a() {
                getDialog(id).b(TextUtils.split(orientation, ","));
            }

            @Override
            void a(Exception e) {
                // Do nothing.
            }
        });
    }

    @JavascriptInterface
    public void setPosition(String idStr, String data) {
        final int id = Integer.parseInt(idStr);
        // The dialog is fetched before parsing. All five keys w, h, y, x and a must be present, or
        // the JSONException catch returns without touching the dialog.
        final AdDialog dialog = getDialog(id);
        try {
            JSONObject json = new JSONObject(data);
            final int width = json.getInt("w");
            final int height = json.getInt("h");
            final int y = json.getInt("y");
            final int x = json.getInt("x");
            final double alpha = json.getDouble("a");
            runOnDialog(id, new InternalRunnable() {
                @Override
                void a() {
                    // width and height become new FrameLayout layout params for the view, and x, y
                    // and alpha go to dialog.a with alpha narrowed to float.
                    dialog.b().setLayoutParams(new FrameLayout.LayoutParams(width, height));
                    dialog.a(x, y, (float) alpha);
                }

                @Override
                void a(Exception e) {
                    // Do nothing.
                }
            });
        } catch (JSONException e) {
            // Do nothing.
        }
    }

    @JavascriptInterface
    public boolean show(String idStr) {
        final int id = Integer.parseInt(idStr);
        // Mirrors hide: returns false when the dialog is unavailable or already showing, and the
        // action checks isShowing again before calling show.
        if (isDialogUnavailable(id) || getDialog(id).isShowing()) {
            return false;
        }

        runOnDialog(id, new InternalRunnable() {
            @Override
            void a() {
                AdDialog dialog = getDialog(id);
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }

            @Override
            void a(Exception e) {
                // Do nothing.
            }
        });
        return true;
    }

    @JavascriptInterface
    public String size() {
        // Returns adView.p() as a decimal string, e.g. 3 gives "3".
        return Integer.toString(adView.p());
    }

    @JavascriptInterface
    public void triggerEvents(String idStr, final String events) {
        final int id = Integer.parseInt(idStr);
        runOnDialog(id, new InternalRunnable() {
            @Override
            void a() {
                // The events string is passed unchanged to f() on the dialog's MonetWebView.
                MonetWebView webView = getDialog(id).b();
                webView.f(events);
            }

            @Override
            void a(Exception e) {
                // Do nothing.
            }
        });
    }
}
