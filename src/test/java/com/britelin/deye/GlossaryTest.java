package com.britelin.deye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.britelin.deye.control.CirclePageIndicator;

import org.junit.Test;

public class GlossaryTest extends AppHarness {

	@Test
	public void eachPathologyShowsItsImagesWithAnIndicator() throws Exception {
		MainActivity a = signUp();
		row(a, 2);
		assertEquals(5, ((ListView) a.currentFragment.getView()).getAdapter().getCount());
		row(a, 2);
		assertEquals("GlossaryImageSlide", tag(a));
		assertEquals(a.getString(R.string.glossary_retinopathy), a.getTitle().toString());
		ViewPager pager = (ViewPager) a.currentFragment.getView().findViewById(R.id.view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(a.currentFragment.getView().findViewById(R.id.indicator) instanceof CirclePageIndicator);
		pager.setCurrentItem(1);
		idle();
		assertEquals(1, pager.getCurrentItem());
	}
}
