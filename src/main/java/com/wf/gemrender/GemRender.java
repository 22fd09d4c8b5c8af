package com.wf.gemrender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's entry point. */
public final class GemRender {
    public static final Logger LOGGER = LoggerFactory.getLogger("gemrender");

    private GemRender() {}
}
