package com.valvinia;

public final class R {
    private R() {}
}
