/*
 * Checks the shop directory that opens on tab 3. Switching between the shopping and dining tabs
 * must change the hot shops and categories shown. A category tile must open a ShopListFragment
 * holding only that category's shops. A keyword search must list its matches, or show the
 * localized empty text when nothing matches. The search helper types into the SearchBox's inner
 * EditText and fires the keyboard's search action, and the @After step pauses whatever activity is
 * still resumed.
 */
package com.dradavex.miraplace.fragment.shopdirectory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.Screens;
import com.dradavex.miraplace.widget.SearchBox;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** Shop directory: shopping and dining tabs with their hot shops and categories; a category or a search opens the shop list. */
@RunWith(ServerTestRunner.class)
public class ShopDirectoryFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @After
    public void leave() { // the user leaves the app: the directory's onPause stops its hot shops' timer, which would post into the next test
        // Only resumed activities are paused, so none gets a second onPause.
        for (android.app.Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
    }

    @Test
    public void tabsShowHotShopsAndCategories() {
        MainActivity activity = Screens.open("en", 3);
        View directory = Screens.top(activity).getView();
        directory.findViewById(R.id.tv_tab_shopping).performClick();
        Screens.settle();
        String shown = Screens.text(directory);
        // The failure message is the whole screen text, so a miss shows what was listed instead.
        assertTrue(shown, shown.contains("Sunny Books") && shown.contains("Fashion") && shown.contains("Books & Gifts"));
        directory.findViewById(R.id.tv_tab_dining).performClick();
        Screens.settle();
        shown = Screens.text(directory);
        // Fashion must be gone, which shows the shopping categories were replaced and not merely
        // added to.
        assertTrue(shown, shown.contains("Harbour Cafe") && shown.contains("Chinese Cuisine") && !shown.contains("Fashion"));
    }

    @Test
    public void categoryTileListsTheShopsOfThatCategory() {
        // The expected names in this test are in Chinese script, matching the "tc" argument.
        MainActivity activity = Screens.open("tc", 3);
        View directory = Screens.top(activity).getView();
        directory.findViewById(R.id.tv_tab_dining).performClick();
        Screens.settle();
        ((LinearLayout) directory.findViewById(R.id.ll_directory_shop_category)).getChildAt(1)
                .findViewById(R.id.rl_item_container_shop_directory).performClick(); // 中菜
        Screens.settle();
        String shown = Screens.text(Screens.top(activity));
        // The tile at index 1 on the dining tab must list 翠園 and must leave out 海港咖啡, a dining
        // shop from the same tab.
        assertTrue(shown, Screens.top(activity) instanceof ShopListFragment && shown.contains("翠園") && !shown.contains("海港咖啡"));
    }

    @Test
    public void searchByKeywordListsMatchesOrTheEmptyText() {
        MainActivity activity = Screens.open("en", 3);
        search(activity, "城市"); // the Chinese name matches too
        String shown = Screens.text(Screens.top(activity));
        assertTrue(shown, shown.contains("Urban Wear") && !shown.contains("Sunny Books"));
        // Back returns to the directory, because the search helper reads the search box from the
        // top fragment's view.
        activity.onBackPressed();
        Screens.settle();
        search(activity, "nothing like this");
        shown = Screens.text(Screens.top(activity));
        // The empty text is read through Language.getString, so the check follows whatever
        // language the screen was opened in.
        assertTrue(shown, shown.contains(Language.getString("more_shops_coming", activity)));
        assertFalse(shown.contains("Urban Wear"));
    }

    private static void search(MainActivity activity, String word) {
        // SearchBox wraps its own EditText, and the text goes into that inner field.
        EditText box = ((SearchBox) Screens.top(activity).getView().findViewById(R.id.search_box)).getEditText();
        box.setText(word);
        // Setting the text alone does not search; the search runs only on the keyboard's search
        // action.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.settle();
    }
}
