package com.quavaren.encouragingradio.util;

import java.util.Random;

public class RandomNumGenerator {

    int _rand;

    public static int randNum(){
        Random myRand = new Random();
        int myOtherRand = myRand.nextInt(5999) + 1;
        return myOtherRand;
    }
}
