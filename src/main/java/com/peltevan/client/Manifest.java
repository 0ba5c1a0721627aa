/*
 * Holds string constants naming custom permissions, grouped in a nested permission class.
 */
package com.peltevan.client;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.peltevan.client.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.peltevan.client.permission.MAPS_RECEIVE";
        public static final String MIPUSH_RECEIVE = "com.alibaba.cloudpushdemo.permission.MIPUSH_RECEIVE";
    }
}
