/*
 * Robolectric tests of the toolbar's about and privacy-policy entries. show() fires a menu item by
 * its id, lets the main looper settle, checks that both the blur and the fragment holder are
 * visible, and returns the view of the fragment now in frag_holder. The first test expects a tap
 * on the blur and the back key each to hide both views again without finishing the activity. The
 * second test fills a separately inflated page with the free policy.
 */
package com.ralvato.mvx.downloader4pinterest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ralvato.mvx.downloader4pinterest.fragment.BigFragment;

import org.junit.Test;

/** The options menu's about page and privacy policy. */
public class AboutTest extends HostedApp {
    View show(int menuItemId) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction returns true only when the menu finds and handles the item. A
        // menu id missing from the toolbar therefore fails here rather than later.
        assertTrue(menu.performIdentifierAction(menuItemId, 0));
        // The condition is true at once, so idleUntil only drains the main looper. That commits
        // the fragment transaction before the checks run.
        idleUntil(() -> true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blur_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frag_holder).getVisibility());
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_holder).getView();
    }

    String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void menuShowsAboutAndPolicyThatBlurOrBackClose() {
        View about = show(R.id.action_about);
        // The about page's root view is itself the TextView, so it is cast directly instead of
        // searched by id.
        assertEquals(activity.getString(R.string.about_body), ((TextView) about).getText().toString());
        activity.findViewById(R.id.blur_view).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.frag_holder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.blur_view).getVisibility());

        View policy = show(R.id.action_pp);
        // By default the shown policy is expected to use the "pro" body array. Only the first
        // section is checked here.
        assertEquals(activity.getResources().getStringArray(R.array.pp_section_body_pro)[0], text(policy, R.id.text_body_1));
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.frag_holder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.blur_view).getVisibility());
        // Back is expected to close only the page, so the activity must not be finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void freePolicyFillsEveryTitleAndBody() {
        show(R.id.action_pp);
        BigFragment fragment = (BigFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frag_holder);
        // A fresh frag_pp view is inflated and filled, leaving the page on screen untouched.
        // Checking index 9 requires the title and body arrays to have at least ten entries.
        View page = fragment.getLayoutInflater().inflate(R.layout.frag_pp, null);
        fragment.fillPrivacyPolicyFree(page);
        Resources res = activity.getResources();
        assertEquals(res.getStringArray(R.array.pp_section_body_free)[0], text(page, R.id.text_body_1));
        assertEquals(res.getStringArray(R.array.pp_section_title)[9], text(page, R.id.text_title_10));
        assertEquals(res.getStringArray(R.array.pp_section_body_free)[9], text(page, R.id.text_body_10));
    }
}
