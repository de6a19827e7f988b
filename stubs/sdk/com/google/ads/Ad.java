// Stand-in for AdMob's Ad (com.google.ads): the ad that a listener's callbacks name.
package com.google.ads;

public interface Ad {
}
