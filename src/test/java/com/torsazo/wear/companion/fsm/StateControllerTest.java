package com.torsazo.wear.companion.fsm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StateControllerTest {

    @Transitions({@Transition(event = State.EVENT_FOUND, push = Second.class)})
    public static class First extends State {
        @Override
        public void onEnter(String lastEvent, Object args) {
        }
    }

    @Transitions({@Transition(event = State.EVENT_FOUND, push = First.class)})
    public static class Second extends State {
        @Override
        public void onEnter(String lastEvent, Object args) {
        }
    }

    @Test
    public void pushingAStateAlreadyOnTheStackFails() {
        StateController controller = new StateController(RuntimeEnvironment.getApplication(),
                First.class, Collections.<StateTransitionListener>emptyList(), (Bundle) null);
        controller.start();
        controller.fireEvent(State.EVENT_FOUND);
        assertTrue(controller.getCurrentState() instanceof Second);
        try {
            controller.fireEvent(State.EVENT_FOUND);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Already contains the state"));
        }
    }
}
