// Stand-in for the ad service's request (the real ad library is not served here); it carries nothing.
package com.google.ads;

public class AdRequest {
}
