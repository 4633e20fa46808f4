package com.torsazo.wear.companion.fsm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime so it can be read by reflection. push, popTo and popThrough default to
 * State.class when not given.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Transition {
    /**
     * @return The name of the triggered event.
     */
    String event();
    /**
     * The state to be pushed
     * @return State type
     */
    Class<? extends State> push() default State.class;
    /**
     * The state to pop back to
     * @return State type
     */
    Class<? extends State> popTo() default State.class;

    /**
     * The state to pop through
     * @return State type
     */
    Class<? extends State> popThrough() default State.class;

}
