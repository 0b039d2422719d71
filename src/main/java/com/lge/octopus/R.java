package com.lge.octopus;

public final class R {
}
