package com.tapsdk.billboard.ui;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/** The billboard panel: the page in a WebView, with a close button on top. */
public class TapBillboardDialogFragment extends DialogFragment {

    private static final String ARG_URL = "url";
    private static final String ARG_CLOSE_IMG = "close_img";

    private WebCallback webCallback;

    /** Set by the page through its bridge once every announcement is read. */
    private volatile boolean allRead = false;

    public interface WebCallback {
        void onDismiss(boolean allRead);

        void onCustomUrlClick(String url);
    }

    public static TapBillboardDialogFragment newInstance(String url, String closeImg, String clientId) {
        TapBillboardDialogFragment fragment = new TapBillboardDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_CLOSE_IMG, closeImg);
        fragment.setArguments(args);
        fragment.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        return fragment;
    }

    public void setWebCallback(WebCallback webCallback) {
        this.webCallback = webCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PageBridge(), "billboard");
        webView.loadUrl(getArguments().getString(ARG_URL));
        root.addView(webView);

        String closeImg = getArguments().getString(ARG_CLOSE_IMG);
        View closeButton;
        if (TextUtils.isEmpty(closeImg)) {
            Button button = new Button(context);
            button.setText("Close");
            closeButton = button;
        } else {
            ImageView image = new ImageView(context);
            loadImage(image, closeImg);
            closeButton = image;
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return root;
    }

    private static void loadImage(final ImageView image, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    image.post(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TapBillboard", "close image failed: " + url, e);
                }
            }
        }).start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        webCallback.onDismiss(allRead);
    }

    /** What the page calls, as window.billboard. */
    private class PageBridge {
        @JavascriptInterface
        public void openCustomUrl(final String url) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webCallback.onCustomUrlClick(url);
                }
            });
        }

        @JavascriptInterface
        public void allRead() {
            allRead = true;
        }
    }
}
