package com.lantavel.katyperry;

/**
 * Metadata callback that fills the track info fields for one item and then opens dialog 2 in place
 * of dialog 3.
 */
final class Audio552638$17 implements InfoLoadTask.InfoHandler
{

   Audio552638$17(Audio552638 arg0, AudioItem arg1)
   {
      outer = arg0;
      item = arg1;
   }

   @Override
   public final void onComplete(DownloadResult trackInfo)
   {
      outer.removeDialog(3);
      outer.resetTrackInfo();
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
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.prepareTrackInfoDialog();
      outer.showDialog(2);
   }

   final Audio552638 outer;
   final AudioItem item;
}
