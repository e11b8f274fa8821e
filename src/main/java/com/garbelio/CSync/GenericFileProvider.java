/*
 * Subclasses the support FileProvider without adding any behavior of its own.
 */
package com.garbelio.CSync;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
