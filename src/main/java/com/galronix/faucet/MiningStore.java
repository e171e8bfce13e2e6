/*
 * Keeps one mining session and a satoshi balance in SharedPreferences under miner keys, and hands
 * the accrual arithmetic to MiningRules.accrue. Time accrues from miner:last up to the session
 * end, with the part of a period short of a whole satoshi kept in miner:carry. settle folds whole
 * satoshis into miner:satoshis and advances miner:last, so it runs before the active flag, session
 * end or boost window change, as startFreshSession, expireIfNeeded and grantDemoBoost do. Session
 * status moves between active, complete and claimed, and each boost flag counts only for the
 * session id stored with it. Writes use apply, which updates the in-memory values at once and
 * saves them asynchronously.
 */
package com.galronix.faucet;

import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/** Local mining state kept in SharedPreferences. */
public final class MiningStore {
    /**
     * Four hours, which is 14,400,000 ms.
     */
    public static final long SESSION_MS           = 4L * 60L * 60L * 1000L;

    private final SharedPreferences prefs;

    public MiningStore(SharedPreferences prefs) {
        this.prefs = prefs;
        // An active flag with no stored end time gets backfilled with a four-hour session starting
        // now, a fresh random id and the base 500 points.
        if (prefs.getBoolean("miner:active", false)
                && !prefs.contains("miner:session-end")) {
            long now = System.currentTimeMillis();
            prefs.edit()
                    .putLong("miner:session-end", now + SESSION_MS)
                    .putLong("miner:remaining", SESSION_MS)
                    .putLong("miner:last", now)
                    .putString("miner:session-id", UUID.randomUUID().toString())
                    .putString("miner:session-status", "active")
                    .putInt("miner:session-points", 500)
                    .apply();
        }
    }

    public boolean active()              { return prefs.getBoolean("miner:active", false); }
    public long sessionEndAt()           { return prefs.getLong("miner:session-end", 0); }
    public String sessionId()            { return prefs.getString("miner:session-id", ""); }
    public String sessionStatus()        { return prefs.getString("miner:session-status", ""); }
    public long boostUntil()             { return prefs.getLong("miner:boost-until", 0); }
    public long balanceSatoshis()        { return prefs.getLong("miner:satoshis", 0); }
    /**
     * While active, this is measured against the end time; otherwise it reports the stored
     * remainder, with negatives clamped to 0.
     */
    public long remainingMs(long now)    {
        return active()
                ? Math.max(0, sessionEndAt() - now)
                : Math.max(0, prefs.getLong("miner:remaining", 0));
    }
    /**
     * Complete but not yet recorded as claimed. A matching claimed id makes expired false and
     * claimed true, even while status still reads complete.
     */
    public boolean expired() {
        return "complete".equals(sessionStatus())
                && !sessionId().equals(prefs.getString("miner:claimed-session-id", ""));
    }
    public boolean claimed() {
        return "claimed".equals(sessionStatus())
                || sessionId().equals(prefs.getString("miner:claimed-session-id", ""));
    }

    /**
     * Stops accrual at the session end: with the end at 10:00 and now at 10:30 it yields 10:00.
     * Without an active session or end time it yields now, and accrue then grants nothing.
     */
    private long accrualEnd(long now) {
        return active() && sessionEndAt() > 0 ? Math.min(now, sessionEndAt()) : now;
    }

    /**
     * Read-only preview of the balance at now, including unsettled accrual; nothing is written, so
     * repeated calls agree until settle runs.
     */
    public long balanceAt(long now) {
        // With no stored last time, now is used, so elapsed time is zero and nothing accrues.
        long last = prefs.getLong("miner:last", now);
        long end = accrualEnd(now);
        return balanceSatoshis() + MiningRules.accrue(
                prefs.getLong("miner:carry", 0), last, end,
                prefs.getLong("miner:boost-from", 0), boostUntil(), active()
        ).satoshis;
    }
    /**
     * Returns the leftover milliseconds toward the next satoshi, in the range 0 to 299,999,
     * computed the same way as balanceAt.
     */
    public long progressAt(long now) {
        long last = prefs.getLong("miner:last", now);
        long end = accrualEnd(now);
        return MiningRules.accrue(
                prefs.getLong("miner:carry", 0), last, end,
                prefs.getLong("miner:boost-from", 0), boostUntil(), active()
        ).carryMs;
    }

