package org.zenvaria.app;

import android.content.Context;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnFailureListener;

/** Forwards a picked file to {@link FilePicker} or a scan failure to {@link Scanner}. */
public final class FileCallback implements ActivityResultCallback<Uri>, OnFailureListener {
  public final Object receiver;

  public FileCallback(Object receiver) {
    this.receiver = receiver;
  }

  /**
   * The receiver must be a FilePicker and the result a Uri, or the casts throw.
   */
  @Override public void onActivityResult(Uri uri) {
    FilePicker.onLauncherResult((FilePicker) receiver, uri);
  }

  @Override public void onFailure(Exception t) {
    // For failures the same receiver field must hold a Context instead.
    Scanner.reportScanFailure((Context) receiver, t);
  }
}
