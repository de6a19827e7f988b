/*
 * Handles the result of a stream lookup in the same order as the metadata callback: it closes
 * dialog 3, fills the track-info fields of Podcast2416 and opens dialog 2. Here the details come
 * from the stream: its description is appended to the title and a listener and bitrate summary
 * fills trackInfoShoutcast. Artist, album and year are always blank.
 */
package com.mivorio.dev218177.app208037;

final class StreamInfoDialogCallback
  implements StreamTrackInfoTask.Callback
{
  final Podcast2416 podcast;
  final AudioItem item;

  StreamInfoDialogCallback(Podcast2416 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(StreamInfo streamInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoTask();
    // The shared empty instance is compared by reference and treated like null, giving the title
    // alone with no summary.
    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // A non-empty description follows the title after a blank line, e.g. "Morning Show", two
      // separators, then "Live talk".
      if (streamInfo.getDescription().length() > 0)
        this.podcast.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + streamInfo.getDescription();
      else
        this.podcast.trackInfoTitle = this.item.getTitle();
      // Example: status 1, 12 current, 9 unique, peak 30, max 100 and bitrate 128 give the lines
      // "Status: online", "Current Listeners: 12 (9 unique)", "Peak Listeners: 30", "Max
      // Listeners: 100", "Bitrate: 128"; any nonzero status counts as online.
      this.podcast.trackInfoShoutcast = new StringBuilder().append(streamInfo.getStatus() != 0 ? "Status: online" : "Status: offline").append(lineSeparator).append("Current Listeners: ").append(streamInfo.getCurrentListeners()).append(" (").append(streamInfo.getUniqueListeners()).append(" unique)").append(lineSeparator).append("Peak Listeners: ").append(streamInfo.getPeakListeners()).append(lineSeparator).append("Max Listeners: ").append(streamInfo.getMaxListeners()).append(lineSeparator).append("Bitrate: ").append(streamInfo.getBitrate()).toString();
    }
    else
    {
      this.podcast.trackInfoTitle = this.item.getTitle();
      this.podcast.trackInfoShoutcast = "";
    }
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoUrl = this.item.getUri();
    this.podcast.useUrlAsTrackInfoDescription();
    this.podcast.showingTrackInfo = true;
    this.podcast.clearPendingTrackInfoItem();
    this.podcast.showDialog(2);
    AnalyticsHelper.logEvent("Podcast", "Show Track Info", "7.html");
  }
}
