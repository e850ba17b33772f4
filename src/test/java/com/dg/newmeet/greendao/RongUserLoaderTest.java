/*
 * Tests RongUserLoader's cache of user rows in the greenDAO database. Each load call records what
 * the callback reports, in order. Between calls the test changes the server's nickname, to tell a
 * cached answer from a fetched one, and ages the stored row to force a refetch; it also checks
 * that unknown and empty ids add no rows.
 */
package com.dg.newmeet.greendao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dg.newmeet.StubEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RongUserLoaderTest {
    /**
     * Filled by the callback in arrival order: a nickname, or "error".
     */
    private final List<String> heard = new ArrayList<>();

    private final RongUserLoader.LoadCallback callback = new RongUserLoader.LoadCallback() {
        @Override
        public void onLoaded(RongUserBean bean) {
            heard.add(bean.getUserName());
        }

        @Override
        public void onError() {
            heard.add("error");
        }
    };

    /**
     * Waits for the expected number of answers, then 200 ms more, so an extra late answer would
     * also appear in the returned copy.
     */
    private List<String> load(String userId, boolean forceLoad, int answers) {
        heard.clear();
        RongUserLoader.loadRongUser(userId, forceLoad, callback);
        // When no answer is expected, only 300 ms is spent before the extra wait.
        StubEnv.await(() -> heard.size() >= answers, answers == 0 ? 300 : 5000);
        StubEnv.await(() -> false, 200); // no later answer
        return new ArrayList<>(heard);
    }

    @Test
    public void cachedInGreenDaoUntilExpiry() {
        StubEnv env = new StubEnv();
        RongUserBeanDao dao = DatabaseManager.getDaoSession().getRongUserBeanDao();
        // With no row yet the server is asked, and its answer is stored as the only row.
        assertEquals(List.of("Maria"), load("10001", true, 1));
        assertEquals(1, dao.count());

        // A fresh row answers alone; the server's new name is not asked for.
        env.stub("stub/user", "id", "10001", "nickName", "Mia");
        assertEquals(List.of("Maria"), load("10001", true, 1));
        // forceLoad false always asks again: the row first, then the server's answer, kept in the same row.
        assertEquals(List.of("Maria", "Mia"), load("10001", false, 2));
        assertEquals(1, dao.count());

        // A row older than 36 hours is fetched again.
        env.stub("stub/user", "id", "10001", "nickName", "Maya");
        RongUserBean row = dao.loadAll().get(0);
        // 37 hours is 133,200,000 ms, past the 36-hour limit of 129,600,000 ms.
        row.setTimeMills(System.currentTimeMillis() - 37 * 3600_000L);
        dao.update(row);
        // The stale row is reported first with its old name, then the server's new name. The row's
        // time is renewed, as the next line checks to within an hour.
        assertEquals(List.of("Mia", "Maya"), load("10001", true, 2));
        assertTrue(System.currentTimeMillis() - dao.loadAll().get(0).getTimeMills() < 3600_000L);

        // An unknown id gives only an error and stores nothing.
        assertEquals(List.of("error"), load("99999", true, 1));
        // An empty id gets no callback at all.
        assertEquals(List.of(), load("", true, 0));
        assertEquals(1, dao.count());
    }
}
