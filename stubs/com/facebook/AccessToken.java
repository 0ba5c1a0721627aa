package com.facebook;

/**
 * Stand-in for a Facebook access token: the stand-in logs no one in, so none carries data.
 */
public class AccessToken {
}
