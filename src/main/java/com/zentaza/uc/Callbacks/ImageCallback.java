/*
 * Reports an image result as a URL or Bitmap, or reports failure.
 */
package com.zentaza.uc.Callbacks;

import android.graphics.Bitmap;

public interface ImageCallback {

	public void success(String imageUrl);
	
	public void success(Bitmap bitmap);

	public void fail();

}
