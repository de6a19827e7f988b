/*
 * Builds a full-screen consent screen with a title and body naming the app, a hidden scrollable
 * EULA loaded from eula.html, a link that swaps the body and the EULA, and a row with cancel and
 * OK buttons. App names come from the AdRock passed to the constructor, and {app_name}
 * placeholders are filled in from it. No handlers are attached to the buttons here; callers fetch
 * them with getAccept and getReject and attach their own. setContent can later replace the title
 * and body text and set the body's alignment.
 */
package com.daldevik.adrock.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldevik.adrock.AdRock;
import com.daldevik.util.Strings;
import com.daldevik.util.ResourceHelper;

public final class TermsView extends LinearLayout {
	private final TextView titleText;
	private final TextView bodyText;
	private final TextView eulaText;
	private final Button acceptButton;
	private final Button rejectButton;

	/**
	 * Gives a button rounded 6 px corners and 10 px inner padding, with a flat colorStart fill
	 * while pressed and a vertical gradient otherwise.
	 */
	private static void styleButton(Button button, int colorStart,int colorEnd) {
		StateListDrawable background = new StateListDrawable();

		ShapeDrawable pressedDrawable = new ShapeDrawable();
		pressedDrawable.setPadding(new Rect(10, 10, 10, 10));
		pressedDrawable.getPaint().setColor(colorStart);
		pressedDrawable.getPaint().setStrokeWidth(1);
		pressedDrawable.setShape(new RoundRectShape(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 }, null, null));

