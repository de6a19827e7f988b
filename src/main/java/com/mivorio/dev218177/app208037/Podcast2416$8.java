package com.mivorio.dev218177.app208037;

final class Podcast2416$8
  implements MetadataLoadCallback
{
  final Podcast2416 podcast;
  final AudioItem val$item;

  Podcast2416$8(Podcast2416 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.val$item = item;
  }

  @Override
  public final void onMetadataLoaded(MediaMetadata metadata)
  {
    this.podcast.removeDialog(3);
    Podcast2416.access$4600(this.podcast);
    this.podcast.trackInfoTitle = this.val$item.getTitle();
    // Null metadata leaves artist, album and year blank. Title and URL always come from the item.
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
    // Always blank here; only the StreamInfo path fills it.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoUrl = this.val$item.getUri();
    Podcast2416.access$4900(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast2416.access$5100(this.podcast);
    this.podcast.showDialog(2);
    AnalyticsHelper.logEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
