package com.valsaro.tct;

public final class BuildConfig {}
