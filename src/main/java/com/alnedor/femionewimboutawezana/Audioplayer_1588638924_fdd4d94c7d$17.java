package com.alnedor.femionewimboutawezana;

final class Audioplayer_1588638924_fdd4d94c7d$17 implements
   StreamInfoListener {
   final Audioplayer_1588638924_fdd4d94c7d this$0;
   final AudioItem val$audioItem;

   Audioplayer_1588638924_fdd4d94c7d$17(
      final Audioplayer_1588638924_fdd4d94c7d outer,
      final AudioItem audioItem) {
      this.this$0 = outer;
      val$audioItem = audioItem;
   }

   @Override
   public final void onStreamInfo(final StreamInfo shoutcastData) {
      this.this$0.removeDialog(3);
      Audioplayer_1588638924_fdd4d94c7d.access$4900(this.this$0);
      this.this$0.infoTitle = val$audioItem.title;
      // A null result still opens dialog 2. Artist, album and genre are blanked so nothing is
      // carried over from an earlier item.
      if (shoutcastData != null) {
         this.this$0.infoArtist = shoutcastData.artist;
         this.this$0.infoAlbum = shoutcastData.album;
         this.this$0.infoGenre = shoutcastData.genre;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }
      // The comment is always cleared, because stream info supplies none.
      this.this$0.infoComment = "";
      this.this$0.infoLocation = val$audioItem.location;
      Audioplayer_1588638924_fdd4d94c7d.access$4700(this.this$0);
      this.this$0.infoAvailable = true;
      Audioplayer_1588638924_fdd4d94c7d.access$5100(this.this$0);
      this.this$0.showDialog(2);
   }
}
