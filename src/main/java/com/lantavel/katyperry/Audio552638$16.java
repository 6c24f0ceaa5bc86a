package com.lantavel.katyperry;

/**
 * Download callback bound to one item. The completion result goes to the outer activity together
 * with that item.
 */
final class Audio552638$16 implements InfoLoadTask.InfoHandler
{

   Audio552638$16(Audio552638 arg0, AudioItem arg1)
   {
      outer = arg0;
      item = arg1;
   }

   @Override
   public final void onComplete(DownloadResult result)
   {
      outer.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String s, int status)
   {
      // Only statuses -3 and -1 store the text as lastBadHtml. Other statuses are ignored.
      if (status == -3 || status == -1)
      {
         outer.lastBadHtml = s;
      }
   }

   final Audio552638 outer;
   final AudioItem item;
}
