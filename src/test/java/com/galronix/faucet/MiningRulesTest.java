package com.galronix.faucet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MiningRulesTest {
    private static final long MIN = 60_000L;

    @Test
    public void elapsedTimeIsCappedAtADayAndTheBoostWindowCountsTwice() {
        assertEquals(288, MiningRules.accrue(0, 0, 48 * 60 * MIN, 0, 0, true).satoshis);
        // 10 minutes, the last 5 boosted, on 2 minutes of carry: 17 minutes.
        MiningRules.Accrual accrual = MiningRules.accrue(2 * MIN, 0, 10 * MIN, 5 * MIN, 60 * MIN, true);
        assertEquals(3, accrual.satoshis);
        assertEquals(2 * MIN, accrual.carryMs);
    }

    @Test
    public void inactiveOrABackwardsClockAccruesNothingAndKeepsTheCarry() {
        MiningRules.Accrual inactive = MiningRules.accrue(3 * MIN, 0, 60 * MIN, 0, 0, false);
        assertEquals(0, inactive.satoshis);
        assertEquals(3 * MIN, inactive.carryMs);
        MiningRules.Accrual backwards = MiningRules.accrue(3 * MIN, 60 * MIN, 10 * MIN, 0, 0, true);
        assertEquals(0, backwards.satoshis);
        assertEquals(3 * MIN, backwards.carryMs);
        assertEquals(0, MiningRules.accrue(-5, 60 * MIN, 10 * MIN, 0, 0, true).carryMs);
    }

    @Test
    public void extendBoostAddsAnHourToARunningBoostOrStartsOneNow() {
        assertEquals(80 * MIN, MiningRules.extendBoost(0, 20 * MIN));
        assertEquals(160 * MIN, MiningRules.extendBoost(100 * MIN, 20 * MIN));
    }
}
