package com.melbemex;

import android.graphics.Bitmap;

import java.util.Random;

public class OilFilter {

    public static Bitmap changeToOil(Bitmap pBitmap){

        final int width = pBitmap.getWidth();
        final  int height = pBitmap.getHeight();
        Bitmap returnBitmap = Bitmap.createBitmap(width , height,Bitmap.Config.RGB_565);

        Random random = new Random();

        int iModel = 4;

        // Every pixel is written; near the right and bottom edges the sample stops at the last
        // column or row.
        for(int i = width - 1; i >= 0; i--){
            for(int j = height - 1; j >= 0; j--){
                // take the color of a randomly offset neighbour pixel
                int iPos = random.nextInt(100000000) % iModel;
                // One offset serves both axes, so samples shift diagonally.
                int color = pBitmap.getPixel(Math.min(i + iPos, width - 1),Math.min(j + iPos, height - 1));
                returnBitmap.setPixel(i, j, color);
            }
        }

        return returnBitmap;
    }
}