		// A state list picks the first entry whose states match, so the pressed entry must come
		// before the empty-state default, which matches every state.
		background.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);

		// The gradient runs from y=40 up to y=0, so colorStart sits at the bottom and colorEnd at
		// the top, and CLAMP extends the end colours beyond that band; for the OK button that
		// means darker green below and lighter green above.
		Shader shader = new LinearGradient(0, 40, 0, 0,colorStart,colorEnd, Shader.TileMode.CLAMP);
		ShapeDrawable defaultDrawable = new ShapeDrawable();
		defaultDrawable.setPadding(new Rect(10, 10, 10, 10));
		defaultDrawable.getPaint().setShader(shader);
		defaultDrawable.getPaint().setStrokeWidth(1);
		defaultDrawable.setShape(new RoundRectShape(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 }, null, null));

		background.addState(new int[] {}, defaultDrawable);

		button.setBackgroundDrawable(background);
	}

	public TermsView(Context context, AdRock adRock) {
		super(context);
		
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.TRANSPARENT);
						
		titleText = new TextView(context);
		titleText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		titleText.setTextColor(Color.parseColor("#FFffffff"));
		titleText.setGravity(Gravity.CENTER);
		titleText.setText(adRock.getAppName()+" is FREE");
		titleText.setTextSize(15f);
		titleText.setPadding(0, 0, 0, 8);
		addView(titleText);
		
		bodyText = new TextView(context);
		bodyText.setPadding(8, 0, 8, 8);
		LayoutParams bodyTxtLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the body take the leftover height, which pushes the link and the buttons
		// to the bottom.
		bodyTxtLp.weight = 1;
		bodyText.setLayoutParams(bodyTxtLp);
		bodyText.setTextColor(Color.parseColor("#FFffffff"));
		// String.replace fills every {app_name}, so for an app named Foo both mentions read Foo.
		bodyText.setText(("Thank you for downloading {app_name}.\n\nTo make sure we can keep on developing more FREE apps in the future please enable " +
				"'Caller ads' on your phone.  This means that from time to time you may see an ad on your phone when making calls to businesses.\n\n" +
				"This feature can be disabled at any time from {app_name} settings")
				.replace("{app_name}", adRock.getAppName()));
		bodyText.setTextSize(13);
		addView(bodyText);
		
		eulaText = new TextView(context);
		// Zero height with weight 1 lets the EULA scroller take the leftover height when it is
		// shown.
		LayoutParams eulaScrollerLp = new LayoutParams(LayoutParams.WRAP_CONTENT, 0);
		eulaScrollerLp.weight = 1;
		eulaText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		eulaText.setTextColor(Color.parseColor("#FFc3c3c3"));
		eulaText.setPadding(5, 5, 5, 5);
		eulaText.setTextSize(10);
		eulaText.setText(Html.fromHtml(ResourceHelper.loadText("eula.html")));
		final ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(eulaScrollerLp);
		scrollView.addView(eulaText);
		// Only one of the body and the EULA is visible at a time, so the weighted space goes to
		// whichever one is showing.
		scrollView.setVisibility(View.GONE);
		addView(scrollView);
		
		TextView hideUnhide = new TextView(context);
		hideUnhide.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		hideUnhide.setTextColor(Color.parseColor("#FF66a5ec"));
		hideUnhide.setGravity(Gravity.CENTER);
		hideUnhide.setText("show terms of service");
		hideUnhide.setTextSize(13);
		hideUnhide.setPadding(5, 5, 5, 5);
		hideUnhide
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Swaps the body and the terms and flips the link text to match.
						if (scrollView.getVisibility() == View.GONE) {
							scrollView.setVisibility(View.VISIBLE);
							bodyText.setVisibility(View.GONE);
							((TextView)v).setText("hide terms of service");
						} else {
							scrollView.setVisibility(View.GONE);
							bodyText.setVisibility(View.VISIBLE);
							((TextView)v).setText("show terms of service");
						}
					}
				});
		addView(hideUnhide);
		
		LinearLayout buttonWrapper = new LinearLayout(context);		
		buttonWrapper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		buttonWrapper.setBackgroundColor(Color.TRANSPARENT);
		buttonWrapper.setGravity(Gravity.BOTTOM);
		buttonWrapper.setOrientation(LinearLayout.HORIZONTAL);
		buttonWrapper.setPadding(5, 5, 5, 5);
		addView(buttonWrapper);
		
		rejectButton = new Button(context);
		LayoutParams rejectButtLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rejectButtLp.setMargins(0,0,8,0);
		// Equal weights split the row between the two buttons, and the 8 px right margin leaves a
		// gap before OK.
		rejectButtLp.weight = .45f;
		getReject().setLayoutParams(rejectButtLp);
		getReject().setText(android.R.string.cancel);		
		setButtonStyle(rejectButton);
		styleButton(rejectButton, 0xFF992f2f,0xFFef4444);		
		buttonWrapper.addView(rejectButton);
		
		acceptButton = new Button(context);
		LayoutParams acceptButtLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		acceptButtLp.weight = .45f;
		getAccept().setLayoutParams(acceptButtLp);
		getAccept().setText(android.R.string.ok);
		setButtonStyle(acceptButton);
		styleButton(acceptButton, 0xFF32992f,0xFF5cef44);
		buttonWrapper.addView(acceptButton);
	}
	
	/**
	 * Sets the white, centred, shadowed 11 sp label that both buttons share.
	 */
	private void setButtonStyle(Button button) {
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(11);
		button.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	public final Button getAccept() {
		return acceptButton;
	}

	public final Button getReject() {
		return rejectButton;
	}

	/**
	 * Title and body are replaced only when Strings.isNotEmpty accepts them; otherwise the
	 * defaults stay. appDirection is read only when a new body is set: "rtl" aligns the body
	 * right, and any other value aligns it left.
	 */
	public final void setContent(String title, String body, String appDirection) {
		if (Strings.isNotEmpty(title)) titleText.setText(title);
		if (Strings.isNotEmpty(body)) {
			bodyText.setText(body);
			if (appDirection.equals("rtl")) bodyText.setGravity(Gravity.RIGHT);
			else bodyText.setGravity(Gravity.LEFT);
		}
	}

}
