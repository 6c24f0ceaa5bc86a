package com.lantavel.katyperry;

final class Audio552635$18 implements Runnable {
  final Audio552635 outer;
  final AudioItem item;

  Audio552635$18(Audio552635 arg, AudioItem audioitem) {
    outer = arg; 
    item = audioitem; 
  }

  @Override
  public final void run() {
    // Fills the same fields as the metadata callback but without track info. Artist, album, year
    // and Shoutcast are blanked; title and description come from the item.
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
}
