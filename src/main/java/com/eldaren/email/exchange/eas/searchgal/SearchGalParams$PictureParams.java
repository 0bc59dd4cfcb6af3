package com.eldaren.email.exchange.eas.searchgal;

/**
 * Picture limits. SearchGalCommand writes both as decimal strings, only from protocol 14.1.
 */
public class SearchGalParams$PictureParams {
   private int maxSize;
   private int maxPictures;

   int getMaxSize() {
      return this.maxSize;
   }

   int getMaxPictures() {
      return this.maxPictures;
   }
}
