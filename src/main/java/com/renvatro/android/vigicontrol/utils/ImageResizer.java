package com.renvatro.android.vigicontrol.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageResizer {

	/**
	 * Rewrites the file in place as a 50%-quality JPEG, downsampled by a power of two no smaller
	 * than 2. Returns false if the file is missing, cannot be decoded, or the write fails.
	 */
	public static boolean resize(File file) {
		
		if(file.exists() == false) {
			return false; 
		}
		
		//Decodificar solo los bounds
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		//Obtener el sample size que dará una imagen de 800*480 aprox
		int sampleSize = 2;
		int idealSize  = 480 * 800;
		double currentSize = (options.outWidth * options.outHeight) * (1 / Math.pow(sampleSize, 2));
		// Doubles the sample size until pixels / size² is at most 480*800 = 384,000. Example:
		// 3264x2448 = 7,990,272 px; /4 and /16 stay above the limit, /64 gives 124,848, so
		// sampleSize becomes 8.
		while(currentSize > idealSize) {
			sampleSize = sampleSize * 2;
			currentSize = (options.outWidth * options.outHeight) * (1 / Math.pow(sampleSize, 2));
		}
		
		//Decodificar el bitmap en base a el sample size obtenido
		options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if(bitmap == null) {
			return false;
		}
		
		//Comprimir a jpeg con 50% calidad y obtener el arreglo de bytes para guardar
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		byte [] arr = baos.toByteArray();
		
		//Escribir archivo jpg comprimido
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(arr);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
}
