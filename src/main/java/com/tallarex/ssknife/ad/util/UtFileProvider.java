/*
 * An empty FileProvider subclass; all its behaviour comes from the support library.
 */
package com.tallarex.ssknife.ad.util;

import android.support.v4.content.FileProvider;

public class UtFileProvider extends FileProvider {
}
