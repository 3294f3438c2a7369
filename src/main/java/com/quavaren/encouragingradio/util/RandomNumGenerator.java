/*
 * Produces a fresh random integer from 1 to 5999 inclusive.
 */
package com.quavaren.encouragingradio.util;

import java.util.Random;

public class RandomNumGenerator {

    int _rand;

    public static int randNum(){
        return new Random().nextInt(5999) + 1;
    }
}
