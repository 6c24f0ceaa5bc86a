package com.lantavel.katyperry;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class Audio552638$19 implements Runnable
{

   Audio552638$19(Audio552638 arg0)
   {
      outer = arg0;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio552638 outer;
}
