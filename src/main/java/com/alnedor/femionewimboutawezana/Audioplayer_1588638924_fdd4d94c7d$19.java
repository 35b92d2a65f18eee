package com.alnedor.femionewimboutawezana;

import android.widget.Toast;

final class Audioplayer_1588638924_fdd4d94c7d$19 implements
   Runnable {
   final Audioplayer_1588638924_fdd4d94c7d this$0;

   Audioplayer_1588638924_fdd4d94c7d$19(
      final Audioplayer_1588638924_fdd4d94c7d outer) {
      this.this$0 = outer;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0,
         R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
   }
}
