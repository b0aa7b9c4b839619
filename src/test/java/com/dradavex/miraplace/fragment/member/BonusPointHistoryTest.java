/*
 * Logs in as the sample member and reads the length of her history straight from the stub store.
 * It then opens the points history and expects the first page of five plus a loading row. It keeps
 * scrolling until the adapter holds exactly the stored number of lines, which means the loading
 * row is gone, and finally checks that the oldest entry is shown.
 */
package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;
import stubserver.StubServer;
import stubserver.TestServer;

/** The bonus point history from the card's points, a page at a time after the last sequence. */
@RunWith(ServerTestRunner.class)
public class BonusPointHistoryTest {
    static StubServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTheWholeHistoryIsShown() {
        MainActivity a = open();
        loggedIn(a, "mia@example.com", "mia12345", "Lee Mia");
        int lines = server.store.memberByEmail("mia@example.com").getAsJsonArray("_history").size();
        a.findViewById(R.id.tv_my_point).performClick();
        until(() -> top(a) instanceof BonusPointHistoryFragment && a.findViewById(R.id.recyclerview) != null
                && ((RecyclerView) a.findViewById(R.id.recyclerview)).getAdapter() != null);
        RecyclerView list = a.findViewById(R.id.recyclerview);
        assertEquals(5 + 1, list.getAdapter().getItemCount()); // the first page and the loading line
        until(() -> {
            // The scroll is inside the check, so every retry scrolls further down and can trigger
            // the next page's request.
            list.scrollBy(0, 5000);
            return list.getAdapter().getItemCount() == lines;
        });
        until(() -> shows("Entry 1"));
    }
}