    public void settle(long now) {
        long last = prefs.getLong("miner:last", now);
        long end = accrualEnd(now);
        // Skips the write when no time has passed, so settle can be called freely without moving
        // miner:last backwards.
        if (end <= last) return;
        MiningRules.Accrual result = MiningRules.accrue(
                prefs.getLong("miner:carry", 0), last, end,
                prefs.getLong("miner:boost-from", 0), boostUntil(), active());
        prefs.edit()
                .putLong("miner:satoshis", balanceSatoshis() + result.satoshis)
                .putLong("miner:carry", result.carryMs)
                .putLong("miner:last", end)
                .apply();
    }

    /**
     * Settles first so time up to now is credited under the old session's end and boost window
     * before they are replaced.
     */
    public void startFreshSession(long now, String serverSessionId, long serverEndAt) {
        settle(now);
        prefs.edit()
                .putBoolean("miner:active", true)
                .putLong("miner:last", now)
                .putLong("miner:session-end", serverEndAt)
                .putLong("miner:remaining", SESSION_MS)
                .putString("miner:session-id", serverSessionId)
                .putString("miner:session-status", "active")
                .putInt("miner:session-points", 500)
                .putBoolean("miner:point-boosted", false)
                .putBoolean("miner:speed-boosted", false)
                .apply();
    }

    public void startFreshSession(long now) {
        startFreshSession(now, UUID.randomUUID().toString(), now + SESSION_MS);
    }

    /**
     * Reconcile with the server-authored session. Only an unseen session id
     * resets local carry, so repeated polling keeps partial progress.
     */
    public void syncServerSession(String serverSessionId, long statusAt, long serverEndAt,
                                  String status, long serverPoints,
                                  boolean pointBoosted, boolean speedBoosted) {
        // Input without an id or with no end time is ignored, leaving local state untouched.
        if (serverSessionId == null || serverSessionId.isEmpty() || serverEndAt <= 0) return;
        boolean sameSession = serverSessionId.equals(sessionId());
        // A claimed session is closed locally and its id recorded as claimed, so expired is false
        // and claimed is true afterwards.
        if ("claimed".equals(status)) {
            prefs.edit()
                    .putString("miner:session-id", serverSessionId)
                    .putString("miner:session-status", "claimed")
                    .putLong("miner:session-end", serverEndAt)
                    .putLong("miner:remaining", 0)
                    .putBoolean("miner:active", false)
                    .putString("miner:claimed-session-id", serverSessionId)
                    .putInt("miner:session-points", (int) serverPoints)
                    .putBoolean("miner:point-boosted", pointBoosted)
                    .putString("miner:point-boosted-id", serverSessionId)
                    .putBoolean("miner:speed-boosted", speedBoosted)
                    .putString("miner:speed-boosted-id", serverSessionId)
                    .apply();
            return;
        }
        // A server end time already in the past is handled as complete even when the reported
        // status is still active.
        if ("complete".equals(status) || serverEndAt <= System.currentTimeMillis()) {
            // Accrual up to the server end is credited only for the session already held locally,
            // and miner:last is then pinned at that end.
            if (sameSession) settle(serverEndAt);
            prefs.edit()
                    .putString("miner:session-id", serverSessionId)
                    .putString("miner:session-status", "complete")
                    .putLong("miner:session-end", serverEndAt)
                    .putLong("miner:remaining", 0)
                    .putLong("miner:last", serverEndAt)
                    .putBoolean("miner:active", false)
                    .putInt("miner:session-points", (int) serverPoints)
                    .putBoolean("miner:point-boosted", pointBoosted)
                    .putString("miner:point-boosted-id", serverSessionId)
                    .putBoolean("miner:speed-boosted", speedBoosted)
                    .putString("miner:speed-boosted-id", serverSessionId)
                    .apply();
            return;
        }
        long now = System.currentTimeMillis();
        // A new id restarts accrual from now, or from statusAt if that is later, and drops
        // leftover carry, so no time before this call is credited to it. The same id keeps last
        // and carry, so polling does not lose progress.
        if (!sameSession) {
            prefs.edit().putLong("miner:last", Math.max(statusAt, now))
                    .putLong("miner:carry", 0).apply();
        }
        prefs.edit()
                .putString("miner:session-id", serverSessionId)
                .putString("miner:session-status", "active")
                .putLong("miner:session-end", serverEndAt)
                .putLong("miner:remaining", serverEndAt - now)
                .putInt("miner:session-points", (int) serverPoints)
                .putBoolean("miner:active", true)
                .putBoolean("miner:point-boosted", pointBoosted)
                .putString("miner:point-boosted-id", serverSessionId)
                .putBoolean("miner:speed-boosted", speedBoosted)
                .putString("miner:speed-boosted-id", serverSessionId)
                .apply();
    }
    /**
     * Defaults to the base 500 points when no session has stored a value.
     */
    public int sessionPoints() { return prefs.getInt("miner:session-points", 500); }
    /**
     * A set flag counts only if it was recorded for the current session id, so a new session
     * starts with no boost showing.
     */
    public boolean speedBoosted() {
        return prefs.getBoolean("miner:speed-boosted", false)
                && sessionId().equals(prefs.getString("miner:speed-boosted-id", ""));
    }
    public boolean pointBoosted() {
        return prefs.getBoolean("miner:point-boosted", false)
                && sessionId().equals(prefs.getString("miner:point-boosted-id", ""));
    }

