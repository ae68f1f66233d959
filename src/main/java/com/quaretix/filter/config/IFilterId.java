package com.quaretix.filter.config;

/**
 * Ids of the filters offered in the editor, in the order of its list. The ids are kept only in
 * memory and in the parcelled edit settings; 1 is the unfiltered original.
 */
public interface IFilterId {
    int original = 1;
    int in1 = 2;
    int in2 = 3;
    int in3 = 4;
    int in4 = 5;
    int classic = 6;
    int light = 7;
    int diamond = 8;
    int friday = 9;
    int once = 10;
    int story = 11;
    int eva = 12;
    int mome = 13;
    int shine = 14;
    int wind = 15;
    int romance = 16;
    int echo = 17;
    int moment = 18;
    int time = 19;
    int grass = 20;
}
