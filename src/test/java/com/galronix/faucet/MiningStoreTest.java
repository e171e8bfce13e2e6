package com.galronix.faucet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiningStoreTest {
    private static final long MIN = 60_000L;
    private static final long HOUR = 60 * MIN;
    private static final long T0 = 1_700_000_000_000L;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("cga-digital-game", Context.MODE_PRIVATE);
    private final MiningStore store = new MiningStore(prefs);

    @Test
    public void aSessionAccruesUpToItsEndOnlyAndIsClaimedOnce() {
        store.startFreshSession(T0);
        assertEquals(T0 + 4 * HOUR, store.sessionEndAt());
        store.grantDemoBoost(T0);
        // 12 minutes inside the boost count 24.
        assertEquals(4, store.balanceAt(T0 + 12 * MIN));
        assertEquals(4 * MIN, store.progressAt(T0 + 12 * MIN));
        assertFalse(store.expireIfNeeded(T0 + 3 * HOUR));
        assertEquals(HOUR, store.remainingMs(T0 + 3 * HOUR));

        assertTrue(store.expireIfNeeded(T0 + 5 * HOUR));
        assertFalse(store.expireIfNeeded(T0 + 5 * HOUR));
        // Four hours plus the boosted hour again.
        assertEquals(60, store.balanceSatoshis());
        assertEquals(60, store.balanceAt(T0 + 6 * HOUR));
        assertTrue(store.expired());
        assertEquals(0, store.remainingMs(T0 + 5 * HOUR));

        assertTrue(store.markClaimed(store.sessionId()));
        assertFalse(store.markClaimed(store.sessionId()));
        assertFalse(store.markClaimed(""));
        assertTrue(store.claimed());
        assertFalse(store.expired());
    }

    @Test
    public void syncFollowsTheServerSession() {
        long now = System.currentTimeMillis();
        store.syncServerSession("", now, now + HOUR, "active", 500, false, false);
        store.syncServerSession("a", now, 0, "active", 500, false, false);
        assertEquals("", store.sessionId());
        assertFalse(store.active());

        prefs.edit().putLong("miner:carry", 3 * MIN).commit();
        store.syncServerSession("a", now - HOUR, now + HOUR, "active", 1000, true, false);
        assertTrue(store.active());
        assertTrue(store.pointBoosted());
        assertEquals(1000, store.sessionPoints());
        assertEquals(0, prefs.getLong("miner:carry", -1));
        assertTrue(prefs.getLong("miner:last", 0) >= now);
        prefs.edit().putLong("miner:carry", 3 * MIN).putLong("miner:last", now - 61 * MIN).commit();
        store.syncServerSession("a", now, now + HOUR, "active", 1000, true, false);
        assertEquals(3 * MIN, prefs.getLong("miner:carry", -1));

        // An end in the past completes the same session and banks it up to that end.
        store.syncServerSession("a", now, now - MIN, "active", 1000, true, false);
        assertTrue(store.expired());
        assertEquals(12, store.balanceSatoshis());
        store.syncServerSession("b", now, now + HOUR, "complete", 500, false, false);
        assertEquals("b", store.sessionId());
        assertTrue(store.expired());
        assertEquals(12, store.balanceSatoshis());
        store.syncServerSession("b", now, now + HOUR, "claimed", 500, false, false);
        assertTrue(store.claimed());
        assertFalse(store.active());
        assertFalse(store.markClaimed("b"));
    }

    @Test
    public void pointAndSpeedBoostsAddOnceEachPerSessionUpToTheCap() {
        long now = System.currentTimeMillis();
        store.startFreshSession(now, "s1", now + HOUR);
        store.markPointBoosted();
        store.markPointBoosted();
        assertEquals(1000, store.sessionPoints());
        store.markSpeedBoosted();
        store.markSpeedBoosted();
        assertEquals(1500, store.sessionPoints());

        store.syncServerSession("s2", now, now + HOUR, "active", 1200, false, false);
        store.markPointBoosted();
        assertEquals(1500, store.sessionPoints());

        // A session that the store starts itself gets a new id, which voids the old boosts.
        prefs.edit().remove("miner:session-end").commit();
        MiningStore restarted = new MiningStore(prefs);
        assertNotEquals("s2", restarted.sessionId());
        assertFalse(restarted.pointBoosted());
        restarted.markPointBoosted();
        assertEquals(1000, restarted.sessionPoints());
    }

    @Test
    public void demoBoostsExtendTheWindowAndKeepFiftyHistoryRows() {
        for (int i = 0; i < 51; i++) store.grantDemoBoost(T0);
        assertEquals(T0 + 51 * HOUR, store.boostUntil());
        assertEquals(T0, prefs.getLong("miner:boost-from", 0));
        assertEquals(51, store.boostCount());
        assertEquals(50, store.boostHistory().split("\n").length);
    }

    @Test
    public void payoutRecipientIsTrimmedAndNoSessionIsResumable() {
        store.setPayoutRecipient("  miner@example.com ");
        assertEquals("miner@example.com", store.payoutRecipient());
        store.startFreshSession(T0);
        assertFalse(store.hasResumableSession(T0));
    }
}
