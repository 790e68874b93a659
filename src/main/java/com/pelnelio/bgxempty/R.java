package com.pelnelio.bgxempty;

public final class R {
    private R() {}
}
