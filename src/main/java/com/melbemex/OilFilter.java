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

        // Starting at width - iModel keeps i + iPos within width - 1, as iPos ranges 0 to iModel -
        // 1.
        for(int i = width - iModel; i > 1; i--){
            for(int j = height - iModel; j > 1; j--){
                // take the color of a randomly offset neighbour pixel
                int iPos = random.nextInt(100000000) % iModel;
                // One offset serves both axes, so samples shift diagonally.
                int color = pBitmap.getPixel(i + iPos,j + iPos);
                returnBitmap.setPixel(i, j, color);
            }
        }

        return returnBitmap;
    }
}
