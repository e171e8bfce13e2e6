package com.galronix.faucet;

/**
 * Pure mining arithmetic. It never reads the clock; all times are passed in.
 */
public final class MiningRules {
    /**
     * One satoshi accrues per five minutes of counted time.
     */
    public static final long SATOSHI_PERIOD_MS      = 5L * 60L * 1000L;
    public static final long MAX_OFFLINE_MS         = 24L * 60L * 60L * 1000L;

    private MiningRules() {}

    public static final class Accrual {
        public final long satoshis;
        public final long carryMs;
        public Accrual(long satoshis, long carryMs) {
            this.satoshis = satoshis;
            this.carryMs = carryMs;
        }
    }

    /**
     * Elapsed wall time is capped at MAX_OFFLINE_MS; the part of it that falls
     * inside the boost window is counted a second time.
     */
    public static Accrual accrue(long carryMs, long lastMs, long nowMs,
                                 long boostFromMs, long boostUntilMs, boolean active) {
        // When inactive, or when the clock went backwards, nothing accrues and the carry is kept,
        // clamped at zero.
        if (!active || nowMs <= lastMs) return new Accrual(0, Math.max(0, carryMs));
        long elapsed = Math.min(nowMs - lastMs, MAX_OFFLINE_MS);
        long globalEnd = lastMs + elapsed;
        long boosted = Math.max(0,
                Math.min(globalEnd, boostUntilMs) - Math.max(lastMs, boostFromMs));
        long total = Math.max(0, carryMs) + elapsed + boosted;
        return new Accrual(total / SATOSHI_PERIOD_MS, total % SATOSHI_PERIOD_MS);
    }

    /** A newly watched boost extends a running hour; after expiry it starts now. */
    public static long extendBoost(long nowMs, long currentBoostUntilMs) {
        // Example: a boost ending in 20 minutes is moved to 80 minutes from now.
        return Math.max(nowMs, currentBoostUntilMs) + 60L * 60L * 1000L;
    }
}
