package com.alnedor.femionewimboutawezana;

final class Audioplayer_1588638924_fdd4d94c7d$16 implements
   ID3v2Retriever.Listener {
   final Audioplayer_1588638924_fdd4d94c7d this$0;
   final AudioItem val$audioItem;

   Audioplayer_1588638924_fdd4d94c7d$16(
      final Audioplayer_1588638924_fdd4d94c7d outer,
      final AudioItem audioItem) {
      this.this$0 = outer;
      val$audioItem = audioItem;
   }

   @Override
   public final void onTagsRetrieved(final TagData tagData) {
      Audioplayer_1588638924_fdd4d94c7d.access$3200(this.this$0,
         val$audioItem, tagData);
   }

   @Override
   public final void onError(final String errorMessage,
      final int position) {
      // Only error positions -3 and -1 are recorded. Any other position is dropped and leaves the
      // earlier infoError as it was.
      switch (position) {
         case -3:
         case -1:
            this.this$0.infoError = errorMessage;
            break;
         default:
            break;
      }
   }
}
