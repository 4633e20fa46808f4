/*
 * Groups several Transition entries on one state class, kept readable at run time.
 */
package com.torsazo.wear.companion.fsm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Transitions {
    Transition[] value();
}
