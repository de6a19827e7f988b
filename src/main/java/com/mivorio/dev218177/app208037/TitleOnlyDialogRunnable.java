/*
 * Fills the track info fields of the podcast screen with only the item's title and URI, leaving
 * artist, album, year and server stats blank. It then closes dialog 3, shows dialog 2 and logs the
 * event.
 */
package com.mivorio.dev218177.app208037;

final class TitleOnlyDialogRunnable
  implements Runnable
{
  final Podcast2416 podcast;
  final AudioItem item;

  TitleOnlyDialogRunnable(Podcast2416 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoTask();
    this.podcast.clearPendingTrackInfoItem();
    this.podcast.trackInfoTitle = this.item.getTitle();
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoUrl = this.item.getUri();
    this.podcast.useUrlAsTrackInfoDescription();
    // Set only after every field is filled, just before showDialog(2).
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
    AnalyticsHelper.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
