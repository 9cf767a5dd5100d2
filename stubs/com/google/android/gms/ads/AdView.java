// Stand-in for the ad SDK's AdView (the SDK is not served here): a View that takes its AdSize's
// size in dp and shows nothing; loadAd fetches no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (adSize.getWidth() * density), widthMeasureSpec),
				resolveSize((int) (adSize.getHeight() * density), heightMeasureSpec));
	}
}