    public void markPointBoosted() {
        // Applies at most once per session id; each boost adds 500, capped at 1500, so base 500
        // becomes 1000 and then 1500.
        if (pointBoosted()) return;
        prefs.edit().putBoolean("miner:point-boosted", true)
                .putString("miner:point-boosted-id", sessionId())
                .putInt("miner:session-points", Math.min(1500, sessionPoints() + 500)).apply();
    }

    public void markSpeedBoosted() {
        if (speedBoosted()) return;
        prefs.edit().putBoolean("miner:speed-boosted", true)
                .putString("miner:speed-boosted-id", sessionId())
                .putInt("miner:session-points", Math.min(1500, sessionPoints() + 500)).apply();
    }

    /**
     * Returns true only when this id was not already recorded as claimed; null, empty or repeated
     * ids change nothing and return false.
     */
    public boolean markClaimed(String serverSessionId) {
        if (serverSessionId == null || serverSessionId.isEmpty()
                || serverSessionId.equals(prefs.getString("miner:claimed-session-id", ""))) {
            return false;
        }
        prefs.edit()
                .putString("miner:claimed-session-id", serverSessionId)
                .putString("miner:session-status", "claimed")
                .putBoolean("miner:active", false)
                .putLong("miner:remaining", 0)
                .apply();
        return true;
    }

    public boolean hasResumableSession(long now) {
        return false;
    }

    public boolean expireIfNeeded(long now) {
        // Settling at the end time while still active credits time up to the end only. A session
        // ending at 10:00 and checked at 10:40 is credited through 10:00.
        if (active() && sessionEndAt() > 0 && now >= sessionEndAt()) {
            settle(sessionEndAt());
            prefs.edit()
                    .putBoolean("miner:active", false)
                    .putLong("miner:remaining", 0)
                    .putLong("miner:last", sessionEndAt())
                    .putString("miner:session-status", "complete")
                    .apply();
            return true;
        }
        return false;
    }
    /** Settles up to now, extends the boost by an hour and records it in the history (last 50 rows). */
    public long grantDemoBoost(long now) {
        // Settles first so time before this call is credited under the old boost window.
        settle(now);
        long currentBoostUntil = boostUntil();
        long until = MiningRules.extendBoost(now, currentBoostUntil);
        // A boost still running keeps its start, so the whole stretch counts as boosted; an
        // expired boost restarts the window at now. With a boost until 10:30 and now at 10:10, the
        // window ends at 11:30 and keeps its old start.
        long boostFrom = currentBoostUntil > now
                ? prefs.getLong("miner:boost-from", now) : now;
        // The newest row is put first, ahead of the existing history.
        String recent = DateTimeFormatter.ofPattern("MMM d · HH:mm", Locale.getDefault())
                .format(Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())) + " · +1h mining boost\n" + boostHistory();
        String[] rows = recent.split("\n");
        // Keeps the 50 newest rows by dropping older ones from the tail.
        if (rows.length > 50) recent = String.join("\n", Arrays.copyOf(rows, 50));
        prefs.edit()
                .putLong("miner:boost-from", boostFrom)
                .putLong("miner:boost-until", until)
                .putInt("miner:boost-count", boostCount() + 1)
                .putString("miner:boost-history", recent)
                .apply();
        return until;
    }

    public int boostCount()        { return prefs.getInt("miner:boost-count", 0); }
    public String boostHistory()   { return prefs.getString("miner:boost-history", ""); }
    /**
     * Holds the end time of the last session that was announced, with 0 meaning none yet.
     */
    public long lastNotifiedEnd()  { return prefs.getLong("miner:last-notified-end", 0); }
    public void markNotified(long endAt) {
        prefs.edit().putLong("miner:last-notified-end", endAt).apply();
    }
    public String payoutRecipient() {
        return prefs.getString("faucetpay:recipient", "");
    }
    public void setPayoutRecipient(String recipient) {
        prefs.edit().putString("faucetpay:recipient", recipient.trim()).apply();
    }
}
