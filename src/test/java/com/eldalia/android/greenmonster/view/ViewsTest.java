package com.eldalia.android.greenmonster.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.eldalia.android.greenmonster.StandIn;
import com.eldalia.android.greenmonster.model.Promo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	@Test
	public void aPromoShowsItsLargeImageAndItsNameInOneLine() throws Exception {
		String standIn = StandIn.use("");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Promo promo = new Promo();
		promo.setName("Summer of Film");
		promo.setImageUrls(new HashMap<Promo.Image, String>());
		promo.getImageUrls().put(Promo.Image.LARGE, standIn + "/images/large.png");

		final PromoImage image = new PromoImage(a);
		image.setPromo(promo);
		assertEquals(standIn + "/images/large.png", image.getUrl());
		StandIn.waitFor(() -> image.getDisplayedChild() == 1);

		PromoTitle title = new PromoTitle(a);
		title.setPromo(promo);
		assertEquals("Summer of Film", title.getText().toString());
		assertEquals(1, title.getMaxLines());
		assertTrue(title.getTypeface() != null);
	}

	@Test
	public void progressReadsUnwatchedOrAPercentage() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		EpisodeProgressView progress = new EpisodeProgressView(a);
		progress.setProgress(0);
		assertEquals("Unwatched", ((TextView) progress.getChildAt(0)).getText().toString());
		progress.setProgress(42);
		assertEquals("42% Watched", ((TextView) progress.getChildAt(0)).getText().toString());
		assertTrue(new EpisodeDetailsHeader(a).getChildAt(0) instanceof RemoteImageView);
	}

	@Test
	public void aRatioImageInAVerticalScrollTakesItsWidthAndItsShape() {
		AspectRatioImageView image = new AspectRatioImageView(Robolectric.buildActivity(Activity.class).setup().get());
		image.setRatioComponents(16, 9);
		image.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(320, image.getMeasuredWidth());
		assertEquals(180, image.getMeasuredHeight());
	}
}
