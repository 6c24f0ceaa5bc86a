package com.lantavel.katyperry;

/**
 * Metadata callback that fills the track info fields for one item and then opens dialog 2 in place
 * of dialog 3.
 */
final class Audio552638$17 implements MetadataListener
{

   Audio552638$17(Audio552638 arg0, AudioItem arg1)
   {
      outer = arg0;
      item = arg1;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      outer.removeDialog(3);
      Audio552638.access$5300(outer);
      outer.trackInfoTitle = item.title;
      // A null result clears artist, album and year so values from an earlier track are not shown.
      // Title and description always come from the item.
      if (trackInfo != null)
      {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      } else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Audio552638.access$5100(outer);
      outer.showingTrackInfo = true;
      Audio552638.access$5500(outer);
      outer.showDialog(2);
   }

   final Audio552638 outer;
   final AudioItem item;
}
