package com.wf.gemrender.direct;

/** The pack passes guest copies are drawn in. */
public enum DirectPass { WORLD, HAND, SHADOW }
