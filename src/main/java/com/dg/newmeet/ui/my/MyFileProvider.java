package com.dg.newmeet.ui.my;

import androidx.core.content.FileProvider;

/**
 * Declares no members of its own; all behavior comes from FileProvider.
 */
public class MyFileProvider extends FileProvider {
}
