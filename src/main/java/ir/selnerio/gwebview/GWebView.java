package ir.selnerio.gwebview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that shows the Golestan portal pages.
 */
public class GWebView extends WebView {

    public GWebView(Context context) {
        super(context);
    }

    public GWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Wide pages (casmu.aspx) are shown from their middle: scrolls horizontally so the page is
    // centred, once the page has been laid out.
    public void scrollToCenter(boolean center) {
        if (!center)
            return;
        post(new Runnable() {
            @Override
            public void run() {
                int x = (computeHorizontalScrollRange() - getWidth()) / 2;
                if (x > 0)
                    scrollTo(x, getScrollY());
            }
        });
    }
}
