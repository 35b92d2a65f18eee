package com.alnedor.femionewimboutawezana;

final class Audioplayer_1588638924_fdd4d94c7d$18 implements
   Runnable {
   final Audioplayer_1588638924_fdd4d94c7d this$0;
   final AudioItem val$audioItem;

   Audioplayer_1588638924_fdd4d94c7d$18(
      final Audioplayer_1588638924_fdd4d94c7d outer,
      final AudioItem audioItem) {
      this.this$0 = outer;
      val$audioItem = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1588638924_fdd4d94c7d.access$4900(this.this$0);
      Audioplayer_1588638924_fdd4d94c7d.access$5100(this.this$0);
      this.this$0.infoTitle = val$audioItem.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoLocation = val$audioItem.location;
      Audioplayer_1588638924_fdd4d94c7d.access$4700(this.this$0);
      this.this$0.infoAvailable = true;
      this.this$0.showDialog(2);
   }
}
