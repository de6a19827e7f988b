/*
 * Closes dialog 3 and shows a long toast, in the Podcast2416 context, saying track info for the
 * item could not be obtained.
 */
package com.mivorio.dev218177.app208037;

import android.widget.Toast;

final class TrackInfoErrorToast
  implements Runnable
{
  final Podcast2416 podcast;

  TrackInfoErrorToast(Podcast2416 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
  }
}
