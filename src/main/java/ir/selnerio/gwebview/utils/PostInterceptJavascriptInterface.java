package ir.selnerio.gwebview.utils;

import android.webkit.JavascriptInterface;

/**
 * Added to the web view as "interception" by CustomWebViewClient. A page's script calls it just
 * before it submits a form or sends an ajax request, so that the client can send the request's
 * data itself (shouldInterceptRequest does not see POST bodies).
 */
public class PostInterceptJavascriptInterface {

    private CustomWebViewClient mWebViewClient = null;

    public PostInterceptJavascriptInterface(CustomWebViewClient webViewClient) {
        mWebViewClient = webViewClient;
    }

    public static class FormRequestContents {
        public String method = null;
        // JSON array of {name, value}, one per form field
        public String json = null;
        public String enctype = null;

        public FormRequestContents(String method, String json, String enctype) {
            this.method = method;
            this.json = json;
            this.enctype = enctype;
        }
    }

    public static class AjaxRequestContents {
        public String method = null;
        public String body = null;

        public AjaxRequestContents(String method, String body) {
            this.method = method;
            this.body = body;
        }
    }

    @JavascriptInterface
    public void customAjax(final String method, final String body) {
        mWebViewClient.nextMessageIsAjaxRequest(new AjaxRequestContents(method, body));
    }

    @JavascriptInterface
    public void customSubmit(String json, String method, String enctype) {
        mWebViewClient.nextMessageIsFormRequest(new FormRequestContents(method, json, enctype));
    }
}
