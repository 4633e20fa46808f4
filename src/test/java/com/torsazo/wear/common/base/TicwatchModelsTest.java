package com.torsazo.wear.common.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TicwatchModelsTest {

    @Test
    public void modelStringsGiveTheAnswersTheScreensUse() {
        assertTrue(TicwatchModels.isTicwatch1("Ticwatch"));
        assertTrue(TicwatchModels.isTicwatch("Ticwatch 2"));
        assertFalse(TicwatchModels.isTicwatch1("Ticwatch2"));
        assertTrue(TicwatchModels.supportTelephony("Ticwatch2-3G"));
        assertFalse(TicwatchModels.supportTelephony("Ticwatch2"));
        assertTrue(TicwatchModels.isLily("lily"));
        assertFalse(TicwatchModels.isLotus("lily"));
        assertTrue(TicwatchModels.isLotus("Lotus"));
        assertFalse(TicwatchModels.isTicwatch(null) || TicwatchModels.supportTelephony(""));
    }
}
