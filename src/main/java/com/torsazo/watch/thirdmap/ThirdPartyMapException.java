package com.torsazo.watch.thirdmap;

/**
 * No route or marker intent can be made for the given map package.
 */
public class ThirdPartyMapException extends Exception {

    public ThirdPartyMapException(String message) {
        super(message);
    }
}
