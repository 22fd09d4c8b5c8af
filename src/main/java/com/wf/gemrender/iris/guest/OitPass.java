package com.wf.gemrender.iris.guest;

/** The passes of order-independent transparency, in drawing order (see {@link GuestOit}). */
enum OitPass { DEPTH_RANGE, COEFFICIENTS, EVALUATE }
