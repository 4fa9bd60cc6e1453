package com.lorsaria.tau.pedometer.gui.share;

import android.support.v4.content.FileProvider;

/**
 * The support library's FileProvider under the app's own name. The manifest declares it with the
 * authority com.lorsaria.tau.pedometer.fileprovider and the cache's image/ folder, where the share
 * image is written.
 */
public class ShareFileProvider extends FileProvider {
}
