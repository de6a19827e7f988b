// Stand-in for AdMob's AdRequest (com.google.ads): a plain request with its ErrorCode.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
