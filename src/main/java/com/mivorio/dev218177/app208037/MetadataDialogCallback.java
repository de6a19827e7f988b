/*
 * When media metadata for an item arrives, closes dialog 3, drops the pending track-info task and
 * fills the track-info fields of Podcast2416 from the metadata. It then opens dialog 2 with those
 * fields and logs the event.
 */
package com.mivorio.dev218177.app208037;

final class MetadataDialogCallback
  implements MetadataListener
{
  final Podcast2416 podcast;
  final AudioItem item;

  MetadataDialogCallback(Podcast2416 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoTask();
    this.podcast.trackInfoTitle = this.item.getTitle();
    // A null result still opens the dialog, with empty artist, album and year.
    if (metadata != null)
    {
      this.podcast.trackInfoArtist = metadata.getArtist();
      this.podcast.trackInfoAlbum = metadata.getAlbum();
      this.podcast.trackInfoYear = metadata.getYear();
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoUrl = this.item.getUri();
    this.podcast.useUrlAsTrackInfoDescription();
    this.podcast.showingTrackInfo = true;
    this.podcast.clearPendingTrackInfoItem();
    this.podcast.showDialog(2);
    AnalyticsHelper.logEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
