package com.example.amapandroid;

public final class R {
    private R() {}
}
