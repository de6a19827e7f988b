package com.mivorio.dev218177.app208037;

final class Podcast2416$9
  implements Runnable
{
  final Podcast2416 podcast;
  final AudioItem val$item;

  Podcast2416$9(Podcast2416 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast2416.access$4600(this.podcast);
    Podcast2416.access$5100(this.podcast);
    this.podcast.trackInfoTitle = this.val$item.getTitle();
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoUrl = this.val$item.getUri();
    Podcast2416.access$4900(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
    AnalyticsHelper.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
