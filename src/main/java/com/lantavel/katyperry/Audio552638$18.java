package com.lantavel.katyperry;

/**
 * Shows track info with only the item's own title and description. Every metadata field is cleared
 * first.
 */
final class Audio552638$18 implements Runnable
{

   Audio552638$18(Audio552638 arg0, AudioItem arg1)
   {
      outer = arg0;
      item = arg1;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.resetTrackInfo();
      outer.prepareTrackInfoDialog();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }

   final Audio552638 outer;
   final AudioItem item;
}
