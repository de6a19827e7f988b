package com.daldevik.adrock.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldevik.adrock.AdRock;
import com.daldevik.util.ResourceHelper;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public final class AdView2 extends FrameLayout {	
	/**
	 * Receivers of event strings, notified in registration order; addListener keeps duplicates
	 * out.
	 */
	private ArrayList<EventListener> listeners;
	private WebView webView;
	private TextView messageText;
	private ProgressBar progressBar;
	private LinearLayout messageBox;
	private LinearLayout footer;
	private Button okButton;
	/**
	 * Result of the latest JavaScript alert shown in the popup; the page stays inside its alert
	 * call until this result is confirmed or cancelled.
	 */
	protected JsResult pendingJsResult;
	private TextView countdownText;
	/**
	 * Set by loadAd and cleared by the first touch on the page, so "pause_timer" goes out once per
	 * load.
	 */
	private boolean awaitingTouch;
	
	public AdView2(Context context) {
		super(context);
		
		listeners = new ArrayList<EventListener>();
		
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setBackgroundColor(Color.parseColor("#282728"));
		
		webView = new WebView(context);
		webView.setWebChromeClient(new WebChromeClient());		
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.parseColor("#282728"));
        
        // Returning true from onJsAlert tells the WebView the alert is handled here, so no default
        // dialog appears; the result is kept so the OK button can release the page.
        webView.setWebChromeClient(new WebChromeClient(){
         	@Override
         	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
         		showMessage(message);    
         		pendingJsResult = result;
         		return true;
         	};
         });
        
        // Returns false so the WebView still gets the touch for scrolling and links; this listener
        // only observes it.
        webView.setOnTouchListener(new OnTouchListener() {	
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {	
    			if (awaitingTouch){
    				awaitingTouch = false;
    				for (EventListener l : listeners) {
    					l.onEvent("pause_timer");
    				}
    			}
    			return false;
    		}
    	});
        
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// adrock://<event> URLs are passed on to the listeners
				if (url.split("://")[0].equals("adrock")){
					handled = true;
					for (EventListener l : listeners){
						l.onEvent(url.split("://")[1]);
					}
				}				
				return handled;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {				
				// progressBar is created further down in the constructor, but page callbacks only
				// arrive after a load, by which time the field is set.
				progressBar.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {				
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}
			
		});
		// FrameLayout draws children in the order they are added, so the spinner, popup and footer
		// added later sit above the page.
		addView(webView);
		
		progressBar = new ProgressBar(context);
		LayoutParams progresLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progresLp.gravity = Gravity.CENTER;
		progressBar.setVisibility(View.GONE);
		progressBar.setLayoutParams(progresLp);
		addView(progressBar);
		
		{
			//the popup to display alert messages
			messageBox = new LinearLayout(context);
			messageBox.setOrientation(LinearLayout.VERTICAL);
			LayoutParams messageLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			messageLp.setMargins(10, 10, 10, 10);
			messageLp.gravity = Gravity.CENTER;
			messageBox.setLayoutParams(messageLp);		
			// All four corners get a 1 px radius, and the fill is the same dark colour as the
			// frame.
			ShapeDrawable mShapeDrawable = new ShapeDrawable(new RoundRectShape(new float[] {1, 1, 1, 1, 1, 1, 1, 1},null, null));
			mShapeDrawable.getPaint().setColor(Color.parseColor("#282728"));
			
			Paint stroke = new Paint(mShapeDrawable.getPaint());
			stroke.setStyle(Style.STROKE);
			stroke.setStrokeWidth(2);
			stroke.setARGB(255, 0, 0, 0);
			
			messageBox.setBackgroundDrawable(mShapeDrawable);
			messageBox.setVisibility(View.GONE);
			addView(messageBox);
			
			messageText = new TextView(context);
			messageText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			messageText.setTextColor(Color.parseColor("#d7d5d7"));
			messageText.setTextSize(16);
			messageText.setPadding(10, 10, 10, 20);
			messageText.setGravity(Gravity.CENTER);
			messageBox.addView(messageText);
			
			okButton = new Button(context);
			LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			okLp.gravity = Gravity.CENTER_HORIZONTAL;
			okButton.setLayoutParams(okLp);			
			okButton.setText(android.R.string.ok);
			okButton.setMinWidth(240);
			okButton.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Cancelling the stored result lets the page's alert call return; the popup is
					// hidden even when no alert is pending.
					if (pendingJsResult != null){
						pendingJsResult.cancel();						
					}
					messageBox.setVisibility(View.GONE);
				}
			});
			messageBox.addView(okButton);
		}
		
		{
			//the footer
			footer = new LinearLayout(context);
			LayoutParams footerLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			footerLp.gravity = Gravity.BOTTOM;
			footer.setLayoutParams(footerLp);
			footer.setOrientation(LinearLayout.HORIZONTAL);
			footer.setPadding(5, 0, 5, 0);
			// The leading e6 is the alpha, which leaves the bar about 90% opaque over the ad
			// behind it.
			footer.setBackgroundColor(Color.parseColor("#e6282728"));
			addView(footer);
			
			ImageView footerIcon = new ImageView(context);
			footerIcon.setLayoutParams(new LayoutParams(23, LayoutParams.MATCH_PARENT));
			footerIcon.setImageResource(AdRock.getInstance().getIconResId());
			footer.addView(footerIcon);			
			
			TextView adsBy = new TextView(context);			
			LayoutParams adsByParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			adsBy.setLayoutParams(adsByParam);
			adsBy.setTextColor(Color.parseColor("#d7d5d7"));
			adsBy.setTextSize(10);
			adsBy.setPadding(5, 0, 0, 0);
			adsBy.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			adsBy.setText("ads via " + AdRock.getInstance().getAppName());
			footer.addView(adsBy);
			
			LinearLayout rightWrapper = new LinearLayout(context);
			rightWrapper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			rightWrapper.setOrientation(LinearLayout.HORIZONTAL);
			rightWrapper.setGravity(Gravity.RIGHT);
			footer.addView(rightWrapper);
			
			countdownText = new TextView(context);
			LayoutParams countdownLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			countdownText.setLayoutParams(countdownLp);
			countdownText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			countdownText.setTextSize(9);
			rightWrapper.addView(countdownText);
			
			ImageView closeBtn = new ImageView(context);
			LayoutParams closeLp = new LayoutParams(40,40);
			closeBtn.setLayoutParams(closeLp);
			closeBtn.setImageBitmap(ResourceHelper.loadBitmap("close.png"));
			closeBtn.setScaleType(ScaleType.CENTER);
			closeBtn.setBackgroundColor(Color.TRANSPARENT);
			closeBtn.setPadding(0, 0, 0, 0);
			rightWrapper.addView(closeBtn);
		}					
	}
	
	
	/**
	 * A second alert before OK replaces the text, and pendingJsResult keeps only the newest
	 * result.
	 */
	protected final void showMessage(String message) {
		messageBox.setVisibility(View.VISIBLE);
		messageText.setText(message);
	}

	
	/**
	 * Hands out the footer bar that contains the close image, so a click listener the caller sets
	 * reacts to taps anywhere on the bar.
	 */
	public final View getBtnClose() {
		return footer;
	}
	
	/**
	 * Hides the page and re-arms the first-touch check before loading src_url; if the key is
	 * missing, optString gives its empty default.
	 */
	public final void loadAd(JSONObject json){
		awaitingTouch = true;
		webView.setVisibility(View.GONE);
		webView.loadUrl(json.optString("src_url"));
	}
		
	public final void applyConfig(JSONObject json) {			
	
		// A missing, zero or negative height makes the page fill the frame; for example, 250 gives
		// a page 250 px tall.
		int height = json.optInt("height",0);
		if (height<=0) height = LayoutParams.MATCH_PARENT;
		
		LayoutParams wvLp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		webView.setLayoutParams(wvLp);
		
		boolean isRightToLeft = json.optBoolean("right_to_left",false);
		if (isRightToLeft) {
			// Replaces the CENTER gravity the constructor gave the alert text.
			messageText.setGravity(Gravity.RIGHT);
		} else {
			messageText.setGravity(Gravity.LEFT);
		}
		
		boolean enableScroll = json.optBoolean("enable_scroll",false);
		if (enableScroll) {
			webView.setHorizontalScrollBarEnabled(true);
			webView.setVerticalScrollbarOverlay(true);
		} else {
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollbarOverlay(false);
		}
		
		// The countdown stays blank until the first updateCountdown call.
		countdownText.setText("");
	}

	public final void updateCountdown(long remaningMiliSecs) {
		// Long division already drops the fraction: 9500 ms gives 9 and shows "09", while 12345 ms
		// gives 12 and shows "12".
		int remaningSecs = (int) Math.floor(remaningMiliSecs / 1000);
		String left = (remaningSecs < 10 ? "0"+remaningSecs : remaningSecs+"");
		countdownText.setText(left);
	}

	public final void addListener(EventListener eventListener) {
		// contains compares with equals, so a listener added twice is still notified only once per
		// event.
		if (!listeners.contains(eventListener)) listeners.add(eventListener);
	}

	public final void clear() {
		if (webView != null) {
			// Replaces the current page with empty plain-text content, which drops the ad.
			webView.loadData("", "text/plain", "utf-8");
		}
	}

}
