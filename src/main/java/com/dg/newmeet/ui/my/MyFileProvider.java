package com.dg.newmeet.ui.my;

import b.i.d.b_2;

/**
 * Declares no members of its own; all behavior comes from b_2.
 */
public class MyFileProvider extends b_2 {
}
