package com.galnetra.sousei;

public final class Manifest
{
    public static final class permission
    {
        /**
         * Permission name for receiving GCM messages, formed from the package name plus
         * .permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE = "com.galnetra.sousei.permission.C2D_MESSAGE";
    }
}
