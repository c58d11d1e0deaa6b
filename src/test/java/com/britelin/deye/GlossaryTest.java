/*
 * Drives the glossary with native graphics so views really render pixels. From the home list's
 * third row it opens each pathology in turn and checks the slide screen's title against the list
 * item. It checks the page count against the matching asset folder. It then compares snapshots of
 * the page indicator before and after paging, which proves the indicator redraws for the current
 * page.
 */
package com.britelin.deye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlossaryTest extends AppHarness {

	/**
	 * Renders the view at its laid-out size into a new ARGB bitmap. A view with zero width or
	 * height makes Bitmap.createBitmap throw, so callers must only pass views that have been laid
	 * out.
	 */
	static Bitmap drawn(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	@Test
	public void eachPathologyShowsItsImagesWithAnIndicator() throws Exception {
		MainActivity a = signUp();
		row(a, 2);
		String[] folders = {"diabetic_retinopathy", "glaucoma", "hypertensive_retinopathy", "papilledema", "retinal_vascular_occlusion"};
		ListView list = (ListView) a.currentFragment.getView();
		// The list must hold exactly one row per asset folder, in the same order, because row i is
		// matched with folders[i] below.
		assertEquals(folders.length, list.getAdapter().getCount());
		for (int i = 0; i < folders.length; i++) {
			row(a, i);
			assertEquals("GlossaryImageSlide", tag(a));
			assertEquals(list.getAdapter().getItem(i), a.getTitle().toString());
			ViewPager pager = (ViewPager) a.currentFragment.getView().findViewById(R.id.view_pager);
			assertEquals(a.getAssets().list(folders[i]).length, pager.getAdapter().getCount());
			View indicator = a.currentFragment.getView().findViewById(R.id.indicator);
			// A zero-width indicator would make drawn() throw, so this check also guards the
			// snapshots that follow.
			assertTrue(indicator.getWidth() > 0);
			Bitmap first = drawn(indicator);
			pager.setCurrentItem(1);
			idle();
			// Page 1 must draw differently, and going back to page 0 must give the first pixels
			// again. This needs at least two images in each folder.
			assertFalse(first.sameAs(drawn(indicator)));
			pager.setCurrentItem(0);
			idle();
			assertTrue(first.sameAs(drawn(indicator)));
			// Each pass must end back on the glossary list, so that the next row(a, i) indexes
			// pathologies rather than the slide screen.
			back(a);
		}
	}
}
